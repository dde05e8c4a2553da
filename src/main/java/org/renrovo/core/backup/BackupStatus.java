/*
 * The state of the last backup or restore (running, done or failed), its progress, messages,
 * error and file, with the backups on the server and the backup schedule.
 */
package org.renrovo.core.backup;

import java.util.ArrayList;
import java.util.List;

public class BackupStatus {

    private String state;
    private String operation = "backup";
    private int processed;
    private int total;
    private String file;
    private String error;
    private final List<String> messages = new ArrayList<String>();
    private final List<BackupInfo> backups = new ArrayList<BackupInfo>();

    private int scheduleMode;
    private int scheduleDay;
    private int scheduleHour;
    private int scheduleMinute;
    private int scheduleKeep;
    private long nextScheduled;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public int getProcessed() {
        return processed;
    }

    public void setProcessed(int processed) {
        this.processed = processed;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public List<String> getMessages() {
        return messages;
    }

    public List<BackupInfo> getBackups() {
        return backups;
    }

    /**
     * @param next the next scheduled backup in epoch milliseconds, 0 when there is none
     */
    public void setSchedule(int mode, int day, int hour, int minute, int keep, long next) {
        this.scheduleMode = mode;
        this.scheduleDay = day;
        this.scheduleHour = hour;
        this.scheduleMinute = minute;
        this.scheduleKeep = keep;
        this.nextScheduled = next;
    }
}
