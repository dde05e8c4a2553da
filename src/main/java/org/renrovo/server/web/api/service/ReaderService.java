/*
 * Authenticated endpoint that renders an http or https URL as a QR code image through
 * TwoFactorService.toImage and returns it in a JSON object.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;

import java.net.URI;

@Path("/reader")
public class ReaderService extends RenroVoApiService {

    /**
     * URLs longer than this are rejected before parsing.
     */
    private static final int MAX_LENGTH = 500;

    public static class QrCode {
        public String image;
    }

    @GET
    @Path("/qrcode")
    @Produces(MediaType.APPLICATION_JSON)
    public QrCode getQrCode(@HeaderParam("authorization") String authorizationHeader,
                            @QueryParam("url") String url) {
        checkAuthorization(authorizationHeader);

        if (!isWebAddress(url)) {
            throw new BadRequestException();
        }

        QrCode qrCode = new QrCode();
        qrCode.image = TwoFactorService.toImage(url);
        return qrCode;
    }

    private boolean isWebAddress(String url) {
        if (url == null || url.length() > MAX_LENGTH) {
            return false;
        }

        try {
            URI uri = new URI(url);
            String scheme = uri.getScheme();
            return ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) && uri.getHost() != null;
        } catch (Exception e) {
            return false;
        }
    }
}
