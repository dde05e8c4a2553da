/*
 * The update of this server from the update server at the setting server_update_url. That server
 * publishes version.txt (the newest version), the update file renrovo-server-<version>.zip and
 * its SHA-256 checksum in renrovo-server-<version>.zip.sha256. A check reads the version and
 * offers it when it is newer than this server's; a download fetches the file into update/download
 * in the data folder and keeps it only when its checksum matches; an install, at the moment it
 * is scheduled at, puts the file in update/ for the next start. The automatic check runs daily
 * while the setting server_update_autocheck is on. Also gives the client download that belongs
 * to a server version.
 */
package org.renrovo.server.update;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.time.Duration;
import java.util.Date;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.renrovo.core.DcConfig;
import org.renrovo.core.Version;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.update.ClientDownload;
import org.renrovo.core.update.ServerUpdateStatus;
import org.renrovo.core.update.UpdateException;

public class ServerUpdate {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(ServerUpdate.class.getName());

    private static final long CHECK_INTERVAL_HOURS = 24L;

    private static final ServerUpdate instance = new ServerUpdate();

    private final HttpClient client = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(10)).build();

    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "server-update");
        thread.setDaemon(true);
        return thread;
    });

    /** Epoch milliseconds of the scheduled install; 0 when nothing is scheduled. */
    private volatile long scheduledAt;

    private Version available;
    private long lastCheck;
    private String error;
    private Thread download;
    private volatile long downloadedBytes;
    private volatile long downloadSize;
    private Version downloaded;
    private Version installed;
    private ScheduledFuture<?> install;
    private ScheduledFuture<?> autoCheck;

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

    /**
     * Starts the automatic check when the setting is on.
     */
    public void start() {
        if (DcSettings.getBoolean("server_update_autocheck"))
            setAutoCheck(true);
    }

    public synchronized ServerUpdateStatus getStatus() {
        ServerUpdateStatus status = new ServerUpdateStatus();
        status.currentVersion = DcConfig.getInstance().getVersion().toString();
        status.availableVersion = available == null ? null : available.toString();
        status.lastCheck = lastCheck;
        status.error = error;
        status.downloading = download != null;
        status.downloadedBytes = downloadedBytes;
        status.downloadSize = downloadSize;
        status.downloadedVersion = downloaded == null ? null : downloaded.toString();
        status.scheduledAt = scheduledAt;
        status.installedVersion = installed == null ? null : installed.toString();
        status.autoCheck = autoCheck != null;
        return status;
    }

    /**
     * Reads the newest version from the update server; only a version newer than this server's
     * is offered. A failure is told in the status.
     */
    public synchronized ServerUpdateStatus check() {
        lastCheck = System.currentTimeMillis();
        try {
            Version version = new Version(new String(get("version.txt", HttpResponse.BodyHandlers.ofByteArray()).body(), StandardCharsets.UTF_8));
            if (version.isUndetermined())
                throw new IOException("The update server published no version");

            available = version.isNewer(DcConfig.getInstance().getVersion()) ? version : null;
            error = null;
        } catch (Exception e) {
            error = "The update check failed: " + e;
            logger.warn(error);
        }
        return getStatus();
    }

    /**
     * Starts the download of the offered version.
     *
     * @return false when there is nothing to download: no version is offered, or it is being
     *         downloaded, or it has been downloaded or installed
     */
    public synchronized boolean download() {
        if (available == null || download != null || available.toString().equals(String.valueOf(downloaded))
                || available.toString().equals(String.valueOf(installed)))
            return false;

        Version version = available;
        error = null;
        downloadedBytes = 0;
        downloadSize = -1;
        download = Thread.ofVirtual().name("Server-Update-Download").start(() -> fetch(version));
        return true;
    }

    private void fetch(Version version) {
        String name = "renrovo-server-" + version + ".zip";
        Path dir = Paths.get(DcConfig.getInstance().getDataDir(), "update", "download");
        Path part = dir.resolve(name + ".part");
        try {
            Files.createDirectories(dir);
            String checksum = new String(get(name + ".sha256", HttpResponse.BodyHandlers.ofByteArray()).body(),
                                         StandardCharsets.UTF_8).trim().split("\\s+")[0];

            HttpResponse<InputStream> response = get(name, HttpResponse.BodyHandlers.ofInputStream());
            downloadSize = response.headers().firstValueAsLong("content-length").orElse(-1);
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream in = response.body(); OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) >= 0; ) {
                    if (Thread.currentThread().isInterrupted())
                        throw new InterruptedException();
                    out.write(buffer, 0, n);
                    digest.update(buffer, 0, n);
                    downloadedBytes += n;
                }
            }

            // A file that differs from the one the update server vouches for is never kept.
            if (!HexFormat.of().formatHex(digest.digest()).equalsIgnoreCase(checksum))
                throw new IOException(name + " is damaged: its checksum does not match the update server's");

            Files.move(part, dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            synchronized (this) {
                downloaded = version;
            }
            logger.info("The server update " + version + " has been downloaded");
        } catch (Exception e) {
            boolean cancelled = e instanceof InterruptedException || Thread.interrupted();
            try {
                Files.deleteIfExists(part);
            } catch (IOException ignore) {}

            synchronized (this) {
                error = cancelled ? null : "The download failed: " + e;
            }
            logger.info(cancelled ? "The download of the server update " + version + " has been cancelled" : error);
        } finally {
            synchronized (this) {
                download = null;
            }
        }
    }

    /**
     * Schedules the install of the downloaded update in the given number of minutes; a new call
     * moves the moment.
     */
    public synchronized void install(int minutes, String username) throws UpdateException {
        if (downloaded == null)
            throw new UpdateException("There is no downloaded update to install");

        if (install != null)
            install.cancel(false);

        scheduledAt = System.currentTimeMillis() + minutes * 60000L;
        install = executor.schedule(this::installNow, minutes, TimeUnit.MINUTES);
        logger.info(username + " has scheduled the install of the server update " + downloaded + " at " + new Date(scheduledAt));
    }

    /**
     * Puts the downloaded file in place for the next start. The moment stays known to the
     * clients until the server has been started again.
     */
    private synchronized void installNow() {
        // Called off while this waited for the lock.
        if (install == null)
            return;

        install = null;
        String name = "renrovo-server-" + downloaded + ".zip";
        Path dir = Paths.get(DcConfig.getInstance().getDataDir(), "update");
        try {
            Files.move(dir.resolve("download").resolve(name), dir.resolve(name), StandardCopyOption.REPLACE_EXISTING);
            installed = downloaded;
            downloaded = null;
            logger.info("The server update " + installed + " has been put in place for the next start: " + dir.resolve(name));
        } catch (IOException e) {
            scheduledAt = 0;
            error = "The install failed: " + e;
            logger.error(error, e);
        }
    }

    /**
     * Stops a download that is under way and calls off a scheduled install.
     *
     * @return false when there was neither
     */
    public synchronized boolean cancel() {
        boolean cancelled = download != null;
        if (cancelled)
            download.interrupt();

        if (install != null) {
            install.cancel(false);
            install = null;
            scheduledAt = 0;
            cancelled = true;
        }
        return cancelled;
    }

    /**
     * Turns the daily check on (its first check runs at once) or off, and keeps the choice in the
     * settings.
     */
    public synchronized void setAutoCheck(boolean enabled) {
        DcSettings.set("server_update_autocheck", String.valueOf(enabled));
        DcSettings.getSettings().save();

        if (autoCheck != null)
            autoCheck.cancel(false);
        autoCheck = enabled ? executor.scheduleWithFixedDelay(this::check, 0, CHECK_INTERVAL_HOURS, TimeUnit.HOURS) : null;
    }

    private <T> HttpResponse<T> get(String name, HttpResponse.BodyHandler<T> handler) throws IOException, InterruptedException {
        URI uri = URI.create(DcSettings.getString("server_update_url")).resolve(name);
        HttpResponse<T> response = client.send(HttpRequest.newBuilder(uri).build(), handler);
        if (response.statusCode() != 200)
            throw new IOException("The update server answered " + response.statusCode() + " to " + uri);
        return response;
    }
}
