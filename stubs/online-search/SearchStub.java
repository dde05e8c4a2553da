/*
 * A stand-in for the book search web site that the online services search (BookSearchServer),
 * which can't be had here. It serves GET /search?q=<text>&limit=<maximum> on 127.0.0.1 and
 * answers {"books": [{"title": .., "year": .., "description": ..}]} with the books of its data
 * file (title, year and description separated by tabs) whose title or description holds the text,
 * ignoring case, at most limit of them.
 *
 * Start: java stubs/online-search/SearchStub.java <port> [data file, default stubs/online-search/books.tsv]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchStub {

    public static void main(String[] args) throws IOException {
        List<String> books = Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/online-search/books.tsv"));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/search", exchange -> search(exchange, books));
        server.start();
        System.out.println("Book search stand-in on http://127.0.0.1:" + args[0] + "/search");
    }

    private static void search(HttpExchange exchange, List<String> books) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        for (String parameter : query == null ? new String[0] : query.split("&")) {
            String[] pair = parameter.split("=", 2);
            parameters.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }

        String text = parameters.getOrDefault("q", "").toLowerCase();
        int limit = Integer.parseInt(parameters.getOrDefault("limit", "10"));

        StringBuilder json = new StringBuilder("{\"books\": [");
        int found = 0;
        for (String line : books) {
            String[] book = line.split("\t", 3);
            if (book.length < 3 || found == limit || !(book[0] + " " + book[2]).toLowerCase().contains(text))
                continue;
            json.append(found++ > 0 ? ", " : "")
                .append("{\"title\": ").append(quote(book[0]))
                .append(", \"year\": ").append(Long.parseLong(book[1]))
                .append(", \"description\": ").append(quote(book[2])).append("}");
        }
        json.append("]}");

        byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }
}
