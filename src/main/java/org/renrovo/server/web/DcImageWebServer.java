/*
 * Serves files from the configured image directory over HTTP, and also over TLS on the same port
 * when a server TLS context is available. Each request passes checks in a fixed order: maintenance
 * mode answers 503, and paths under /update/ go to the client download. Any other request needs a
 * valid signed URL or the authorization header of a logged-in session before the resource handler
 * serves the file. The client download object is built on first use and then shared by all
 * requests.
 */
package org.renrovo.server.web;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.security.ImageAccess;
import org.renrovo.core.server.tls.TlsSupport;
import org.renrovo.core.update.ClientDownload;
import org.renrovo.server.maintenance.MaintenanceMode;
import org.renrovo.server.security.SecurityCenter;
import org.renrovo.server.update.ServerUpdate;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.http.content.HttpContent;
import org.eclipse.jetty.http.content.ResourceHttpContentFactory;
import org.eclipse.jetty.io.ByteBufferPool;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.ConnectionFactory;
import org.eclipse.jetty.server.DetectorConnectionFactory;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.HttpConfiguration;
import org.eclipse.jetty.server.HttpConnectionFactory;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.SslConnectionFactory;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.util.Fields;
import org.eclipse.jetty.util.ssl.SslContextFactory;

public class DcImageWebServer {

    private static final transient DcLogger logger =
            DcLogManager.getInstance().getLogger(DcImageWebServer.class.getName());

    private final Server server = new Server();
    /**
     * Set only after start or stop returns normally, so a start that throws leaves it false.
     */
    private boolean isRunning;

    // Created on first client download request.
    private ClientDownload clientDownload;

    public DcImageWebServer(int port, String ip) {
        ServerConnector connector;
        // Without a server TLS context the connector speaks plain HTTP only.
        SslContextFactory.Server ssl = TlsSupport.getServerContext() != null ? new SslContextFactory.Server() : null;
        if (ssl != null) {
            ssl.setSslContext(TlsSupport.getServerContext());

            // The same port serves both encrypted and plain connections: a detector inspects the
            // first bytes and routes to the TLS stack or plain HTTP accordingly.
            HttpConnectionFactory http = new HttpConnectionFactory(new HttpConfiguration());
            DetectorConnectionFactory detector = new DetectorConnectionFactory(
                    new SslConnectionFactory(ssl, http.getProtocol()));

            // The detector comes first so each new connection is tested for TLS. The plain HTTP
            // factory is both the fallback and the protocol the TLS layer hands decrypted traffic
            // to.
            connector = new ServerConnector(server, detector, http);
            logger.info("The image server accepts encrypted (TLS) and plain connections on port " + port);
        } else {
            connector = new ServerConnector(server);
        }

        // Host, port and the 30-second idle timeout apply to whichever connector was built above.
        connector.setPort(port);
        connector.setHost(ip);
        connector.setIdleTimeout(30000);
        server.addConnector(connector);
    }

    public boolean isRunning() {
        return isRunning;
    }

    public void stop() throws Exception {
        server.stop();
        isRunning = false;
    }

    public void start() throws Exception {
        // The handler is built here, not in the constructor, so the image directory is read from
        // the configuration each time the server starts.
        ResourceHandler handler = new ResourceHandler() {
            @Override
            protected HttpContent.Factory newHttpContentFactory(ByteBufferPool.Sized pool) {
                // Content is built directly from the base resource and the handler's MIME types.
                return new ResourceHttpContentFactory(getBaseResource(), getMimeTypes(), pool);
            }
        };
        handler.setCacheControl("no-cache");
        // Directory listings are refused, so only a named file can be fetched.
        handler.setDirAllowed(false);
        handler.setBaseResourceAsString(DcConfig.getInstance().getImageDir());

        server.setHandler(new Handler.Wrapper(handler) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                if (MaintenanceMode.getInstance().isActive()) {
                    Response.writeError(request, response, callback, 503);
                    return true;
                }
                // Download paths bypass the image access check, so they need no signature or
                // token.
                if (Request.getPathInContext(request).startsWith("/update/")) {
                    serveClientDownload(request, response, callback);
                    return true;
                }
                // Only signed URLs and requests with a valid login token may get images.
                if (!isAllowed(request)) {
                    logger.debug("Refused image request for " + Request.getPathInContext(request)
                            + " (no valid signature or security token) from " + Request.getRemoteAddr(request));
                    Response.writeError(request, response, callback, 403);
                    return true;
                }
                // Only requests that passed every check above reach the resource handler.
                return super.handle(request, response, callback);
            }
        });

        server.start();
        isRunning = true;
    }

    /**
     * Synchronized so that concurrent first requests create the download only once. Later calls
     * return the same instance.
     */
    private synchronized ClientDownload getClientDownload() {
        if (clientDownload == null) {
            clientDownload = ServerUpdate.getClientDownload(DcConfig.getInstance().getVersion());
        }
        return clientDownload;
    }

    private void serveClientDownload(Request request, Response response, Callback callback) {
        ClientDownload download = getClientDownload();
        // prepare is called on every download request, and its state decides which error is sent
        // when the file is not found.
        ClientDownload.State state = download.prepare();
        // The file name is the path after the prefix, e.g. "/update/client.zip" gives
        // "client.zip".
        String name = Request.getPathInContext(request).substring("/update/".length());
        Path file = download.getFile(name);

        if (file == null) {
            // Still preparing is worth retrying; an unknown file never resolves.
            Response.writeError(request, response, callback,
                    state == ClientDownload.State.PREPARING ? 503 : 404);
            return;
        }

        // The file is sent from a virtual thread, not from the HTTP thread.
        Thread.ofVirtual().name("Client-Download-Send").start(() -> {
            try {
                response.getHeaders().put(HttpHeader.CONTENT_TYPE, "application/octet-stream");
                // The length is set from the file size before any bytes are written.
                response.getHeaders().put(HttpHeader.CONTENT_LENGTH, Files.size(file));

                try (OutputStream out = Content.Sink.asOutputStream(response)) {
                    Files.copy(file, out);
                }

                callback.succeeded();
            } catch (IOException e) {
                logger.debug("Sending " + file.getFileName() + " has been interrupted: " + e.getMessage());
                callback.failed(e);
            }
        });
    }

    /**
     * The signed URL is checked first, using the request path and the exp and sig query values.
     * Only when that fails is the authorization header looked up among logged-in sessions, and a
     * missing header means refusal.
     */
    private boolean isAllowed(Request request) {
        Fields parameters = Request.extractQueryParameters(request);
        if (ImageAccess.isValid(Request.getPathInContext(request), parameters.getValue("exp"), parameters.getValue("sig"))) {
            return true;
        }
        String token = request.getHeaders().get("authorization");
        return token != null && SecurityCenter.getInstance().isLoggedIn(token);
    }
}
