/*
 * Puts the names of a new module and of its fields in the texts of the current language, by their
 * resource keys, where the language has no text for them yet; they can then be translated there.
 */
package org.renrovo.core.resources;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.objects.DcField;

public class ModuleTranslations {

    public static void apply(DcModule module) {
        DcLanguageResource resource = DcResources.getCurrent();
        boolean changed = put(resource, module.getModuleResourceKey(), module.getLabel());
        changed |= put(resource, module.getItemResourceKey(), module.getXmlModule().getObjectName());
        changed |= put(resource, module.getItemPluralResourceKey(), module.getXmlModule().getObjectNamePlural());
        for (DcField field : module.getFields())
            changed |= put(resource, field.getResourceKey(), field.getLabel());

        if (changed)
            resource.save();
    }

    private static boolean put(DcLanguageResource resource, String key, String text) {
        if (key == null || text == null || resource.get(key) != null)
            return false;
        resource.put(key, text);
        return true;
    }
}
