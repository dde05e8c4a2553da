/*
 * The update of this server: the moment an install is scheduled at, and the client download
 * that belongs to a server version.
 */
package org.renrovo.server.update;

import java.nio.file.Paths;

import org.renrovo.core.DcConfig;
import org.renrovo.core.Version;
import org.renrovo.core.update.ClientDownload;

public class ServerUpdate {

    private static final ServerUpdate instance = new ServerUpdate();

    /** Epoch milliseconds of the scheduled install; 0 when nothing is scheduled. */
    private volatile long scheduledAt;

    public static ServerUpdate getInstance() {
        return instance;
    }

    private ServerUpdate() {}

    public long getScheduledAt() {
        return scheduledAt;
    }

    public static ClientDownload getClientDownload(Version version) {
        return new ClientDownload(Paths.get(DcConfig.getInstance().getDataDir(), "update", "client-" + version));
    }
}
