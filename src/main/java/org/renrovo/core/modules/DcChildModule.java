/*
 * A child module, whose items belong to an item of its parent module.
 */
package org.renrovo.core.modules;

import org.renrovo.core.modules.xml.XmlModule;

public class DcChildModule extends DcModule {

    public DcChildModule(XmlModule xmlModule) {
        super(xmlModule);
    }
}
