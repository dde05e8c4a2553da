/*
 * The online services through the started server: the modules and their servers, and their
 * settings.
 */
package org.renrovo.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renrovo.server.TestServer.adminToken;
import static org.renrovo.server.TestServer.call;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.services.servers.BookSearchServer;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.server.TestServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Everything runs through the started server with the administrator token unless a test logs in as
 * another user.
 */
class OnlineServicesTest {

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    @Test
    void modulesAndTheirServersWithSettings() throws Exception {
        // Module 51 is listed under the name book.
        assertTrue(call("GET", "/onlineservices/modules", adminToken(), null).body().contains("{\"index\":51,\"name\":\"book\"}"));

        // Each entry is split on the space into method and path. Both routes return the same
        // overview shape, and the first service's first setting shows the stored address.
        for (String path : new String[] {"GET /onlineservices", "POST /onlineservices/update"}) {
            JsonObject overview = JsonParser.parseString(call(path.split(" ")[0], path.split(" ")[1], adminToken(), null).body()).getAsJsonObject();
            JsonObject service = overview.getAsJsonArray("services").get(0).getAsJsonObject();
            assertEquals("Book search", service.get("name").getAsString());
            assertEquals(DcSettings.getString(BookSearchServer.ADDRESS), service.getAsJsonArray("settings").get(0).getAsJsonObject().get("value").getAsString());
        }

        // The module's field list includes field 150.
        assertTrue(call("GET", "/onlineservices/module/51", adminToken(), null).body().contains("{\"fieldIdx\":150,"));
    }

    @Test
    void settingsAreChangedByAnAdministratorOnly() throws Exception {
        // An opening that each request completes with a value and the closing brackets.
        String maximum = "[{\"key\":\"" + BookSearchServer.MAXIMUM + "\",\"value\":\"";
        TestServer.createUser("onlineuser", "Online-Pass-2026", false, null);
        // An ordinary user's change is refused with 403.
        assertEquals(403, call("POST", "/onlineservices/settings", TestServer.login("onlineuser", "Online-Pass-2026"), maximum + "5\"}]").statusCode());

        // a request with a wrong value or key stores none of its values
        assertEquals(400, call("POST", "/onlineservices/settings", adminToken(), maximum + "6\"},{\"key\":\"" + BookSearchServer.ADDRESS + "\",\"value\":\"x\"},"
                                                                                + "{\"key\":\"password_min_length\",\"value\":\"1\"}]").statusCode());
        // The mixed request held a valid maximum, a bad address and a key from outside these
        // settings. It was refused, and the address still reads its earlier value.
        assertEquals("http://127.0.0.1:9082/search", DcSettings.getString(BookSearchServer.ADDRESS));

        assertEquals(200, call("POST", "/onlineservices/settings", adminToken(), maximum + "5\"}]").statusCode());
        // A valid value is stored and reads back at once.
        assertEquals("5", DcSettings.getString(BookSearchServer.MAXIMUM));

        // Asking to retrieve field 206 is refused with 400. The request that follows, retrieving
        // field 2 only, is accepted.
        assertEquals(400, call("POST", "/onlineservices/module/51", adminToken(), "{\"retrieve\":[206]}").statusCode());
        assertEquals(200, call("POST", "/onlineservices/module/51", adminToken(), "{\"overwrite\":true,\"retrieve\":[2],\"overwriteFields\":[]}").statusCode());
        // Field 2 now reads back with its label and retrieve set to true.
        assertTrue(call("GET", "/onlineservices/module/51", adminToken(), null).body().contains("{\"fieldIdx\":2,\"labelKey\":\"Year\",\"label\":\"Year\",\"retrieve\":true,"));
    }
}
