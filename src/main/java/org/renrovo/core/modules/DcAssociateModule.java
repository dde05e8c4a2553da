/*
 * A module of persons and other associates, whose names are made from fields 5 and 6.
 */
package org.renrovo.core.modules;

import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.objects.DcAssociate;
import org.renrovo.core.objects.DcObject;

public class DcAssociateModule extends DcModule {

    public DcAssociateModule(XmlModule xmlModule) {
        super(xmlModule);
    }

    @Override
    public int getType() {
        return 3;
    }

    @Override
    public DcObject getItem() {
        return new DcAssociate(getIndex());
    }
}
