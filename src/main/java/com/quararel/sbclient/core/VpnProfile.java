package com.quararel.sbclient.core;

import java.util.UUID;

/**
 * A VPN server and the credentials to sign in to it, named by a random UUID.
 */
public class VpnProfile {
    private final UUID uuid = UUID.randomUUID();
    private final String host;
    private final String username;
    private final String password;

    public VpnProfile(String host, String username, String password) {
        this.host = host;
        this.username = username;
        this.password = password;
    }

    public UUID getUUID() {
        return uuid;
    }

    public String getHost() {
        return host;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }
}
