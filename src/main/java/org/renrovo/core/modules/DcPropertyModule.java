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
    }

    @Override
    public int getType() {
        return 1;
    }

    @Override
    public DcObject getItem() {
        return new DcProperty(getIndex());
    }
}
