/*
 * Keeps each user's TOTP secret, hashed one-time recovery codes and hashed trusted-device tokens
 * in two database tables, plus pending setups and failure counters in memory. Switching on takes
 * two steps: startSetup holds a new secret in memory, and enable checks a code against it before
 * writing the secret, the accepted time step and ten hashed recovery codes. verify then sends
 * six-digit codes to the TOTP check, which records the accepted step, and any other code to the
 * recovery check, which deletes the matching hash. Both paths feed the shared lockout counter.
 * Every method turns loginnames into upper-cased keys, and initialize must have created the tables
 * before the other methods query them.
 */
package org.renrovo.server.security;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.server.db.DatabaseManager;

/**
 * Registry for two-factor authentication (TOTP) credentials.
 * <p>
 * Credentials are stored in the DC_TWO_FACTOR table in the application database.
 * <br>
 * To prevent a code from being accepted twice, the time step of the last accepted 
 * code is stored.
 * <br>
 * 'Trusted device' registrations are stored as hashed tokens in a separate table.
 */
public class TwoFactorRegistry {

    private final static transient DcLogger logger = DcLogManager.getInstance().getLogger(TwoFactorRegistry.class.getName());
	
    /**
     * Database table storing the secret, the time step of the last accepted code and the 
     * hashed recovery codes per user. The loginname is the primary key.
     */
    private final static String TABLE = "DC_TWO_FACTOR";

    /**
     * Database table storing the hashed tokens of the 'trusted device'
     * registrations.
     * <br>
     * This table is separated from the table with the secrets, so the 
     * 'trusted devices' of a user can be cleared without touching the secret.
     */
    private final static String DEVICES = "DC_TWO_FACTOR_DEVICE";

    /**
     * A trusted device stays valid for thirty days.
     */
	private final static long DEVICE_VALID_MS =  30L * 24 * 60 * 60 * 1000;
    
    /**
     * Number of recovery codes that a user gets when switching on two-factor
     * authentication.
     */
    private final static int RECOVERY_CODES = 10;
    
    /**
     * The characters in the recovery codes, without look-alikes such as 0, O, 1 and I. 
     * A code is a group of 10 characters in the form XXXXX-XXXXX.
     */
    private final static String RECOVERY_CHARACTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /**
     * A setup registration is valid for ten minutes.
     */
    private final static long SETUP_VALID_MS = 10 * 60 * 1000;

    /**
     * Number of wrong codes for a user, after which the user is locked for a period of time.
     */
	private final static int MAX_FAILURES = 5;

    /**
     * After too many wrong codes, a user is locked for a period.
     */
    private final static long LOCK_MS = 5 * 60 * 1000;

    /**
     * A setup that has been started, but not yet confirmed with a code.
     */
    private static class Setup {
        
    	private final String secret;
        /**
         * Captured when startSetup builds the Setup; enable refuses it once more than 600,000 ms
         * (ten minutes) have passed since then.
         */
        private final long created = System.currentTimeMillis();
        
        private Setup(String secret) {
            this.secret = secret;
        }
    }

    /**
     * Wrong codes of a user; these are only kept in memory.
     */
    private static class Failures {
        
    	/**
    	 * Wrong codes since the last lock, success or reset; registerFailure sets it back to 0
    	 * when it reaches five.
    	 */
    	private int count = 0;
        /**
         * Epoch milliseconds until which isLocked reports true; 0 means no lock has been set.
         */
        private long lockedUntil = 0;
    }

	/**
	 * Created eagerly when the class loads, so getInstance only hands it out.
	 */
	private static TwoFactorRegistry instance = new TwoFactorRegistry();

    /**
     * Shared by createRecoveryCodes and trustDevice, whose callers all hold the instance lock.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Pending setups by upper-cased loginname; like failures, this plain HashMap is only read or
     * changed inside synchronized methods, which serialise access on the singleton.
     */
    private final Map<String, Setup> setups = new HashMap<>();
    /**
     * Counters are lost when the process ends, since nothing writes them to the database.
     */
    private final Map<String, Failures> failures = new HashMap<>();

    public synchronized static TwoFactorRegistry getInstance() {
        return instance;
    }

