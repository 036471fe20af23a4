// Stand-in for strongSwan's org.strongswan.android.logic.VpnStateService (the engine is not built
// here): holds the IKEv2 connection state. Builds no tunnel: connect goes CONNECTING, then
// CONNECTED after CONNECT_MS on the main looper; disconnect goes back to DISABLED. Each state
// change is sent as the app's own local broadcast, with the action strings the app's
// IkevConnectionStatesReceiver (HomeActivity, Tunnel_TvHomeActivity) filters.
package org.strongswan.android.logic;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class VpnStateService {
    public static final String ACTION_VPN_CONNECTING = "com.valtavo.iprovpn.ACTION_VPN_CONNECTING";
    public static final String ACTION_VPN_CONNECTED = "com.valtavo.iprovpn.ACTION_VPN_CONNECTED";
    public static final String ACTION_VPN_DISCONNECTED = "com.valtavo.iprovpn.ACTION_VPN_DISCONNECTED";
    static final long CONNECT_MS = 1000;

    /**
     * This stub has no DISCONNECTING state, unlike strongSwan's, so disconnect goes straight to
     * DISABLED.
     */
    public enum State {
        DISABLED,
        CONNECTING,
        CONNECTED,
    }

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private State mState = State.DISABLED;
    private final Runnable mConnected = new Runnable() {
        @Override
        public void run() {
            setState(State.CONNECTED);
        }
    };

    public VpnStateService(Context context) {
        mContext = context.getApplicationContext();
    }

    public State getState() {
        return mState;
    }

    public void connect() {
        mHandler.removeCallbacks(mConnected);
        setState(State.CONNECTING);
        mHandler.postDelayed(mConnected, CONNECT_MS);
    }

    public void disconnect() {
        mHandler.removeCallbacks(mConnected);
        if (mState == State.DISABLED) return;
        setState(State.DISABLED);
    }

    private void setState(State state) {
        if (mState == state) return;
        mState = state;
        String action = null;
        switch (state) {
            case CONNECTING: action = ACTION_VPN_CONNECTING; break;
            case CONNECTED: action = ACTION_VPN_CONNECTED; break;
            case DISABLED: action = ACTION_VPN_DISCONNECTED; break;
            default: break;
        }
        if (action != null) {
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent(action));
        }
    }
}
