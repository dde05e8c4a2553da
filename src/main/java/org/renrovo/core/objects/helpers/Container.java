/*
 * A container, the item of a module whose definition names this class as its object: an item
 * whose reference field points at a container is held by it, and while the container is lent its
 * items cannot be lent on their own.
 */
package org.renrovo.core.objects.helpers;

import org.renrovo.core.objects.DcObject;

public class Container extends DcObject {

    public Container(int module) {
        super(module);
    }
}
