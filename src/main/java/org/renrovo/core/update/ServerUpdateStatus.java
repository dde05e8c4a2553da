/*
 * The state of the server update as the administrator sees it: the versions, the last check and
 * its failure, the download's progress, the scheduled install and the automatic check.
 */
package org.renrovo.core.update;

public class ServerUpdateStatus {

    public String currentVersion;
    /** The newer version that the last check found; null when none is offered. */
    public String availableVersion;
    /** Epoch milliseconds of the last check; 0 when there was none. */
    public long lastCheck;
    /** Why the last check or download failed; null when it did not. */
    public String error;
    public boolean downloading;
    public long downloadedBytes;
    /** The size of the update file; -1 when the update server did not tell it. */
    public long downloadSize;
    /** The downloaded, verified update that waits for its install. */
    public String downloadedVersion;
    /** Epoch milliseconds of the scheduled install; 0 when nothing is scheduled. */
    public long scheduledAt;
    /** The version that has been put in place for the next start. */
    public String installedVersion;
    public boolean autoCheck;
}
