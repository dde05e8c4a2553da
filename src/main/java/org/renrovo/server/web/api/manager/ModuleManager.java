/*
 * Makes the loaded modules follow their stored settings again after the module definitions or
 * the module settings have changed: which fields are enabled.
 */
package org.renrovo.server.web.api.manager;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;

public class ModuleManager {

    private static final ModuleManager instance = new ModuleManager();

    public static ModuleManager getInstance() {
        return instance;
    }

    private ModuleManager() {}

    public void reload() {
        for (DcModule module : DcModules.getAllModules())
            module.applyFieldDefinitions();
    }
}
