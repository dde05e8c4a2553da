/*
 * The folders and version of this server. The installation folder holds what ships with the
 * server (the web API application); the data folder holds the database, the settings, the
 * modules, the images and the reports. Both are set once by the start.
 */
package org.renrovo.core;

import java.io.File;

import org.renrovo.core.server.Connector;
import org.renrovo.server.LocalServerConnector;

public class DcConfig {

    private static final Version version = new Version("1.0.0");

    private static DcConfig instance = new DcConfig(new File(".").getAbsolutePath(), new File("data").getAbsolutePath());

    private static final Connector connector = new LocalServerConnector();

    private final String installationDir;
    private final String dataDir;

    public static DcConfig getInstance() {
        return instance;
    }

    /**
     * Sets the folders and creates the data folders that are missing.
     */
    public static void initialize(String installationDir, String dataDir) {
        instance = new DcConfig(new File(installationDir).getAbsolutePath(), new File(dataDir).getAbsolutePath());
        for (String dir : new String[] {instance.getModuleDir(), instance.getModuleSettingsDir(), instance.getApplicationSettingsDir(),
                                        instance.getImageDir(), instance.getReportDir(), instance.getDatabaseDir()})
            new File(dir).mkdirs();
    }

    private DcConfig(String installationDir, String dataDir) {
        this.installationDir = installationDir;
        this.dataDir = dataDir;
    }

    /**
     * Reads and saves the items.
     */
    public Connector getConnector() {
        return connector;
    }

    public Version getVersion() {
        return version;
    }

    public String getInstallationDir() {
        return installationDir;
    }

    public String getDataDir() {
        return dataDir;
    }

    public String getDatabaseDir() {
        return new File(dataDir, "database").toString();
    }

    public String getModuleDir() {
        return new File(dataDir, "modules").toString();
    }

    public String getModuleSettingsDir() {
        return new File(dataDir, "settings/modules").toString();
    }

    public String getApplicationSettingsDir() {
        return new File(dataDir, "settings/application").toString();
    }

    public String getImageDir() {
        return new File(dataDir, "images").toString();
    }

    public String getReportDir() {
        return new File(dataDir, "reports").toString();
    }

    public String getWebApiDir() {
        return new File(installationDir, "webapi").toString();
    }
}
