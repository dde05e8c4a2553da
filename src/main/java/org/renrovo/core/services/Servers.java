/*
 * The online services of the modules. The servers are part of this server and are upgraded with
 * it by the server update, so their version is the server's and upgrade has no other source to
 * fetch them from.
 */
package org.renrovo.core.services;

import java.util.HashMap;
import java.util.Map;

import org.renrovo.core.DcConfig;
import org.renrovo.core.Version;
import org.renrovo.core.services.servers.BookSearchServer;

public class Servers {

    private static final Servers instance = new Servers();

    private Map<Integer, OnlineServices> services = new HashMap<>();

    public static Servers getInstance() {
        return instance;
    }

    private Servers() {}

    /**
     * Registers the servers of each module anew.
     */
    public synchronized void initialize() {
        Map<Integer, OnlineServices> services = new HashMap<>();

        OnlineServices books = new OnlineServices();
        books.addServer(new BookSearchServer());
        services.put(51, books);

        this.services = services;
    }

    /**
     * @return whether newer servers have been installed
     */
    public boolean upgrade() {
        return false;
    }

    public Version getVersionInformation() {
        return DcConfig.getInstance().getVersion();
    }

    /**
     * The online services of the module; null when it has none.
     */
    public synchronized OnlineServices getOnlineServices(int module) {
        return services.get(module);
    }

    public boolean hasOnlineService(int module) {
        return getOnlineServices(module) != null;
    }
}
