/* Stand-in for the OpenVPN library (see README): the process's profiles, kept by name. */
package de.blinkt.openvpn.core;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import de.blinkt.openvpn.VpnProfile;

/**
 * Keeps profiles only in memory, by name; the library's ProfileManager also saves them to storage.
 */
public class ProfileManager {
    private static ProfileManager instance;
    private final Map<String, VpnProfile> profiles = new HashMap<>();

    public static synchronized ProfileManager getInstance(Context context) {
        if (instance == null) instance = new ProfileManager();
        return instance;
    }

    public VpnProfile getProfileByName(String name) {
        return profiles.get(name);
    }

    public void addProfile(VpnProfile profile) {
        profiles.put(profile.mName, profile);
    }

    public void removeProfile(Context context, VpnProfile profile) {
        profiles.remove(profile.mName);
    }
}
