/*
 * The rules a new password must follow, and how long a password stays valid, from the settings
 * password_min_length and password_max_age_days.
 */
package org.renrovo.core.security;

import org.renrovo.core.settings.DcSettings;

public class PasswordPolicy {

    /**
     * @return the resource key of the broken rule, or null when the password is accepted
     */
    public static String validate(String password) {
        if (password == null || password.length() < DcSettings.getInt("password_min_length"))
            return "msgPasswordTooShort";

        if (!password.matches(".*[A-Za-z].*") || !password.matches(".*[0-9].*"))
            return "msgPasswordLettersAndDigits";

        return null;
    }

    /**
     * The number of days after which a password expires; 0 or less for never.
     */
    public static int getMaxAgeDays() {
        return DcSettings.getInt("password_max_age_days");
    }
}
