/*
 * Runs the SQL of a query report so that it can only read: on a connection of its own that is
 * set read-only, and only a statement that gives a result is run; any other (SHUTDOWN,
 * CHECKPOINT, SCRIPT, SET ...) and any that would change data is refused before it runs.
 */
package org.renrovo.server.db;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.renrovo.core.data.DcResultSet;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.response.ServerSQLResponse;

public class ReadOnlySql {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(ReadOnlySql.class.getName());

    private ReadOnlySql() {}

    /**
     * Runs the query and reads at most maxRows rows of its result.
     */
    public static ServerSQLResponse execute(SecuredUser su, String client, String requestId, String sql, int maxRows) {
        long start = System.currentTimeMillis();
        try (Connection connection = open(); PreparedStatement ps = prepare(connection, sql)) {
            ps.setMaxRows(maxRows + 1);
            try (ResultSet rs = ps.executeQuery()) {
                DcResultSet result = new DcResultSet(rs, maxRows);
                boolean truncated = rs.next();
                logger.info("User [" + su.getUsername() + "] ran query " + requestId + " (" + client + ")");
                return new ServerSQLResponse(result, truncated, System.currentTimeMillis() - start);
            }
        } catch (SQLException e) {
            logger.warn("Query " + requestId + " of user [" + su.getUsername() + "] (" + client + ") refused: " + e.getMessage());
            return new ServerSQLResponse(e.getMessage());
        }
    }

    /**
     * Writes the whole result of the query to the file as CSV (UTF-8, a header line with the
     * column names).
     * @throws IllegalStateException when the query is refused or fails
     */
    public static void export(SecuredUser su, String client, String requestId, String sql, File file) {
        try (Connection connection = open(); PreparedStatement ps = prepare(connection, sql);
             ResultSet rs = ps.executeQuery(); Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            int columns = rs.getMetaData().getColumnCount();
            for (int col = 1; col <= columns; col++)
                writer.write((col > 1 ? "," : "") + csv(rs.getMetaData().getColumnLabel(col)));
            writer.write("\r\n");

            while (rs.next()) {
                for (int col = 1; col <= columns; col++)
                    writer.write((col > 1 ? "," : "") + csv(rs.getString(col)));
                writer.write("\r\n");
            }
            logger.info("User [" + su.getUsername() + "] exported query " + requestId + " (" + client + ")");
        } catch (SQLException | IOException e) {
            logger.warn("Export " + requestId + " of user [" + su.getUsername() + "] (" + client + ") refused: " + e.getMessage());
            throw new IllegalStateException(e.getMessage());
        }
    }

    private static Connection open() throws SQLException {
        Connection connection = DatabaseManager.getInstance().createAdminConnection();
        connection.setReadOnly(true);
        return connection;
    }

    private static PreparedStatement prepare(Connection connection, String sql) throws SQLException {
        PreparedStatement ps = connection.prepareStatement(sql);
        if (ps.getMetaData() == null) {
            ps.close();
            throw new SQLException("Only a query that reads can be run");
        }
        return ps;
    }

    /** A value of a CSV line: quoted when it holds a comma, a quote or a line break. */
    private static String csv(String value) {
        if (value == null)
            return "";
        return value.matches("(?s).*[,\"\r\n].*") ? "\"" + value.replace("\"", "\"\"") + "\"" : value;
    }
}
