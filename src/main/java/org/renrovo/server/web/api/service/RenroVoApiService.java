/*
 * The base class of the web API's services: it resolves the caller from the token in the
 * authorization header and refuses the call with a 401 when there is none.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.NotAuthorizedException;
import jakarta.ws.rs.NotFoundException;

import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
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

    /**
     * @throws NotFoundException  for an unknown module
     * @throws ForbiddenException when the user may not see (or, with edit, change) its items
     */
    protected void checkModuleAccess(SecuredUser su, int moduleIdx, boolean edit) {
        DcModule module = DcModules.get(moduleIdx);
        if (module == null)
            throw new NotFoundException("Unknown module " + moduleIdx);
        if (!su.isAuthorized(module) || (edit && !su.isEditingAllowed(module)))
            throw new ForbiddenException("Not allowed: module " + moduleIdx);
    }

    protected void checkPermission(SecuredUser su, String permission) {
        if (!su.isAuthorized(permission))
            throw new ForbiddenException("Not allowed: " + permission);
    }

    protected void checkDeleteAllowed(SecuredUser su, int moduleIdx) {
        if (!su.isDeleteAllowed(moduleIdx))
            throw new ForbiddenException("Not allowed: delete");
    }

    /**
     * @throws NotFoundException when no module the user can see holds the item
     */
    protected void checkItemAccess(SecuredUser su, String itemID) {
        for (DcModule module : DcModules.getModules()) {
            if (su.isAuthorized(module) && DcConfig.getInstance().getConnector().getItem(module.getIndex(), itemID) != null)
                return;
        }
        throw new NotFoundException("Unknown item " + itemID);
    }

    /**
     * @throws BadRequestException when the ID is no item ID: empty, longer than 36 characters or
     *         holding other characters than letters, digits and dashes
     */
    protected void checkID(String id) {
        if (id == null || !id.matches("[A-Za-z0-9-]{1,36}"))
            throw new BadRequestException("Invalid ID " + id);
    }
}
