/*
 * Keeps VPN profiles in a process-wide map keyed by UUID string, so an intent needs to carry only
 * that string.
 */
package com.quararel.sbclient.core;

import java.util.HashMap;
import java.util.Map;

/**
 * The VPN profiles of this process, by their UUID string.
 */
public class ProfileManager {
    public static final Map<String, VpnProfile> mProfiles = new HashMap<>();

    /**
     * Each profile gets a fresh random UUID, so no entry is overwritten, and none are removed.
     */
    public static VpnProfile create(String host, String username, String password) {
        VpnProfile profile = new VpnProfile(host, username, password);
        mProfiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return mProfiles.get(uuid);
    }
}
