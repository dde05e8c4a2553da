/*
 * The progress of the user's report: idle, running, finished, failed or cancelled, the number of
 * items and those done, and the error of a failed report.
 */
package org.renrovo.server.web.api.model;

public class ReportStatus {

    private final String state;
    private final int max;
    private final int value;
    private final String error;

    public ReportStatus(String state, int max, int value, String error) {
        this.state = state;
        this.max = max;
        this.value = value;
        this.error = error;
    }

    public String getState() { return state; }
    public int getMax() { return max; }
    public int getValue() { return value; }
    public String getError() { return error; }
}
