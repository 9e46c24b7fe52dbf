package com.quararel.sbclient.api.model.response.login;

import com.quararel.sbclient.api.model.response.server.ServerList;

import java.util.List;

/**
 * The "data" object of a login answer: the subscription dates, the package list and the servers.
 */
public class DataClass {
    private String user_start_date;
    private String user_end_date;
    private List<String> packagelist;
    private ServerList serverlist;

    public String getUser_start_date() {
        return user_start_date;
    }

    public String getUser_end_date() {
        return user_end_date;
    }

    public List<String> getPackagelist() {
        return packagelist;
    }

    public ServerList getServerlist() {
        return serverlist;
    }
}
