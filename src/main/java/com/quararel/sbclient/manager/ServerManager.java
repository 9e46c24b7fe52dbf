/*
 * Filters a server list down to the servers whose type string, parsed as an integer, equals the
 * requested type, keeping their original order.
 */
package com.quararel.sbclient.manager;

import android.content.Context;

import com.quararel.sbclient.api.model.response.server.Server;

import java.util.ArrayList;
import java.util.List;

public class ServerManager {

    public static List<Server> getServerListByType(Context context, List<Server> servers, int serverType) {
        List<Server> list = new ArrayList<>();
        for (Server server : servers) {
            // A type that is not a valid integer throws NumberFormatException out of the method.
            if (Integer.parseInt(server.getType()) == serverType) {
                list.add(server);
            }
        }
        return list;
    }

}
