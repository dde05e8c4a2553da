/*
 * The log-in, the sessions and the users, through the started server.
 */
package org.renrovo.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renrovo.server.TestServer.adminToken;
import static org.renrovo.server.TestServer.call;
import static org.renrovo.server.TestServer.createUser;
import static org.renrovo.server.TestServer.login;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.server.TestServer;
import org.renrovo.server.db.DatabaseManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Tests the login, session and user endpoints over HTTP. A few steps change the database or the
 * settings directly and then check the server's answers.
 */
class LoginAndUsersTest {

    /** Rights on the books only: the fields of the genres and tags may not be seen. */
    static final String BOOKS_ONLY = "[{\"moduleIdx\":51,\"fields\":[{\"fieldIdx\":150,\"edit\":true}]},"
            + "{\"moduleIdx\":16000,\"fields\":[{\"fieldIdx\":150},{\"fieldIdx\":151},{\"fieldIdx\":152},{\"fieldIdx\":206}]},"
            + "{\"moduleIdx\":16001,\"fields\":[{\"fieldIdx\":150},{\"fieldIdx\":151},{\"fieldIdx\":152},{\"fieldIdx\":206}]}]";

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Sends a login with an X-Forwarded-For header and returns "status body" as one string, for
     * example "401 msgLoginFailed".
     */
    static String loginFrom(String address, String username, String password) throws Exception {
        HttpRequest request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.apiPort() + "/renrovo-api/login"))
                .header("Content-Type", "application/json").header("X-Forwarded-For", address)
                .POST(HttpRequest.BodyPublishers.ofString("{\"username\":\"" + username + "\",\"password\":\"" + password + "\"}")).build();
        HttpResponse<String> response = HttpClient.newHttpClient().send(request, HttpResponse.BodyHandlers.ofString());
        return response.statusCode() + " " + response.body();
    }

    @Test
    void logInAndRefusals() throws Exception {
        // A wrong password gives 401. The login name is accepted in upper case.
        assertEquals(401, call("POST", "/login", null, "{\"username\":\"admin\",\"password\":\"wrong-2026\"}").statusCode());
        String token = login("ADMIN", TestServer.ADMIN_PASSWORD);
        assertEquals(200, call("GET", "/users", token, null).statusCode());
        assertEquals(401, call("GET", "/users", null, null).statusCode());
        // A made-up token gives 401, the same as having no token.
        assertEquals(401, call("GET", "/users", "made-up", null).statusCode());
    }

    @Test
    void sessionsAreListedAndEnded() throws Exception {
        createUser("sessionuser", "Session-2026", false, null);
        String token = login("sessionuser", "Session-2026");
        // A user who is not an administrator may not list sessions.
        assertEquals(403, call("GET", "/sessions", token, null).statusCode());

        String id = null;
        // Takes the ID of the last session listed for sessionuser; it stays null if there is none.
        for (JsonElement session : JsonParser.parseString(call("GET", "/sessions", adminToken(), null).body()).getAsJsonArray())
            if (session.getAsJsonObject().get("username").getAsString().equals("sessionuser"))
                id = session.getAsJsonObject().get("id").getAsString();

        // Ending the session makes its token give 401. Ending it again gives 404.
        assertEquals(200, call("DELETE", "/sessions/" + id, adminToken(), null).statusCode());
        assertEquals(401, call("POST", "/items/51", token, "{}").statusCode());
        assertEquals(404, call("DELETE", "/sessions/" + id, adminToken(), null).statusCode());
    }

    @Test
    void usersAreManagedAndTheirRightsHold() throws Exception {
        String reader = createUser("Reader", "Reader-2026", false, BOOKS_ONLY);
        String second = createUser("second", "Second-2026", true, null);
        // Creating "READER" is refused while "Reader" exists, and the user list shows the login
        // name stored as "reader".
        assertEquals(400, call("POST", "/users", adminToken(), "{\"loginname\":\"READER\"}").statusCode());

        JsonArray users = JsonParser.parseString(call("GET", "/users", adminToken(), null).body()).getAsJsonArray();
        assertTrue(users.toString().contains("\"loginname\":\"reader\""));
        // Exactly two plugins are listed.
        assertEquals(2, JsonParser.parseString(call("GET", "/users/plugins", adminToken(), null).body()).getAsJsonArray().size());
        assertTrue(call("GET", "/users/modules", adminToken(), null).body().contains("\"index\":16000"));

        JsonObject detail = JsonParser.parseString(call("GET", "/users/" + reader, adminToken(), null).body()).getAsJsonObject();
        assertEquals("reader", detail.get("loginname").getAsString());
        assertFalse(detail.get("admin").getAsBoolean());

        String token = login("reader", "Reader-2026");
        // The reader may list books but not module 16000, and may not list users.
        assertEquals(200, call("POST", "/items/51", token, "{}").statusCode());
        assertEquals(403, call("POST", "/items/16000", token, "{}").statusCode());
        assertEquals(403, call("GET", "/users", token, null).statusCode());

        // a change of rights holds for the open session
        HttpResponse<String> changed = call("PUT", "/users/" + reader, adminToken(),
                "{\"name\":\"A Reader\",\"enabled\":true,\"modules\":[{\"moduleIdx\":16000,\"fields\":[{\"fieldIdx\":150,\"view\":true}]}]}");
        // The answer to the change holds the new name.
        assertEquals("A Reader", JsonParser.parseString(changed.body()).getAsJsonObject().get("name").getAsString());
        // The same token, not a new login, now reaches module 16000.
        assertEquals(200, call("POST", "/items/16000", token, "{}").statusCode());

        // A too-short password gives 400; a valid one gives 204.
        assertEquals(400, call("POST", "/users/" + reader + "/password", adminToken(), "{\"password\":\"short1\"}").statusCode());
        assertEquals(204, call("POST", "/users/" + reader + "/password", adminToken(), "{\"password\":\"Reader-2027\"}").statusCode());
        login("reader", "Reader-2027");

        assertEquals(204, call("DELETE", "/users/" + second, adminToken(), null).statusCode());
        assertEquals(204, call("DELETE", "/users/" + reader, adminToken(), null).statusCode());
        // Deleting a user makes their open token give 401, and the user can no longer be found.
        assertEquals(401, call("POST", "/items/51", token, "{}").statusCode());
        assertEquals(404, call("GET", "/users/" + reader, adminToken(), null).statusCode());

        // the deleted user's password does not open a new user of the same name
        HttpResponse<String> made = call("POST", "/users", adminToken(), "{\"loginname\":\"reader\"}");
        // The new user is created without a password, so the deleted user's password fails until a
        // new one is set.
        String again = JsonParser.parseString(made.body()).getAsJsonObject().get("id").getAsString();
        assertEquals(401, call("POST", "/login", null, "{\"username\":\"reader\",\"password\":\"Reader-2027\"}").statusCode());
        assertEquals(204, call("POST", "/users/" + again + "/password", adminToken(), "{\"password\":\"Reader-2028\"}").statusCode());
        login("reader", "Reader-2028");
    }

    @Test
    void passwordPolicyAndExpiry() throws Exception {
        // The policy refusals come back as message keys in the body: one for a password that is
        // too short, one for a password without both letters and digits.
        assertEquals("msgPasswordTooShort", call("POST", "/users", adminToken(), "{\"loginname\":\"p1\",\"password\":\"Ab1\"}").body());
        assertEquals("msgPasswordLettersAndDigits", call("POST", "/users", adminToken(), "{\"loginname\":\"p1\",\"password\":\"abcdefghij\"}").body());

        createUser("expiring", "Expiring-2026", false, null);
        // The password change time is set directly through an administrator connection. This table
        // holds the login name in upper case.
        try (Connection c = DatabaseManager.getInstance().createAdminConnection();
             PreparedStatement ps = c.prepareStatement("UPDATE DC_PASSWORD_CHANGED SET CHANGED = ? WHERE LOGINNAME = ?")) {
            // 3 × 24 × 60 × 60 × 1000 = 259,200,000 ms, so the password is three days old.
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L));
            ps.setString(2, "EXPIRING");
            assertEquals(1, ps.executeUpdate());
        }
        // A maximum age of two days makes the three-day-old password expired. The finally block
        // sets the setting back to 0 even if an assertion fails, so other tests are not affected.
        DcSettings.set("password_max_age_days", "2");
        try {
            HttpResponse<String> refused = call("POST", "/login", null, "{\"username\":\"expiring\",\"password\":\"Expiring-2026\"}");
            assertEquals(401, refused.statusCode());
            assertEquals("msgPasswordExpired", refused.body());
        } finally {
            DcSettings.set("password_max_age_days", "0");
        }
        // With the setting back at 0, the same password logs in again.
        login("expiring", "Expiring-2026");
    }

    @Test
    void guardBlocksAnAddressAfterRepeatedFailures() throws Exception {
        ConnectionGuard.getInstance().setTrustedProxies("127.0.0.1");
        try {
            // Five failures from one address block it, so even the right password then gets 429. A
            // different address still logs in.
            for (int i = 0; i < 5; i++)
                assertEquals("401 msgLoginFailed", loginFrom("203.0.113.15", "admin", "wrong-" + i));
            assertEquals("429 msgTooManyAttempts", loginFrom("203.0.113.15", "admin", TestServer.ADMIN_PASSWORD));
            assertTrue(loginFrom("203.0.113.16", "admin", TestServer.ADMIN_PASSWORD).startsWith("200"));
        } finally {
            ConnectionGuard.getInstance().setTrustedProxies("");
        }
    }
}
