/*
 * The self reference of a module: its items can point at another item of the same module (field
 * 300), shown under the given item names.
 */
package org.renrovo.core.modules;

import org.renrovo.core.resources.DcResources;

public class ModuleSelfReference {

    private final String itemName;
    private final String itemNamePlural;
    private final boolean enabled;

    public ModuleSelfReference(String itemName, String itemNamePlural, boolean enabled) {
        this.itemName = itemName;
        this.itemNamePlural = itemNamePlural;
        this.enabled = enabled;
    }

    public String getItemNameOriginal() { return itemName; }
    public String getItemNamePluralOriginal() { return itemNamePlural; }
    public boolean isEnabled() { return enabled; }

    /**
     * The item names in the current language, where it has a text for them.
     */
    public String getItemName() { return translate(itemName); }
    public String getItemNamePlural() { return translate(itemNamePlural); }

    private static String translate(String name) {
        String text = name == null ? null : DcResources.getCurrent().get(name);
        return text == null || text.isBlank() ? name : text;
    }
}
