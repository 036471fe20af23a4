// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ProfileManager (the engine is not built
// here): keeps the app's VPN profiles for the process. saveProfile is an instance method, as the
// app fork calls it on the instance.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.LinkedHashMap;

import de.blinkt.openvpn.VpnProfile;

/**
 * Profiles live in one LinkedHashMap keyed by UUID string in a lazily created singleton, and every
 * Context argument is ignored. saveProfileList does nothing, unlike the library, which writes the
 * profile list to storage. getLastConnectedVpn gives null once the remembered profile is removed.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private static String mLastConnectedVpn;
    private final LinkedHashMap<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public static VpnProfile get(Context context, String profileUUID) {
        return getInstance(context).profiles.get(profileUUID);
    }

    public static void setConnectedVpnProfile(Context c, VpnProfile connectedProfile) {
        mLastConnectedVpn = connectedProfile.getUUIDString();
    }

    public static void setConntectedVpnProfileDisconnected(Context c) {
        mLastConnectedVpn = null;
    }

    public static VpnProfile getLastConnectedVpn() {
        return mLastConnectedVpn == null ? null : get(null, mLastConnectedVpn);
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void saveProfile(Context context, VpnProfile profile) {
        profiles.put(profile.getUUIDString(), profile);
    }

    public void saveProfileList(Context context) {
    }

    public VpnProfile getProfileByName(String name) {
        for (VpnProfile vpnp : profiles.values()) {
            if (vpnp.getName().equals(name)) return vpnp;
        }
        return null;
    }

    public void removeProfile(Context context, VpnProfile profile) {
        if (profile == null) return;
        profiles.remove(profile.getUUIDString());
        if (profile.getUUIDString().equals(mLastConnectedVpn)) mLastConnectedVpn = null;
    }
}
