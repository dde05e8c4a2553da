/*
 * REST endpoints under /properties that list property modules reachable from a module and that
 * read, create, delete and merge entries of a property module. Each endpoint checks access before
 * delegating to PropertyManager: module access (read or edit), then the ManageItem permission, the
 * delete right or administrator status, and last checkProperty. Manager exceptions are mapped to
 * HTTP errors with plain-text bodies.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.List;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.server.web.api.manager.PropertyManager;

@Path("/properties")
public class PropertyService extends RenroVoApiService {

    /**
     * A single body shape serves all three POSTs: delete reads ids and cascade, merge reads ids
     * and targetId, and create reads names.
     */
    public static class PropertyRequest {
        public List<String> ids = new ArrayList<>();
        public List<String> names = new ArrayList<>();
        public String targetId;
        public boolean cascade;

        public List<String> getIds() {
            return ids;
        }

        public List<String> getNames() {
            return names;
        }

        public String getTargetId() {
            return targetId;
        }

        public boolean isCascade() {
            return cascade;
        }
    }

    /**
     * Needs read access to moduleIdx. A user who is neither administrator nor holds ManageItem
     * receives an empty list instead of a 403. Property modules the user cannot edit are left out.
     */
    @GET
    @Path("/modules/{moduleIdx}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<PropertyManager.PropertyModule> getModules(@HeaderParam("authorization") String authorizationHeader,
                                                           @PathParam("moduleIdx") int moduleIdx) {
        SecuredUser su = getAuthorizedUser(authorizationHeader);
        checkModuleAccess(su, moduleIdx, false);

        if (!su.isAdmin() && !su.isAuthorized("ManageItem")) {
            return new ArrayList<>();
        }

        List<PropertyManager.PropertyModule> modules = new ArrayList<>();

        for (DcModule module : PropertyManager.getInstance().getPropertyModules(moduleIdx)) {
            if (!isAllowed(su, module.getIndex(), true)) {
                continue;
            }

            PropertyManager.PropertyModule pm = new PropertyManager.PropertyModule();
            pm.index = module.getIndex();
            pm.name = module.getModuleResourceKey();
            pm.itemName = module.getItemResourceKey();
            pm.itemNamePlural = module.getItemPluralResourceKey();
            pm.canEdit = isAllowed(su, module.getIndex(), true);
            pm.canDelete = su.isDeleteAllowed(module.getIndex());
            // hasAlternativeNames is true only when the module has field 152 and that field is
            // enabled.
            pm.hasAlternativeNames = module.getField(152) != null && module.getField(152).isEnabled();
            modules.add(pm);
        }

        return modules;
    }

    /**
     * Unlike getModules, this requires edit access and ManageItem, and a missing permission ends
     * in an error, not an empty list.
     */
    @GET
    @Path("/{moduleIdx}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<PropertyManager.Property> getProperties(@HeaderParam("authorization") String authorizationHeader,
                                                        @PathParam("moduleIdx") int moduleIdx) {
        SecuredUser su = getAuthorizedUser(authorizationHeader);
        checkModuleAccess(su, moduleIdx, true);
        checkPermission(su, "ManageItem");
        // The property check runs after the permission checks, so an unauthorised caller gets 403
        // rather than learning whether the module is a property module.
        checkProperty(moduleIdx);

        return PropertyManager.getInstance().getProperties(su, moduleIdx);
    }

    /**
     * Requires read access, ManageItem and the delete right for the module. When PropertyManager
     * reports entries still in use, the response is 409 with the in-use count as plain text.
     */
    @POST
    @Path("/{moduleIdx}/delete")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public PropertyManager.Result delete(@HeaderParam("authorization") String authorizationHeader,
                                         @PathParam("moduleIdx") int moduleIdx,
                                         PropertyRequest request) {
        SecuredUser su = getAuthorizedUser(authorizationHeader);
        checkModuleAccess(su, moduleIdx, false);
        checkPermission(su, "ManageItem");
        checkDeleteAllowed(su, moduleIdx);
        checkProperty(moduleIdx);

        try {
            return PropertyManager.getInstance().delete(su, moduleIdx, request.ids, request.cascade);
        } catch (PropertyManager.InUseException e) {
            throw new WebApplicationException(Response.status(Response.Status.CONFLICT)
                    .entity(String.valueOf(e.getUsed())).type(MediaType.TEXT_PLAIN).build());
        }
    }

    /**
     * Restricted to administrators with edit access. An IllegalArgumentException from
     * PropertyManager becomes 400 with its message.
     */
    @POST
    @Path("/{moduleIdx}/merge")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public PropertyManager.Result merge(@HeaderParam("authorization") String authorizationHeader,
                                        @PathParam("moduleIdx") int moduleIdx,
                                        PropertyRequest request) {
        SecuredUser su = getAuthorizedUser(authorizationHeader);
        checkModuleAccess(su, moduleIdx, true);

        if (!su.isAdmin()) {
            throw new ForbiddenException("Not allowed: merge (administrators only)");
        }

        checkProperty(moduleIdx);

        try {
            return PropertyManager.getInstance().merge(su, moduleIdx, request.ids, request.targetId);
        } catch (IllegalArgumentException e) {
            throw badRequest(e.getMessage());
        }
    }

    /**
     * Passes the requested names to PropertyManager after edit access, ManageItem and the
     * property-module check pass.
     */
    @POST
    @Path("/{moduleIdx}/create")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public PropertyManager.Result create(@HeaderParam("authorization") String authorizationHeader,
                                         @PathParam("moduleIdx") int moduleIdx,
                                         PropertyRequest request) {
        SecuredUser su = getAuthorizedUser(authorizationHeader);
        checkModuleAccess(su, moduleIdx, true);
        checkPermission(su, "ManageItem");
        checkProperty(moduleIdx);

        return PropertyManager.getInstance().create(su, moduleIdx, request.names);
    }

    /**
     * Turns a ForbiddenException from checkModuleAccess into false; any other exception still
     * propagates.
     */
    private boolean isAllowed(SecuredUser su, int moduleIdx, boolean edit) {
        try {
            checkModuleAccess(su, moduleIdx, edit);
            return true;
        } catch (ForbiddenException e) {
            return false;
        }
    }

    /**
     * Answers 400 when the indexed module is not one that PropertyManager treats as a property
     * module.
     */
    private void checkProperty(int moduleIdx) {
        if (!PropertyManager.isProperty(DcModules.get(moduleIdx))) {
            throw badRequest("Not a property module");
        }
    }

    /**
     * Returns rather than throws the exception, so callers write throw badRequest(...).
     */
    private WebApplicationException badRequest(String message) {
        return new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                .entity(message).type(MediaType.TEXT_PLAIN).build());
    }
}
