/*
 * An item of a DcPropertyModule.
 */
package org.renrovo.core.objects;

public class DcProperty extends DcObject {

    public DcProperty(int module) {
        super(module);
    }
}
