/*
 * Brings back a backup that Backup wrote: the database and the images, the modules and the
 * settings, and the reports, as far as the listener asks for them and the backup holds them.
 * The database is shut down before its files are replaced; the caller opens it again. With clean,
 * a folder that is restored is emptied first, so no file that is not in the backup stays.
 */
package org.renrovo.server.backup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.renrovo.core.DcConfig;
import org.renrovo.core.clients.IBackupRestoreClient;
import org.renrovo.server.db.DatabaseManager;

public class Restore {

    private final IBackupRestoreClient listener;
    private final File file;
    private boolean clean;

    public Restore(IBackupRestoreClient listener, File file) {
        this.listener = listener;
        this.file = file;
    }

    public void setClean(boolean clean) {
        this.clean = clean;
    }

    /**
     * @return false when the backup could not be restored completely; the listener has the error
     */
    public boolean perform() {
        Path data = Path.of(DcConfig.getInstance().getDataDir());

        try (ZipFile zip = new ZipFile(file)) {
            // The top folders of the backup that are to be restored.
            Set<String> folders = new LinkedHashSet<String>();
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                String name = entries.nextElement().getName();
                if (name.contains("/") && isRestored(name.substring(0, name.indexOf('/'))))
                    folders.add(name.substring(0, name.indexOf('/')));
            }

            if (folders.contains("database")) {
                listener.notify("Closing the database");
                DatabaseManager.getInstance().shutdown();
            }

            if (clean) {
                for (String folder : folders)
                    delete(data.resolve(folder));
            }

            listener.notifyTaskStarted(zip.size());
            for (Enumeration<? extends ZipEntry> entries = zip.entries(); entries.hasMoreElements();) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (!entry.isDirectory() && name.contains("/") && folders.contains(name.substring(0, name.indexOf('/')))) {
                    Path target = data.resolve(name);
                    Files.createDirectories(target.getParent());
                    try (InputStream is = zip.getInputStream(entry)) {
                        Files.copy(is, target, StandardCopyOption.REPLACE_EXISTING);
                    }
                }
                listener.notifyProcessed();
            }

            listener.notify("Restored: " + String.join(", ", folders));
            listener.notifyTaskCompleted(true, file.getName());
            return true;
        } catch (Exception e) {
            listener.notifyError(e);
            listener.notifyTaskCompleted(false, file.getName());
            return false;
        }
    }

    private boolean isRestored(String folder) {
        return switch (folder) {
            case "database", "images" -> listener.isRestoreDatabases();
            case "modules", "settings" -> listener.isRestoreModules();
            case "reports" -> listener.isRestoreReports();
            default -> false;
        };
    }

    private static void delete(Path folder) throws IOException {
        if (!Files.exists(folder))
            return;
        try (Stream<Path> paths = Files.walk(folder)) {
            for (Path path : paths.sorted(Comparator.reverseOrder()).toList())
                Files.delete(path);
        }
    }
}