    private TwoFactorRegistry() {
        // singleton
    }

    /**
     * Create the database tables for storing the used two-factor authentications.
     */
    public void initialize() {

    	// Both statements use IF NOT EXISTS, so running this at every start leaves existing tables
    	// and rows alone; the other methods query these tables and get an SQLException if they are
    	// missing.
    	try (Connection c = DatabaseManager.getInstance().createAdminConnection(); 
    		 Statement stmt = c.createStatement()) {

            // LOGINNAME holds the upper-cased key from key(); RECOVERY keeps comma-separated hex
            // hashes, and ten 64-character hashes plus nine commas take 649 of its 2000
            // characters.
            stmt.execute(
            		"CREATE TABLE IF NOT EXISTS " + TABLE + 
            		" (LOGINNAME VARCHAR(255) NOT NULL PRIMARY KEY, " +
                     "SECRET VARCHAR(64) NOT NULL, " +
                     "LAST_STEP BIGINT NOT NULL, " +
                     "RECOVERY VARCHAR(2000) NOT NULL)");
    
            // TOKEN_HASH fits exactly the 64 hex characters of a SHA-256 hash, and as the primary
            // key it keeps each stored token unique.
            stmt.execute(
            		"CREATE TABLE IF NOT EXISTS " + DEVICES + 
            		" (TOKEN_HASH VARCHAR(64) NOT NULL PRIMARY KEY, " +
                     "LOGINNAME VARCHAR(255) NOT NULL, " +
                     "EXPIRES TIMESTAMP NOT NULL)");

        } catch (SQLException se) {
            // Errors are only logged, so the caller is not told that the tables may be missing.
            logger.error("Could not create the table for two-factor authentication", se);
        }
    }

    /**
     * Loginnames are compared case-insensitively by using upper case keys.
     */
    private String key(String loginname) {
    	// The fixed English locale makes 'admin' become 'ADMIN' whatever the server's default
    	// locale is; a null loginname throws NullPointerException here, and every caller that does
    	// not check for null first inherits that.
    	return loginname.toUpperCase(Locale.ENGLISH);
    }

