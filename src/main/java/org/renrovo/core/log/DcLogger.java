/*
 * A named logger that writes through java.util.logging, with the four levels the server uses.
 */
package org.renrovo.core.log;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Wraps one java.util.logging Logger and maps debug to FINE, warn to WARNING and error to SEVERE,
 * so whether a debug message shows depends on the level configured for that logger name.
 */
public class DcLogger {

    private final Logger logger;

    /**
     * Logger.getLogger hands back the logger already registered under the same name, so the
     * DcLogger instances that DcLogManager makes for one name share its level and handlers.
     */
    DcLogger(String name) {
        logger = Logger.getLogger(name);
    }

    public void debug(String msg) {
        logger.log(Level.FINE, msg);
    }

    public void debug(String msg, Throwable t) {
        logger.log(Level.FINE, msg, t);
    }

    public void info(String msg) {
        logger.log(Level.INFO, msg);
    }

    public void warn(String msg) {
        logger.log(Level.WARNING, msg);
    }

    public void warn(String msg, Throwable t) {
        logger.log(Level.WARNING, msg, t);
    }

    public void error(String msg) {
        logger.log(Level.SEVERE, msg);
    }

    /**
     * The throwable must not be null; its message, which may be null, becomes the logged message.
     */
    public void error(Throwable t) {
        logger.log(Level.SEVERE, t.getMessage(), t);
    }

    public void error(String msg, Throwable t) {
        logger.log(Level.SEVERE, msg, t);
    }
}
