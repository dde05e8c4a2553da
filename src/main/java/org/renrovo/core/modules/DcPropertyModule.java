/*
 * A property list, whose items are values that other items reference (name 150, icon 151, alternative names 152).
 */
package org.renrovo.core.modules;

import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.objects.DcProperty;
import org.renrovo.core.objects.DcObject;

public class DcPropertyModule extends DcModule {

    public DcPropertyModule(XmlModule xmlModule) {
        super(xmlModule);
        // Field 150 matches XmlModule's default name field, so a code-made property list is named
        // by it. The icon uses field type 12, and the alternative names use field type 2 with no
        // length limit.
        addStandardField(150, "Name", "NAME", 0, 5, 255);
        addStandardField(151, "Icon", "ICON", 0, 12, 255);
        addStandardField(152, "Alternative names", "ALTERNATIVENAMES", 0, 2, 0);
    }

    public DcPropertyModule(int index, String name, String tableName, String tableNameShort, String objectName,
                            String objectNamePlural) {
        // Property lists get an empty description.
        this(definition(index, name, "", objectName, objectNamePlural, tableName, tableNameShort));
    }

    @Override
    public int getType() {
        // DcModules picks property lists by class (instanceof, getModuleClass), not by this type
        // number.
        return 1;
    }

    @Override
    public DcObject getItem() {
        // Always a DcProperty, whatever object class the definition names.
        return new DcProperty(getIndex());
    }
}
