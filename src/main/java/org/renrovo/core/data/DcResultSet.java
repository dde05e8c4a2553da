/*
 * The result of a query, read into memory: the column names and the rows of values as text.
 */
package org.renrovo.core.data;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

public class DcResultSet {

    private final List<String> columns = new ArrayList<>();
    private final List<String[]> rows = new ArrayList<>();

    /**
     * Reads at most maxRows rows of the result.
     */
    public DcResultSet(ResultSet rs, int maxRows) throws SQLException {
        ResultSetMetaData metaData = rs.getMetaData();
        for (int col = 1; col <= metaData.getColumnCount(); col++)
            columns.add(metaData.getColumnLabel(col));

        while (rows.size() < maxRows && rs.next()) {
            String[] row = new String[columns.size()];
            for (int col = 0; col < row.length; col++)
                row[col] = rs.getString(col + 1);
            rows.add(row);
        }
    }

    public int getColumnCount() { return columns.size(); }
    public String getColumnName(int col) { return columns.get(col); }
    public int getRowCount() { return rows.size(); }
    public String getString(int row, int col) { return rows.get(row)[col]; }
}
