/*
 * Starts the real server against a temporary data folder on free ports of 127.0.0.1.
 */
package org.renrovo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.renrovo.core.DcConfig;
import org.renrovo.core.security.ImageAccess;
import org.renrovo.server.maintenance.MaintenanceMode;

class DcServerTest {

    @TempDir
    static Path data;

    static DcServer server;
    static int apiPort;
    static int imagePort;

    @BeforeAll
    static void start() throws Exception {
        apiPort = freePort();
        imagePort = freePort();
        server = new DcServer(new String[] {"-datadir=" + data, "-ip=127.0.0.1", "-apiport=" + apiPort, "-imageport=" + imagePort});
        server.start();
    }

    @AfterAll
    static void stop() {
        server.stop();
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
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
}
