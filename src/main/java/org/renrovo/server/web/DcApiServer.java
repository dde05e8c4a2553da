/*
 * Runs an embedded Jetty server that serves a web application from a folder under the configured
 * web API directory, mounted at a fixed context path. The constructor only wires the connector and
 * handler. Nothing listens until start is called, and isRunning follows the start and stop calls.
 */
package org.renrovo.server.web;

import java.io.File;

import org.renrovo.core.DcConfig;
import org.renrovo.server.maintenance.MaintenanceMode;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.util.Callback;

public class DcApiServer {
    
    private static final String context = "/renrovo-api";
    private final Server server = new Server();
    private boolean isRunning;
    
    /**
     * Binds to the given host and port and closes connections idle for 30 seconds. The web app's
     * files come from the context path taken as a subfolder of the web API directory.
     */
    public DcApiServer(int port, String ip) throws Exception {
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(port);
        connector.setHost(ip);
        connector.setIdleTimeout(30000);
        server.addConnector(connector);
        
        String baseDir = DcConfig.getInstance().getWebApiDir();
        File contextDir = new File(baseDir, context);
        WebAppContext wac = new WebAppContext(contextDir.toString(), context);
        wac.setConfigurationDiscovered(true);
        
        // Counts the requests in progress for the maintenance mode, which turns new ones away
        // while it is active; the status answers for itself.
        server.setHandler(new Handler.Wrapper(wac) {
            @Override
            public boolean handle(Request request, Response response, Callback callback) throws Exception {
                boolean exempt = request.getHttpURI().getPath().startsWith(context + "/status");
                if (!MaintenanceMode.getInstance().requestStarted(exempt)) {
                    Response.writeError(request, response, callback, 503, "msgServerMaintenance");
                    return true;
                }

                boolean handled = false;
                try {
                    handled = super.handle(request, response, Callback.from(callback, () -> MaintenanceMode.getInstance().requestFinished(exempt)));
                    return handled;
                } finally {
                    if (!handled)
                        MaintenanceMode.getInstance().requestFinished(exempt);
                }
            }
        });
        // Jetty also stops the server when the JVM shuts down, even if stop is never called.
        server.setStopAtShutdown(true);
    }

    public boolean isRunning() {
        return isRunning;
    }
        
    public void setup() {}
    
    public void stop() throws Exception {
        server.stop();
        isRunning = false;
    }
    
    public void start() throws Exception {
        server.start();
        isRunning = true;
    }
}
