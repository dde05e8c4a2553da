/*
 * A module of persons and other associates (name 1), whose names are made from fields 5 and 6.
 */
package org.renrovo.core.modules;

import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.objects.DcAssociate;
import org.renrovo.core.objects.DcObject;

public class DcAssociateModule extends DcModule {

    /**
     * The standard fields are added after the definition's fields, so a definition field with
     * index 1, 5 or 6 is kept and addStandardField skips it. All three are value type 0 and field
     * type 5, with at most 255 characters.
     */
    public DcAssociateModule(XmlModule xmlModule) {
        super(xmlModule);
        addStandardField(1, "Name", "NAME", 0, 5, 255);
        addStandardField(5, "First name", "FIRSTNAME", 0, 5, 255);
        addStandardField(6, "Last name", "LASTNAME", 0, 5, 255);
    }

    public DcAssociateModule(int index, String name, String description, String objectName, String objectNamePlural,
                             String tableName, String tableNameShort) {
        // The definition is built by the static helper because this(...) must come first; it holds
        // no fields, so the module gets exactly the standard fields.
        this(definition(index, name, description, objectName, objectNamePlural, tableName, tableNameShort));
    }

    @Override
    public int getType() {
        // DcModules.isTopModule only counts types 0 and 2, so an associate module is never a main
        // module.
        return 3;
    }

    @Override
    public DcObject getItem() {
        // Always a DcAssociate, whatever object class the definition names.
        return new DcAssociate(getIndex());
    }
}
