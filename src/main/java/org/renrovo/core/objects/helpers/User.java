/*
 * A user of the server, an item of module 62: login name 1, enabled 2, name 3, e-mail 6 and
 * administrator 13. Its rights are its children, the permissions of module 63.
 */
package org.renrovo.core.objects.helpers;

import org.renrovo.core.objects.DcObject;

public class User extends DcObject {

    public User() {
        this(62);
    }

    public User(int module) {
        super(module);
    }

    public boolean isAdmin() {
        return Boolean.TRUE.equals(getValue(13));
    }
}
