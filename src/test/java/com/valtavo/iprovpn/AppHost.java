package com.valtavo.iprovpn;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valtavo.iprovpn.ui.activity.HomeActivity;
import com.valtavo.iprovpn.ui.activity.Tunnel_TvHomeActivity;

import de.blinkt.openvpn.core.App;
import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.VpnStatus;

import org.strongswan.android.ui.VpnProfileControlActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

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
    /**
     * Every activity this host launched, in order; stopHomes walks this list.
     */
    public final List<Activity> started = new ArrayList<>();
    /**
     * Services in start order; their start ids follow from the list size, so the first gets 1.
     */
    public final List<Service> services = new ArrayList<>();
    public Activity foreground;

    /** Hosts not yet stopped; one of an earlier test plays a process that has since ended. */
    private static final List<AppHost> live = new ArrayList<>();
    /**
     * Robolectric gives each test a new Application, so a different app marks a host from an
     * earlier test.
     */
    private final Application app = app();

    /**
     * Binding to the OpenVPN engine reaches the engine's own binder, as on a device. The homes of
     * an earlier test's host stop polling and listening first, so that they touch no view of theirs
     * while this test runs.
     */
    public AppHost() {
        // Copied because stopHomes removes hosts from live during the loop.
        for (AppHost h : new ArrayList<>(live)) {
            // Hosts of the current test share its app and keep running.
            if (h.app != app) h.stopHomes();
        }
        live.add(this);
        Intent bind = new Intent(app(), OpenVPNService.class);
        // Created but never started; its binder is what bindService hands the app.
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
            // setup() takes the activity through create, start and resume; the previous foreground
            // is left as it was.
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
        // The deadline is wall-clock time; each round moves device time 50 ms and sleeps 50 ms, so
        // the two stay roughly in step and real network answers can arrive.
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
        // The foreground activity's own starts are checked first, then starts made through the
        // application.
        Intent next = from != null ? shadowOf(from).getNextStartedActivity() : null;
        if (next == null) next = shadowOf(app()).getNextStartedActivity();
        // Only the app's own activities are started, and only one per round; other intents are
        // dropped.
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(app().getPackageName())) {
            start(next);
        }
        Intent svc;
        // Every pending service start is handled in the same round.
        while ((svc = shadowOf(app()).getNextStartedService()) != null) {
            // A service intent without a component cannot be built and is skipped.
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

    /**
     * Puts the engines and the app's connection state back to "no VPN" before a test. Frames wait
     * for device time instead of moving it on, so the connecting ripple (an endless animation)
     * does not run the clock ahead of the engines and the connect timer.
     */
    public static void resetEngines() {
        // Set before the state fields so frames drawn from here on wait for device time.
        ShadowChoreographer.setPaused(true);
        VpnProfileControlActivity.mService = null;
        VpnStatus.updateStateString("NOPROCESS", "", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        OpenVPNService.abortConnectionVPN = false;
        App.connection_status = 0;
        App.isStart = false;
        App.abortConnection = false;
    }

    /**
     * Ends what the app left running when a test ends, as the system does with its process: the
     * home screens' status threads and engine listeners, and the services it started.
     */
    public void stop() {
        stopHomes();
        // onDestroy is called directly; no service controller ends them.
        for (Service s : services) s.onDestroy();
    }

    private void stopHomes() {
        live.remove(this);
        for (Activity a : started) {
            if (a instanceof HomeActivity) {
                ((HomeActivity) a).getThread().interrupt();
                VpnStatus.removeStateListener((HomeActivity) a);
                VpnStatus.removeByteCountListener((HomeActivity) a);
            }
            if (a instanceof Tunnel_TvHomeActivity) {
                ((Tunnel_TvHomeActivity) a).getThread().interrupt();
                VpnStatus.removeStateListener((Tunnel_TvHomeActivity) a);
                VpnStatus.removeByteCountListener((Tunnel_TvHomeActivity) a);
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
        // An invisible or gone view is skipped together with all its children.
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
        // Width and height are at least 1 because a bitmap with a zero size cannot be created.
        int w = Math.max(root.getWidth(), 1), h = Math.max(root.getHeight(), 1);
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        // png must have a parent directory, or getParentFile returns null.
        png.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(png)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /**
     * The system's side of a VPN tunnel that the engine reports up or down: while up, a network
     * with the VPN transport exists (what the homes' isVPNConnected() looks for).
     */
    public static void vpnNetwork(boolean up) {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        // The same network id on both calls, so "down" removes the network that "up" added.
        Network vpn = ShadowNetwork.newInstance(4242);
        if (up) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
            // The network info says a connected VPN-type network, alongside the VPN transport in
            // its capabilities.
            shadowOf(cm).addNetwork(vpn, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_VPN, 0, true, NetworkInfo.State.CONNECTED));
            shadowOf(cm).setNetworkCapabilities(vpn, caps);
        } else {
            shadowOf(cm).removeNetwork(vpn);
        }
    }

    /**
     * Null until the first round, so the first check always sets the network.
     */
    private Boolean vpnUp;

    /**
     * As runUntil, with more of the system's part while a VPN engine runs: the VPN network follows
     * what the engine stand-ins report (OpenVPN through VpnStatus, strongSwan through its
     * VpnStateService), and a service that the app stops is ended (onDestroy).
     */
    public AppHost runVpnUntil(long ms, BooleanSupplier done) {
        return runUntil(ms, () -> {
            org.strongswan.android.logic.VpnStateService ike = org.strongswan.android.ui.VpnProfileControlActivity.mService;
            boolean up = de.blinkt.openvpn.core.VpnStatus.getLastLevel() == de.blinkt.openvpn.core.ConnectionStatus.LEVEL_CONNECTED
                    || (ike != null && ike.getState() == org.strongswan.android.logic.VpnStateService.State.CONNECTED);
            // The network is only touched when the engine's state changes.
            if (vpnUp == null || vpnUp != up) vpnNetwork(up);
            vpnUp = up;
            Intent stopped;
            // A stopped-service intent ends every started instance of that class.
            while ((stopped = shadowOf(app()).getNextStoppedService()) != null) {
                for (java.util.Iterator<Service> it = services.iterator(); it.hasNext(); ) {
                    Service s = it.next();
                    if (stopped.getComponent() != null && s.getClass().getName().equals(stopped.getComponent().getClassName())) {
                        s.onDestroy();
                        it.remove();
                    }
                }
            }
            return done.getAsBoolean();
        });
    }

    /**
     * Binding to the OpenVPN engine reaches the engine that the app started (LaunchVPN starts it),
     * as on a device, where the bound and the started OpenVPNService are one instance.
     */
    public AppHost bindStartedEngine() {
        Intent bind = new Intent(app(), OpenVPNService.class);
        // This replaces the binding the constructor made to a separately created engine.
        shadowOf(app()).setComponentNameAndServiceForBindService(bind.getComponent(), new de.blinkt.openvpn.core.IOpenVPNServiceInternal.Stub() {
            @Override
            public boolean stopVPN(boolean replaceConnection) {
                boolean stopped = false;
                // Copied so the list can change while engines stop.
                for (Service s : new ArrayList<>(services)) {
                    // True when any started engine reports it stopped.
                    if (s instanceof OpenVPNService) stopped |= ((OpenVPNService) s).stopVPN(replaceConnection);
                }
                return stopped;
            }
        });
        return this;
    }
}
