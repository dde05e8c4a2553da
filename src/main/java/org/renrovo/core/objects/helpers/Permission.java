/*
 * A right of a user, an item of module 63 that belongs to the user of value 6. A field right
 * holds the field 2 and module 3 with view 4 and edit 5; a delete right holds "DeleteItems" in 1
 * and the module in 3; a plugin right holds the plugin's key in 1. Value 4 says whether the right
 * is given.
 */
package org.renrovo.core.objects.helpers;

import org.renrovo.core.objects.DcObject;

public class Permission extends DcObject {

    public static final String DELETE = "DeleteItems";

    public Permission(int module) {
        super(module);
    }

    /**
     * The field of a field right; -1 for the other rights.
     */
    public int getFieldIdx() {
        return getValue(2) == null ? -1 : ((Number) getValue(2)).intValue();
    }

    public int getPermittedModuleIdx() {
        return getValue(3) == null ? -1 : ((Number) getValue(3)).intValue();
    }

    public boolean isViewingAllowed() {
        return Boolean.TRUE.equals(getValue(4));
    }

    public boolean isEditingAllowed() {
        return Boolean.TRUE.equals(getValue(5));
    }

    public boolean isDeletePermission() {
        return DELETE.equals(getValue(1));
    }

    /**
     * The key of a plugin right; null for the other rights.
     */
    public String getPlugin() {
        return getValue(1) == null || isDeletePermission() ? null : (String) getValue(1);
    }
}
