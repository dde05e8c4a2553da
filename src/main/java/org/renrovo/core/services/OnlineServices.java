/*
 * The online services of a module: the servers it can be searched on, and how a result of a
 * search is taken into an item of the module.
 */
package org.renrovo.core.services;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.renrovo.core.objects.DcObject;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.settings.Settings;
import org.renrovo.core.utilities.CoreUtilities;

public class OnlineServices {

    private final List<IServer> servers = new ArrayList<>();

    public void addServer(IServer server) {
        servers.add(server);
    }

    public Collection<IServer> getServers() {
        return servers;
    }

    /**
     * Takes the filled values of the result into the item, as the settings of its module say:
     * only the fields to retrieve; a filled value of the item is replaced only when the module
     * allows overwriting and the field may be overwritten (every field when none are stored).
     */
    public static void merge(DcObject item, DcObject result) {
        Settings settings = item.getModule().getSettings();
        int[] retrieved = settings.getIntArray("online_search_retrieved_fields");
        int[] overwrite = settings.getIntArray("online_search_field_overwrite_settings");

        for (int index : retrieved == null ? new int[0] : retrieved) {
            Object value = result.getValue(index);
            if (CoreUtilities.isEmpty(value))
                continue;

            if (CoreUtilities.isEmpty(item.getValue(index)) ||
                (settings.getBoolean("online_search_overwrite") &&
                 (overwrite == null || Arrays.stream(overwrite).anyMatch(i -> i == index))))
                item.setValue(index, value);
        }
    }
}
