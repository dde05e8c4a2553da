/*
 * Exposes two endpoints that take no token: a plain-text health check that answers 503 with a
 * message key while maintenance mode is on, and an update notice that pairs the scheduled update
 * time with the JVM start time.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.lang.management.ManagementFactory;

import org.renrovo.server.maintenance.MaintenanceMode;
import org.renrovo.server.update.ServerUpdate;

/**
 * Public status endpoints of the web API. They do not require an authorization and
 * therefore may be used without logging in.
 */
@Path("/status")
public class StatusService extends RenroVoApiService {

    @GET
    @Produces(MediaType.TEXT_PLAIN)
    public Response getStatus() {
        if (MaintenanceMode.getInstance().isActive()) {
            return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("msgServerMaintenance").build();
        }

        return Response.ok("API status: OK").build();
    }

    /**
     * Makes a pending server update known to a connected client and provides the basis to detect
     * that the server has been restarted since.
     */
    public static class UpdateNotice {

        /**
         * Copied from ServerUpdate.getScheduledAt on each call; its value when nothing is
         * scheduled depends on that method.
         */
        public long updateAt;
        /**
         * JVM start time in epoch milliseconds; it stays fixed for the life of the process, so a
         * different value on a later poll means a new process answered.
         */
        public long started;

        public long getUpdateAt() {
            return updateAt;
        }

        public long getStarted() {
            return started;
        }
    }

    @GET
    @Path("/update")
    @Produces(MediaType.APPLICATION_JSON)
    public UpdateNotice getUpdateNotice() {
        UpdateNotice notice = new UpdateNotice();
        notice.updateAt = ServerUpdate.getInstance().getScheduledAt();
        notice.started = ManagementFactory.getRuntimeMXBean().getStartTime();
        return notice;
    }
}
