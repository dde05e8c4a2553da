/*
 * The start of the server. It reads its arguments and settings, opens the database, sets up the
 * registries, and starts the web API server, the image web server and the backup scheduler.
 *
 * Arguments (all optional):
 *   -datadir=<folder>     the data folder (default: data)
 *   -installdir=<folder>  the installation folder that holds webapi/ and modules/ (default: the working folder)
 *   -ip=<address>         the address to listen on (default: 127.0.0.1)
 *   -apiport=<port>       the port of the web API (default: 9080)
 *   -imageport=<port>     the port of the image web server (default: 9081)
 *   -adminpassword=<pw>   the password of the administrator that a fresh start makes
 */
package org.renrovo.server;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.renrovo.core.DcConfig;
import org.renrovo.core.enhancers.ValueEnhancers;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.ValidationException;
import org.renrovo.core.objects.helpers.User;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.server.tls.TlsSupport;
import org.renrovo.core.services.Servers;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.server.backup.BackupScheduler;
import org.renrovo.server.db.DatabaseManager;
import org.renrovo.server.security.ConnectionGuard;
import org.renrovo.server.security.PasswordRegistry;
import org.renrovo.server.security.SecurityCenter;
import org.renrovo.server.security.TwoFactorRegistry;
import org.renrovo.server.update.ServerUpdate;
import org.renrovo.server.web.DcApiServer;
import org.renrovo.server.web.DcImageWebServer;

public class DcServer {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(DcServer.class.getName());

    private static DcServer instance;

    private final List<DcServerSession> sessions = new CopyOnWriteArrayList<>();

    private String ip = "127.0.0.1";
    private int apiPort = 9080;
    private int imagePort = 9081;
    private String adminPassword;

    private DcApiServer apiServer;
    private DcImageWebServer imageServer;

    public static DcServer getInstance() {
        return instance;
    }

    public static void main(String[] args) throws Exception {
        DcServer server = new DcServer(args);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop, "shutdown"));
        server.start();
    }

    public DcServer(String[] args) {
        String dataDir = "data";
        String installDir = ".";
        for (String arg : args) {
            String value = arg.substring(arg.indexOf('=') + 1);
            if (arg.startsWith("-datadir=")) dataDir = value;
            else if (arg.startsWith("-installdir=")) installDir = value;
            else if (arg.startsWith("-ip=")) ip = value;
            else if (arg.startsWith("-apiport=")) apiPort = Integer.parseInt(value);
            else if (arg.startsWith("-imageport=")) imagePort = Integer.parseInt(value);
            else if (arg.startsWith("-adminpassword=")) adminPassword = value;
            else throw new IllegalArgumentException("Unknown argument: " + arg);
        }

        DcConfig.initialize(installDir, dataDir);
        DcSettings.reload();
        instance = this;
    }

    public void start() throws Exception {
        openData();
        Servers.getInstance().initialize();
        ConnectionGuard.getInstance().setTrustedProxies(DcSettings.getString("security_trusted_proxies"));
        createAdministrator();

        TlsSupport.initialize(new File(DcConfig.getInstance().getApplicationSettingsDir(), "server.p12"), "renrovo");

        apiServer = new DcApiServer(apiPort, ip);
        apiServer.start();
        imageServer = new DcImageWebServer(imagePort, ip);
        imageServer.start();
        BackupScheduler.getInstance().start();
        ServerUpdate.getInstance().start();

        logger.info("The server " + DcConfig.getInstance().getVersion() + " runs on " + ip + ": web API on port " + apiPort +
                    ", images on port " + imagePort + ", data in " + DcConfig.getInstance().getDataDir());
    }

    /**
     * Copies the module definitions that ship with the server into the module folder where they
     * are missing, loads the modules and makes their tables follow them.
     */
    private void loadModules() throws Exception {
        File[] shipped = new File(DcConfig.getInstance().getInstallationDir(), "modules").listFiles();
        for (File file : shipped == null ? new File[0] : shipped) {
            File target = new File(DcConfig.getInstance().getModuleDir(), file.getName());
            if (!target.exists())
                Files.copy(file.toPath(), target.toPath());
        }

        DcModules.load();
        ValueEnhancers.load();
        DatabaseManager.getInstance().synchronizeSchema();
    }

    /**
     * On a fresh start, with no user yet, makes the administrator "admin" with the password of
     * the start argument -adminpassword.
     */
    private void createAdministrator() throws ValidationException {
        if (!DcConfig.getInstance().getConnector().getItems(62, new int[] {1}).isEmpty())
            return;
        if (adminPassword == null) {
            logger.warn("No user exists yet: start the server with -adminpassword=<password> to make the administrator \"admin\"");
            return;
        }

        User admin = new User();
        admin.setIDs();
        admin.setValue(1, "admin");
        admin.setValue(2, true);
        admin.setValue(3, "Administrator");
        admin.setValue(13, true);
        DcConfig.getInstance().getConnector().saveItem(admin);
        SecurityCenter.getInstance().changePassword(admin, adminPassword);
        logger.info("The administrator \"admin\" has been made");
    }

    public synchronized void stop() {
        BackupScheduler.getInstance().stop();
        try {
            if (apiServer != null && apiServer.isRunning())
                apiServer.stop();
            if (imageServer != null && imageServer.isRunning())
                imageServer.stop();
        } catch (Exception e) {
            logger.error("The web servers could not be stopped", e);
        }

        DatabaseManager.getInstance().shutdown();
    }

    /**
     * The application connections.
     */
    public List<DcServerSession> getSessions() {
        return sessions;
    }

    /**
     * Opens the restored settings, database and modules.
     */
    public void reloadAfterRestore() throws Exception {
        DcSettings.reload();
        openData();
    }

    /**
     * Opens the database, loads the modules and makes the tables of the log-in's registries.
     */
    private void openData() throws Exception {
        DatabaseManager.getInstance().initialize();
        loadModules();
        PasswordRegistry.getInstance().initialize();
        TwoFactorRegistry.getInstance().initialize();
        SecurityCenter.getInstance().initialize();
    }
}
