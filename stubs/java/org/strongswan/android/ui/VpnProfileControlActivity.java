// Stand-in for strongSwan's org.strongswan.android.ui.VpnProfileControlActivity (the engine is not
// built here), with the app fork's static mService and VPNFORCEDISONNECT action: START_PROFILE
// (extras VPN_PROFILE_ID, server, username, password) starts the VpnStateService stand-in,
// DISCONNECT and VPNFORCEDISONNECT stop it; the activity then finishes. No VPN permission is
// asked, as no tunnel is built.
package org.strongswan.android.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import org.strongswan.android.logic.VpnStateService;

public class VpnProfileControlActivity extends Activity {
    public static final String START_PROFILE = "org.strongswan.android.action.START_PROFILE";
    public static final String DISCONNECT = "org.strongswan.android.action.DISCONNECT";
    public static final String VPN_FORCE_DISCONNECT = "org.strongswan.android.action.VPNFORCEDISONNECT";
    public static final String EXTRA_VPN_PROFILE_ID = "org.strongswan.android.VPN_PROFILE_ID";

    public static VpnStateService mService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (mService == null) {
            mService = new VpnStateService(getApplicationContext());
        }
        String action = getIntent().getAction();
        // The profile to start comes in the fork's "server" extra; without it there is nothing to connect to.
        if (START_PROFILE.equals(action) && getIntent().getStringExtra("server") != null) {
            mService.connect();
        } else if (DISCONNECT.equals(action) || VPN_FORCE_DISCONNECT.equals(action)) {
            mService.disconnect();
        }
        finish();
    }
}
