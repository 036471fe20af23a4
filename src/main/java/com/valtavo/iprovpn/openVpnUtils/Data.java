package com.valtavo.iprovpn.openVpnUtils;

/**
 * Flags the splash screens set once the bundled app details and connection details are loaded.
 */
public class Data {
    /**
     * These are static, so they last for the process and are false again after it restarts.
     */
    public static boolean isAppDetails = false;
    public static boolean isConnectionDetails = false;
}
