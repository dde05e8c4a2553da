/*
 * The books, genres and tags that the item tests run on, saved through the connector as the
 * server saves items, and the calls of the web API as the administrator.
 */
package org.renrovo.server.items;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.server.TestServer;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

final class Books {

    private Books() {}

    static DcObject property(int moduleIdx, String name) throws Exception {
        DcObject dco = DcModules.get(moduleIdx).getItem();
        dco.setValue(150, name);
        dco.setNew(true);
        DcConfig.getInstance().getConnector().saveItem(dco);
        return dco;
    }

    static DcObject book(String title, Long year, String purchased, DcObject genre, List<DcObject> tags, DcObject parent) throws Exception {
        DcObject dco = DcModules.get(51).getItem();
        dco.setValue(150, title);
        dco.setValue(2, year);
        dco.setValue(4, purchased == null ? null : new SimpleDateFormat("yyyy-MM-dd").parse(purchased));
        dco.setValue(5, genre == null ? null : genre.getID());
        dco.setValue(6, tags);
        dco.setValue(300, parent == null ? null : parent.getID());
        dco.setNew(true);
        DcConfig.getInstance().getConnector().saveItem(dco);
        return dco;
    }

    /**
     * Calls the web API as the administrator and answers the JSON of a 200.
     */
    static JsonElement call(String method, String path, String json) throws Exception {
        HttpResponse<String> response = TestServer.call(method, path, TestServer.adminToken(), json);
        assertEquals(200, response.statusCode(), path + ": " + response.body());
        return JsonParser.parseString(response.body());
    }

    static int status(String method, String path, String json) throws Exception {
        return TestServer.call(method, path, TestServer.adminToken(), json).statusCode();
    }

    /**
     * The names of the items of an answer (a list, or a page with its items).
     */
    static List<String> names(JsonElement answer) {
        List<String> names = new ArrayList<>();
        for (JsonElement item : answer.isJsonArray() ? answer.getAsJsonArray() : answer.getAsJsonObject().getAsJsonArray("items"))
            names.add(item.getAsJsonObject().get("name").getAsString());
        return names;
    }
}
