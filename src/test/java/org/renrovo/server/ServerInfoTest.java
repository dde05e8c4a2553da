/*
 * The update status, the server information and the system message, through the shared test
 * server (TestServer).
 */
package org.renrovo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.renrovo.server.TestServer.adminToken;
import static org.renrovo.server.TestServer.call;

import java.io.File;
import java.lang.management.ManagementFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.server.backup.BackupManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class ServerInfoTest {

    /**
     * Token of a user without administrator rights, used to check that the administrator-only
     * paths refuse an ordinary login.
     */
    static String user;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Passing false and null modules makes a plain user with the default rights; login throws
        // unless the log-in answers 200.
        TestServer.createUser("infouser", "Info-Pass-2026x", false, null);
        user = TestServer.login("infouser", "Info-Pass-2026x");
    }

    static JsonObject json(String body) {
        return JsonParser.parseString(body).getAsJsonObject();
    }

    @Test
    void updateStatusTellsWhenTheServerStarted() throws Exception {
        // No token is sent, so the update status is public; the server runs inside the test's JVM,
        // so its start time equals the JVM's.
        JsonObject notice = json(call("GET", "/status/update", null, null).body());
        assertEquals(ManagementFactory.getRuntimeMXBean().getStartTime(), notice.get("started").getAsLong());
    }

    @Test
    void serverInfoShowsTheLastFullBackupToAdministratorsOnly() throws Exception {
        // The newest backup is a snapshot, which does not count as a full backup.
        File full = new File(BackupManager.getInstance().getDirectory(), "renrovo_backup_scheduled_21000101_000000.zip");
        File snapshot = new File(BackupManager.getInstance().getDirectory(), "renrovo_snapshot_21000102_000000.zip");
        try {
            full.createNewFile();
            // The snapshot's stamp is set later than the full backup's, so it is the newest file
            // in the folder.
            full.setLastModified(4102444800000L);
            snapshot.createNewFile();
            snapshot.setLastModified(4102531200000L);

            JsonObject info = json(call("GET", "/serverinfo", adminToken(), null).body());
            // The data folder reported is the temporary folder that TestServer passed as -datadir.
            assertEquals(TestServer.data().toString(), info.get("dataFolder").getAsString());
            // The answer equals the stamp set on the scheduled file, not the snapshot's later one.
            assertEquals(4102444800000L, info.get("lastFullBackup").getAsLong());
        } finally {
            full.delete();
            snapshot.delete();
        }
        // The refusals are checked after the cleanup: an ordinary user gets 403 and a call without
        // a token gets 401.
        assertEquals(403, call("GET", "/serverinfo", user, null).statusCode());
        assertEquals(401, call("GET", "/serverinfo", null, null).statusCode());
    }

    @Test
    void systemMessageIsReadByAllAndSetAndClearedByAdministrators() throws Exception {
        assertEquals(403, call("PUT", "/systemmessage/admin", user, "{\"text\":\"No\"}").statusCode());
        assertEquals(403, call("GET", "/systemmessage/admin", user, null).statusCode());
        // A text of only blanks is refused with 400, as is an until of 1000 on the next line.
        assertEquals(400, call("PUT", "/systemmessage/admin", adminToken(), "{\"text\":\" \"}").statusCode());
        assertEquals(400, call("PUT", "/systemmessage/admin", adminToken(), "{\"text\":\"Late\",\"until\":1000}").statusCode());

        assertEquals(200, call("PUT", "/systemmessage/admin", adminToken(), "{\"text\":\"Backup\\n  tonight\"}").statusCode());
        // The newline and the two spaces in the text come back as one space, and an ordinary user
        // may read the message.
        assertEquals("Backup tonight", json(call("GET", "/systemmessage", user, null).body()).get("text").getAsString());
        assertEquals(401, call("GET", "/systemmessage", null, null).statusCode());

        assertEquals(403, call("DELETE", "/systemmessage/admin", user, null).statusCode());
        assertEquals(200, call("DELETE", "/systemmessage/admin", adminToken(), null).statusCode());
        // Once cleared, the message path answers 204 with no body rather than an empty message.
        assertEquals(204, call("GET", "/systemmessage", user, null).statusCode());
    }
}
