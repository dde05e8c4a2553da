/*
 * A dotted version number (major.minor.patch) that can be compared with another; text that holds
 * no number gives an undetermined version.
 */
package org.renrovo.core;

public class Version {

    private final int[] parts = new int[3];
    private boolean undetermined;

    public Version(String text) {
        String[] values = text == null ? new String[0] : text.trim().split("\\.");
        undetermined = values.length == 0;
        for (int i = 0; i < values.length && i < parts.length; i++) {
            try {
                parts[i] = Integer.parseInt(values[i].trim());
            } catch (NumberFormatException e) {
                undetermined = true;
            }
        }
    }

    public boolean isUndetermined() {
        return undetermined;
    }

    public boolean isNewer(Version other) {
        for (int i = 0; i < parts.length; i++) {
            if (parts[i] != other.parts[i])
                return parts[i] > other.parts[i];
        }
        return false;
    }

    @Override
    public String toString() {
        return parts[0] + "." + parts[1] + "." + parts[2];
    }

    /**
     * The version as it is written in a module definition made on this server.
     */
    public String getFullString() {
        return toString();
    }
}
