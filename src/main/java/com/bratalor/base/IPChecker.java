/*
 * Builds a per-connection OpenVPN config from a bundled asset. It reads the port and protocol
 * tokens from a remote line, copies the asset to ovpn.template in the cache directory, then
 * rewrites that copy in three passes: server address, DNS servers and cipher. One process-wide
 * instance is created by init and fetched by getInstance, which returns null until init has run.
 * setOvpnFile is the entry point and fixes the order of these steps. Each rewrite pass reads the
 * whole cache file and then overwrites it.
 */
package com.bratalor.base;

import android.content.Context;
import android.os.Handler;

import com.bratalor.beans.DNSDetails;
import com.bratalor.beans.ServerDetails;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class IPChecker {
    /**
     * Kept for the instance's lifetime and used for both the assets and the cache directory.
     */
    private Context context;
    public List<ServerDetails> serverList;
    /**
     * Created once by init; later init calls, even with a different Context, keep the first
     * instance.
     */
    private static IPChecker instance;
    public ServerDetails selectedServerDetails;
    private Handler handler;

    public static void init(Context context) {
        if (instance == null)
            instance = new IPChecker(context);
    }

    private IPChecker(Context context) {
        this.context = context;
    }

    public static IPChecker getInstance() {
        return instance;
    }

    public void setSelectedServer(ServerDetails selectedServerDetails) {
        this.selectedServerDetails = selectedServerDetails;
    }

    public ServerDetails getSelectedServer() {
        return selectedServerDetails;
    }

    /**
     * The protocol/port list is read from the asset itself, not the cache copy, so it reflects the
     * unedited remote lines. The copy must finish before the three updates, because each of them
     * reads ovpn.template. If the copy fails the file is missing, and each update only logs the
     * FileNotFoundException. Example: an asset whose first remote line is "remote host 1194 udp"
     * returns [1194, udp].
     */
    public List<String> setOvpnFile(String ovpn,String serverIpAddress, DNSDetails dnsDetails, String
            encryption) {
        List<String> protocolAndPortList = getProtocolAndPortFromFile("first", ovpn);
        readFileFromAssetsAndWriteInCache(ovpn);
        updateServerIPAddress(serverIpAddress);
        updateDNSIPAddress(dnsDetails);
        updateEncryption(encryption);
        LogUtil.debug("UpdatedFilestrings" + Arrays.toString(protocolAndPortList.toArray()));
        return protocolAndPortList;
    }

    /**
     * A fileNumber of "first" (any case) takes the tokens after the host on the first line
     * starting with remote. Any other value skips that line and reads the second one instead.
     * Lines split on single spaces and tokens are taken from index 2 on, so "remote host 443 tcp"
     * gives [443, tcp]. An asset that can't be opened yields an empty list, and a read error
     * partway through returns what was gathered so far.
     */
    public List<String> getProtocolAndPortFromFile(String fileNumber, String ovpn) {
        List<String> protocolAndPortList = new ArrayList<>();
        try {
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(context.getAssets().open(ovpn)));
            String line = "";
            try {
                if (fileNumber.equalsIgnoreCase("first")) {
                    // Cleared after the first matching line, so later remote lines add nothing.
                    boolean isSecondAddressAdded = true;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("remote")) {
                            String[] words = line.split(" ");
                            for (int i = 2; i < words.length; i++) {
                                if (isSecondAddressAdded) {
                                    protocolAndPortList.add(words[i]);
                                }
                            }
                            isSecondAddressAdded = false;
                        }
                    }
                } else {
                    // Becomes true after the first remote line, so that line is never collected.
                    boolean isFirstToSkip = false;
                    boolean isSecondAddressAdded = true;
                    while ((line = reader.readLine()) != null) {
                        if (line.startsWith("remote")) {
                            if (isFirstToSkip) {
                                String[] words = line.split(" ");
                                for (int i = 2; i < words.length; i++) {
                                    if (isSecondAddressAdded) {
                                        protocolAndPortList.add(words[i]);
                                    }
                                }
                                isSecondAddressAdded = false;
                            }
                            isFirstToSkip = true;
                        }
                    }
                }
            } finally {
                // Closed in finally so a failed read still releases the asset stream.
                reader.close();
            }
        } catch (IOException ignored) {
        }

        return protocolAndPortList;
    }


    /**
     * Every occurrence of %%server-ip%% on every line becomes the given address. Lines are
     * rejoined with "\n" whatever endings the asset used. The replacement follows regex
     * replacement rules, where $ and backslash carry meaning.
     */
    private void updateServerIPAddress(String serverIpAddress) {
        File file = new File(context.getCacheDir(), "ovpn.template");
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String currentLine;
            while ((currentLine = bufferedReader.readLine()) != null) {
                String updatedLine = currentLine.replaceAll("%%server-ip%%", serverIpAddress);
                stringBuilder.append(updatedLine).append("\n");
            }
            // Closed before FileWriter truncates the same file.
            bufferedReader.close();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(stringBuilder.toString());
            }
            LogUtil.debug("UpdatedFileupdateServerIPAddress" + stringBuilder.toString());
        } catch (Exception e) {
            LogUtil.debug("Error --- >>" + e.getLocalizedMessage());
        }
    }

    private void updateEncryption(String encryption) {
        File file = new File(context.getCacheDir(), "ovpn.template");
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String currentLine;
            while ((currentLine = bufferedReader.readLine()) != null) {
                // Only the exact text cipher AES-128-GCM is swapped; a template naming another
                // cipher is left unchanged.
                String updatedLine = currentLine.replaceAll("cipher AES-128-GCM", "cipher " + encryption);
                stringBuilder.append(updatedLine).append("\n");
            }
            bufferedReader.close();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(stringBuilder.toString());
            }
            LogUtil.debug("UpdatedFileupdateEncryption" + stringBuilder.toString());
        } catch (Exception e) {
            LogUtil.debug("Error --- >>" + e.getLocalizedMessage());
        }
    }

    /**
     * The old copy is deleted first, so a failed asset open leaves no template rather than one
     * from an earlier config.
     */
    private void readFileFromAssetsAndWriteInCache(String ovpn) {
        File fileInCache = new File(context.getCacheDir(), "ovpn.template");
        if (fileInCache.exists()) {
            fileInCache.delete();
        }
        try (InputStream inStream = context.getAssets().open(ovpn);
             FileOutputStream out = new FileOutputStream(fileInCache)) {
            byte[] buff = new byte[512];
            int len;
            // read returns -1 at end of stream, which ends the loop; at most 512 bytes are copied
            // per pass.
            while ((len = inStream.read(buff)) > 0) {
                out.write(buff, 0, len);
            }
        } catch (IOException e) {
            LogUtil.debug("Errors --- >>" + e.getLocalizedMessage());
        }
    }

    /**
     * The flag flips after the first match: dns_ip1 replaces the first placeholder, and every
     * later match gets dns_ip2.
     */
    private void updateDNSIPAddress(DNSDetails dnsDetails) {
        File file = new File(context.getCacheDir(), "ovpn.template");
        StringBuilder stringBuilder = new StringBuilder();
        try {
            FileReader fileReader = new FileReader(file);
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String currentLine;
            boolean isFirstDnsPending = true;
            while ((currentLine = bufferedReader.readLine()) != null) {
                String updatedLine;
                if (isFirstDnsPending) {
                    updatedLine = currentLine.replaceAll("dhcp-option DNS %%dns-ip%%", "dhcp-option DNS " +
                            dnsDetails.dns_ip1);
                    isFirstDnsPending = updatedLine.equals(currentLine);
                } else {
                    updatedLine = currentLine.replaceAll("dhcp-option DNS %%dns-ip%%", "dhcp-option DNS " +
                            dnsDetails.dns_ip2);
                }
                LogUtil.debug("updated" + updatedLine);
                stringBuilder.append(updatedLine).append("\n");
            }
            bufferedReader.close();
            try (FileWriter writer = new FileWriter(file)) {
                writer.write(stringBuilder.toString());
            }
            LogUtil.debug("UpdatedFileupdateDNSIPAddress" + stringBuilder.toString());
        } catch (Exception e) {
            LogUtil.debug("Error --- >>" + e.getLocalizedMessage());
        }
    }

}
