/* Stand-in for the OpenVPN library (see README): one remote of a profile. */
package de.blinkt.openvpn.core;

public class Connection {
    public String mServerName = "";
    public String mServerPort = "1194";
    public boolean mUseUdp = true;
    public String mCustomConfiguration = "";
}
