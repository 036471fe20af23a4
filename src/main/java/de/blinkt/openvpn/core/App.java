package de.blinkt.openvpn.core;

import android.app.Application;

/**
 * The app's own Application (named in the manifest), holding the connection state that the home
 * screens, their poll threads and the connect timers share.
 */
public class App extends Application {

    /** 0 disconnected, 1 connecting, 2 connected, 3 also treated as connected. */
    public static int connection_status = 0;
    /** Ticks left before a connect attempt is dropped. */
    public static long CountDown;
    /** Set while a connect has been started and not yet stopped. */
    public static boolean isStart = false;
    /** A one-shot request to abort the current connection. */
    public static boolean abortConnection = false;
    /**
     * These are plain statics that keep their value for the life of the process; tests put the
     * connection fields back in AppHost.resetEngines.
     */
    public static boolean ShowDailyUsage = false;
    public static String device_id;
}
