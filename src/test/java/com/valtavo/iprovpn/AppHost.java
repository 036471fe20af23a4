package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import de.blinkt.openvpn.core.OpenVPNService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test-side host: plays the part of the system for the app under Robolectric. It runs the main
 * looper in device time that keeps pace with real time (so the backend stand-in's answers
 * arrive), and starts each activity and service of the app that the foreground code starts.
 */
public final class AppHost {
    public final List<Activity> started = new ArrayList<>();
    public final List<Service> services = new ArrayList<>();
    public Activity foreground;

    /** Binding to the OpenVPN engine reaches the engine's own binder, as on a device. */
    public AppHost() {
        Intent bind = new Intent(app(), OpenVPNService.class);
        Service engine = Robolectric.buildService(OpenVPNService.class, bind).create().get();
        shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(), engine.onBind(bind));
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public AppHost start(Class<? extends Activity> cls) {
        return start(new Intent(app(), cls));
    }

    public AppHost start(Intent intent) {
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent).setup();
            foreground = c.get();
            started.add(foreground);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return this;
    }

    /** Runs for ms of device time, handing on started activities and services. */
    public AppHost run(long ms) {
        return runUntil(ms, () -> false);
    }

    /** Runs until done says so or ms of device time have passed; returns this. */
    public AppHost runUntil(long ms, BooleanSupplier done) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end && !done.getAsBoolean()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            handOn();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return this;
    }

    private void handOn() {
        Activity from = foreground;
        Intent next = from != null ? shadowOf(from).getNextStartedActivity() : null;
        if (next == null) next = shadowOf(app()).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(app().getPackageName())) {
            start(next);
        }
        Intent svc;
        while ((svc = shadowOf(app()).getNextStartedService()) != null) {
            if (svc.getComponent() == null) continue;
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Service> cls = (Class<? extends Service>) Class.forName(svc.getComponent().getClassName());
                Service s = Robolectric.buildService(cls, svc).create().startCommand(0, services.size() + 1).get();
                services.add(s);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Every text that the foreground activity shows, one per line. */
    public static String texts(Activity a) {
        StringBuilder b = new StringBuilder();
        collect(a.getWindow().getDecorView(), b);
        return b.toString();
    }

    private static void collect(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            b.append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), b);
        }
    }

    public static void screenshot(Activity a, File png) throws Exception {
        View root = a.getWindow().getDecorView();
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
