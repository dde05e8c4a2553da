/*
 * A media module that is the parent of a child module.
 */
package org.renrovo.core.modules;

import org.renrovo.core.modules.xml.XmlModule;

public class DcMediaParentModule extends DcMediaModule {

    public DcMediaParentModule(XmlModule xmlModule) {
        super(xmlModule);
    }
}
