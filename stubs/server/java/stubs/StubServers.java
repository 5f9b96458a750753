/*
 * Replacement for the app's web service (vpn-service.example) and for its VPN servers, which
 * can't be had here (see README). Surefire starts it as a JUnit run listener, for the tests and
 * for the start command, in a JVM of its own: Robolectric puts Conscrypt first among the test
 * JVM's security providers, and the JDK's TLS server fails on its keys. Accounts and servers come
 * from stubs/server/data.txt.
 *
 * Web service: HTTPS on 127.0.0.1:443 only, with the self-signed certificate that the JVM also
 * trusts (javax.net.ssl.trustStore); the build's hosts file points vpn-service.example here.
 * VPN servers: each online server's loopback address answers the stand-in tunnel on every port
 * and protocol that the app's templates name, with AUTH_OK for an account's VPN user name and
 * password and AUTH_FAILED for others. outage() makes them answer nothing for a few seconds, so
 * that the tunnels on them drop.
 */
package stubs;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers extends RunListener {
    private static final int OUTAGE_MS = 3000;
    private static volatile long outageEnd;
    private final List<String[]> accounts = new ArrayList<>();
    private final List<String[]> servers = new ArrayList<>();

    @Override
    public void testRunStarted(Description description) throws Exception {
        Process process = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"),
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-Djavax.net.ssl.trustStorePassword=" + System.getProperty("javax.net.ssl.trustStorePassword"),
                StubServers.class.getName()).redirectError(ProcessBuilder.Redirect.INHERIT).start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        if (!"ready".equals(new BufferedReader(new InputStreamReader(process.getInputStream())).readLine())) {
            throw new IllegalStateException("the stub servers did not start");
        }
        // Robolectric loads the tests' own copy of this class, so outage() finds the input here.
        System.getProperties().put(StubServers.class.getName(), process.getOutputStream());
    }

    /** The VPN servers go quiet for OUTAGE_MS. */
    public static void outage() throws IOException {
        OutputStream commands = (OutputStream) System.getProperties().get(StubServers.class.getName());
        commands.write("outage\n".getBytes(StandardCharsets.UTF_8));
        commands.flush();
    }

    public static void main(String[] args) throws Exception {
        StubServers stubServers = new StubServers();
        for (String line : Files.readAllLines(Paths.get("stubs/server/data.txt"))) {
            String[] fields = line.split(";");
            if (fields[0].equals("account")) stubServers.accounts.add(fields);
            if (fields[0].equals("server")) stubServers.servers.add(fields);
        }
        stubServers.startWebService();
        stubServers.startVpnServers();
        System.out.println("ready");
        // Ends with the JVM that started it, which holds the other end of its standard input.
        BufferedReader commands = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String command; (command = commands.readLine()) != null; ) {
            if (command.equals("outage")) outageEnd = System.currentTimeMillis() + OUTAGE_MS;
        }
        System.exit(0);
    }

    private void startWebService() throws Exception {
        String keystorePath = System.getProperty("javax.net.ssl.trustStore");
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystorePath)) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/api/tv/login.php", handler(this::login));
        server.createContext("/mobile/resetpassword.php", handler(this::resetPassword));
        server.start();
    }

    /** Answers from the URL's query parameters and the form parameters of the request body. */
    private static HttpHandler handler(BiFunction<Map<String, String>, Map<String, String>, String> answer) {
        return exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] body = answer.apply(parameters(exchange.getRequestURI().getRawQuery()), parameters(form))
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        };
    }

    private static Map<String, String> parameters(String encoded) {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : encoded == null || encoded.isEmpty() ? new String[0] : encoded.split("&")) {
            String[] nameValue = pair.split("=", 2);
            parameters.put(nameValue[0], nameValue.length < 2 ? "" : URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return parameters;
    }

    /** The email comes in the URL, the password in the body. */
    private String login(Map<String, String> query, Map<String, String> form) {
        for (String[] account : accounts) {
            if (account[1].equals(query.get("email")) && account[2].equals(form.get("password"))) {
                StringBuilder json = new StringBuilder("{").append(pair("clientid", account[3])).append(',')
                        .append(pair("product_status", account[4])).append(',').append(pair("product_name", account[5]))
                        .append(',').append(pair("vpn_username", account[6])).append(',')
                        .append(pair("vpn_password", account[7])).append(",\"servers\":{");
                for (int i = 0; i < servers.size(); i++) {
                    String[] server = servers.get(i);
                    json.append(i == 0 ? "" : ",").append('"').append(i + 1).append("\":{").append(pair("ipaddress", server[1]))
                            .append(',').append(pair("Name", server[2])).append(',').append(pair("Location", server[3])).append('}');
                }
                return json.append("}}").toString();
            }
        }
        return "(Email or Password Invalid)";
    }

    private static String pair(String name, String value) {
        return '"' + name + "\":\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
    }

    private String resetPassword(Map<String, String> query, Map<String, String> form) {
        for (String[] account : accounts) {
            if (account[1].equalsIgnoreCase(query.get("email"))) return "success";
        }
        return "unknown";
    }

    /** The "port protocol" pairs of the templates' remote lines. */
    private static Set<String> templateRemotes() throws IOException {
        Set<String> remotes = new LinkedHashSet<>();
        try (DirectoryStream<Path> templates = Files.newDirectoryStream(Paths.get("src/main/assets"), "*.ovpn")) {
            for (Path template : templates) {
                for (String line : Files.readAllLines(template)) {
                    String[] words = line.split(" ");
                    if (words[0].equals("remote")) remotes.add(words[2] + " " + words[3]);
                }
            }
        }
        return remotes;
    }

    private void startVpnServers() throws IOException {
        Set<String> remotes = templateRemotes();
        for (String[] server : servers) {
            if (!server[4].equals("online")) continue;
            InetAddress address = InetAddress.getByName(server[1]);
            for (String remote : remotes) {
                int port = Integer.parseInt(remote.split(" ")[0]);
                if (remote.endsWith("udp")) {
                    DatagramSocket socket = new DatagramSocket(new InetSocketAddress(address, port));
                    daemon(() -> answerUdp(socket));
                } else {
                    ServerSocket socket = new ServerSocket(port, 50, address);
                    daemon(() -> answerTcp(socket));
                }
            }
        }
    }

    private String authenticate(String credentials) {
        String[] userAndPassword = credentials.split("\n");
        for (String[] account : accounts) {
            if (userAndPassword.length == 2 && account[6].equals(userAndPassword[0]) && account[7].equals(userAndPassword[1])) {
                return "AUTH_OK\n";
            }
        }
        return "AUTH_FAILED\n";
    }

    private void answerUdp(DatagramSocket socket) throws IOException {
        DatagramPacket packet = new DatagramPacket(new byte[512], 512);
        while (true) {
            socket.receive(packet);
            if (System.currentTimeMillis() < outageEnd) continue;
            byte[] answer = authenticate(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            socket.send(new DatagramPacket(answer, answer.length, packet.getSocketAddress()));
        }
    }

    private void answerTcp(ServerSocket serverSocket) throws IOException {
        while (true) {
            try (Socket socket = serverSocket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                String credentials = in.readLine() + "\n" + in.readLine();
                if (System.currentTimeMillis() < outageEnd) continue;
                socket.getOutputStream().write(authenticate(credentials).getBytes(StandardCharsets.UTF_8));
            } catch (IOException ignored) {
                // one client's broken connection; keep serving the others
            }
        }
    }

    private interface Loop {
        void run() throws IOException;
    }

    private static void daemon(Loop loop) {
        Thread thread = new Thread(() -> {
            try {
                loop.run();
            } catch (IOException e) {
                e.printStackTrace();
            }
        });
        thread.setDaemon(true);
        thread.start();
    }
}
