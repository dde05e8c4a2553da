/*
 * Serves item search, paging, sync and count over HTTP POST under /items, each scoped to a module
 * index taken from the path. Every endpoint follows the same order: the authorization header token
 * becomes a SecuredUser, module access is checked, and only then is the shared ItemManager
 * instance asked for the JSON result. The class keeps no state of its own.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.util.Date;
import java.util.List;

import org.renrovo.core.security.SecuredUser;
import org.renrovo.server.web.api.manager.ItemManager;
import org.renrovo.server.web.api.model.Item;
import org.renrovo.server.web.api.model.ItemsPage;
import org.renrovo.server.web.api.model.SearchRequest;

@Path("/items")
public class ItemsService extends RenroVoApiService {

    @POST
    @Path("/{moduleIndex}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<Item> searchItemsForModule(
        @HeaderParam("authorization") String token, 
        @PathParam("moduleIndex") Long moduleIndex,
        SearchRequest request) {

        SecuredUser su = getAuthorizedUser(token);
        // The check comes before the ItemManager call, so the module is vetted before any items
        // are fetched; the path Long is narrowed to int for both calls.
        checkModuleAccess(su, moduleIndex.intValue(), false);
        return ItemManager.getInstance().getItems(su, moduleIndex.intValue(), request);
    }
    
    @POST
    @Path("/{moduleIndex}/page")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ItemsPage searchItemsPageForModule(
        @HeaderParam("authorization") String token, 
        @PathParam("moduleIndex") Long moduleIndex,
        SearchRequest request) {

        SecuredUser su = getAuthorizedUser(token);
        checkModuleAccess(su, moduleIndex.intValue(), false);
        // Same steps as the list search, but the manager returns an ItemsPage instead of a plain
        // list.
        return ItemManager.getInstance().getItemsPage(su, moduleIndex.intValue(), request);
    }
    
    @POST
    @Path("/{moduleIndex}/sync/{offset}/{limit}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public List<Item> getSyncItems(
        @HeaderParam("authorization") String token, 
        @PathParam("moduleIndex") Long moduleIndex,
        @PathParam("offset") int offset,
        @PathParam("limit") int limit,
        @QueryParam("modifiedAfter") Long modifiedAfter) {

        SecuredUser su = getAuthorizedUser(token);
        checkModuleAccess(su, moduleIndex.intValue(), false);
        // offset and limit come straight from the path, while modifiedAfter stays a raw Long that
        // is null when the query parameter is absent.
        return ItemManager.getInstance().getSyncItems(su, moduleIndex.intValue(), offset, limit, modifiedAfter);
    }
    
    @POST
    @Path("/{moduleIndex}/count")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public int getItemCount(        
        @HeaderParam("authorization") String token, 
        @PathParam("moduleIndex") Long moduleIndex,
        @QueryParam("modifiedAfter") Long modifiedAfter) {
    
        SecuredUser su = getAuthorizedUser(token);
        checkModuleAccess(su, moduleIndex.intValue(), false);
        
        // modifiedAfter is read as epoch milliseconds, so 0 becomes a Date at the epoch; an absent
        // parameter stays null instead of reaching the Date constructor.
        return ItemManager.getInstance().getCount(
                su, moduleIndex.intValue(), 
                modifiedAfter == null ? null : new Date(modifiedAfter));
    }       
}
