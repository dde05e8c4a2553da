/*
 * Runs against the shared test server (TestServer).
 */
package org.renrovo.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.security.ImageAccess;
import org.renrovo.server.maintenance.MaintenanceMode;

/**
 * Exercises both listeners of the shared server: the web API on apiPort and the image server on
 * imagePort, which answer on separate ports of 127.0.0.1.
 */
class DcServerTest {

    static int apiPort;
    static int imagePort;

    @BeforeAll
    static void start() throws Exception {
        // TestServer.start only builds a server while none exists, so each test class can call it
        // in its own BeforeAll and still share one server and one pair of ports.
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

        // The sessions path needs a token, so the same unauthenticated GET that succeeds for the
        // status gets 401 here.
        assertEquals(401, get("http://127.0.0.1:" + apiPort + "/renrovo-api/sessions").statusCode());
    }

    @Test
    void imageServerServesSignedLinksOnly() throws Exception {
        // Writes a.jpg into the configured image folder; its body "image" is what the last
        // assertion expects back.
        Files.writeString(Path.of(DcConfig.getInstance().getImageDir(), "a.jpg"), "image");
        String base = "http://127.0.0.1:" + imagePort + "/a.jpg";

        assertEquals(403, get(base).statusCode());
        assertEquals(403, get(base + "?exp=" + (System.currentTimeMillis() + 60000) + "&sig=wrong").statusCode());
        // The signature here is genuine but its expiry is one millisecond past, so a valid
        // signature alone is not enough.
        assertEquals(403, get(base + "?" + ImageAccess.sign("/a.jpg", System.currentTimeMillis() - 1)).statusCode());

        HttpResponse<String> response = get(base + "?" + ImageAccess.sign("/a.jpg", System.currentTimeMillis() + 60000));
        assertEquals(200, response.statusCode());
        assertEquals("image", response.body());
    }

    @Test
    void maintenanceModeTurnsAwayStatusAndImages() throws Exception {
        // The token is fetched before maintenance starts, since adminToken() may log in through
        // the web API.
        String token = TestServer.adminToken();
        MaintenanceMode.getInstance().tryEnter("test", "test");
        // The finally block always leaves maintenance mode; otherwise a failed assertion would
        // leave the shared server answering 503 to every later test.
        try {
            assertEquals(503, get("http://127.0.0.1:" + apiPort + "/renrovo-api/status").statusCode());
            assertEquals(503, get("http://127.0.0.1:" + imagePort + "/a.jpg").statusCode());
            assertEquals(503, TestServer.call("GET", "/users", token, null).statusCode());
        } finally {
            MaintenanceMode.getInstance().exit();
        }
        assertEquals(200, TestServer.call("GET", "/users", token, null).statusCode());
        assertTrue(MaintenanceMode.getInstance().awaitDrain(2000));
    }
}
