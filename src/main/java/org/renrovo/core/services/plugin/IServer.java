/*
 * An online service: a web site that the clients search for the items of a module.
 */
package org.renrovo.core.services.plugin;

import java.util.Collection;

import org.renrovo.core.settings.Setting;

public interface IServer {

    String getName();

    /**
     * The settings of the server, kept in the application settings; null when it has none.
     */
    Collection<Setting> getSettings();
}
