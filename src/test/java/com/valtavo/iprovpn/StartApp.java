package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.UiModeManager;
import android.content.Intent;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command's host part (not a test; the plain test run leaves it out): launches the
 * manifest's launcher activity, or the one named by -Dstart.activity (a TV one on a TV), lets
 * the main looper run for a few seconds as a device would, then prints the foreground activity
 * and its texts and writes a screenshot to target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    @Test
    public void start() throws Exception {
        // The phone splash is the default. A name containing ".tv." also switches the device to TV
        // mode.
        String name = System.getProperty("start.activity", "com.valtavo.iprovpn.ui.activity.SplashActivity");
        if (name.contains(".tv.")) { // the leanback launcher's screens run on a TV
            shadowOf(AppHost.app().getSystemService(UiModeManager.class)).setCurrentModeType(Configuration.UI_MODE_TYPE_TELEVISION);
        }
        Intent intent = new Intent(Intent.ACTION_MAIN).setClassName(AppHost.app(), name);
        // The default of 6000 ms leaves room for the settings fetch plus the splash's two-second
        // delay.
        AppHost host = new AppHost().start(intent).run(Long.getLong("start.millis", 6000));
        Activity a = host.foreground;
        // Made absolute so the printed path works from any working directory.
        File png = new File("target/start.png").getAbsoluteFile();
        AppHost.screenshot(a, png);
        System.out.println("Foreground activity: " + a.getClass().getName());
        System.out.println("Texts shown:\n" + AppHost.texts(a));
        System.out.println("Screenshot: " + png);
    }
}
