// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ConnectionStatus (the engine is not built
// here): the connection levels that the OpenVPNService stand-in reports through VpnStatus.
package de.blinkt.openvpn.core;

public enum ConnectionStatus {
    LEVEL_CONNECTED,
    LEVEL_CONNECTING_SERVER_REPLIED,
    LEVEL_CONNECTING_NO_SERVER_REPLY_YET,
    LEVEL_NOTCONNECTED,
    LEVEL_START
}
