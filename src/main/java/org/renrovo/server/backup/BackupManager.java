/*
 * Runs backups and restores of the server's data on background threads, each inside maintenance
 * mode, and manages the backup files in the backups folder of the data directory. start() and
 * startRestore() claim the running flag and maintenance mode under the instance lock. A daemon
 * thread then waits for requests in progress to drain before it works, and clears the flag in its
 * finally block. The Listener, fail() and the worker threads update one shared BackupStatus under
 * the same lock, and getStatus() returns a copy of it. File names must match a fixed pattern, both
 * when backups are listed and when a file is looked up by name.
 */
package org.renrovo.server.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

import org.renrovo.core.DcConfig;
import org.renrovo.core.Version;
import org.renrovo.core.backup.BackupInfo;
import org.renrovo.core.backup.BackupStatus;
import org.renrovo.core.clients.IBackupRestoreClient;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.server.DcServer;
import org.renrovo.server.maintenance.MaintenanceMode;
import org.renrovo.server.security.SessionManager;

/**
 * Manages the backups that are stored on the server.
 * <p>
 * A backup or a restore is performed in maintenance mode, after the requests
 * that are being processed have been drained. Only one task at a time is allowed.
 */
public class BackupManager {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(BackupManager.class.getName());

    /**
     * Created eagerly; every caller shares this single instance and its status.
     */
    private static final BackupManager instance = new BackupManager();

    /* File naming: [prefix][yyyyMMdd]_[HHmm][ss].zip */
    public static final String _PREFIX_FULL = "renrovo_backup_";
    /**
     * _PREFIX_FULL is itself a prefix of this name and of the scheduled one, so getType() has to
     * test these longer prefixes first.
     */
    public static final String _PREFIX_DATA = "renrovo_backup_data_";
    public static final String _PREFIX_SNAPSHOT = "renrovo_snapshot_";
    public static final String _PREFIX_SCHEDULED = "renrovo_backup_scheduled_";
    
    /**
     * snapshot() deletes every snapshot beyond the five most recent.
     */
    private static final int SNAPSHOTS_TO_KEEP = 5;
    /**
     * How long a task waits for requests in progress to finish before it gives up: 60 seconds.
     */
    private static final long DRAIN_TIMEOUT_MS = 60_000L;

    /*
     * The maximum number of messages kept in the status; the oldest ones are
     * dropped first.
     */
    private static final int MAX_MESSAGES = 200;
    
    /*
     * A backup file name: [prefix][yyyyMMdd]_[HHmm][ss].zip, checked so that
     * no other file can be referenced by name.
     */
    private static final Pattern NAME = Pattern.compile("renrovo_(backup_scheduled|backup_data|backup|snapshot)_[0-9]{8}_[0-9]{4,6}\\.zip");

    /**
     * Set while a backup or restore thread runs; it is read and written only under the instance
     * lock.
     */
    private boolean running = false;
    /**
     * Replaced at each start. The Listener, fail() and the worker threads change it under the
     * instance lock.
     */
    private BackupStatus status = new BackupStatus();

    public static BackupManager getInstance() {
        return instance;
    }

    private BackupManager() {}

    /**
     * The folder is created on first use, so callers can list files in it or write to it without
     * checking first.
     */
    public File getDirectory() {
        File dir = new File(DcConfig.getInstance().getDataDir(), "backups");
        if (!dir.exists())
            dir.mkdirs();

        return dir;
    }

    /**
     * Starts the production of a backup if there is no other maintenance action.
     * 
     * @param scope the scope of the backup (1 for data only)
     * @param user the user that starts the backup
     * @return true if the backup is started
     */
    public boolean start(int scope, String user) {
        // Any scope other than 1 gets the full-backup prefix; the scope itself is passed on to
        // Backup unchanged.
        return start(scope, user, scope == 1 ? _PREFIX_DATA : _PREFIX_FULL);
    }

    /**
     * Starts a scheduled backup. Returns false when another maintenance action
     * is busy.
     * 
     * @return true if the backup is started
     */
    public boolean startScheduled() {
        // Scope 0, with "scheduler" as the user. The scheduled prefix lets
        // removeOldScheduledBackups() prune these files later.
        return start(0, "scheduler", _PREFIX_SCHEDULED);
    }
    
