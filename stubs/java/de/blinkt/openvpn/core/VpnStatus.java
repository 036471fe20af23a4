// Stand-in for ics-openvpn's de.blinkt.openvpn.core.VpnStatus (the engine is not built here):
// the state listeners with the older 4-argument updateState, fed by the OpenVPNService stand-in.
// Like the engine, a new listener is told the last state at once. No tunnel carries traffic, so a
// byte-count listener is told zero once and never again.
package de.blinkt.openvpn.core;

import java.util.concurrent.CopyOnWriteArrayList;

public class VpnStatus {

    public interface StateListener {
        void updateState(String state, String logmessage, int localizedResId, ConnectionStatus level);

        void setConnectedVPN(String uuid);
    }

    public interface ByteCountListener {
        void updateByteCount(long in, long out, long diffIn, long diffOut);
    }

    private static final CopyOnWriteArrayList<StateListener> stateListener = new CopyOnWriteArrayList<>();

    private static String mLaststate = "NOPROCESS";
    private static String mLaststatemsg = "";
    private static int mLastStateresid = 0;
    private static ConnectionStatus mLastLevel = ConnectionStatus.LEVEL_NOTCONNECTED;
    private static String mLastConnectedVPN = "";

    public static synchronized void addStateListener(StateListener sl) {
        if (!stateListener.contains(sl)) {
            stateListener.add(sl);
            sl.updateState(mLaststate, mLaststatemsg, mLastStateresid, mLastLevel);
        }
    }

    public static void removeStateListener(StateListener sl) {
        stateListener.remove(sl);
    }

    public static void addByteCountListener(ByteCountListener bcl) {
        bcl.updateByteCount(0, 0, 0, 0);
    }

    /**
     * This stub keeps no byte-count listeners, so nothing is removed, unlike ics-openvpn, which
     * holds them in a list.
     */
    public static void removeByteCountListener(ByteCountListener bcl) {
    }

    public static synchronized void updateStateString(String state, String msg, int resid, ConnectionStatus level) {
        mLaststate = state;
        mLaststatemsg = msg;
        mLastStateresid = resid;
        mLastLevel = level;
        for (StateListener sl : stateListener) {
            sl.updateState(state, msg, resid, level);
        }
    }

    public static synchronized void setConnectedVPN(String uuid) {
        mLastConnectedVPN = uuid;
        for (StateListener sl : stateListener) {
            sl.setConnectedVPN(uuid);
        }
    }

    public static ConnectionStatus getLastLevel() {
        return mLastLevel;
    }
}
