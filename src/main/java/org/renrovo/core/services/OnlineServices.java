/*
 * The online services of a module: the servers it can be searched on.
 */
package org.renrovo.core.services;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.renrovo.core.services.plugin.IServer;

public class OnlineServices {

    private final List<IServer> servers = new ArrayList<>();

    public void addServer(IServer server) {
        servers.add(server);
    }

    public Collection<IServer> getServers() {
        return servers;
    }
}
