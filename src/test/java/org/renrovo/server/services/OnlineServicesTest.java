/*
 * The online services through the started server, against the book search stand-in
 * (stubs/online-search) started as a process, and the rules of taking a result into an item and
 * of checking a setting's value.
 */
package org.renrovo.server.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renrovo.server.TestServer.adminToken;
import static org.renrovo.server.TestServer.call;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Disabled;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.OnlineServices;
import org.renrovo.core.services.servers.BookSearchServer;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.settings.Setting;
import org.renrovo.core.settings.Settings;
import org.renrovo.server.TestServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

class OnlineServicesTest {

    static final String WAITS = "OnlineServicesService calls ServerSettingsService.toServerSetting: it compiles in with ServerSettingsService (issue 19)";

    static Process stub;
    static String address;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        int port = TestServer.freePort();
        stub = new ProcessBuilder(ProcessHandle.current().info().command().orElse("java"),
                                  "stubs/online-search/SearchStub.java", String.valueOf(port)).inheritIO().start();
        address = "http://127.0.0.1:" + port + "/search";
        for (int i = 0; i < 120; i++) {
            try {
                if (TestServer.get(address + "?q=").statusCode() == 200)
                    break;
            } catch (java.io.IOException e) {
                Thread.sleep(500);
            }
        }
        DcSettings.set(BookSearchServer.ADDRESS, address);
    }

    @AfterAll
    static void stop() {
        stub.destroy();
    }

    static JsonArray search(String query) throws Exception {
        HttpResponse<String> response = call("GET", "/onlineservices/search/51?query=" + query, adminToken(), null);
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonArray();
    }

    @Test
    @Disabled(WAITS)
    void modulesAndTheirServersWithSettings() throws Exception {
        assertTrue(call("GET", "/onlineservices/modules", adminToken(), null).body().contains("{\"index\":51,\"name\":\"book\"}"));

        for (String path : new String[] {"GET /onlineservices", "POST /onlineservices/update"}) {
            JsonObject overview = JsonParser.parseString(call(path.split(" ")[0], path.split(" ")[1], adminToken(), null).body()).getAsJsonObject();
            JsonObject service = overview.getAsJsonArray("services").get(0).getAsJsonObject();
            assertEquals("Book search", service.get("name").getAsString());
            assertEquals(address, service.getAsJsonArray("settings").get(0).getAsJsonObject().get("value").getAsString());
        }

        assertTrue(call("GET", "/onlineservices/module/51", adminToken(), null).body().contains("{\"fieldIdx\":150,"));
    }

    @Test
    @Disabled(WAITS)
    void settingsAreChangedByAnAdministratorOnly() throws Exception {
        String maximum = "[{\"key\":\"" + BookSearchServer.MAXIMUM + "\",\"value\":\"";
        call("POST", "/users", adminToken(), "{\"loginname\":\"onlineuser\",\"password\":\"Online-Pass-2026\",\"admin\":false}");
        assertEquals(403, call("POST", "/onlineservices/settings", TestServer.login("onlineuser", "Online-Pass-2026"), maximum + "5\"}]").statusCode());

        // a request with a wrong value or key stores none of its values
        assertEquals(400, call("POST", "/onlineservices/settings", adminToken(), maximum + "6\"},{\"key\":\"" + BookSearchServer.ADDRESS + "\",\"value\":\"x\"},"
                                                                                + "{\"key\":\"password_min_length\",\"value\":\"1\"}]").statusCode());
        assertEquals(address, DcSettings.getString(BookSearchServer.ADDRESS));

        assertEquals(200, call("POST", "/onlineservices/settings", adminToken(), maximum + "5\"}]").statusCode());
        assertEquals("5", DcSettings.getString(BookSearchServer.MAXIMUM));

        assertEquals(400, call("POST", "/onlineservices/module/51", adminToken(), "{\"retrieve\":[206]}").statusCode());
        assertEquals(200, call("POST", "/onlineservices/module/51", adminToken(), "{\"overwrite\":true,\"retrieve\":[2],\"overwriteFields\":[]}").statusCode());
        assertTrue(call("GET", "/onlineservices/module/51", adminToken(), null).body().contains("{\"fieldIdx\":2,\"labelKey\":\"Year\",\"label\":\"Year\",\"retrieve\":true,"));
    }

    @Test
    @Disabled(WAITS)
    void searchFindsSeveralBooksOrNone() throws Exception {
        JsonArray results = search("dune");
        assertTrue(results.size() > 1);
        for (JsonElement result : results)
            assertTrue(result.getAsJsonObject().get("150").getAsString().contains("Dune"));

        assertEquals(0, search("zebra").size());
    }

    @Test
    @Disabled(WAITS)
    void aBookIsUpdatedFromAResult() throws Exception {
        DcObject book = DcModules.get(51).getItem();
        book.setValue(150, "online whale");
        book.setValue(7, "old");
        book.setNew(true);
        DcConfig.getInstance().getConnector().saveItem(book);

        call("POST", "/onlineservices/module/51", adminToken(), "{\"overwrite\":true,\"retrieve\":[150,2,7],\"overwriteFields\":[7]}");
        JsonObject result = search("whale").get(0).getAsJsonObject();
        assertEquals(200, call("POST", "/onlineservices/item/51/" + book.getID(), adminToken(), result.toString()).statusCode());

        JsonObject values = JsonParser.parseString(call("POST", "/items/51", adminToken(), "{\"query\":\"online whale\"}").body())
                .getAsJsonArray().get(0).getAsJsonObject().getAsJsonObject("values");
        assertEquals("online whale", values.get("150").getAsString());
        assertEquals("1851", values.get("2").getAsString());
        assertEquals(result.get("7").getAsString(), values.get("7").getAsString());
    }

    @Test
    @Disabled(WAITS)
    void theSearchFailsWhileTheSiteIsDown() throws Exception {
        DcSettings.set(BookSearchServer.ADDRESS, "http://127.0.0.1:" + TestServer.freePort() + "/search");
        try {
            HttpResponse<String> response = call("GET", "/onlineservices/search/51?query=dune", adminToken(), null);
            assertEquals(500, response.statusCode());
            assertEquals("java.net.ConnectException", response.body());
        } finally {
            DcSettings.set(BookSearchServer.ADDRESS, address);
        }
    }

    static DcObject book(String title, Long year, String description) {
        DcObject dco = DcModules.get(51).getItem();
        dco.setValue(150, title);
        dco.setValue(2, year);
        dco.setValue(7, description);
        return dco;
    }

    @Test
    void aResultIsTakenIntoAnItemAsTheModuleSettingsSay() {
        Settings settings = DcModules.get(51).getSettings();
        settings.set("online_search_retrieved_fields", new int[] {150, 2});
        settings.set("online_search_overwrite", false);
        settings.set("online_search_field_overwrite_settings", null);

        // only the fields to retrieve, and only into empty values without overwriting
        DcObject item = book("A", null, "kept");
        OnlineServices.merge(item, book("B", 2000L, "new"));
        assertEquals(List.of("A", 2000L, "kept"), List.of(item.getValue(150), item.getValue(2), item.getValue(7)));

        // overwriting: only the fields that may be overwritten; an empty value of the result is left out
        settings.set("online_search_overwrite", true);
        settings.set("online_search_field_overwrite_settings", new int[] {2});
        item = book("A", 1999L, null);
        OnlineServices.merge(item, book("B", 2000L, null));
        assertEquals("A", item.getValue(150));
        assertEquals(2000L, item.getValue(2));
        OnlineServices.merge(item, book(" ", null, null));
        assertEquals(2000L, item.getValue(2));

        // no fields stored: every field may be overwritten
        settings.set("online_search_field_overwrite_settings", new int[0]);
        OnlineServices.merge(item, book("B", 2001L, null));
        assertEquals("B", item.getValue(150));
        assertEquals(2001L, item.getValue(2));
    }

    @Test
    void aSettingTakesOnlyValuesOfItsType() {
        Setting maximum = new BookSearchServer().getSettings().stream().filter(s -> s.getKey().equals(BookSearchServer.MAXIMUM)).findFirst().get();
        assertNull(maximum.validate("100"));
        assertNotNull(maximum.validate("101"));
        assertNotNull(maximum.validate("0"));
        assertNotNull(maximum.validate("many"));

        Setting flag = new Setting(DcSettings.getSettings(), 2, "online_test_flag", 3, "lbl", "tp", true, false, 0, 0);
        assertNull(flag.validate("true"));
        assertNotNull(flag.validate("yes"));
    }
}
