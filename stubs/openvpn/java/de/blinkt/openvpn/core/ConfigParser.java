/* Stand-in for the OpenVPN library (see README): reads a config's option lines into a profile. */
package de.blinkt.openvpn.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;

import de.blinkt.openvpn.VpnProfile;

/**
 * Splits each non-comment line on whitespace and converts only remote lines. The library's parser
 * also reads quoted arguments, inline blocks such as ca, and the other options into the profile.
 */
public class ConfigParser {
    private final List<String[]> options = new ArrayList<>();

    public void parseConfig(Reader reader) throws IOException {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#") && !line.startsWith(";")) {
                options.add(line.split("\\s+"));
            }
        }
    }

    /** A profile whose connections are the config's remote lines, the first one also its server. */
    public VpnProfile convertProfile() throws IOException {
        List<Connection> connections = new ArrayList<>();
        for (String[] option : options) {
            if (option[0].equals("remote") && option.length > 1) {
                Connection connection = new Connection();
                connection.mServerName = option[1];
                if (option.length > 2) connection.mServerPort = option[2];
                if (option.length > 3) connection.mUseUdp = !option[3].startsWith("tcp");
                connections.add(connection);
            }
        }
        if (connections.isEmpty()) throw new IOException("The config has no remote line");
        VpnProfile profile = new VpnProfile("converted Profile");
        profile.mConnections = connections.toArray(new Connection[0]);
        profile.mServerName = profile.mConnections[0].mServerName;
        profile.mServerPort = profile.mConnections[0].mServerPort;
        profile.mUseUdp = profile.mConnections[0].mUseUdp;
        return profile;
    }
}
