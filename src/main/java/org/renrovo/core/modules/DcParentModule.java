/*
 * A parent module, whose items hold the items of its child module.
 */
package org.renrovo.core.modules;

import org.renrovo.core.modules.xml.XmlModule;

public class DcParentModule extends DcModule {

    public DcParentModule(XmlModule xmlModule) {
        super(xmlModule);
    }
}
