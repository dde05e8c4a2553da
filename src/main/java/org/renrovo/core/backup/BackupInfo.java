/*
 * A backup file in the backups folder: its name, size in bytes, the moment it was made (epoch
 * milliseconds) and its type (full, data, scheduled or snapshot).
 */
package org.renrovo.core.backup;

public class BackupInfo {

    private final String name;
    private final long size;
    private final long created;
    private final String type;

    public BackupInfo(String name, long size, long created, String type) {
        this.name = name;
        this.size = size;
        this.created = created;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public long getCreated() {
        return created;
    }

    public String getType() {
        return type;
    }
}
