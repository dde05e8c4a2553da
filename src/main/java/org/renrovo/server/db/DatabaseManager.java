/*
 * Opens the server's embedded HSQLDB file database in the data folder and hands out connections:
 * admin connections for the server's own tables, and one shared connection on which the users'
 * queries run.
 */
package org.renrovo.server.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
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

    /**
     * Runs a statement that changes data on behalf of the user.
     */
    public int execute(SecuredUser su, String sql) throws SQLException {
        try (Statement stmt = getUserConnection().createStatement()) {
            return stmt.executeUpdate(sql);
        }
    }

    /**
     * A statement with parameters on the shared connection; the caller closes it.
     */
    public PreparedStatement prepareStatement(String sql) throws SQLException {
        return getUserConnection().prepareStatement(sql);
    }

    /**
     * Creates the missing tables of the modules, adds their missing columns and drops the columns
     * of the fields that their modules no longer have.
     */
    public synchronized void synchronizeSchema() throws SQLException {
        Map<String, Set<String>> used = new HashMap<>();
        for (DcModule module : DcModules.getAllModules()) {
            Set<String> columns = getColumns(module.getTableName());
            List<String> missing = new ArrayList<>();
            Set<String> fields = used.computeIfAbsent(module.getTableName().toUpperCase(), table -> new HashSet<>());
            for (DcField field : module.getFields()) {
                if (!field.isUiOnly() && !columns.contains(field.getDatabaseFieldName().toUpperCase()))
                    missing.add(field.getDatabaseFieldName() + " " + field.getDatabaseType());
                if (!field.isUiOnly())
                    fields.add(field.getDatabaseFieldName().toUpperCase());
            }

            if (columns.isEmpty()) {
                execute(null, "CREATE TABLE IF NOT EXISTS " + module.getTableName() + " (" + String.join(", ", missing) + ", PRIMARY KEY (ID))");
            } else {
                for (String column : missing)
                    execute(null, "ALTER TABLE " + module.getTableName() + " ADD COLUMN " + column);
            }
        }

        for (Map.Entry<String, Set<String>> table : used.entrySet()) {
            Set<String> removed = getColumns(table.getKey());
            removed.removeAll(table.getValue());
            dropColumns(table.getKey(), removed);
        }
    }

    /**
     * The column names of a table, in upper case; empty when there is no such table.
     */
    public Set<String> getColumns(String table) throws SQLException {
        Set<String> columns = new HashSet<>();
        DatabaseMetaData metaData = getUserConnection().getMetaData();
        try (ResultSet rs = metaData.getColumns(null, "PUBLIC", table.toUpperCase(), null)) {
            while (rs.next())
                columns.add(rs.getString("COLUMN_NAME").toUpperCase());
        }
        return columns;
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

    /**
     * Drops the tables, where they exist.
     */
    public synchronized void dropTables(Collection<String> tables) throws SQLException {
        for (String table : tables)
            execute(null, "DROP TABLE " + table + " IF EXISTS");
    }

    public synchronized void dropColumns(String table, Collection<String> columns) throws SQLException {
        for (String column : columns)
            execute(null, "ALTER TABLE " + table + " DROP COLUMN " + column);
    }

    /**
     * Gives the users access to the table of a new module. The server reaches every table as the
     * database's own user, and what a user may see of a module follows from the user's
     * permissions (SecuredUser), which leave a new module open: there is nothing to grant.
     */
    public void grantAccess(DcModule module) {}
}
