/*
 * Runs against the shared test server (TestServer).
 */
package org.renrovo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.server.web.api.manager.AdvancedFilters;
import org.renrovo.server.web.api.model.AdvancedFilter;
import org.renrovo.core.security.ImageAccess;
import org.renrovo.server.maintenance.MaintenanceMode;

class DcServerTest {

    static int apiPort;
    static int imagePort;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        apiPort = TestServer.apiPort();
        imagePort = TestServer.imagePort();
    }

    static HttpResponse<String> get(String url) throws Exception {
        return TestServer.get(url);
    }

    @Test
    void apiStatusAnswersAndRefusesWithoutToken() throws Exception {
        HttpResponse<String> response = get("http://127.0.0.1:" + apiPort + "/renrovo-api/status");
        assertEquals(200, response.statusCode());
        assertEquals("API status: OK", response.body());

        assertEquals(401, get("http://127.0.0.1:" + apiPort + "/renrovo-api/sessions").statusCode());
    }

    @Test
    void imageServerServesSignedLinksOnly() throws Exception {
        Files.writeString(Path.of(DcConfig.getInstance().getImageDir(), "a.jpg"), "image");
        String base = "http://127.0.0.1:" + imagePort + "/a.jpg";

        assertEquals(403, get(base).statusCode());
        assertEquals(403, get(base + "?exp=" + (System.currentTimeMillis() + 60000) + "&sig=wrong").statusCode());
        assertEquals(403, get(base + "?" + ImageAccess.sign("/a.jpg", System.currentTimeMillis() - 1)).statusCode());

        HttpResponse<String> response = get(base + "?" + ImageAccess.sign("/a.jpg", System.currentTimeMillis() + 60000));
        assertEquals(200, response.statusCode());
        assertEquals("image", response.body());
    }

    @Test
    void maintenanceModeTurnsAwayStatusAndImages() throws Exception {
        MaintenanceMode.getInstance().tryEnter("test", "test");
        try {
            assertEquals(503, get("http://127.0.0.1:" + apiPort + "/renrovo-api/status").statusCode());
            assertEquals(503, get("http://127.0.0.1:" + imagePort + "/a.jpg").statusCode());
        } finally {
            MaintenanceMode.getInstance().exit();
        }
    }

    static AdvancedFilter.Condition condition(int fieldIdx, int operator, String value, boolean or) {
        AdvancedFilter.Condition condition = new AdvancedFilter.Condition();
        condition.fieldIdx = fieldIdx;
        condition.operator = operator;
        condition.value = value;
        condition.or = or;
        return condition;
    }

    static List<String> titles(SecuredUser su, AdvancedFilter filter) {
        return DcConfig.getInstance().getConnector().getItems(AdvancedFilters.toDataFilter(su, 51, filter, true), null)
                .stream().map(dco -> (String) dco.getValue(150)).toList();
    }

    @Test
    void advancedFiltersSelectItemsAndAreSavedPerUser() throws Exception {
        for (String[] book : new String[][] {{"Dune", "1965"}, {"Emma", "1815"}, {"Ulysses", null}}) {
            DcObject dco = DcModules.get(51).getItem();
            dco.setValue(150, book[0]);
            dco.setValue(2, book[1] == null ? null : Long.valueOf(book[1]));
            dco.setNew(true);
            DcConfig.getInstance().getConnector().saveItem(dco);
        }
        SecuredUser su = new SecuredUser("reader", true);

        AdvancedFilter filter = new AdvancedFilter();
        filter.conditions.add(condition(150, 3, "u", false));
        filter.conditions.add(condition(2, 12, "1900", false));
        assertEquals(List.of("Dune"), titles(su, filter));

        filter.conditions.set(1, condition(2, 5, null, true));
        filter.sortDirection = "desc";
        filter.sortFieldIdx = "150";
        assertEquals(List.of("Ulysses", "Dune"), titles(su, filter));

        filter.conditions.add(condition(2, 3, "1900", false));
        assertThrows(IllegalArgumentException.class, () -> AdvancedFilters.toDataFilter(su, 51, filter, true));
        filter.conditions.remove(2);

        filter.name = "<u> & empty";
        AdvancedFilters.save(su, 51, filter);
        AdvancedFilter saved = AdvancedFilters.getSaved("reader", 51).get(0);
        assertEquals("u & empty", saved.name);
        assertEquals(List.of("Ulysses", "Dune"), titles(su, saved));
    }
}
