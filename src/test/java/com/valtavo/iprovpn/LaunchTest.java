package com.valtavo.iprovpn;

import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Test
    public void launcherStartsAndOpensHomeForAGuest() {
        AppHost host = new AppHost().start(SplashActivity.class);
        host.runUntil(15000, () -> host.foreground instanceof HomeActivity);
        assertEquals(HomeActivity.class, host.foreground.getClass());
    }
}
