/*
 * A main module with the modules that belong to it (its child and property lists), by index and
 * resource key, as the administrator chooses the module whose settings to change.
 */
package org.renrovo.server.web.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

public class ModuleSelection {

    private final String name;
    private final Map<Integer, String> modules = new LinkedHashMap<>();

    public ModuleSelection(String name) {
        this.name = name;
    }

    public void add(int index, String name) {
        modules.put(index, name);
    }

    public String getName() { return name; }
    public Map<Integer, String> getModules() { return modules; }
}
