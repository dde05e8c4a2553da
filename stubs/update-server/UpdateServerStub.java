/*
 * A stand-in for the update server, which can't be had here. It serves the files of one folder
 * over HTTP on 127.0.0.1, optionally no faster than a number of bytes a second, so that the
 * progress of a download can be seen. The server update reads from it version.txt (the newest
 * server version), renrovo-server-<version>.zip and its SHA-256 checksum in
 * renrovo-server-<version>.zip.sha256. A single-file program, started without a build:
 *
 *   java stubs/update-server/UpdateServerStub.java <port> <folder> [bytes a second]
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpServer;

public class UpdateServerStub {

    public static void main(String[] args) throws Exception {
        Path folder = Path.of(args[1]).toAbsolutePath().normalize();
        long rate = args.length > 2 ? Long.parseLong(args[2]) : 0;

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            try (exchange) {
                Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
                if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                    return;
                }

                exchange.sendResponseHeaders(200, Files.size(file));
                try (InputStream in = Files.newInputStream(file); OutputStream out = exchange.getResponseBody()) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                        if (rate > 0)
                            Thread.sleep(n * 1000L / rate);
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
        });
        server.start();
        System.out.println("The update server stand-in serves " + folder + " on 127.0.0.1:" + args[0]);
    }
}
