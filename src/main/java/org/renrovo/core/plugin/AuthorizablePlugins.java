/*
 * The plugins whose use is a right of its own: their keys, as the services check them, with the
 * resource key of their label.
 */
package org.renrovo.core.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class AuthorizablePlugins {

    private static final Map<String, String> plugins = new LinkedHashMap<>();

    static {
        plugins.put("Loan", "lblPluginLoan");
        plugins.put("ManageItem", "lblPluginManageItem");
    }

    public static Map<String, String> getAll() {
        return plugins;
    }
}
