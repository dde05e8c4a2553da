/*
 * Answers one administrator-only GET by building a ServerInfo snapshot from several sources at the
 * moment of the call: the JVM runtime and its MXBean, DcConfig, the stored settings, the session
 * list and the backup list. The token is resolved to a user first, and a non-administrator is
 * refused before anything is read. The snapshot is a new object on every call and is not kept
 * afterwards.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.lang.management.ManagementFactory;

import org.renrovo.core.DcConfig;
import org.renrovo.core.backup.BackupInfo;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.server.backup.BackupManager;
import org.renrovo.server.security.SessionManager;

/**
 * The read-only server information ("About") view of the web UI. Only
 * administrators may read it. The figures are gathered on demand.
 */
@Path("/serverinfo")
public class ServerInfoService extends RenroVoApiService {

    /**
     * Divisor that turns byte counts into whole mebibytes; integer division drops the remainder,
     * so 1,572,864 bytes report as 1.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * Plain holder filled field by field in getInfo; memory figures are whole MiB, started is
     * epoch milliseconds, and lastFullBackup stays 0 when no matching backup is found.
     */
    public static class ServerInfo {

        public String version;
        public long started;
        public String installationFolder;
        public String dataFolder;
        public String database;
        public String databaseDriver;
        public long memoryMaximum;
        public long memoryUsed;
        public long memoryAvailable;
        public String javaVersion;
        public String operatingSystem;
        public int connections;
        public long lastFullBackup;

        public String getVersion() {
            return version;
        }

        public long getStarted() {
            return started;
        }

        public String getInstallationFolder() {
            return installationFolder;
        }

        public String getDataFolder() {
            return dataFolder;
        }

        public String getDatabase() {
            return database;
        }

        public String getDatabaseDriver() {
            return databaseDriver;
        }

        public long getMemoryMaximum() {
            return memoryMaximum;
        }

        public long getMemoryUsed() {
            return memoryUsed;
        }

        public long getMemoryAvailable() {
            return memoryAvailable;
        }

        public String getJavaVersion() {
            return javaVersion;
        }

        public String getOperatingSystem() {
            return operatingSystem;
        }

        public int getConnections() {
            return connections;
        }

        public long getLastFullBackup() {
            return lastFullBackup;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public ServerInfo getInfo(@HeaderParam("authorization") String token) {
        // Only the admin flag of the resolved user is checked here; the ForbiddenException reaches
        // the client as a 403 through JAX-RS.
        SecuredUser su = getAuthorizedUser(token);
        if (!su.isAdmin()) {
            throw new ForbiddenException("Only administrators can view the information of the server");
        }

        Runtime runtime = Runtime.getRuntime();
        // maxMemory is the heap ceiling, or Long.MAX_VALUE when the JVM sets none; used is
        // allocated heap minus its free part, e.g. total 536,870,912 and free 200,000,000 give
        // 336,870,912 bytes, which divides down to 321.
        long max = runtime.maxMemory() / MB;
        long used = (runtime.totalMemory() - runtime.freeMemory()) / MB;

        DcConfig dcc = DcConfig.getInstance();

        ServerInfo info = new ServerInfo();
        info.version = String.valueOf(dcc.getVersion());
        info.started = ManagementFactory.getRuntimeMXBean().getStartTime();
        info.installationFolder = dcc.getInstallationDir();
        info.dataFolder = dcc.getDataDir();
        info.database = DcSettings.getString("connection_string");
        info.databaseDriver = DcSettings.getString("database_driver");
        info.memoryMaximum = max;
        info.memoryUsed = used;
        // Clamped at zero, so a used figure at or above max reports 0 rather than a negative
        // number.
        info.memoryAvailable = Math.max(max - used, 0L);
        info.javaVersion = System.getProperty("java.version");

        String os = System.getProperty("os.name");
        // On Windows the OS name is shown without the version
        info.operatingSystem = os.toLowerCase().startsWith("windows")
                ? os
                : os + " " + System.getProperty("os.version");

        // Counts the entries the session manager lists at this moment; the number can change right
        // after the call.
        info.connections = SessionManager.list().size();

        // The first full or scheduled backup in the list counts as the last full backup
        for (BackupInfo backup : BackupManager.getInstance().list()) {
            if ("full".equals(backup.getType())
                    || "scheduled".equals(backup.getType())) {

                info.lastFullBackup = backup.getCreated();
                break;
            }
        }

        return info;
    }
}
