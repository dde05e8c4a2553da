/*
 * Stores, per login name, when the password last changed, in its own database table, and from that
 * decides whether the password is older than the policy allows. initialize must run once the
 * database is up and before the other methods. Each of those methods opens its own admin
 * connection. Login names are stored upper-cased, so lookups ignore case.
 */
package org.renrovo.server.security;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Locale;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.security.PasswordPolicy;
import org.renrovo.server.db.DatabaseManager;

/**
 * Registers when the password of a user has been changed. 
 * This establishes whether it has expired. 
 */
public class PasswordRegistry {
    
    private static final transient DcLogger logger = 
            DcLogManager.getInstance().getLogger(PasswordRegistry.class.getName());    

    private static final String TABLE = "DC_PASSWORD_CHANGED";

    private static PasswordRegistry instance = new PasswordRegistry();
    
    public synchronized static PasswordRegistry getInstance() {
        return instance;
    }
    
    private PasswordRegistry() {}
    
    /**
     * Initializes the registry. The database must have been initialized.
     */
    public void initialize() {
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
                Statement stmt = c.createStatement()) {

            // IF NOT EXISTS makes repeated initialization harmless; a failure is only logged, and
            // later queries then fall into their own error handling.
            stmt.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (" + 
                          "LOGINNAME VARCHAR(255) NOT NULL PRIMARY KEY, " + 
                          "CHANGED TIMESTAMP NOT NULL)");
            
        } catch (SQLException se) {
            logger.error("Could not create the table with the password change dates", se);
        }
    }
    
    /**
     * Registers that the password of the user with the provided login name has been changed.
     */
    public void passwordChanged(String loginname) {
        if (loginname == null)
            return;

        try (Connection c = DatabaseManager.getInstance().createAdminConnection()) {

            // Deleting and then inserting covers users with and without an earlier row, since the
            // login name is the primary key.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE + " WHERE LOGINNAME = ?")) {
                ps.setString(1, loginname.toUpperCase(Locale.ROOT));
                ps.execute();
            }

            insert(c, loginname, new Date());

        } catch (SQLException se) {
            logger.error("Could not register the password change of user [" + loginname + "]", se);
        }
    }
    
    /**
     * Returns the moment the user with the provided login name has changed its password.
     */
    public Date getChanged(String loginname) {
        // A null name is treated as just changed, which isExpired reads as not expired.
        if (loginname == null)   // Prevent annoying null pointers in the follow-up
            return new Date();

        try {
            try (Connection c = DatabaseManager.getInstance().createAdminConnection()) {

                try (PreparedStatement ps = c.prepareStatement("SELECT CHANGED FROM " + TABLE + " WHERE LOGINNAME = ?")) {
                    ps.setString(1, loginname.toUpperCase(Locale.ROOT));
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next())
                            return new Date(rs.getTimestamp(1).getTime());
                    }
                }

                // No change registered yet: the current moment is registered as the change date
                Date now = new Date();
                // The first lookup therefore starts the clock: a user without a row counts as
                // having just changed the password.
                insert(c, loginname, now);
                return now;
            }

        } catch (SQLException se) {
            // Better not to impose then and potentially lock users out
            logger.error("Could not read the password change date of user [" + loginname + "]", se);
            // Returning now makes isExpired report false whenever the table cannot be read.
            return new Date();
        }
    }

    /**
     * Returns whether the password of the user with the provided login name has expired.
     */
    public boolean isExpired(String loginname) {
        int days = PasswordPolicy.getMaxAgeDays();
        if (days <= 0)
            return false;

        // The long literals keep the product from overflowing int: 90 days is 7,776,000,000 ms,
        // well beyond the largest int of 2,147,483,647.
        long maxAge = days * 24L * 60L * 60L * 1000L;  // Days to milliseconds
        // The comparison is strict, so a password exactly at the maximum age has not yet expired.
        return new Date().getTime() - getChanged(loginname).getTime() > maxAge;
    }
    
    private void insert(Connection c, String loginname, Date date) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("INSERT INTO " + TABLE + " (LOGINNAME, CHANGED) VALUES (?, ?)")) {
            ps.setString(1, loginname.toUpperCase(Locale.ROOT));
            ps.setTimestamp(2, new Timestamp(date.getTime()));
            ps.execute();
        }
    }
}
