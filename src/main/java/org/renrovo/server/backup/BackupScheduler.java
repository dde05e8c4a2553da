/*
 * Polls every 30 seconds on one daemon thread and starts a scheduled backup once the next
 * configured moment after the previous check has passed. check() finds that moment with
 * getNext(lastCheck). It advances lastCheck unless the start was refused or threw, so a busy
 * maintenance action defers the backup to a later poll. getNext() reads the mode, day, hour,
 * minute and zone settings on each call, so a changed schedule applies from the next poll.
 */
package org.renrovo.server.backup;

import java.time.DateTimeException;
import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.TemporalAdjusters;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.settings.DcSettings;

/**
 * Creates a scheduled backup on the schedule that is configured in the settings:
 * - mode: OFF, DAILY or WEEKLY
 * - day: the day of the week for a weekly backup
 * - hour and minute: the time of the backup, in the zone that is configured
 * <p>
 * When another maintenance action is busy on a check, the scheduled backup is
 * retried on the next check.
 */
public class BackupScheduler {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(BackupScheduler.class.getName());

    public static final int _OFF = 0;
    public static final int _DAILY = 1;
    public static final int _WEEKLY = 2;

    private static final long CHECK_INTERVAL_SECONDS = 30L;

    private static final BackupScheduler instance = new BackupScheduler();

    private ScheduledExecutorService executor;
    /**
     * Set by start(), then written only by check() on the scheduler thread.
     */
    private ZonedDateTime lastCheck;

    public static BackupScheduler getInstance() {
        return instance;
    }

    private BackupScheduler() {}

    public synchronized void start() {
        // A second call keeps the executor that is already running.
        if (executor != null)
            return;

        lastCheck = ZonedDateTime.now();

        executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "backup-scheduler");
            thread.setDaemon(true);
            return thread;
        });

        // The first check runs 30 seconds after start. With a fixed delay, a slow check pushes the
        // next one back.
        executor.scheduleWithFixedDelay(() -> check(), CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    private void check() {
        try {
            ZonedDateTime now = ZonedDateTime.now();
            // Looking from the previous check catches a moment between two polls: with checks at
            // 02:59:50 and 03:00:20 and a 03:00 schedule, next is 03:00, which is not after now.
            ZonedDateTime next = getNext(lastCheck);

            if (next != null && !next.isAfter(now)) {
                /*
                 * When the backup could not be started, the last check is not
                 * moved on, so the backup is retried on the next check.
                 */
                if (!BackupManager.getInstance().startScheduled()) {
                    logger.info("The scheduled backup has to wait for another maintenance action");
                    return;
                }
            }

            lastCheck = now;
        } catch (Throwable t) {
            // Catching everything keeps the executor running; a task that threw would suppress all
            // later runs.
            logger.error("The scheduled backup could not be started", t);
        }
    }

    /**
     * Returns the next scheduled moment after now, in milliseconds since the Epoch.
     * 0 when there is no schedule.
     */
    public long getNextMillis() {
        ZonedDateTime next = getNext(ZonedDateTime.now());
        return next == null ? 0 : next.toInstant().toEpochMilli();
    }

    public ZonedDateTime getNext(ZonedDateTime after) {
        int mode = DcSettings.getInt("backup_schedule_mode");
        if (mode != _DAILY && mode != _WEEKLY)
            return null;

        int hour = DcSettings.getInt("backup_schedule_hour");
        int minute = DcSettings.getInt("backup_schedule_minute");
        ZoneId zone = getZone();
        // The date is taken in the configured zone, so the hour and minute are read in that zone.
        LocalDate date = after.withZoneSameInstant(zone).toLocalDate();

        if (mode == _DAILY) {
            ZonedDateTime next = date.atTime(hour, minute).atZone(zone);
            // A moment equal to after does not count as after it: at exactly 03:00 with a 03:00
            // schedule, the result is 03:00 on the following day.
            return next.isAfter(after) ? next : date.plusDays(1).atTime(hour, minute).atZone(zone);
        } 

        // nextOrSame keeps today when today is the configured day. DayOfWeek.of accepts 1 (Monday)
        // to 7 (Sunday) and throws for any other value.
        date = date.with(TemporalAdjusters.nextOrSame(DayOfWeek.of(DcSettings.getInt("backup_schedule_day"))));

        ZonedDateTime next = date.atTime(hour, minute).atZone(zone);
        return next.isAfter(after) ? next : date.plusWeeks(1).atTime(hour, minute).atZone(zone);
    }

    /**
     * The time of the server is used when the configured zone is unknown.
     */
    private ZoneId getZone() {
        String zone = DcSettings.getString("backup_schedule_zone");
        try {
            // A null or blank setting falls through to the server zone without a warning; an
            // unknown id logs a warning first.
            if (zone != null && !zone.isBlank())
                return ZoneId.of(zone.trim());
        } catch (DateTimeException e) {
            logger.warn("Unknown time zone for the backup schedule [" + zone + "], the time of the server is used");
        }

        return ZoneId.systemDefault();
    }

    public synchronized void stop() {
        if (executor != null)
            executor.shutdownNow();
        executor = null;
    }
}
