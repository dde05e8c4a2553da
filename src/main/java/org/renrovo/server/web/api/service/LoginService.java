/*
 * Logs a user in and answers the token that every other service takes in its authorization
 * header. A user with two-factor authentication on also gives a code, or the token of a device it
 * trusts; with trustDevice the answer holds a new device token. A refused log-in is answered with
 * 401 and the reason (a blocked address with 429).
 */
package org.renrovo.server.web.api.service;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.security.SecurityException;
import org.renrovo.server.security.ConnectionGuard;
import org.renrovo.server.security.SecurityCenter;
import org.renrovo.server.security.TwoFactorRegistry;

@Path("/login")
public class LoginService extends RenroVoApiService {

    public static class Credentials {
        public String username;
        public String password;
        public String code;
        public String deviceToken;
        public boolean trustDevice;
    }

    public static class Session {
        public String token;
        public String deviceToken;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Session login(Credentials data, @Context HttpServletRequest request) {
        ConnectionGuard guard = ConnectionGuard.getInstance();
        try {
            SecuredUser su = SecurityCenter.getInstance().login(data.username, data.password, data.code, data.deviceToken,
                    guard.getClientAddress(request.getRemoteAddr(), request.getHeader("X-Forwarded-For")));

            Session session = new Session();
            session.token = su.getSecurityToken().getToken();
            if (data.trustDevice && TwoFactorRegistry.getInstance().isEnabled(su.getUsername()))
                session.deviceToken = TwoFactorRegistry.getInstance().trustDevice(su.getUsername());
            return session;
        } catch (SecurityException e) {
            int status = "msgTooManyAttempts".equals(e.getMessage()) ? 429 : 401;
            throw new WebApplicationException(Response.status(status).entity(e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
    }
}
