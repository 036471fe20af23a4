// Stand-in for ics-openvpn's de.blinkt.openvpn.core.ConfigParser (the engine is not built here),
// with the app fork's ConfigParser(Context) constructor: reads the .ovpn text line by line and
// carries the remote, proto and port settings into the VpnProfile that convertProfile returns.
package de.blinkt.openvpn.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

public class ConfigParser {
    private final HashMap<String, List<String>> options = new HashMap<>();

    public ConfigParser(Context context) {
    }

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader br = new BufferedReader(reader);
        String line;
        boolean inBlock = false;
        while ((line = br.readLine()) != null) {
            line = line.trim();
            // Inline blocks such as <ca>...</ca> hold certificates, not options.
            if (line.startsWith("</")) {
                inBlock = false;
                continue;
            }
            if (line.startsWith("<")) {
                inBlock = true;
                continue;
            }
            if (inBlock || line.isEmpty() || line.startsWith("#") || line.startsWith(";")) continue;
            String[] args = line.split("\\s+");
            // The first remote wins, as in the engine's default connection.
            if (!options.containsKey(args[0])) {
                List<String> rest = new ArrayList<>();
                for (int i = 1; i < args.length; i++) rest.add(args[i]);
                options.put(args[0], rest);
            }
        }
    }

    public VpnProfile convertProfile() throws IOException {
        VpnProfile np = new VpnProfile("converted Profile");
        List<String> port = options.get("port");
        if (port != null && !port.isEmpty()) np.mServerPort = port.get(0);
        List<String> proto = options.get("proto");
        if (proto != null && !proto.isEmpty()) np.mUseUdp = isUdpProto(proto.get(0));
        List<String> remote = options.get("remote");
        if (remote != null && !remote.isEmpty()) {
            np.mServerName = remote.get(0);
            if (remote.size() > 1) np.mServerPort = remote.get(1);
            if (remote.size() > 2) np.mUseUdp = isUdpProto(remote.get(2));
        }
        return np;
    }

    private static boolean isUdpProto(String proto) {
        return proto.startsWith("udp");
    }
}