    /**
     * Checks whether the specified user has two-factor authentication enabled.
     * 
     * @param loginname The loginname is the username at which one can log in.
     * @return true if a secret could be found for the given loginname.
     * @throws IllegalStateException If the database could not be read.
     */
    public boolean isEnabled(String loginname) {

        // Null is treated as not enabled without touching the database.
        if (loginname == null)
            return false;
        
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
             PreparedStatement ps = c.prepareStatement("SELECT 1 FROM " + TABLE + " WHERE LOGINNAME = ?")
             ) {
    
            ps.setString(1, key(loginname));
            try (ResultSet rs = ps.executeQuery()) {
                // Any row for the key means enabled; the selected value itself is ignored.
                return rs.next();
            }
            
        } catch (SQLException se) {
            // Unlike most methods here, a database error is thrown rather than answered with
            // false, so a failed read cannot look like a user without two-factor authentication.
            throw new IllegalStateException("Could not read the two-factor authentication of user [" + loginname + "]", se);
        }
    }

    /**
     * Returns the number of remaining recovery codes, which number starts at ten
     * and goes down while they get used.
     * 
     * @param loginname The loginname is the username at which one can log in.
     * @return The number of remaining recovery codes. 
     */
    public int getRecoveryCodesLeft(String loginname) {
    	
    	String recovery = read(loginname, "RECOVERY");
    	// The empty case needs its own test because splitting an empty string yields one empty
    	// element; for example "a,b,c" gives 3, while the empty value left after the last code is
    	// used gives 0, as do a missing row and a read error.
    	return recovery == null || recovery.isEmpty() ? 0 : recovery.split(",").length;
    }

    /**
     * Before two-factor authentication is enabled for a user, a secret has to be generated.
     * The secret is kept in memory until the setup is confirmed with a code.
     * 
     * @param loginname The loginname is the username at which one can log in.
     * @return The generated secret.
     */
    public synchronized String startSetup(String loginname) {

        // The secret goes only to the caller and the in-memory map; nothing reaches the database
        // until enable succeeds.
        String secret = Totp.generateSecret();
        // Replaces any earlier pending setup for the same key and restarts its ten-minute window,
        // so only the newest secret can be confirmed.
        setups.put(key(loginname), new Setup(secret));
        
        return secret;
    }

    /**
     * Confirms a started setup with a code and stores the secret.
     *
     * @return Ten recovery codes, or null if no setup was started, the setup has expired, 
     * the loginname is locked, the code is wrong or the secret could not be stored.
     */
    public synchronized List<String> enable(String loginname, String code) {
    	
    	// Locked users and missing or expired setups return null below without a failure being
    	// counted.
    	Setup setup = setups.get(key(loginname));

    	// Didn't start enabling two-factor authentication for this account at all,
    	// or didn't use it within a reasonable period.
    	if (isLocked(loginname) || setup == null || (System.currentTimeMillis() - setup.created) > SETUP_VALID_MS)
    	    return null;

    	// -1 is passed as the last accepted step because no code has been accepted for this secret
    	// yet; a negative result means the code was rejected.
    	long step = Totp.findStep(setup.secret, normalize(code), -1);
            
        if (step < 0) {
            // The setup is kept, so the user can retry with the same secret until the lock or the
            // ten-minute limit stops them.
            registerFailure(loginname);
            return null;
        }

    	// Only the hashes of these codes are stored, so the plain list returned at the end is the
    	// only copy.
    	List<String> codes = createRecoveryCodes();
        
        try (Connection c = DatabaseManager.getInstance().createAdminConnection()) {
        
            // Removes any existing row for the key first, so enabling again replaces the old
            // secret and recovery codes instead of breaking the primary key.
            delete(c, loginname);
        
            try (PreparedStatement ps = c.prepareStatement(
            		"INSERT INTO " + TABLE + " (LOGINNAME, SECRET, LAST_STEP, RECOVERY) VALUES (?, ?, ?, ?)")
            		) {
                ps.setString(1, key(loginname));
                ps.setString(2, setup.secret);
                // Storing the step that confirmed the setup makes it the last accepted step for
                // the first check in verify.
                ps.setLong(3, step);
                ps.setString(4, hash(codes));
                ps.execute();
            }
    
        } catch (SQLException se) {
        	logger.error("Could not store the two-factor authentication of user [" + loginname + "]", se);
        	// The pending setup and failure counter stay in place on a database error, so enable
        	// can be called again with a new code.
        	return null;
        }
        
        // Cleared only after the row is stored; without the setup a second enable for this key
        // returns null.
        setups.remove(key(loginname));
        failures.remove(key(loginname));

        logger.info("Two-factor authentication has been switched on for user [" + loginname + "]");
        
        return codes;
        
    }

    /**
     * This verifies codes, which might be:
     * <ul>
     * <li>A six digit TOTP code.
     * <li>One of the recovery codes.
     * </ul>
     * Wrong codes count as failures; too many failures lock the user for a while.
     * 
     * @param loginname The loginname to check.
     * @param code A six digit TOTP code or one of the recovery codes.
     */
    public synchronized boolean verify(String loginname, String code) {
        
    	// The lock is checked before the database is read, and a refusal here does not add to the
    	// failure count.
    	if (loginname == null || code == null || isLocked(loginname))
            return false;
        
        // Whitespace and dashes are stripped and letters upper-cased, so "123 456" and
        // "abcde-fghjk" reach the checks as "123456" and "ABCDEFGHJK".
        final String normalized = normalize(code);
    	
	    boolean valid;
	    
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
             PreparedStatement ps = c.prepareStatement(
            		"SELECT SECRET, LAST_STEP, RECOVERY FROM " + TABLE + " WHERE LOGINNAME = ?")
                ) {
    
            ps.setString(1, key(loginname));
            try (ResultSet rs = ps.executeQuery()) {
            
                // An unknown user returns false straight from the try block, skipping the failure
                // accounting below.
                if (!rs.next())
                	return false;
                
                // Exactly six digits goes to the TOTP check; recovery codes are ten characters
                // after normalizing, so they always take the other branch.
                valid = normalized.matches("[0-9]{6}") ? 
            		useTotp(c, loginname, rs.getString(1), normalized, rs.getLong(2)) :
            			useRecoveryCode(c, loginname, rs.getString(3), normalized);
            }
            
        } catch (SQLException se) {
            logger.error("Could not check the code of user [" + loginname + "]", se);
            // Database errors refuse the code without counting a failure.
            return false;
        }

	    // Success clears the counter entirely; any rejected TOTP or recovery code counts one
	    // failure.
	    if (valid) 
	    	failures.remove(key(loginname));
	    else
	    	registerFailure(loginname);
	        
	    return valid;
    }
    
    /**
     * Checks a TOTP code and stores the time step at which it was accepted.
     * 
     * @param c The connection to the database.
     * @param loginname The loginname of the user.
     * @param secret The user's secret.
     * @param code A 6 digit code.
     * @param lastStep The time step at which a code was accepted the previous time.
     * @return true if the code was accepted.
     * @throws SQLException
     */
    private boolean useTotp(Connection c, String loginname, String secret, String code, long lastStep) throws SQLException {
     
        // The last accepted step from the row is passed along with the code; a negative result is
        // a rejection and leaves the row unchanged.
        long step = Totp.findStep(secret, code, lastStep);
        
        if (step < 0)
            return false;
        
        // Saving the step of this code makes it the last accepted step that the next call
        // receives.
        try (PreparedStatement ps = c.prepareStatement(
        		"UPDATE " + TABLE + " SET LAST_STEP = ? WHERE LOGINNAME = ?")
        		) {
            ps.setLong(1, step);
            ps.setString(2, key(loginname));
            ps.execute();
        }

        return true;
    }

    /**
     * Checks a recovery code against the stored comma-separated hashes and, on a match, writes the
     * list back without that hash, so each code works once.
     */
    private boolean useRecoveryCode(Connection c, String loginname, String recovery, String code) throws SQLException {
        
        // Copied into an ArrayList because the list from Arrays.asList cannot have elements
        // removed.
        List<String> hashes = new ArrayList<>(Arrays.asList(recovery.split(",")));

        // remove drops only the first equal entry; an empty stored value splits into one empty
        // string, which no 64-character hash equals.
        if (!hashes.remove(hash(code)))
            return false;
        
        try (PreparedStatement ps = c.prepareStatement(
        		"UPDATE " + TABLE + " SET RECOVERY = ? WHERE LOGINNAME = ?")
        		) {
            // When the last code is used this writes an empty string, which getRecoveryCodesLeft
            // counts as 0.
            ps.setString(1, String.join(",", hashes));
            ps.setString(2, key(loginname));
            ps.execute();
        }

        logger.warn("User [" + loginname + "] has used a recovery code; " + hashes.size() + " left");

        return true;
    }

    /**
     * Create and store fresh recovery codes for a user.
     * 
     * @param loginname The loginname is the username at which one can log in.
     * @return Ten recovery codes, null if the loginname couldn't be found.
     */
    public synchronized List<String> renewRecoveryCodes(String loginname) {

        // Codes are generated before it is known whether the user has a row, and are thrown away
        // if the update matches nothing.
        List<String> codes = createRecoveryCodes();

        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
     		PreparedStatement ps = c.prepareStatement(
        		"UPDATE " + TABLE + " SET RECOVERY = ? WHERE LOGINNAME = ?")
        		) {
            ps.setString(1, hash(codes));
            ps.setString(2, key(loginname));
            // LOGINNAME is the primary key, so the count is 1 for an enabled user and 0 otherwise.
            return ps.executeUpdate() == 1 ? codes : null;
            
        } catch (SQLException se) {
            logger.error("Could not store the recovery codes of user [" + loginname + "]", se);
            return null;
        }
    }

    /**
     * Disable two-factor authentication for a user, and remove all 'trusted device' 
     * registrations for a user.
     * 
     * @param loginname The loginname is the username at which one can log in.
     * @return false If a matching secret could not be found.
     */
    public synchronized boolean disable(String loginname) {

        // The in-memory state is cleared even if the database delete below fails or finds no row.
        setups.remove(key(loginname));
        failures.remove(key(loginname));
        
        // Devices are removed on their own connection before the secret; forgetDevices only logs
        // its errors, so the result here reflects the secret delete alone.
        forgetDevices(loginname);
        
	    try (Connection c = DatabaseManager.getInstance().createAdminConnection()) {     	
            return delete(c, loginname);
        } catch (SQLException se) {
            logger.error("Could not switch off the two-factor authentication of user [" + loginname + "]", se);
            return false;
        }
    }

    /**
     * Registers a trusted device for a user. A random token is created, of which only 
     * the hash is stored in the database, together with an expiry date.
     * 
     * @param loginname The loginname is the username at which one can log in.
     * @return The device token, or null on database problems.
     */
    public synchronized String trustDevice(String loginname) {

    	// 32 random bytes become a 64-character hex token, the same length as the hash stored for
    	// it.
    	byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = HexFormat.of().formatHex(bytes);

        try (Connection c = DatabaseManager.getInstance().createAdminConnection()) {
        	
            // Expired registrations of every user are purged first, so the table keeps only
            // devices still inside their thirty days.
            try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + DEVICES + " WHERE EXPIRES < ?")) {
                ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
                ps.execute();
            }
        
            try (PreparedStatement ps = c.prepareStatement(
            		"INSERT INTO " + DEVICES + " (TOKEN_HASH, LOGINNAME, EXPIRES) VALUES (?, ?, ?)")
            		) {
                // Only the SHA-256 hash is stored; the plain token exists only in the return
                // value.
                ps.setString(1, hash(token));
                ps.setString(2, key(loginname));
                // 30L forces long arithmetic: 30 × 24 × 60 × 60 × 1000 is 2,592,000,000 ms, more
                // than an int can hold.
                ps.setTimestamp(3, new Timestamp(System.currentTimeMillis() + DEVICE_VALID_MS));
                ps.execute();
            }
    
        } catch (SQLException se) {
            logger.error("Could not store the device of user [" + loginname + "]", se);
            return null;
        }
        
        return token;
    }

    /**
     * Checks if a 'trusted device' token still belongs to that user and has not expired.
     * 
     * @param loginname The loginname is the username at which one can log in.
     * @param token The device token.
     * @return false If a matching device could not be found.
     */
    public boolean isTrustedDevice(String loginname, String token) {
           
        // Null or empty tokens are rejected before hashing, and null loginnames before key() could
        // throw.
        if (loginname == null || token == null || token.isEmpty())
            return false;
        
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
             PreparedStatement ps = c.prepareStatement(
            		"SELECT 1 FROM " + DEVICES + " WHERE TOKEN_HASH = ? AND LOGINNAME = ? AND EXPIRES > ?")
        		) {
            // Hashed the same way as in trustDevice, so the lookup compares hashes only.
            ps.setString(1, hash(token));
            ps.setString(2, key(loginname));
            // A device counts while EXPIRES is strictly later than now, and the loginname must
            // match too, so another user's token is refused.
            ps.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
              
             try (ResultSet rs = ps.executeQuery()) {
                 return rs.next();
             }

        } catch (SQLException se) {
            logger.error("Could not check the device of user [" + loginname + "]", se);
            return false;
        }
    }

    /**
     * @param loginname The loginname is the username at which one can log in.
     * @return The number of (valid) devices that is registered (trusted) for a user.
     */
    public int getTrustedDevices(String loginname) {
        
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
        	PreparedStatement ps = c.prepareStatement(
        		"SELECT COUNT(*) FROM " + DEVICES + 
        		" WHERE LOGINNAME = ? AND EXPIRES > ?")
            	) {
            ps.setString(1, key(loginname));
            ps.setTimestamp(2, new Timestamp(System.currentTimeMillis()));
            
            try (ResultSet rs = ps.executeQuery()) {
                // COUNT(*) always yields one row; the fallback 0 and the return after the catch
                // cover read errors, which are only logged.
                return rs.next() ? rs.getInt(1) : 0;
            }
        } catch (SQLException se) {
            logger.error("Could not count the devices of user [" + loginname + "]", se);
        }
        
        return 0;
    }

    /**
     * Deletes every trusted device of the user, expired or not; null is ignored and database
     * errors are only logged.
     */
    public void forgetDevices(String loginname) {
        
        if (loginname == null)
            return;
            
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
        	 PreparedStatement ps = c.prepareStatement(
            	"DELETE FROM " + DEVICES + " WHERE LOGINNAME = ?")
                ) {

            ps.setString(1, key(loginname));
            ps.execute();

        } catch (SQLException se) {
            logger.error("Could not forget the devices of user [" + loginname + "]", se);
        }
    }

    /**
     * Runs on the caller's connection, so enable deletes and inserts on one connection; returns
     * whether a row was deleted.
     */
    private boolean delete(Connection c, String loginname) throws SQLException {
    
        try (PreparedStatement ps = c.prepareStatement("DELETE FROM " + TABLE + " WHERE LOGINNAME = ?")) {
        
            ps.setString(1, key(loginname));
            return ps.executeUpdate() > 0;
        }
    }

    /**
     * Reads the named column of the user's row; a missing row and a database error both give null,
     * which callers cannot tell apart.
     */
    private String read(String loginname, String column) {
        
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
                 PreparedStatement ps = c.prepareStatement("SELECT " + column + " FROM " + TABLE + " WHERE LOGINNAME = ?")) {
            
            ps.setString(1, key(loginname));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
            
        } catch (SQLException se) {
            logger.error("Could not read the two-factor authentication of user [" + loginname + "]", se);
            return null;
        }
    }

    /**
     * User locking is local to the current server instance.
     */
	private boolean isLocked(String loginname) {
	    // Called only from synchronized methods, so reading the map needs no lock of its own.
	    Failures f = failures.get(key(loginname));
	    // A lock ends by time alone; the expired Failures entry stays until a success or disable
	    // removes it.
	    return f != null && f.lockedUntil > System.currentTimeMillis();
	}

	private void registerFailure(String loginname) {
	    
	    Failures f = failures.computeIfAbsent(key(loginname), s -> new Failures());
	    
	    // Pre-increment counts this failure before comparing: failures one to four only count, the
	    // fifth sets lockedUntil to now plus 300,000 ms and starts the count again at 0.
	    if (++f.count >= MAX_FAILURES) {
	        f.count = 0;
	        f.lockedUntil = System.currentTimeMillis() + LOCK_MS;
	        logger.warn("Too many wrong codes for user [" + loginname + "]; no codes are accepted for a while");
	    }
	}

    /**
     * Builds ten codes from the 32 allowed characters, so each code has 32^10 = 2^50 possible
     * values.
     */
    private List<String> createRecoveryCodes() {
        
    	List<String> codes = new ArrayList<>();
        
        for (int i = 0 ; i < RECOVERY_CODES; ++i) {
            
        	StringBuilder sb = new StringBuilder();
            for (int j = 0; j < 10; ++j) {
                // The dash goes in before the sixth character, giving 11 characters such as
                // XXXXX-XXXXX; normalize removes it again before hashing.
                if (j == 5)
                    sb.append('-');

                // nextInt(32) picks each character uniformly from the shared SecureRandom.
                sb.append(RECOVERY_CHARACTERS.charAt(random.nextInt(RECOVERY_CHARACTERS.length())));
            }
            codes.add(sb.toString());
        }
        
        return codes;
    }
    
    private String normalize(String code) {
        // Null becomes an empty string, which never matches six digits or a stored hash; \s covers
        // spaces, tabs and line breaks.
        return code == null ? "" : code.replaceAll("[\\s-]", "").toUpperCase(Locale.ENGLISH);
    }

    /**
     * A comma separated string with the hashes of the given codes
     */
    private String hash(List<String> codes) {
    	// Each code is normalized before hashing, so the dashed form handed out matches what
    	// verify hashes from user input.
    	List<String> hashes = new ArrayList<>();
    	for (String code : codes)
    		hashes.add(hash(normalize(code)));
    	return String.join(",", hashes);
    }

    /**
     * The hexadecimal SHA-256 hash of the given code.
     */
    private String hash(String code) {
        
    	try {
        	// HexFormat.of() writes lower-case hex, giving the 64 characters stored in RECOVERY
        	// and TOKEN_HASH.
        	return HexFormat.of().formatHex(
        		MessageDigest.getInstance("SHA-256").digest(code.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            // SHA-256 is a required algorithm on every Java platform, so this path is not expected
            // to run.
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}
