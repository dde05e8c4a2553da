/*
 * The server update through the web API against the update server's stand-in
 * (stubs/update-server), started as a process on a free port of 127.0.0.1 and serving a folder
 * of this test; the rules it rests on; and what the image server serves besides signed links.
 */
package org.renrovo.server.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Random;
import java.util.function.Predicate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.renrovo.core.DcConfig;
import org.renrovo.core.Version;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.server.TestServer;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerUpdateTest {

    /**
     * The update's 2,000,000 bytes. They are filled once in start and are the reference for the
     * checksum, the progress bounds and the installed copy.
     */
    static final byte[] UPDATE = new byte[2_000_000];

    /**
     * Temporary folder the stub process serves; publish and the tests rewrite its files while the
     * stub runs.
     */
    static Path source;
    static Process stub;
    /**
     * The working update address; tests that point the setting elsewhere put this value back in a
     * finally block.
     */
    static String url;
    static String admin;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        admin = TestServer.adminToken();

        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(UPDATE);
        source = Files.createTempDirectory("renrovo-update-source");
        // Version 1.1.0 is published before any check, so test order 1 finds it offered as newer
        // than the running 1.0.0.
        publish("1.1.0", UPDATE);

        int port = TestServer.freePort();
        url = "http://127.0.0.1:" + port + "/";
        // A download of the 2 MB file takes two seconds, long enough to see its progress.
        stub = TestServer.startStub("stubs/update-server/UpdateServerStub.java", port, source.toString(), "1000000");
        // Every update check and download now goes to the stub on its free port.
        DcSettings.set("server_update_url", url);
    }

    @AfterAll
    static void stop() {
        stub.destroy();
    }

    /**
     * Writes the three files read by the update: for "1.1.0" these are version.txt holding
     * "1.1.0", renrovo-server-1.1.0.zip, and renrovo-server-1.1.0.zip.sha256 holding the hex
     * SHA-256, two spaces and the zip's name. Rewriting version.txt alone changes the advertised
     * version without touching the zip.
     */
    static void publish(String version, byte[] file) throws Exception {
        Files.writeString(source.resolve("version.txt"), version + "\n");
        Files.write(source.resolve("renrovo-server-" + version + ".zip"), file);
        Files.writeString(source.resolve("renrovo-server-" + version + ".zip.sha256"),
                HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(file)) + "  renrovo-server-" + version + ".zip\n");
    }

    /**
     * The action may carry a query string, such as install?minutes=5 or autocheck?enabled=true.
     */
    static HttpResponse<String> call(String action) throws Exception {
        return TestServer.call("POST", "/serverupdate/" + action, admin, null);
    }

    static JsonObject status(HttpResponse<String> response) {
        // Passing the body as the message makes a refused call fail with the server's own text
        // instead of a JSON parse error.
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Polls up to 600 times with 50 ms pauses, about 30 seconds plus request time, and returns the
     * first matching status; each poll also asserts a 200 answer.
     */
    static JsonObject await(Predicate<JsonObject> condition) throws Exception {
        for (int i = 0; i < 600; i++) {
            JsonObject status = status(TestServer.call("GET", "/serverupdate", admin, null));
            if (condition.test(status))
                return status;
            Thread.sleep(50);
        }
        throw new AssertionError("The update status did not come to the expected state");
    }

    static String text(JsonObject status, String name) {
        return status.get(name).isJsonNull() ? null : status.get(name).getAsString();
    }

    @Test
    void versionsCompareByTheirNumbers() {
        // Parts compare as numbers: 10 beats 9 although "1.10" sorts before "1.9" as text. 1.0.0
        // is not newer than 1.0, and a non-numeric or empty version is undetermined.
        assertTrue(new Version("1.10.0").isNewer(new Version("1.9.9")));
        assertTrue(new Version("2").isNewer(new Version("1.9")));
        assertFalse(new Version("1.0.0").isNewer(new Version("1.0")));
        assertFalse(new Version("1.0.1").isNewer(new Version("1.1.0")));
        assertTrue(new Version("beta").isUndetermined());
        assertTrue(new Version("").isUndetermined());
    }

    @Test
    @Order(1)
    void checkOffersOnlyANewerVersionAndTellsWhenTheUpdateServerIsAway() throws Exception {
        JsonObject status = status(call("check"));
        assertEquals("1.0.0", text(status, "currentVersion"));
        assertEquals("1.1.0", text(status, "availableVersion"));
        assertTrue(status.get("lastCheck").getAsLong() > 0);

        // Lowering the advertised version to the running 1.0.0 leaves nothing newer, so
        // availableVersion becomes null; the finally block restores 1.1.0 for later tests.
        Files.writeString(source.resolve("version.txt"), "1.0.0\n");
        try {
            assertEquals(null, text(status(call("check")), "availableVersion"));
        } finally {
            Files.writeString(source.resolve("version.txt"), "1.1.0\n");
        }

        // A second free port has nothing listening, so the check reports an error; the check after
        // the restore shows that a good check clears it.
        DcSettings.set("server_update_url", "http://127.0.0.1:" + TestServer.freePort() + "/");
        try {
            assertTrue(text(status(call("check")), "error").startsWith("The update check failed"));
        } finally {
            DcSettings.set("server_update_url", url);
        }
        assertEquals(null, text(status(call("check")), "error"));
    }

    @Test
    @Order(2)
    void aDownloadIsCancelled() throws Exception {
        status(call("check"));
        // The answer already reports downloading. At 1,000,000 bytes a second the file takes about
        // two seconds, so the cancel arrives mid-download.
        assertTrue(status(call("download")).get("downloading").getAsBoolean());
        status(call("cancel"));

        JsonObject status = await(s -> !s.get("downloading").getAsBoolean());
        assertEquals(null, text(status, "error"));
        assertEquals(null, text(status, "downloadedVersion"));
        // With no download running, a cancel is refused with 409.
        assertEquals(409, call("cancel").statusCode());
    }

    @Test
    @Order(3)
    void aDownloadShowsItsProgressAndADamagedOneIsRefused() throws Exception {
        status(call("check"));
        Path file = source.resolve("renrovo-server-1.1.0.zip");
        // Zeros of the same length no longer match the published SHA-256, so the download ends
        // with a "damaged" error and no downloaded version; the finally block writes the real
        // bytes back.
        Files.write(file, new byte[UPDATE.length]);
        try {
            status(call("download"));
            JsonObject status = await(s -> !s.get("downloading").getAsBoolean());
            assertTrue(text(status, "error").contains("damaged"), text(status, "error"));
            assertEquals(null, text(status, "downloadedVersion"));
        } finally {
            Files.write(file, UPDATE);
        }

        status(call("download"));
        // Waits for a status caught mid-transfer, with some bytes in; at the stub's rate not all
        // 2,000,000 can have arrived yet.
        JsonObject status = await(s -> s.get("downloading").getAsBoolean() && s.get("downloadedBytes").getAsLong() > 0);
        assertTrue(status.get("downloadedBytes").getAsLong() < UPDATE.length);
        assertEquals(UPDATE.length, status.get("downloadSize").getAsLong());

        status = await(s -> !s.get("downloading").getAsBoolean());
        assertEquals("1.1.0", text(status, "downloadedVersion"));
        // A further download of the already downloaded 1.1.0 is refused with 409.
        assertEquals(409, call("download").statusCode());
    }

    @Test
    @Order(4)
    void anInstallIsScheduledCalledOffAndPutsTheUpdateInPlace() throws Exception {
        long before = System.currentTimeMillis();
        // Five minutes ahead means scheduledAt is at least before + 300,000 ms.
        JsonObject status = status(call("install?minutes=5"));
        assertTrue(status.get("scheduledAt").getAsLong() >= before + 5 * 60000);
        // The notice is fetched without a token and shows the same instant as updateAt.
        JsonObject notice = JsonParser.parseString(TestServer.call("GET", "/status/update", null, null).body()).getAsJsonObject();
        assertEquals(status.get("scheduledAt").getAsLong(), notice.get("updateAt").getAsLong());

        // Cancelling the scheduled install resets scheduledAt to 0.
        assertEquals(0, status(call("cancel")).get("scheduledAt").getAsLong());

        // Without minutes, the install runs soon enough for await. Afterwards scheduledAt stays
        // above 0, and the zip lies byte for byte under the data folder's update directory.
        status(call("install"));
        status = await(s -> "1.1.0".equals(text(s, "installedVersion")));
        assertTrue(status.get("scheduledAt").getAsLong() > 0);
        assertArrayEquals(UPDATE, Files.readAllBytes(TestServer.data().resolve("update/renrovo-server-1.1.0.zip")));

        // The installed download is no longer pending, so a second install gets 409 and this exact
        // message.
        HttpResponse<String> refused = call("install");
        assertEquals(409, refused.statusCode());
        assertEquals("There is no downloaded update to install", refused.body());
    }

    @Test
    void autoCheckIsTurnedOnAndOff() throws Exception {
        long before = System.currentTimeMillis();
        // Turning it on also runs a check, seen as a lastCheck at or after before, and stores the
        // setting.
        assertTrue(status(call("autocheck?enabled=true")).get("autoCheck").getAsBoolean());
        await(s -> s.get("lastCheck").getAsLong() >= before);
        assertTrue(DcSettings.getBoolean("server_update_autocheck"));

        // Without enabled=true the call turns the check off and clears the stored setting.
        assertFalse(status(call("autocheck")).get("autoCheck").getAsBoolean());
        assertFalse(DcSettings.getBoolean("server_update_autocheck"));
    }

    @Test
    void aNormalUserIsRefused() throws Exception {
        TestServer.createUser("update_user", "Update-Pass-2026x", false, null);
        String token = TestServer.login("update_user", "Update-Pass-2026x");

        // The user made here is refused with 403 both when reading the status and when starting a
        // check.
        assertEquals(403, TestServer.call("GET", "/serverupdate", token, null).statusCode());
        assertEquals(403, TestServer.call("POST", "/serverupdate/check", token, null).statusCode());
    }

    @Test
    void imageServerServesALoggedInUserAndTheClientDownloadAlsoOverTls() throws Exception {
        Files.writeString(Path.of(DcConfig.getInstance().getImageDir(), "update-test.jpg"), "image");
        // The client folder is named by the running version, so /update/client.zip maps to it.
        Path client = TestServer.data().resolve("update/client-" + DcConfig.getInstance().getVersion());
        Files.createDirectories(client);
        Files.writeString(client.resolve("client.zip"), "client");

        String http = "http://127.0.0.1:" + TestServer.imagePort();
        HttpClient plain = HttpClient.newHttpClient();
        // The Authorization header carries the admin token; with "wrong" instead, the same image
        // gets 403.
        HttpRequest image = HttpRequest.newBuilder(URI.create(http + "/update-test.jpg")).header("Authorization", admin).build();
        assertEquals("image", plain.send(image, HttpResponse.BodyHandlers.ofString()).body());
        HttpRequest wrong = HttpRequest.newBuilder(URI.create(http + "/update-test.jpg")).header("Authorization", "wrong").build();
        assertEquals(403, plain.send(wrong, HttpResponse.BodyHandlers.ofString()).statusCode());
        // The client download needs no token, and another name under /update gets 404.
        assertEquals("client", TestServer.get(http + "/update/client.zip").body());
        assertEquals(404, TestServer.get(http + "/update/other.zip").statusCode());

        // The server's own certificate is trusted; it names 127.0.0.1.
        KeyStore keyStore = KeyStore.getInstance(TestServer.data().resolve("settings/application/server.p12").toFile(), "renrovo".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keyStore);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // No key managers because the client shows no certificate of its own; the trust managers
        // come only from server.p12.
        ssl.init(null, trust.getTrustManagers(), null);
        // The same image port answers HTTPS as well.
        HttpResponse<String> response = HttpClient.newBuilder().sslContext(ssl).build().send(
                HttpRequest.newBuilder(URI.create("https://127.0.0.1:" + TestServer.imagePort() + "/update/client.zip")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals("client", response.body());
    }
}
