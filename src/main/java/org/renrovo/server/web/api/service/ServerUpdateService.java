/*
 * Maps the web UI's update actions onto the ServerUpdate singleton: reading the status, checking,
 * downloading, scheduling or cancelling an install, and switching the automatic check. Every
 * endpoint goes through checkAdmin first. Actions that can fail answer through answer or conflict,
 * which give the fresh status with a 200 on success and a plain-text 409 otherwise.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.update.ServerUpdateStatus;
import org.renrovo.core.update.UpdateException;
import org.renrovo.server.update.ServerUpdate;

/**
 * Gives the administrator access to the server update from the web UI. Only
 * administrators may check for, download or install server updates.
 */
@Path("/serverupdate")
@Produces(MediaType.APPLICATION_JSON)
public class ServerUpdateService extends RenroVoApiService {

    @GET
    public ServerUpdateStatus getStatus(@HeaderParam("authorization") String token) {
        checkAdmin(token);
        return ServerUpdate.getInstance().getStatus();
    }

    @POST
    @Path("/check")
    public ServerUpdateStatus check(@HeaderParam("authorization") String token) {
        checkAdmin(token);
        return ServerUpdate.getInstance().check();
    }

    @POST
    @Path("/download")
    public Response download(@HeaderParam("authorization") String token) {
        checkAdmin(token);
        // download reports false when it has nothing to fetch, which becomes a 409 with the fixed
        // message.
        return answer(ServerUpdate.getInstance().download(), "There is nothing to download");
    }

    @POST
    @Path("/install")
    public Response install(@HeaderParam("authorization") String token,
                            @QueryParam("minutes") int minutes) {

        // A missing minutes parameter arrives as 0, and only the upper bound of 1440 is applied,
        // e.g. 2000 becomes 1440.
        SecuredUser su = checkAdmin(token);

        try {
            // The delay is limited to one day
            ServerUpdate.getInstance().install(Math.min(minutes, 1440), su.getUsername());
        } catch (UpdateException e) {
            // An UpdateException from install goes back as a 409 carrying its message.
            return conflict(e.getMessage());
        }

        // Success reuses answer, so the response carries the status as it stands after scheduling;
        // the null message is never used on this path.
        return answer(true, null);
    }

    @POST
    @Path("/cancel")
    public Response cancel(@HeaderParam("authorization") String token) {
        checkAdmin(token);
        return answer(ServerUpdate.getInstance().cancel(), "There is no scheduled update");
    }

    @POST
    @Path("/autocheck")
    public ServerUpdateStatus setAutoCheck(@HeaderParam("authorization") String token,
                                           @QueryParam("enabled") boolean enabled) {

        checkAdmin(token);
        // A missing enabled parameter arrives as false and so turns the automatic check off.
        ServerUpdate.getInstance().setAutoCheck(enabled);
        return ServerUpdate.getInstance().getStatus();
    }

    /**
     * Single place that chooses between a 200 with a freshly read status and a 409; the status is
     * only read on success.
     */
    private Response answer(boolean success, String message) {
        return success ? Response.ok(ServerUpdate.getInstance().getStatus()).build() : conflict(message);
    }

    private Response conflict(String message) {
        return Response.status(Response.Status.CONFLICT).type(MediaType.TEXT_PLAIN).entity(message).build();
    }

    private SecuredUser checkAdmin(String token) {
        SecuredUser su = getAuthorizedUser(token);
        if (!su.isAdmin()) {
            throw new ForbiddenException("Only administrators can update the server");
        }

        return su;
    }
}
