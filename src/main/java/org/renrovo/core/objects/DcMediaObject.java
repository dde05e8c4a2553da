/*
 * An item of a DcMediaModule.
 */
package org.renrovo.core.objects;

public class DcMediaObject extends DcObject {

    public DcMediaObject(int module) {
        super(module);
    }
}
