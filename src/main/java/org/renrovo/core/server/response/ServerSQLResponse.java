/*
 * The answer to a query that a user ran: its result, whether it was cut at the most rows asked
 * for, and how long it took; or the error that refused or ended it.
 */
package org.renrovo.core.server.response;

import org.renrovo.core.data.DcResultSet;

public class ServerSQLResponse {

    private final DcResultSet result;
    private final boolean truncated;
    private final long millis;
    private final String error;

    public ServerSQLResponse(DcResultSet result, boolean truncated, long millis) {
        this.result = result;
        this.truncated = truncated;
        this.millis = millis;
        this.error = null;
    }

    public ServerSQLResponse(String error) {
        this.result = null;
        this.truncated = false;
        this.millis = 0;
        this.error = error;
    }

    public DcResultSet getResult() { return result; }
    public boolean isTruncated() { return truncated; }
    public long getMillis() { return millis; }
    public String getError() { return error; }
}
