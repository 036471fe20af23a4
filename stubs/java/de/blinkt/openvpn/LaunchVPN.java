// Stand-in for ics-openvpn's de.blinkt.openvpn.LaunchVPN (the engine is not built here): started
// with ACTION_MAIN and the profile's UUID in EXTRA_KEY, it hands that profile to the
// OpenVPNService stand-in and finishes. No VPN permission is asked, as no tunnel is built.
package de.blinkt.openvpn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import de.blinkt.openvpn.core.ConnectionStatus;
import de.blinkt.openvpn.core.OpenVPNService;
import de.blinkt.openvpn.core.ProfileManager;
import de.blinkt.openvpn.core.VpnStatus;

public class LaunchVPN extends Activity {
    public static final String EXTRA_KEY = "de.blinkt.openvpn.shortcutProfileUUID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (Intent.ACTION_MAIN.equals(intent.getAction())) {
            VpnProfile profile = ProfileManager.get(this, intent.getStringExtra(EXTRA_KEY));
            if (profile == null) {
                VpnStatus.updateStateString("NOPROCESS", "Profile not found", 0, ConnectionStatus.LEVEL_NOTCONNECTED);
            } else {
                Intent startVPN = new Intent(this, OpenVPNService.class);
                startVPN.putExtra(OpenVPNService.EXTRA_PROFILEUUID, profile.getUUIDString());
                startService(startVPN);
            }
        }
        finish();
    }
}