    private boolean start(int scope, String user, String prefix) {
        // The flag check and maintenance-mode entry happen under one lock, so two starts on this
        // manager cannot both succeed. When maintenance mode is held by another action, running
        // stays false.
        synchronized (this) {
            if (running || !MaintenanceMode.getInstance().tryEnter("backup", user))
                return false;

            running = true;

            // A fresh status drops the messages, error and file of the previous task.
            status = new BackupStatus();
            status.setState("running");
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // On a drain timeout the task fails without a backup; the finally block still
                    // clears running and leaves maintenance mode.
                    if (!MaintenanceMode.getInstance().awaitDrain(DRAIN_TIMEOUT_MS)) {
                        fail("There still were requests being processed; the backup has not been made.");
                        return;
                    }

                    Listener listener = new Listener();
                    Backup backup = new Backup(listener, getDirectory(), "", scope, prefix);
                    // run() is called directly on this thread, so getBackupFile() is read as soon
                    // as it returns.
                    backup.run();

                    synchronized (BackupManager.this) {
                        File file = backup.getBackupFile();

                        // A null file means the backup failed. An error already recorded by the
                        // listener is kept; otherwise a generic one is filled in.
                        if (file != null) {
                            status.setFile(file.getName());
                            status.setState("done");
                        } else {
                            status.setState("failed");

                            if (status.getError() == null)
                                status.setError("The backup could not be made.");
                        }
                    }

                    // Pruning runs only after a successful scheduled backup, so a failed run
                    // removes no older copies.
                    if (_PREFIX_SCHEDULED.equals(prefix)) {
                        if (backup.getBackupFile() != null) {
                            logger.info("Scheduled backup " + backup.getBackupFile().getName() + " has been made");
                            removeOldScheduledBackups();
                        } else {
                            logger.error("The scheduled backup failed: " + status.getError());
                        }
                    }

                } catch (Throwable t) {
                    logger.error("The backup failed", t);
                    // Any throwable, errors included, ends in the failed state with its message,
                    // or its toString() when the message is null.
                    fail(t.getMessage() == null ? t.toString() : t.getMessage());
                } finally {
                    synchronized (BackupManager.this) {
                        running = false;
                    }

                    // Reached on every path, including the drain timeout, so maintenance mode is
                    // always left after a backup.
                    MaintenanceMode.getInstance().exit();
                }
            }
        }, "backup");

        thread.setDaemon(true);
        thread.start();

        return true;
    }
    
    /**
     * Starts the restoration of a backup if there is no other maintenance action.
     * The sessions are closed when the backup has been restored. The backup is
     * verified before any sessions are closed. When the verification fails,
     * the application remains available.
     * 
     * @param name the name of the backup to restore
     * @param user the user that starts the restore
     * @return true if the restore is started
     */
    public boolean startRestore(String name, String user) {
        synchronized (this) {
            // Same guard as in start(): only one backup or restore may run at a time.
            if (running || !MaintenanceMode.getInstance().tryEnter("restore", user))
                return false;

            running = true;

            status = new BackupStatus();
            status.setOperation("restore");
            status.setFile(name);
            status.setState("running");
        }

        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {

                /*
                 * false while the data is being replaced and the server is reloaded.
                 * When the restore fails in that stage the server stays in
                 * maintenance mode and has to be restarted.
                 */
                boolean leaveMaintenance = true;
                String snapshotName = null;

                try {
                    if (!MaintenanceMode.getInstance().awaitDrain(DRAIN_TIMEOUT_MS)) {
                        fail("There still were requests being processed; the backup has not been restored.");
                        return;
                    }

                    Listener listener = new Listener();

                    // getFile() returns null both for a missing file and for a name outside the
                    // pattern, so a name such as "../x" is rejected here.
                    File file = getFile(name);
                    if (file == null) {
                        fail(DcResources.getText("msgBackupNotFound"));
                        return;
                    }

                    logger.info("Restoring backup " + name + " for user [" + user + "]");

                    /* Verify the backup before any sessions are closed. */
                    listener.notify(DcResources.getText("msgVerifyingBackup"));
                    // Throws on an invalid backup before anything changes. The catch then fails
                    // the task while leaveMaintenance is still true, so the server becomes
                    // available again.
                    verify(file, listener);

                    /* Can be the last chance to retrieve the data when the restore fails. */
                    listener.notify(DcResources.getText("msgMakingSnapshotBeforeRestore"));
                    // A data-only snapshot, made on this thread. It may also delete the oldest
                    // snapshots beyond the kept five.
                    File snapshot = snapshot("before restoring " + name);

                    snapshotName = snapshot.getName();

                    logger.info("Snapshot " + snapshotName + " made before restoring " + name);

                    // From here on a failure keeps the server in maintenance mode, because the
                    // data may already be partly replaced.
                    leaveMaintenance = false;

                    Restore restore = new Restore(listener, file);
                    restore.setClean(true);

                    // A false result becomes an exception so the catch reports it. The error
                    // captured by the listener is preferred over the generic text.
                    if (!restore.perform())
                        throw new IOException(listener.error != null ? listener.error : DcResources.getText("msgIncompleteRestore"));

                    /*
                     * Only now that the data has been replaced the server is
                     * reloaded and the sessions are closed.
                     */
                    listener.notify(DcResources.getText("msgReloadingServer"));
            
                    DcServer.getInstance().reloadAfterRestore();

                    SessionManager.closeAll(user);

                    // Reload and session closing have succeeded, so the finally block may leave
                    // maintenance mode again.
                    leaveMaintenance = true;

                    listener.notify(DcResources.getText("msgRestoreServerFinished"));

                    synchronized (BackupManager.this) {
                        status.setState("done");
                    }

                    logger.info("Backup " + name + " has been restored");

                } catch (Throwable t) {
                    logger.error("The restore failed", t);

                    String error = t.getMessage() == null ? t.toString() : t.getMessage();                    
                    // Past that point the message also names the snapshot made before the restore,
                    // which holds the earlier data.
                    if (!leaveMaintenance)
                        error = DcResources.getText("msgRestoreFailedMaintenance", new String[] {error, String.valueOf(snapshotName)});

                    fail(error);
                } finally {
                    synchronized (BackupManager.this) {
                        running = false;
                    }

                    if (leaveMaintenance)
                        MaintenanceMode.getInstance().exit();
                    else
                        logger.error("The server stays in maintenance mode: restart the server");
                }
            }
        }, "restore");

        thread.setDaemon(true);
        thread.start();

        return true;
    }

    /**
     * Verifies that the backup is a valid, readable backup that is not newer
     * than this server and that contains a database. Every entry is read
     * completely.
     * 
     * @param file the backup 
     * @param listener the listener that is notified of the progress
     * @throws IOException if the backup is not a valid backup 
     */
    private void verify(File file, Listener listener) throws IOException {        
        // A ZipException from opening or reading any entry is rethrown below as an IOException
        // that calls the file damaged.
        try (ZipFile zip = new ZipFile(file)) {
            
            // Only the first line of version.txt is used. A missing entry, an unreadable version
            // or a version newer than this server rejects the backup.
            ZipEntry versionEntry = zip.getEntry("version.txt");
            if (versionEntry == null)
                throw new IOException(DcResources.getText("msgCouldNotDetermineVersion"));

            String text;
            try (InputStream is = zip.getInputStream(versionEntry)) {
                text = CoreUtilities.readInputStream(is);
            }

            // Text after the first newline is dropped: "abc\ndef" becomes "abc" before trimming.
            text = text.indexOf("\n") > -1 ? text.substring(0, text.indexOf("\n")) : text;

            Version version = new Version(text.trim());
            if (version.isUndetermined())
                throw new IOException(DcResources.getText("msgCouldNotDetermineVersion"));

            Version current = DcConfig.getInstance().getVersion();
            if (version.isNewer(current))
                throw new IOException(DcResources.getText("msgBackupNewerVersion", new String[] {version.toString(), current.toString()}));

            // The total counts every entry, directories included, because notifyProcessed() is
            // called once per entry.
            listener.notifyTaskStarted(zip.size());

            boolean database = false;
            byte[] buffer = new byte[65536];

            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();

                // Separators are normalised and the name is lower-cased, so "Database\x" and
                // "database/x" both count as database content.
                String name = entry.getName().replace('\\', '/').toLowerCase();
                if (name.startsWith("database/") && !entry.isDirectory())
                    database = true;

                if (!entry.isDirectory()) {
                    try (InputStream is = zip.getInputStream(entry)) {
                        // Every entry is read to its end, so an entry whose data cannot be
                        // inflated fails here, before any session is touched.
                        while (is.read(buffer) > -1) {}
                    }
                }

                listener.notifyProcessed();
            }

            // A backup without at least one file under database/ is refused.
            if (!database)
                throw new IOException(DcResources.getText("msgBackupNoDatabase"));
        
        } catch (ZipException e) {
            throw new IOException("The backup file is damaged: " + e.getMessage(), e);
        }
    }

    /* Sets the status of a failed backup action. */
    private synchronized void fail(String error) {
        status.setState("failed");
        status.setError(error);
    }

    /**
     * Makes a snapshot of the data of the server. The number of kept snapshots
     * is limited; the oldest ones are removed.
     * 
     * @param comment a comment that describes the snapshot
     * @return the created snapshot
     * @throws IOException if the snapshot could not be made
     */
    public File snapshot(String comment) throws IOException {
        // Runs synchronously on the calling thread, unlike start(); the restore thread calls it
        // before replacing the data.
        Listener listener = new Listener();

        // Scope 1 (data only), with the snapshot prefix and the given comment.
        Backup backup = new Backup(listener, getDirectory(), comment, 1, _PREFIX_SNAPSHOT);
        backup.run();

        File file = backup.getBackupFile();
        if (file == null)
            throw new IOException("The snapshot could not be made" + (listener.error != null ? ": " + listener.error : ""));

        /* Only the most recent snapshots are kept (the list is sorted newest first). */
        List<BackupInfo> snapshots = new ArrayList<BackupInfo>();
        for (BackupInfo info : list()) {
            if ("snapshot".equals(info.getType()))
                snapshots.add(info);
        }
        
        // list() is sorted newest first, so the indexes from SNAPSHOTS_TO_KEEP on are the older
        // ones: with 7 snapshots, indexes 5 and 6 are deleted.
        for (int i = SNAPSHOTS_TO_KEEP; i < snapshots.size(); i++)
            delete(snapshots.get(i).getName());
        
        return file;
    }

    /* Keeps only the configured number of scheduled backups on the server. */
    private void removeOldScheduledBackups() {
        // With keep 3 and five scheduled backups listed newest first, the fourth and fifth are
        // deleted. With keep 0 or less, every scheduled backup is deleted, including the one just
        // made.
        int keep = DcSettings.getInt("backup_schedule_keep");
        
        int count = 0;
        for (BackupInfo info : list()) {
            if (!"scheduled".equals(info.getType()))
                continue;
            
            count++;
            if (count > keep) {
                logger.info("Removing scheduled backup " + info.getName());
                delete(info.getName());
            }
        }
    }

    /* A copy of the current status, together with the available backups and the schedule. */
    public synchronized BackupStatus getStatus() {
        // Fields and messages are copied under the lock, so the caller gets its own message list
        // rather than the live one. The backup list and the schedule are read fresh on each call.
        BackupStatus copy = new BackupStatus();
        copy.setState(status.getState());
        copy.setOperation(status.getOperation());
        copy.setProcessed(status.getProcessed());
        copy.setTotal(status.getTotal());
        copy.setFile(status.getFile());
        copy.setError(status.getError());
        copy.getMessages().addAll(status.getMessages());
        copy.getBackups().addAll(list());

        copy.setSchedule(DcSettings.getInt("backup_schedule_mode"),
                         DcSettings.getInt("backup_schedule_day"),
                         DcSettings.getInt("backup_schedule_hour"),
                         DcSettings.getInt("backup_schedule_minute"),
                         DcSettings.getInt("backup_schedule_keep"),
                         BackupScheduler.getInstance().getNextMillis());

        return copy;
    }

    public List<BackupInfo> list() {
        List<BackupInfo> backups = new ArrayList<BackupInfo>();

        // listFiles() returns null when the folder cannot be read, which yields an empty list.
        File[] files = getDirectory().listFiles();
        if (files != null) {
            for (File file : files) {
                // Only regular files whose name matches the pattern are listed; other files in the
                // folder are ignored.
                if (file.isFile() && isValidName(file.getName()))
                    backups.add(new BackupInfo(file.getName(), file.length(), file.lastModified(), getType(file.getName())));
            }
        }

        // Sorted by last-modified time, newest first; snapshot() and removeOldScheduledBackups()
        // depend on this order.
        Collections.sort(backups, (b1, b2) -> Long.compare(b2.getCreated(), b1.getCreated()));

        return backups;
    }

    public boolean delete(String name) {
        File file = getFile(name);
        // False for an invalid name, a missing file or a failed delete.
        return file != null && file.delete();
    }

    /**
     * Returns the backup file, or null when the name is not a valid backup name
     * or when the backup does not exist. No other file of the directory can be 
     * referenced by the name.
     *  
     * @param name the name
     * @return the file, or null
     */
    public File getFile(String name) {
        if (!isValidName(name))
            return null;

        File file = new File(getDirectory(), name);
        // A directory with a matching name is not returned.
        return file.isFile() ? file : null;
    }

    private boolean isValidName(String name) {
        return name != null && NAME.matcher(name).matches();
    }
    
    /**
     * The scheduled and data prefixes both begin with _PREFIX_FULL, so they are tested before it
     * and "full" is only the fallback.
     */
    private String getType(String name) {
        return name.startsWith(_PREFIX_SNAPSHOT) ? "snapshot" :
               name.startsWith(_PREFIX_DATA) ? "data" :
               name.startsWith(_PREFIX_SCHEDULED) ? "scheduled" : "full";
    }
    
    /**
     * Listens to a backup or restore action and updates the running status.
     * No user choices are made; questions are answered with no.
     */
    private class Listener implements IBackupRestoreClient {

        /**
         * The last error reported; snapshot() and the restore thread use it to build their failure
         * messages.
         */
        private String error;
        
        @Override
        public void notify(String msg) {
            synchronized (BackupManager.this) {
                List<String> messages = status.getMessages();
                
                // The oldest message is dropped once MAX_MESSAGES are held, so a long task keeps
                // at most 200 messages.
                if (messages.size() >= MAX_MESSAGES)
                    messages.remove(0);
                
                messages.add(msg);
            }
        }

        public boolean askQuestion(String msg) {
            return false;
        }

        @Override
        public void notifyWarning(String msg) {
            // Warnings are stored as ordinary messages.
            notify(msg);
        }

        @Override
        public void notifyError(Throwable t) {
            // Kept on the listener and also written to the shared status, where getStatus() can
            // see it.
            this.error = t.getMessage() == null ? t.toString() : t.getMessage();
            
            synchronized (BackupManager.this) {
                status.setError(this.error);
            }
        }

        @Override
        public void notifyTaskCompleted(boolean success, String taskID) {}

        @Override
        public void notifyTaskStarted(int taskSize) {
            synchronized (BackupManager.this) {
                status.setTotal(taskSize);
                // Each new task resets the processed count, so every task reports its own progress
                // from zero.
                status.setProcessed(0);
            }
        }

        @Override
        public void notifyProcessed() {
            synchronized (BackupManager.this) {
                status.setProcessed(status.getProcessed() + 1);
            }
        }

        public boolean isCancelled() {
            // Tasks are never cancelled once started.
            return false;
        }

        @Override
        public boolean isRestoreDatabases() {
            // Databases, modules and reports are all restored, since no user is asked.
            return true;
        }

        @Override
        public boolean isRestoreModules() {
            return true;
        }

        @Override
        public boolean isRestoreReports() {
            return true;
        }
    }
}
