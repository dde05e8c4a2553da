/*
 * Runs an embedded Jetty server that serves a web application from a folder under the configured
 * web API directory, mounted at a fixed context path. The constructor only wires the connector and
 * handler. Nothing listens until start is called, and isRunning follows the start and stop calls.
 */
package org.renrovo.server.web;

import java.io.File;

import org.renrovo.core.DcConfig;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;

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
        
        server.setHandler(wac);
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
