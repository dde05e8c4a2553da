/*
 * An online service: a web site that is searched for the items of a module.
 */
package org.renrovo.core.services.plugin;

import java.util.Collection;
import java.util.List;

import org.renrovo.core.objects.DcObject;
import org.renrovo.core.settings.Setting;

public interface IServer {

    String getName();

    /**
     * The settings of the server, kept in the application settings; null when it has none.
     */
    Collection<Setting> getSettings();

    /**
     * The items that the site finds for the text, new and filled with the values it gives.
     */
    List<DcObject> search(String query) throws Exception;
}
