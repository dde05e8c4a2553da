/*
 * The server settings through the started server, and the rules the settings rest on.
 */
package org.renrovo.server.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renrovo.server.TestServer.adminToken;
import static org.renrovo.server.TestServer.call;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.settings.Setting;
import org.renrovo.core.settings.Settings;
import org.renrovo.server.TestServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

/**
 * Changes stored settings and modules, and puts each changed value back in a finally block so
 * later tests see the earlier state.
 */
class ServerSettingsTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Fetches the whole list on every call and returns the value for the key, or null when the key
     * is not listed.
     */
    static String value(String key) throws Exception {
        for (JsonElement setting : JsonParser.parseString(call("GET", "/serversettings", adminToken(), null).body()).getAsJsonArray())
            if (setting.getAsJsonObject().get("key").getAsString().equals(key))
                return setting.getAsJsonObject().get("value").getAsString();
        return null;
    }

    @Test
    void settingsAreReadChangedAndKept() throws Exception {
        // The minute starts at 0 before the test changes it.
        assertEquals("0", value("backup_schedule_minute"));
        try {
            assertEquals(200, call("POST", "/serversettings", adminToken(),
                    "[{\"key\":\"backup_schedule_minute\",\"value\":\"45\"},{\"key\":\"max_attachment_file_size\",\"value\":\"2048\"}]").statusCode());
            assertEquals("45", value("backup_schedule_minute"));
            assertEquals(2048, DcSettings.getInt("max_attachment_file_size"));
            // The accepted values are written to server.properties in the application settings
            // directory.
            String stored = Files.readString(new File(DcConfig.getInstance().getApplicationSettingsDir(), "server.properties").toPath());
            assertTrue(stored.contains("backup_schedule_minute=45") && stored.contains("max_attachment_file_size=2048"));

            // read back as a restart reads them
            DcSettings.reload();
            // The value survives a reload from that file.
            assertEquals(45, DcSettings.getInt("backup_schedule_minute"));

            // a value of the wrong kind, out of bounds or an unknown key: nothing of the request is kept
            assertEquals(400, call("POST", "/serversettings", adminToken(), "[{\"key\":\"backup_schedule_minute\",\"value\":\"5\"},"
                    + "{\"key\":\"max_attachment_file_size\",\"value\":\"lots\"}]").statusCode());
            // The first request paired a valid minute with a non-number. This one sends 60, past
            // the last minute of 59, and the next one a key that cannot be set here.
            assertEquals(400, call("POST", "/serversettings", adminToken(), "[{\"key\":\"backup_schedule_minute\",\"value\":\"60\"}]").statusCode());
            assertEquals(400, call("POST", "/serversettings", adminToken(), "[{\"key\":\"connection_string\",\"value\":\"x\"}]").statusCode());
            // None of those requests changed the value, so it still reads 45.
            assertEquals("45", value("backup_schedule_minute"));
        } finally {
            // Restores the minute to 0 and the size limit to 10000.
            call("POST", "/serversettings", adminToken(), "[{\"key\":\"backup_schedule_minute\",\"value\":\"0\"},{\"key\":\"max_attachment_file_size\",\"value\":\"10000\"}]");
        }
    }

    @Test
    void modulesAndTheirFieldDefinitions() throws Exception {
        assertTrue(call("GET", "/serversettings/modules", adminToken(), null).body().contains("{\"51\":\"book\",\"16000\":\"genre\",\"16001\":\"tag\"}"));
        assertTrue(call("GET", "/serversettings/activemodules", adminToken(), null).body().contains("{\"index\":51,\"name\":\"book\",\"enabled\":true}"));
        // Turning off book alone is refused with this key, and module 51 stays enabled.
        assertEquals("msgSelectAtLeastOneModule", call("POST", "/serversettings/activemodules", adminToken(), "[{\"index\":51,\"enabled\":false}]").body());
        assertTrue(DcModules.get(51).isEnabled());
        try {
            // Disabling the person module while keeping book on is accepted.
            assertEquals(200, call("POST", "/serversettings/activemodules", adminToken(), "[{\"index\":51,\"enabled\":true},{\"index\":56,\"enabled\":false}]").statusCode());
            assertFalse(DcModules.get(56).isEnabled());
            assertTrue(call("GET", "/serversettings/activemodules", adminToken(), null).body().contains("{\"index\":56,\"name\":\"person\",\"enabled\":false}"));
        } finally {
            // Turns the person module back on.
            call("POST", "/serversettings/activemodules", adminToken(), "[{\"index\":51,\"enabled\":true},{\"index\":56,\"enabled\":true}]");
        }
        assertTrue(DcModules.get(56).isEnabled());

        // Definitions begin with field 150.
        JsonArray definitions = JsonParser.parseString(call("GET", "/serversettings/module/51", adminToken(), null).body()).getAsJsonArray();
        assertEquals(150, definitions.get(0).getAsJsonObject().get("fieldIdx").getAsInt());
        // A label containing a slash is refused.
        assertEquals(400, call("POST", "/serversettings/module/51", adminToken(), "[{\"fieldIdx\":7,\"label\":\"a/b\"}]").statusCode());
        try {
            // Field 7 is sent disabled and required, and field 1 gets a new label. The read-back
            // shows required cleared and the two fields in the order they were sent.
            assertEquals(200, call("POST", "/serversettings/module/51", adminToken(),
                    "[{\"fieldIdx\":7,\"label\":\"Summary\",\"enabled\":false,\"required\":true},{\"fieldIdx\":1,\"label\":\"No.\",\"enabled\":true}]").statusCode());
            assertFalse(DcModules.get(51).getField(7).isEnabled());
            String read = call("GET", "/serversettings/module/51?lang=English", adminToken(), null).body();
            // a disabled field is not required; the two swap their places
            assertTrue(read.indexOf("\"fieldIdx\":7,") < read.indexOf("\"fieldIdx\":1,"));
            assertTrue(read.contains("{\"fieldIdx\":7,\"resourceKey\":\"Description\",\"systemLabel\":\"Description\",\"label\":\"Summary\",\"enabled\":false,\"required\":false"));
        } finally {
            // Restores both labels, sending field 1 before field 7 so their order returns too.
            call("POST", "/serversettings/module/51", adminToken(), "[{\"fieldIdx\":1,\"label\":\"Number\",\"enabled\":true},{\"fieldIdx\":7,\"label\":\"Description\",\"enabled\":true}]");
        }
        assertTrue(DcModules.get(51).getField(7).isEnabled());
        // After the restore, field 1 is again the second definition, right after field 150.
        assertEquals(1, DcModules.get(51).getFieldDefinitions().getDefinitions().get(1).getIndex());
        // An unknown module index gives 404.
        assertEquals(404, call("GET", "/serversettings/module/999", adminToken(), null).statusCode());
    }

    @Test
    void onlyAnAdministratorReachesTheSettings() throws Exception {
        // An ordinary user gets 403 on reading, writing and the module list.
        TestServer.createUser("settingsuser", "Settings-2026", false, null);
        String token = TestServer.login("settingsuser", "Settings-2026");
        assertEquals(403, call("GET", "/serversettings", token, null).statusCode());
        assertEquals(403, call("POST", "/serversettings", token, "[]").statusCode());
        assertEquals(403, call("GET", "/serversettings/activemodules", token, null).statusCode());
    }

    @Test
    void settingKindsAndDefaults() {
        // validate returns null for an accepted value and non-null otherwise.
        Settings settings = DcSettings.getSettings();
        Setting hour = settings.getSetting("backup_schedule_hour");
        // Spaces around " 23 " are trimmed and the hour is accepted. 24, -1 and 3.5 are each
        // refused.
        assertNull(hour.validate(" 23 "));
        assertNotNull(hour.validate("24"));
        assertNotNull(hour.validate("-1"));
        assertNotNull(hour.validate("3.5"));
        // A size of 0, an empty zone and "false" are accepted, but "yes" is not a valid boolean.
        assertNull(settings.getSetting("max_attachment_file_size").validate("0"));
        assertNull(settings.getSetting("backup_schedule_zone").validate(""));
        assertNull(settings.getSetting("security_antivirus_enabled").validate("false"));
        assertNotNull(settings.getSetting("security_antivirus_enabled").validate("yes"));

        // a value equal to its default is not kept, so a new default reaches it
        settings.setString("password_min_length", "8");
        settings.setString("backup_schedule_keep", "3");
        // Saving and then reloading makes the two reads check what was stored, not what was held
        // in memory.
        settings.save();
        DcSettings.reload();
        assertEquals(3, DcSettings.getInt("backup_schedule_keep"));
        assertEquals(8, DcSettings.getInt("password_min_length"));
        // Leaves the keep count at 7 in the stored file.
        DcSettings.set("backup_schedule_keep", "7");
        DcSettings.getSettings().save();
    }
}
