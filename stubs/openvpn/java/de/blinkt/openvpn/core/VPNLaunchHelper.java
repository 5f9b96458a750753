/*
 * Stand-in for the OpenVPN library (see README). The real engine needs a tunnel device that this
 * host lacks: this tunnel reaches the profile's server at its port over its protocol, sends the
 * user name and password, and reports the server's answer. While connected it asks again each
 * second, as a keepalive: when no answer comes, the connection has dropped. It routes no traffic.
 */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import de.blinkt.openvpn.R;
import de.blinkt.openvpn.VpnProfile;

public class VPNLaunchHelper {
    private static final int ANSWER_TIMEOUT_MS = 2000;
    private static final int KEEPALIVE_MS = 1000;
    private static Thread tunnel;
    private static volatile Closeable tunnelSocket;

    /** Runs the tunnel on the caller's thread until the server refuses or drops it, or it is stopped. */
    public static void startOpenVpn(VpnProfile profile, Context context) {
        stopOpenVpn();
        synchronized (VPNLaunchHelper.class) {
            tunnel = Thread.currentThread();
        }
        VpnStatus.updateStateString("CONNECTING", "", R.string.state_connecting,
                ConnectionStatus.LEVEL_CONNECTING_NO_SERVER_REPLY_YET);
        Connection remote = profile.mConnections[0];
        byte[] credentials = (profile.mUsername + "\n" + profile.mPassword + "\n").getBytes(StandardCharsets.UTF_8);
        try {
            String answer = null;
            while (answer == null) {
                answer = askServer(remote, credentials);
                if (answer == null) Thread.sleep(1000);
            }
            if (!answer.equals("AUTH_OK")) {
                VpnStatus.updateStateString("AUTH_FAILED", answer, R.string.state_auth_failed,
                        ConnectionStatus.LEVEL_AUTH_FAILED);
                return;
            }
            VpnStatus.updateStateString("CONNECTED", remote.mServerName, R.string.state_connected,
                    ConnectionStatus.LEVEL_CONNECTED);
            while (askServer(remote, credentials) != null) Thread.sleep(KEEPALIVE_MS);
        } catch (InterruptedException stopped) {
            // stopOpenVpn ended it: reported below, as a drop is
        } finally {
            synchronized (VPNLaunchHelper.class) {
                if (tunnel == Thread.currentThread()) tunnel = null;
            }
        }
        VpnStatus.updateStateString("NOPROCESS", "", R.string.state_noprocess, ConnectionStatus.LEVEL_NOTCONNECTED);
    }

    /** Ends the running tunnel, if any; it then reports LEVEL_NOTCONNECTED. */
    static synchronized boolean stopOpenVpn() {
        if (tunnel == null) return false;
        tunnel.interrupt();
        tunnel = null;
        try {
            if (tunnelSocket != null) tunnelSocket.close();
        } catch (IOException ignored) {
        }
        return true;
    }

    /** The server's answer, or null when none came. */
    private static String askServer(Connection remote, byte[] credentials) throws InterruptedException {
        int port = Integer.parseInt(remote.mServerPort);
        try {
            if (remote.mUseUdp) {
                try (DatagramSocket socket = new DatagramSocket()) {
                    tunnelSocket = socket;
                    socket.setSoTimeout(ANSWER_TIMEOUT_MS);
                    socket.send(new DatagramPacket(credentials, credentials.length,
                            InetAddress.getByName(remote.mServerName), port));
                    DatagramPacket reply = new DatagramPacket(new byte[256], 256);
                    socket.receive(reply);
                    return new String(reply.getData(), 0, reply.getLength(), StandardCharsets.UTF_8).trim();
                }
            }
            try (Socket socket = new Socket()) {
                tunnelSocket = socket;
                socket.connect(new InetSocketAddress(remote.mServerName, port), ANSWER_TIMEOUT_MS);
                socket.setSoTimeout(ANSWER_TIMEOUT_MS);
                socket.getOutputStream().write(credentials);
                return new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
            }
        } catch (IOException noAnswer) {
            if (Thread.interrupted()) throw new InterruptedException();
            return null;
        }
    }
}
