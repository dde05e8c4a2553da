/*
 * A media module that is the child of a parent module.
 */
package org.renrovo.core.modules;

import org.renrovo.core.modules.xml.XmlModule;

public class DcMediaChildModule extends DcMediaModule {

    public DcMediaChildModule(XmlModule xmlModule) {
        super(xmlModule);
    }
}
