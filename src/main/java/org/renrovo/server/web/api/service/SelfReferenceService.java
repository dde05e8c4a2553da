/*
 * Serves the self reference dialog of a module: a page of the self references of one item, and the
 * columns of its grid, which anyone with module access can read and only administrators can store.
 * Each request first resolves the user from the authorization header; the page and column reads
 * then answer a module without self reference with 404 before checking module access, and the page
 * also checks the item itself. The work is passed on to SelfReferenceManager.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.List;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.server.web.api.manager.SelfReferenceManager;
import org.renrovo.server.web.api.model.ListFieldSetting;
import org.renrovo.server.web.api.model.ListPage;

/**
 * Pages through the self references of an item of a self referencing module,
 * for the self reference dialog.
 */
@Path("/selfreferences")
public class SelfReferenceService extends RenroVoApiService {
    
    @GET
    @Path("/{moduleIndex}/{itemID}")
    @Produces(MediaType.APPLICATION_JSON)
    public ListPage getPage(@HeaderParam("authorization") String token, @PathParam("moduleIndex") int moduleIndex, @PathParam("itemID") String itemID, @QueryParam("start") @DefaultValue("0") int start, @QueryParam("count") @DefaultValue("50") int count, @QueryParam("filter") String filter) {
        SecuredUser su = getAuthorizedUser(token);
        // The self reference check runs before the module access check, so an unknown or plain
        // module gets 404 whatever the user's rights.
        checkSelfReferencing(moduleIndex);
        checkModuleAccess(su, moduleIndex, false);
        
        // the item list is only offered for items the user can see
        checkItemAccess(su, itemID);
        
        // The page size is capped at 500: a request with count=2000 asks the manager for 500
        // items, while count=50 passes through unchanged.
        return SelfReferenceManager.getInstance().getPage(su, moduleIndex, itemID, start, Math.min(count, 500), filter);
    }

    /**
     * The columns of the self reference grid of the module. A module without
     * self reference is answered with 404.
     */
    @GET
    @Path("/settings/{moduleIndex}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ListFieldSetting> getSettings(@HeaderParam("authorization") String token, @PathParam("moduleIndex") int moduleIndex) {
        SecuredUser su = getAuthorizedUser(token);
        checkSelfReferencing(moduleIndex);
        checkModuleAccess(su, moduleIndex, false);

        return SelfReferenceManager.getInstance().getSettings(moduleIndex);
    }

    /** Stores the columns of the self reference grid of the module. */
    @POST
    @Path("/settings/{moduleIndex}")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    public Response saveSettings(@HeaderParam("authorization") String token, @PathParam("moduleIndex") int moduleIndex, List<ListFieldSetting> settings) {
        SecuredUser su = getAuthorizedUser(token);
        // The admin check comes first, so a non-admin gets 403 even for a module without self
        // reference.
        if (!su.isAdmin())
            throw new ForbiddenException("Only administrators can change the list settings");

        checkSelfReferencing(moduleIndex);
        SelfReferenceManager.getInstance().saveSettings(moduleIndex, settings);
        return Response.ok().build();
    }
    
    private void checkSelfReferencing(int moduleIndex) {
        DcModule module = DcModules.get(moduleIndex);
        // An unknown index (null module) and a module that is not self referencing get the same
        // 404.
        if (module == null || !module.isSelfReferencing())
            throw new NotFoundException("Module " + moduleIndex + " has no self reference");
    }
}
