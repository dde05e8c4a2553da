/*
 * An item of a DcAssociateModule.
 */
package org.renrovo.core.objects;

public class DcAssociate extends DcObject {

    public DcAssociate(int module) {
        super(module);
    }
}
