/*
 * The base class of the web API's services: it resolves the caller from the token in the
 * authorization header and refuses the call with a 401 when there is none.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.NotAuthorizedException;

import org.renrovo.core.security.SecuredUser;
import org.renrovo.server.security.SecurityCenter;

public abstract class RenroVoApiService {

    /**
     * @return the logged-in user of the token
     * @throws NotAuthorizedException when the token is missing or no longer valid
     */
    protected SecuredUser getAuthorizedUser(String token) {
        SecuredUser su = SecurityCenter.getInstance().getUser(token);
        if (su == null)
            throw new NotAuthorizedException("Not logged in", "Bearer");

        return su;
    }

    protected void checkAuthorization(String token) {
        getAuthorizedUser(token);
    }
}
