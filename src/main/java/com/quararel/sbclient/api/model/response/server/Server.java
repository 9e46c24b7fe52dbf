package com.quararel.sbclient.api.model.response.server;

/**
 * A VPN server: its address as host[:port] and its network type ("1" or "3").
 */
public class Server {
    private String ip;
    private String type;

    public String getIp() {
        return ip;
    }

    public String getType() {
        return type;
    }

    @Override
    public String toString() {
        return "Server{ip='" + ip + "', type='" + type + "'}";
    }
}
