/*
 * Serves the system message to logged-in users and lets administrators read, save and remove it
 * through the /admin sub-path, all backed by the SystemMessageManager singleton. Reading the
 * active message only needs a valid token, while every /admin call goes through checkAdmin first.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.SystemMessage;
import org.renrovo.server.message.SystemMessageManager;

@Path("/systemmessage")
@Produces(MediaType.APPLICATION_JSON)
public class SystemMessageService extends RenroVoApiService {

    @GET
    public Response getActive(@HeaderParam("authorization") String token) {
        // The returned user is ignored; the call only serves to check the token.
        getAuthorizedUser(token);

        SystemMessage message = SystemMessageManager.getInstance().getActive();
        // When there is no active message the answer is a 204 with no body, so the client must
        // read an empty response as no message.
        return message == null ? Response.noContent().build() : Response.ok(message).build();
    }

    @GET
    @Path("/admin")
    public SystemMessage get(@HeaderParam("authorization") String token) {
        checkAdmin(token);
        return SystemMessageManager.getInstance().get();
    }

    @PUT
    @Path("/admin")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response save(@HeaderParam("authorization") String token, SystemMessage message) {
        SecuredUser su = checkAdmin(token);

        // The manager signals a refusal by returning an error text and success by returning null;
        // on success the stored message is read back, otherwise the text goes out as a plain 400
        // body.
        String error = SystemMessageManager.getInstance().save(message, su.getUsername());
        return error == null
                ? Response.ok(SystemMessageManager.getInstance().get()).build()
                : Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(error).build();
    }

    @DELETE
    @Path("/admin")
    public SystemMessage remove(@HeaderParam("authorization") String token) {
        SecuredUser su = checkAdmin(token);

        SystemMessageManager.getInstance().remove(su.getUsername());
        // Answers with what the manager holds after the removal; a null return is sent by JAX-RS
        // as a 204.
        return SystemMessageManager.getInstance().get();
    }

    private SecuredUser checkAdmin(String token) {
        SecuredUser su = getAuthorizedUser(token);
        if (!su.isAdmin()) {
            throw new ForbiddenException("Only administrators can manage the system message");
        }

        return su;
    }
}
