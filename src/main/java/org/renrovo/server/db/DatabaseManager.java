/*
 * Opens the server's embedded HSQLDB file database in the data folder and hands out connections:
 * admin connections for the server's own tables, and one shared connection on which the users'
 * queries run.
 */
package org.renrovo.server.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.settings.DcSettings;

public class DatabaseManager {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(DatabaseManager.class.getName());

    private static final String ADMIN = "SA";

    private static final DatabaseManager instance = new DatabaseManager();

    private Connection userConnection;

    public static DatabaseManager getInstance() {
        return instance;
    }

    private DatabaseManager() {}

    /**
     * Opens (and on a fresh start creates) the database.
     */
    public synchronized void initialize() throws SQLException {
        try {
            Class.forName(DcSettings.getString("database_driver"));
        } catch (ClassNotFoundException e) {
            throw new SQLException("The database driver could not be loaded", e);
        }

        userConnection = createAdminConnection();
        logger.info("The database " + getUrl() + " has been opened");
    }

    private String getUrl() {
        return DcSettings.getString("connection_string").replace("${datadir}", DcConfig.getInstance().getDataDir());
    }

    public Connection createAdminConnection() throws SQLException {
        return DriverManager.getConnection(getUrl() + ";shutdown=true", ADMIN, "");
    }

    /**
     * Runs a query on behalf of the user. The caller closes the result and its statement.
     */
    public ResultSet executeSQL(SecuredUser su, String sql) throws SQLException {
        Statement stmt = getUserConnection().createStatement();
        try {
            return stmt.executeQuery(sql);
        } catch (SQLException e) {
            stmt.close();
            throw e;
        }
    }

    private synchronized Connection getUserConnection() throws SQLException {
        if (userConnection == null || userConnection.isClosed())
            userConnection = createAdminConnection();
        return userConnection;
    }

    /**
     * Writes the database to its files and closes it.
     */
    public synchronized void shutdown() {
        try (Connection c = createAdminConnection(); Statement stmt = c.createStatement()) {
            stmt.execute("SHUTDOWN");
        } catch (SQLException e) {
            logger.error("The database could not be shut down", e);
        }
        userConnection = null;
    }
}
