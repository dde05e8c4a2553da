/*
 * The one server that the tests share, as the server's registries are held once per program: it
 * starts on the first call against a temporary data folder, on free ports of 127.0.0.1, with the
 * administrator's password given at the start, and stops when the test run ends.
 */
package org.renrovo.server;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public final class TestServer {

    public static final String ADMIN_PASSWORD = "Admin-Test-2026";

    private static DcServer server;
    private static Path data;
    private static int apiPort;
    private static int imagePort;
    private static String adminToken;

    private TestServer() {}

    public static synchronized DcServer start() throws Exception {
        if (server == null) {
            data = Files.createTempDirectory("renrovo-test");
            apiPort = freePort();
            imagePort = freePort();
            server = new DcServer(new String[] {"-datadir=" + data, "-ip=127.0.0.1", "-apiport=" + apiPort,
                                                "-imageport=" + imagePort, "-adminpassword=" + ADMIN_PASSWORD});
            server.start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        }
        return server;
    }

    public static Path data() { return data; }
    public static int apiPort() { return apiPort; }
    public static int imagePort() { return imagePort; }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Calls the web API: the path is taken under /renrovo-api, the token goes in the
     * authorization header and a body is sent as JSON.
     */
    public static HttpResponse<String> call(String method, String path, String token, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + apiPort + "/renrovo-api" + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null)
            request.header("Content-Type", "application/json");
        if (token != null)
            request.header("Authorization", token);
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    public static HttpResponse<String> get(String url) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * Logs in and answers the token; fails when the log-in is refused.
     */
    public static String login(String username, String password) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("username", username);
        body.addProperty("password", password);
        HttpResponse<String> response = call("POST", "/login", null, body.toString());
        if (response.statusCode() != 200)
            throw new IllegalStateException("Log-in refused: " + response.statusCode() + " " + response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject().get("token").getAsString();
    }

    public static synchronized String adminToken() throws Exception {
        start();
        if (adminToken == null || !org.renrovo.server.security.SecurityCenter.getInstance().isLoggedIn(adminToken))
            adminToken = login("admin", ADMIN_PASSWORD);
        return adminToken;
    }

    /**
     * Makes a user as the administrator does and answers its ID; modules holds its rights (JSON),
     * or is null for the rights a new user gets by default.
     */
    public static String createUser(String loginname, String password, boolean admin, String modules) throws Exception {
        HttpResponse<String> response = call("POST", "/users", adminToken(), "{\"loginname\":\"" + loginname + "\",\"password\":\""
                + password + "\",\"admin\":" + admin + (modules == null ? "" : ",\"modules\":" + modules) + "}");
        if (response.statusCode() != 200)
            throw new IllegalStateException("User not made: " + response.statusCode() + " " + response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject().get("id").getAsString();
    }

    /**
     * Starts a stand-in of stubs/ (a single-file program, its port as its first argument) as a
     * process on a free port of 127.0.0.1, and answers once it accepts connections.
     */
    public static Process startStub(String program, int port, String... arguments) throws Exception {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), program, String.valueOf(port)));
        command.addAll(List.of(arguments));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return process;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("The stand-in " + program + " did not start");
    }
}
