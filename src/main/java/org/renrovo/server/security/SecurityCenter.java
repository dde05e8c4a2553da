/*
 * Holds the logged-in users by their security token, logs users in and keeps their passwords,
 * as salted PBKDF2 hashes in their own table. initialize must run once the database is up.
 */
package org.renrovo.server.security;

import java.net.InetAddress;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.helpers.User;
import org.renrovo.core.security.PasswordPolicy;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.security.SecurityException;
import org.renrovo.server.db.DatabaseManager;

public class SecurityCenter {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(SecurityCenter.class.getName());

    private static final String TABLE = "DC_USER_PASSWORD";
    private static final int ITERATIONS = 100000;

    private static final SecurityCenter instance = new SecurityCenter();

    private final Map<String, SecuredUser> sessions = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static SecurityCenter getInstance() {
        return instance;
    }

    private SecurityCenter() {}

    /**
     * Creates the table of the passwords. The database must have been initialized.
     */
    public void initialize() throws SQLException {
        try (Connection c = DatabaseManager.getInstance().createAdminConnection(); Statement stmt = c.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS " + TABLE + " (LOGINNAME VARCHAR(255) NOT NULL PRIMARY KEY, HASH VARCHAR(255) NOT NULL)");
        }
    }

    /**
     * The logged-in users by their token.
     */
    public Map<String, SecuredUser> getSessions() {
        return sessions;
    }

    /**
     * The user of a valid token, or null. Each use keeps the token alive.
     */
    public SecuredUser getUser(String token) {
        SecuredUser su = token == null ? null : sessions.get(token);
        if (su == null || !su.getSecurityToken().isValid())
            return null;

        su.getSecurityToken().used();
        return su;
    }

    public boolean isLoggedIn(String token) {
        return getUser(token) != null;
    }

    public void logoff(String token) {
        SecuredUser su = token == null ? null : sessions.remove(token);
        if (su != null)
            su.getSecurityToken().logoff();
    }

    public void endSession(String token) {
        logoff(token);
    }

    /**
     * Logs a user in. A user with two-factor authentication on also needs a valid code, or the
     * token of a device it trusts.
     *
     * @param address the address of the client, as the connection guard knows it
     * @return the logged-in user, whose token the client passes on
     * @throws TwoFactorRequiredException when the user needs a code and gave none
     * @throws SecurityException when the address is blocked or the log-in is refused
     */
    public SecuredUser login(String username, String password, String code, String deviceToken, InetAddress address) throws SecurityException {
        ConnectionGuard guard = ConnectionGuard.getInstance();
        if (guard.isBlocked(address))
            throw new SecurityException("msgTooManyAttempts");

        User user = getUser(username, password);
        if (user == null) {
            guard.registerFailure(address, "wrong user name or password for [" + username + "]");
            throw new SecurityException("msgLoginFailed");
        }

        String loginname = (String) user.getValue(1);
        if (Boolean.FALSE.equals(user.getValue(2)))
            throw new SecurityException("msgUserDisabled");
        if (PasswordRegistry.getInstance().isExpired(loginname))
            throw new SecurityException("msgPasswordExpired");

        TwoFactorRegistry twoFactor = TwoFactorRegistry.getInstance();
        if (twoFactor.isEnabled(loginname) && !twoFactor.isTrustedDevice(loginname, deviceToken)) {
            if (code == null || code.isBlank())
                throw new TwoFactorRequiredException();
            if (!twoFactor.verify(loginname, code)) {
                guard.registerFailure(address, "wrong verification code for [" + loginname + "]");
                throw new SecurityException("msgCodeNotValid");
            }
        }

        SecuredUser su = new SecuredUser(user);
        sessions.put(su.getSecurityToken().getToken(), su);
        logger.info("User [" + loginname + "] has logged in");
        return su;
    }

    /**
     * The stored user of the login name with its permissions, when the password is its own.
     */
    private User getUser(String username, String password) {
        if (username == null || password == null)
            return null;

        for (DcObject dco : DcConfig.getInstance().getConnector().getItems(62, null)) {
            if (username.trim().equalsIgnoreCase((String) dco.getValue(1)) && isPasswordCorrect((String) dco.getValue(1), password)) {
                dco.loadChildren(null);
                return (User) dco;
            }
        }
        return null;
    }

    public boolean isPasswordCorrect(SecuredUser su, String password) {
        return password != null && isPasswordCorrect(su.getUsername(), password);
    }

    private boolean isPasswordCorrect(String loginname, String password) {
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
             PreparedStatement ps = c.prepareStatement("SELECT HASH FROM " + TABLE + " WHERE LOGINNAME = ?")) {
            ps.setString(1, loginname.toUpperCase(Locale.ROOT));
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next())
                    return false;
                String[] stored = rs.getString(1).split(":");
                byte[] salt = HexFormat.of().parseHex(stored[0]);
                return MessageDigest.isEqual(hash(password, salt), HexFormat.of().parseHex(stored[1]));
            }
        } catch (SQLException e) {
            logger.error("Could not check the password of user [" + loginname + "]", e);
            return false;
        }
    }

    /**
     * Sets the password of a stored user.
     *
     * @throws IllegalArgumentException with the resource key of the rule of the password policy
     *         that the password breaks, or when it could not be stored
     */
    public void changePassword(User user, String password) {
        String violation = PasswordPolicy.validate(password);
        if (violation != null)
            throw new IllegalArgumentException(violation);

        String loginname = (String) user.getValue(1);
        byte[] salt = new byte[16];
        random.nextBytes(salt);
        removePassword(loginname);
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
             PreparedStatement ps = c.prepareStatement("INSERT INTO " + TABLE + " (LOGINNAME, HASH) VALUES (?, ?)")) {
            ps.setString(1, loginname.toUpperCase(Locale.ROOT));
            ps.setString(2, HexFormat.of().formatHex(salt) + ":" + HexFormat.of().formatHex(hash(password, salt)));
            ps.execute();
        } catch (SQLException e) {
            logger.error("Could not store the password of user [" + loginname + "]", e);
            throw new IllegalArgumentException("msgPasswordNotSaved");
        }
        PasswordRegistry.getInstance().passwordChanged(loginname);
    }

    /**
     * Removes the password of a user, when it is deleted or before its new password is stored.
     */
    public void removePassword(String loginname) {
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
             PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE + " WHERE LOGINNAME = ?")) {
            ps.setString(1, loginname.toUpperCase(Locale.ROOT));
            ps.execute();
        } catch (SQLException e) {
            logger.error("Could not remove the password of user [" + loginname + "]", e);
        }
    }

    private static byte[] hash(String password, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, ITERATIONS, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Gives the open sessions of the user its rights as they are stored now; a user that is no
     * longer enabled is logged off.
     */
    public void refreshSessions(User user) {
        for (Map.Entry<String, SecuredUser> session : sessions.entrySet()) {
            if (!session.getValue().getUsername().equalsIgnoreCase((String) user.getValue(1)))
                continue;
            if (Boolean.FALSE.equals(user.getValue(2)))
                logoff(session.getKey());
            else
                session.getValue().setUser(user);
        }
    }
}
