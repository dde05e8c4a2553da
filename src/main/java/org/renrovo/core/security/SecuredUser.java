/*
 * A logged-in user with its security token.
 */
package org.renrovo.core.security;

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
}
