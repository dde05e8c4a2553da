/*
 * Backups and restores through the shared test server (TestServer), and the rules they rest on:
 * the scheduler's next moment and how many backups are kept.
 */
package org.renrovo.server.backup;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.backup.BackupInfo;
import org.renrovo.core.backup.BackupStatus;
import org.renrovo.core.data.DataFilter;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.server.TestServer;
import org.renrovo.server.maintenance.MaintenanceMode;

/**
 * Runs real backups and restores on the shared server's data, so each test waits for the
 * background job to finish before it checks the result.
 */
class BackupTest {

    /**
     * The same singleton the running server uses, so jobs started here are the server's own jobs.
     */
    static final BackupManager manager = BackupManager.getInstance();

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @AfterEach
    void resetSchedule() {
        // Setting each schedule key to null after every test keeps a mode, zone or keep count from
        // one test out of the next; the first scheduler assertion relies on no mode being set.
        for (String key : new String[] {"mode", "day", "hour", "minute", "zone", "keep"})
            DcSettings.set("backup_schedule_" + key, null);
    }

    static BackupStatus await() throws InterruptedException {
        // Polls every 100 ms, at most 600 times (about a minute), while maintenance is on or the
        // job is still running; on timeout it returns the status anyway, so the caller's state
        // assertion fails instead.
        for (int i = 0; i < 600 && (MaintenanceMode.getInstance().isActive() || "running".equals(manager.getStatus().getState())); i++)
            Thread.sleep(100);
        return manager.getStatus();
    }

    static List<String> titles() {
        // Reads every item of module 51 straight through the connector and takes field 150, the
        // field Books.book fills with the title.
        return DcConfig.getInstance().getConnector().getItems(new DataFilter(51), null).stream().map(dco -> (String) dco.getValue(150)).toList();
    }

    @Test
    void restoreBringsBackABookDeletedAfterTheScheduledBackup() throws Exception {
        DcObject book = DcModules.get(51).getItem();
        book.setValue(150, "Restored Emma");
        // Marking the object as new makes saveItem store it as a new item.
        book.setNew(true);
        DcConfig.getInstance().getConnector().saveItem(book);

        assertTrue(manager.startScheduled());
        BackupStatus status = await();
        assertEquals("done", status.getState());
        // The newest backup is first in the list, and it has to be the one just made by the
        // scheduler.
        assertEquals("scheduled", status.getBackups().get(0).getType());

        DcConfig.getInstance().getConnector().deleteItem(book);
        assertFalse(titles().contains("Restored Emma"));

        // The restore is given the file name of the scheduled backup taken while the book still
        // existed.
        assertTrue(manager.startRestore(status.getFile(), "admin"));
        assertEquals("done", await().getState());
        assertTrue(titles().contains("Restored Emma"));
        // The API answering 200 shows the restore did not leave the server in maintenance.
        assertEquals(200, TestServer.call("GET", "/status", null, null).statusCode());
        // Deletes the restored book again so it does not stay in the data the other tests share.
        DcConfig.getInstance().getConnector().deleteItem(book);
    }

