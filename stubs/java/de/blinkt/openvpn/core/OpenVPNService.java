// Stand-in for ics-openvpn's de.blinkt.openvpn.core.OpenVPNService (the engine is not built
// here), with the app fork's static abortConnectionVPN. Builds no tunnel: started with a profile
// UUID it reports through VpnStatus the states an OpenVPN connect goes through, one step every
// STEP_MS on the main looper, ending in CONNECTED; stopVPN (via the bound binder) or
// abortConnectionVPN ends it with NOPROCESS / LEVEL_NOTCONNECTED.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import de.blinkt.openvpn.VpnProfile;

/**
 * A main-looper Runnable walks the parallel STATES and LEVELS arrays by mStep, sends one state to
 * VpnStatus per step and reposts itself until the last one. onStartCommand ignores an intent whose
 * UUID is not in ProfileManager; otherwise it restarts the walk from step zero. The static
 * abortConnectionVPN flag is checked before each step, so setting it stops the run at the next
 * tick.
 */
public class OpenVPNService extends Service {
    public static final String EXTRA_PROFILEUUID = "de.blinkt.openvpn.profileUUID";
    public static boolean abortConnectionVPN = false;
    static final long STEP_MS = 200;

    private static final String[] STATES = {
            "VPN_GENERATE_CONFIG", "CONNECTING", "WAIT", "AUTH", "GET_CONFIG", "ASSIGN_IP", "ADD_ROUTES", "CONNECTED"};
    private static final ConnectionStatus[] LEVELS = {
            ConnectionStatus.LEVEL_START,
            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
            ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            ConnectionStatus.LEVEL_CONNECTING_SERVER_REPLIED,
            ConnectionStatus.LEVEL_CONNECTED};

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private VpnProfile mProfile;
    private int mStep;

    private final IOpenVPNServiceInternal.Stub mBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public boolean stopVPN(boolean replaceConnection) {
            return OpenVPNService.this.stopVPN(replaceConnection);
        }
    };

    private final Runnable mNextState = new Runnable() {
        @Override
        public void run() {
            if (abortConnectionVPN) {
                stopVPN(false);
                return;
            }
            String state = STATES[mStep];
            String msg = state.equals("CONNECTED") ? "SUCCESS," + mProfile.mServerName + "," + mProfile.mServerPort : "";
            VpnStatus.updateStateString(state, msg, 0, LEVELS[mStep]);
            mStep++;
            if (mStep < STATES.length) mHandler.postDelayed(this, STEP_MS);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        VpnProfile profile = intent == null ? null : ProfileManager.get(this, intent.getStringExtra(EXTRA_PROFILEUUID));
        if (profile == null) return START_NOT_STICKY;
        mHandler.removeCallbacks(mNextState);
        abortConnectionVPN = false;
        mProfile = profile;
        mStep = 0;
        ProfileManager.setConnectedVpnProfile(this, profile);
        VpnStatus.setConnectedVPN(profile.getUUIDString());
        mHandler.post(mNextState);
        return START_NOT_STICKY;
    }

    public boolean stopVPN(boolean replaceConnection) {
        mHandler.removeCallbacks(mNextState);
        if (mProfile == null) return false;
        mProfile = null;
        VpnStatus.updateStateString("NOPROCESS", "No process running.", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
        stopSelf();
        return true;
    }

    @Override
    public void onDestroy() {
        stopVPN(false);
        super.onDestroy();
    }
}
