/*
 * A logged-in user with its security token.
 */
package org.renrovo.core.security;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.objects.DcField;

public class SecuredUser {

    private final String username;
    private final boolean admin;
    private final SecurityToken token = new SecurityToken();

    public SecuredUser(String username, boolean admin) {
        this.username = username;
        this.admin = admin;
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
     * Whether the user holds the permission; administrators hold all.
     */
    public boolean isAuthorized(String permission) {
        return admin;
    }

    public boolean isAuthorized(DcModule module) {
        return true;
    }

    public boolean isAuthorized(DcField field) {
        return isAuthorized(field.getModule(), field.getIndex());
    }

    public boolean isAuthorized(int moduleIdx, int fieldIdx) {
        return true;
    }

    public boolean isEditingAllowed(DcModule module) {
        return admin;
    }

    public boolean isDeleteAllowed(int moduleIdx) {
        return admin;
    }
}
