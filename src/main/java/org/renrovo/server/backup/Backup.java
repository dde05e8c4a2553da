/*
 * Writes a backup of the data folder to one zip file in the given folder: version.txt with the
 * version of the server, the database (written to its files by a checkpoint first) and the images,
 * and for a full backup also the modules, the settings and the reports. The entries are named by
 * their path in the data folder. getBackupFile() is null when the backup failed.
 */
package org.renrovo.server.backup;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.renrovo.core.DcConfig;
import org.renrovo.core.clients.IBackupRestoreClient;
import org.renrovo.server.db.DatabaseManager;

public class Backup implements Runnable {

    private final IBackupRestoreClient listener;
    private final File directory;
    private final String comment;
    private final int scope;
    private final String prefix;

    private File backupFile;

    /**
     * @param scope 1 for the data only (database and images), else a full backup
     * @param prefix the start of the file name, followed by [yyyyMMdd]_[HHmmss].zip
     */
    public Backup(IBackupRestoreClient listener, File directory, String comment, int scope, String prefix) {
        this.listener = listener;
        this.directory = directory;
        this.comment = comment;
        this.scope = scope;
        this.prefix = prefix;
    }

    public File getBackupFile() {
        return backupFile;
    }

    @Override
    public void run() {
        File file = new File(directory, prefix + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".zip");
        Path data = Path.of(DcConfig.getInstance().getDataDir());

        try {
            listener.notify("Writing the database to its files");
            DatabaseManager.getInstance().execute(null, "CHECKPOINT");

            List<Path> files = new ArrayList<Path>();
            for (String folder : scope == 1 ? new String[] {"database", "images"} : new String[] {"database", "images", "modules", "settings", "reports"}) {
                if (!Files.isDirectory(data.resolve(folder)))
                    continue;
                // The lock file and the temporary files of the open database are left out.
                try (Stream<Path> paths = Files.walk(data.resolve(folder))) {
                    paths.filter(p -> Files.isRegularFile(p) && !p.toString().endsWith(".lck") && !data.relativize(p).toString().contains(".tmp")).forEach(files::add);
                }
            }

            listener.notifyTaskStarted(files.size());
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
                zip.setComment(comment);
                zip.putNextEntry(new ZipEntry("version.txt"));
                zip.write(DcConfig.getInstance().getVersion().toString().getBytes(StandardCharsets.UTF_8));
                for (Path path : files) {
                    zip.putNextEntry(new ZipEntry(data.relativize(path).toString().replace('\\', '/')));
                    Files.copy(path, zip);
                    listener.notifyProcessed();
                }
            }

            backupFile = file;
            listener.notify("The backup " + file.getName() + " has been made");
            listener.notifyTaskCompleted(true, file.getName());
        } catch (Exception e) {
            file.delete();
            listener.notifyError(e);
            listener.notifyTaskCompleted(false, file.getName());
        }
    }
}
