/*
 * Holds the servers of a login answer under the server_name key.
 */
package com.quararel.sbclient.api.model.response.server;

import java.util.List;

public class ServerList {
    private List<Server> server_name;

    public List<Server> getServer_name() {
        return server_name;
    }
}
