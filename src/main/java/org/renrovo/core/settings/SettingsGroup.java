/*
 * The settings shown together, under the resource key of the group.
 */
package org.renrovo.core.settings;

import java.util.LinkedHashMap;
import java.util.Map;

public class SettingsGroup {

    private final String key;
    private final Map<String, Setting> settings = new LinkedHashMap<>();

    public SettingsGroup(String key, Setting... settings) {
        this.key = key;
        for (Setting setting : settings)
            this.settings.put(setting.getKey(), setting);
    }

    public String getKey() {
        return key;
    }

    /**
     * The settings of the group by their keys.
     */
    public Map<String, Setting> getSettings() {
        return settings;
    }
}
