/*
 * Searches a book web site for the books module (51). It asks <address>?q=<text>&limit=<maximum>
 * over HTTP and reads the books of the JSON answer, {"books": [{"title": .., "year": ..,
 * "description": ..}]}, into new books: title, year and description.
 */
package org.renrovo.core.services.servers;

import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.settings.Setting;

public class BookSearchServer implements IServer {

    public static final String ADDRESS = "online_search_book_address";
    public static final String MAXIMUM = "online_search_book_maximum";

    @Override
    public String getName() {
        return "Book search";
    }

    @Override
    public Collection<Setting> getSettings() {
        return List.of(
            new Setting(DcSettings.getSettings(), 0, ADDRESS, 1, "lblBookSearchAddress", "tpBookSearchAddress", true, true, 0, 0),
            new Setting(DcSettings.getSettings(), 1, MAXIMUM, 4, "lblBookSearchMaximum", "tpBookSearchMaximum", true, true, 1, 100));
    }

    @Override
    public List<DcObject> search(String query) throws Exception {
        URI uri = URI.create(DcSettings.getString(ADDRESS) + "?q=" + URLEncoder.encode(query, StandardCharsets.UTF_8) +
                             "&limit=" + DcSettings.getInt(MAXIMUM));
        HttpResponse<String> response = HttpClient.newHttpClient().send(
                HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() != 200)
            throw new IOException("The book search site answered " + response.statusCode() + ": " + response.body());

        List<DcObject> books = new ArrayList<>();
        for (JsonElement element : JsonParser.parseString(response.body()).getAsJsonObject().getAsJsonArray("books")) {
            JsonObject book = element.getAsJsonObject();
            DcObject dco = DcModules.get(51).getItem();
            dco.setNew(true);
            dco.setValue(150, text(book, "title"));
            dco.setValue(2, book.has("year") ? book.get("year").getAsLong() : null);
            dco.setValue(7, text(book, "description"));
            books.add(dco);
        }
        return books;
    }

    private static String text(JsonObject book, String name) {
        return book.has(name) ? book.get(name).getAsString() : null;
    }
}
