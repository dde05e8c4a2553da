/*
 * Lets administrators list the open server connections and close one by id, each call delegating
 * to the static SessionManager once checkAdmin has accepted the token. Closing answers with the
 * refreshed list, so the client sees the result without a second request.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;

import java.util.List;

import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.ServerSessionInfo;
import org.renrovo.server.security.SessionManager;

/**
 * Gives the administrator access to the open server connections from the web UI. Only an
 * administrator may list the connections and close a connection.
 */
@Path("/sessions")
public class SessionService extends RenroVoApiService {

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<ServerSessionInfo> getSessions(@HeaderParam("authorization") String token) {
        checkAdmin(token);
        return SessionManager.list();
    }

    @DELETE
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ServerSessionInfo> close(@HeaderParam("authorization") String token,
                                         @PathParam("id") String id) {

        SecuredUser su = checkAdmin(token);

        // A false result from close becomes a 404; the acting administrator's name is passed along
        // with the id.
        if (!SessionManager.close(id, su.getUsername())) {
            throw new NotFoundException("Unknown connection");
        }

        return SessionManager.list();
    }

    /**
     * Shared by both endpoints: resolves the token through the base class and rejects
     * non-administrators with a 403 carrying this service's own message.
     */
    private SecuredUser checkAdmin(String token) {
        SecuredUser su = getAuthorizedUser(token);
        if (!su.isAdmin()) {
            throw new ForbiddenException("Only administrators can view the connections");
        }

        return su;
    }
}