    static File backup(String name, String version, boolean database) throws Exception {
        File file = new File(manager.getDirectory(), name);
        // The zip holds version.txt and, when asked, an empty database entry; only the entry's
        // presence matters for the checks.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            zip.putNextEntry(new ZipEntry("version.txt"));
            zip.write(version.getBytes(StandardCharsets.UTF_8));
            if (database)
                zip.putNextEntry(new ZipEntry("database/renrovo.script"));
        }
        return file;
    }

    @Test
    void restoreIsRefusedForAMissingOrInvalidBackup() throws Exception {
        backup("renrovo_backup_20000101_000001.zip", "1.0.0", false);
        backup("renrovo_backup_20000101_000002.zip", "99.0.0", true);
        backup("renrovo_backup_20000101_000003.zip", "unknown", true);

        for (String[] refused : new String[][] {{"renrovo_backup_20000101_000000.zip", "The backup could not be found"},
                                                {"../database/renrovo.script", "The backup could not be found"},
                                                {"renrovo_backup_20000101_000001.zip", "The backup does not contain a database"},
                                                {"renrovo_backup_20000101_000002.zip", "The backup was made by version 99.0.0, which is newer than this server (1.0.0)"},
                                                {"renrovo_backup_20000101_000003.zip", "The version of the backup could not be determined"}}) {
            // startRestore returns true even for a bad backup; the refusal shows only in the
            // status as "failed" with its message.
            assertTrue(manager.startRestore(refused[0], "admin"));
            BackupStatus status = await();
            assertEquals("failed", status.getState());
            assertEquals(refused[1], status.getError());
            // Each failed restore must leave maintenance mode off, or the next pass and the final
            // API call would be turned away.
            assertFalse(MaintenanceMode.getInstance().isActive());
        }
        assertEquals(200, TestServer.call("GET", "/status", null, null).statusCode());
    }

    static void old(String name, int day) throws Exception {
        File file = new File(manager.getDirectory(), name);
        file.createNewFile();
        // Gives each empty file a stamp of midnight UTC on that day, so day 6 is the newest of the
        // old files.
        file.setLastModified(ZonedDateTime.of(2000, 1, day, 0, 0, 0, 0, ZoneId.of("UTC")).toInstant().toEpochMilli());
    }

    static List<String> names(String type) {
        // Keeps the list's order, which the tests read as newest first.
        return manager.list().stream().filter(info -> type.equals(info.getType())).map(BackupInfo::getName).toList();
    }

    @Test
    void onlyTheNewestBackupsAreKept() throws Exception {
        for (int day = 1; day <= 6; day++) {
            old("renrovo_backup_scheduled_2000010" + day + "_000000.zip", day);
            old("renrovo_snapshot_2000010" + day + "_000000.zip", day);
        }

        DcSettings.set("backup_schedule_keep", "2");
        assertTrue(manager.startScheduled());
        // With keep set to 2, the new backup plus the newest old one (day 6) remain, so day 5 and
        // older are removed.
        String scheduled = await().getFile();
        List<String> kept = names("scheduled");
        assertEquals(2, kept.size());
        assertEquals(scheduled, kept.get(0));
        assertFalse(kept.contains("renrovo_backup_scheduled_20000105_000000.zip"));

        // Snapshots ignore the keep setting: the new snapshot plus days 6, 5, 4 and 3 make five,
        // so days 2 and 1 go.
        File snapshot = manager.snapshot("test");
        List<String> snapshots = names("snapshot");
        assertEquals(5, snapshots.size());
        assertEquals(snapshot.getName(), snapshots.get(0));
        assertFalse(snapshots.contains("renrovo_snapshot_20000102_000000.zip"));
    }

    static ZonedDateTime next(String after) {
        return BackupScheduler.getInstance().getNext(ZonedDateTime.parse(after));
    }

    @Test
    void schedulerFindsTheNextMoment() {
        // With no mode set there is no next moment and the scheduler answers null.
        assertNull(next("2030-01-07T02:00Z"));

        // 2030-01-07 is a Monday
        DcSettings.set("backup_schedule_mode", String.valueOf(BackupScheduler._DAILY));
        DcSettings.set("backup_schedule_zone", "UTC");
        DcSettings.set("backup_schedule_minute", "30");
        // No hour is set, so the scheduler uses 03:30; from 02:00 that is the same day, and at
        // exactly 03:30 the next one is a day later.
        assertTrue(next("2030-01-07T02:00Z").isEqual(ZonedDateTime.parse("2030-01-07T03:30Z")));
        assertTrue(next("2030-01-07T03:30Z").isEqual(ZonedDateTime.parse("2030-01-08T03:30Z")));

        DcSettings.set("backup_schedule_mode", String.valueOf(BackupScheduler._WEEKLY));
        DcSettings.set("backup_schedule_day", "3");
        // From the Monday at 02:00, day 3 gives the moment two days later, the Wednesday, at
        // 03:30.
        assertTrue(next("2030-01-07T02:00Z").isEqual(ZonedDateTime.parse("2030-01-09T03:30Z")));
        assertTrue(next("2030-01-09T03:00Z").isEqual(ZonedDateTime.parse("2030-01-09T03:30Z")));
        assertTrue(next("2030-01-09T04:00Z").isEqual(ZonedDateTime.parse("2030-01-16T03:30Z")));

        // 03:30 in Tokyo (UTC+9) is 18:30 UTC of the day before
        DcSettings.set("backup_schedule_mode", String.valueOf(BackupScheduler._DAILY));
        DcSettings.set("backup_schedule_zone", "Asia/Tokyo");
        // At 17:00 UTC it is 02:00 in Tokyo, so the next 03:30 local is 18:30 UTC the same day.
        assertTrue(next("2030-01-07T17:00Z").isEqual(ZonedDateTime.parse("2030-01-07T18:30Z")));

        DcSettings.set("backup_schedule_zone", "Nowhere/Unknown");
        // An unknown zone falls back to the system default zone, so the expected moment is 03:30
        // of that local day, or of the next day when 03:30 has already passed.
        ZonedDateTime local = ZonedDateTime.parse("2030-01-07T02:00Z").withZoneSameInstant(ZoneId.systemDefault());
        ZonedDateTime expected = local.toLocalDate().atTime(3, 30).atZone(ZoneId.systemDefault());
        assertTrue(next("2030-01-07T02:00Z").isEqual(expected.isAfter(local) ? expected : expected.plusDays(1)));
    }
}
