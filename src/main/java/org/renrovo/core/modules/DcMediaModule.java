/*
 * A media module.
 */
package org.renrovo.core.modules;

import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.objects.DcMediaObject;
import org.renrovo.core.objects.DcObject;

public class DcMediaModule extends DcModule {

    public DcMediaModule(XmlModule xmlModule) {
        super(xmlModule);
    }

    @Override
    public int getType() {
        return 2;
    }

    @Override
    public DcObject getItem() {
        return new DcMediaObject(getIndex());
    }
}
