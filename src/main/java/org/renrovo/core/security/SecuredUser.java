/*
 * A logged-in user with its security token and its rights: administrators hold all rights, other
 * users those of their permissions (module 63). A field without a permission may be viewed but
 * not edited.
 */
package org.renrovo.core.security;

import java.util.ArrayList;
import java.util.List;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.helpers.Permission;
import org.renrovo.core.objects.helpers.User;

public class SecuredUser {

    private final String username;
    private volatile boolean admin;
    private volatile List<Permission> permissions = new ArrayList<>();
    private final SecurityToken token = new SecurityToken();

    public SecuredUser(String username, boolean admin) {
        this.username = username;
        this.admin = admin;
    }

    /**
     * @param user the user with its permissions loaded as its children
     */
    public SecuredUser(User user) {
        this((String) user.getValue(1), user.isAdmin());
        setUser(user);
    }

    /**
     * Takes the rights of the user as it is stored now.
     */
    public void setUser(User user) {
        List<Permission> loaded = new ArrayList<>();
        for (DcObject child : user.getChildren())
            loaded.add((Permission) child);
        permissions = loaded;
        admin = user.isAdmin();
    }

    public String getUsername() {
        return username;
    }

    public boolean isAdmin() {
        return admin;
    }

    public SecurityToken getSecurityToken() {
        return token;
    }

    /**
     * Whether the user holds the permission (the key of a plugin); administrators hold all.
     */
    public boolean isAuthorized(String permission) {
        for (Permission p : permissions)
            if (permission.equals(p.getPlugin()))
                return admin || p.isViewingAllowed();
        return admin;
    }

    /**
     * Whether the user may see the items of the module: one of its fields at least.
     */
    public boolean isAuthorized(DcModule module) {
        if (admin)
            return true;
        if (!DcModules.getSecuredModules().contains(module))
            return false;
        for (DcField field : module.getFields())
            if (field.getIndex() != 0 && isAuthorized(module.getIndex(), field.getIndex()))
                return true;
        return false;
    }

    public boolean isAuthorized(DcField field) {
        return isAuthorized(field.getModule(), field.getIndex());
    }

    public boolean isAuthorized(int moduleIdx, int fieldIdx) {
        Permission p = getFieldPermission(moduleIdx, fieldIdx);
        return admin || p == null || p.isViewingAllowed();
    }

    public boolean isEditingAllowed(DcModule module) {
        for (DcField field : module.getFields()) {
            Permission p = getFieldPermission(module.getIndex(), field.getIndex());
            if (p != null && p.isEditingAllowed())
                return true;
        }
        return admin;
    }

    public boolean isDeleteAllowed(int moduleIdx) {
        for (Permission p : permissions)
            if (p.isDeletePermission() && p.getPermittedModuleIdx() == moduleIdx)
                return admin || p.isViewingAllowed();
        return admin;
    }

    private Permission getFieldPermission(int moduleIdx, int fieldIdx) {
        for (Permission p : permissions)
            if (p.getPermittedModuleIdx() == moduleIdx && p.getFieldIdx() == fieldIdx)
                return p;
        return null;
    }
}
