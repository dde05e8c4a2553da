/*
 * The result of a query report: the column names, the rows, whether the rows were cut and how
 * long the query took.
 */
package org.renrovo.server.web.api.model;

import java.util.List;

public class QueryReportResult {

    private final List<String> columns;
    private final List<List<String>> rows;
    private final boolean truncated;
    private final long millis;

    public QueryReportResult(List<String> columns, List<List<String>> rows, boolean truncated, long millis) {
        this.columns = columns;
        this.rows = rows;
        this.truncated = truncated;
        this.millis = millis;
    }

    public List<String> getColumns() { return columns; }
    public List<List<String>> getRows() { return rows; }
    public boolean isTruncated() { return truncated; }
    public long getMillis() { return millis; }
}
