/*
 * A media module: its items have a title (150), where its definition holds none.
 */
package org.renrovo.core.modules;

import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.objects.DcMediaObject;
import org.renrovo.core.objects.DcObject;

public class DcMediaModule extends DcModule {

    public DcMediaModule(XmlModule xmlModule) {
        super(xmlModule);
        // Skipped when the definition already has field 150; 150 is also XmlModule's default name
        // field.
        addStandardField(150, "Title", "TITLE", 0, 5, 255);
    }

    public DcMediaModule(int index, boolean canBeLend, String name, String description, String objectName,
                         String objectNamePlural, String tableName, String tableNameShort) {
        this(definition(index, name, description, objectName, objectNamePlural, tableName, tableNameShort));
        // Set after the module is built; the shown DcModule constructor reads no lending flag.
        getXmlModule().setCanBeLend(canBeLend);
    }

    @Override
    public int getType() {
        // With type 0, this is one of the two types DcModules.isTopModule accepts as a main
        // module.
        return 2;
    }

    @Override
    public DcObject getItem() {
        // Always a DcMediaObject, ignoring the definition's object class.
        return new DcMediaObject(getIndex());
    }
}
