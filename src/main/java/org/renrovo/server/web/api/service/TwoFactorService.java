/*
 * JAX-RS resource under /twofactor through which the logged-on user reads, sets up, switches on,
 * switches off and maintains two-factor authentication. Each endpoint first resolves the user from
 * the authorization header with getAuthorizedUser. All per-user state lives in TwoFactorRegistry,
 * keyed by username. Failed password and code checks register a failure for the client address
 * with ConnectionGuard, and blocked addresses get HTTP 429. The setup endpoint has the registry
 * start a secret and returns it with a QR image, while enable passes a code to the registry and
 * returns recovery codes.
 */
package org.renrovo.server.web.api.service;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.ws.rs.BadRequestException;
import jakarta.ws.rs.ClientErrorException;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.core.Context;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.imageio.ImageIO;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.server.security.ConnectionGuard;
import org.renrovo.server.security.SecurityCenter;
import org.renrovo.server.security.TwoFactorRegistry;

/**
 * Manages the two-factor authentication of the logged-on user. Failed
 * password and code checks are reported to the connection guard, which
 * blocks clients after too many failed attempts.
 */
@Path("/twofactor")
public class TwoFactorService extends RenroVoApiService {

    private static final transient DcLogger logger =
            DcLogManager.getInstance().getLogger(TwoFactorService.class.getName());

    /**
     * Used twice in the key URI, as the account label prefix and as the issuer parameter,
     * URL-encoded both times.
     */
    private static final String ISSUER = "Data Crow";

    /**
     * Requested width and height in pixels; the image itself takes its size from the BitMatrix the
     * writer returns.
     */
    private static final int QR_SIZE = 240;

    /** Proof of identity with the password and, where given, a code. */
    public static class Credentials {
        public String password;
        public String code;
    }

    /**
     * When two-factor authentication is off, both counts stay 0 because the registry is not asked
     * for them.
     */
    public static class Status {
        public boolean enabled;
        public int recoveryCodesLeft;
        public int trustedDevices;
    }

    /**
     * The image is a PNG data URI, or null when the QR code could not be created.
     */
    public static class Setup {
        public String secret;
        public String image;
    }

    public static class RecoveryCodes {
        public List<String> codes;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Status getStatus(@HeaderParam("authorization") String token) {
        // Each endpoint starts by resolving the user from the token, so every registry call below
        // works on that user's name.
        SecuredUser su = getAuthorizedUser(token);

        Status status = new Status();
        status.enabled = TwoFactorRegistry.getInstance().isEnabled(su.getUsername());
        status.recoveryCodesLeft =
                status.enabled ?
                        TwoFactorRegistry.getInstance().getRecoveryCodesLeft(su.getUsername()) : 0;
        status.trustedDevices =
                status.enabled ? TwoFactorRegistry.getInstance().getTrustedDevices(su.getUsername()) : 0;

        return status;
    }

    @POST
    @Path("/setup")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Setup setup(
            @HeaderParam("authorization") String token,
            Credentials data,
            @Context HttpServletRequest request) {
        SecuredUser su = getAuthorizedUser(token);

        // The password check runs first, so a blocked client or a wrong password is rejected and
        // counted before the other checks.
        checkPassword(su, data, request);

        if (CoreUtilities.isEmpty(data.password)) {
            throw bad("msgPasswordRequired");
        }

        // A new secret is only started while two-factor authentication is off, so an active secret
        // is not replaced from here.
        if (TwoFactorRegistry.getInstance().isEnabled(su.getUsername())) {
            throw bad("msgTwoFactorAlreadyOn");
        }

        Setup setup = new Setup();
        setup.secret = TwoFactorRegistry.getInstance().startSetup(su.getUsername());
        setup.image = createImage(su.getUsername(), setup.secret);

        return setup;
    }

    @POST
    @Path("/enable")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public RecoveryCodes enable(
            @HeaderParam("authorization") String token,
            Credentials data,
            @Context HttpServletRequest request) {
        SecuredUser su = getAuthorizedUser(token);

        // Enabling asks for no password, so this method does its own block check before the code
        // is tried.
        ConnectionGuard guard = ConnectionGuard.getInstance();
        InetAddress client =
                guard.getClientAddress(request.getRemoteAddr(), request.getHeader("X-Forwarded-For"));
        if (guard.isBlocked(client)) {
            throw new ClientErrorException("Too many failed attempts", Response.Status.TOO_MANY_REQUESTS);
        }

        RecoveryCodes codes = new RecoveryCodes();
        // Missing data passes a null code to the registry; a null list back means the code was
        // rejected.
        codes.codes = TwoFactorRegistry.getInstance().enable(su.getUsername(), data == null ? null : data.code);

        if (codes.codes == null) {
            guard.registerFailure(client,
                    "wrong code while switching on two-factor authentication for user ["
                            + su.getUsername() + "]");
            throw bad("msgTwoFactorCodeIncorrect");
        }

        return codes;
    }

    @POST
    @Path("/disable")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response disable(
            @HeaderParam("authorization") String token,
            Credentials data,
            @Context HttpServletRequest request) {
        SecuredUser su = getAuthorizedUser(token);

        // The order matters: checkPassword throws on null data, so checkCode can read data.code
        // without a null check.
        checkPassword(su, data, request);
        checkCode(su, data, request);

        // Only reached after both the password and a valid code were given.
        TwoFactorRegistry.getInstance().disable(su.getUsername());
        logger.warn("User [" + su.getUsername() + "] has switched off two-factor authentication");

        return Response.ok().build();
    }

    @POST
    @Path("/recoverycodes")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public RecoveryCodes renewRecoveryCodes(
            @HeaderParam("authorization") String token,
            Credentials data,
            @Context HttpServletRequest request) {
        SecuredUser su = getAuthorizedUser(token);

        // Both the password and a valid code are needed before new recovery codes are issued.
        checkPassword(su, data, request);
        checkCode(su, data, request);

        RecoveryCodes codes = new RecoveryCodes();
        codes.codes = TwoFactorRegistry.getInstance().renewRecoveryCodes(su.getUsername());
        return codes;
    }

    @POST
    @Path("/forgetdevices")
    @Consumes(MediaType.APPLICATION_JSON)
    public Response forgetDevices(
            @HeaderParam("authorization") String token,
            Credentials data,
            @Context HttpServletRequest request) {
        SecuredUser su = getAuthorizedUser(token);

        // Only the password is needed here, unlike disabling or renewing recovery codes.
        checkPassword(su, data, request);

        TwoFactorRegistry.getInstance().forgetDevices(su.getUsername());
        logger.info("User [" + su.getUsername() + "] has forgotten the trusted devices");

        return Response.ok().build();
    }

    /** Two-factor settings only change once the password matches. */
    private void checkPassword(SecuredUser su, Credentials data, HttpServletRequest request) {
        ConnectionGuard guard = ConnectionGuard.getInstance();
        InetAddress client =
                guard.getClientAddress(request.getRemoteAddr(), request.getHeader("X-Forwarded-For"));
        if (guard.isBlocked(client)) {
            throw new ClientErrorException("Too many failed attempts", Response.Status.TOO_MANY_REQUESTS);
        }

        // A missing body counts as a wrong password and is registered as a failure like one.
        if (data == null || !SecurityCenter.getInstance().isPasswordCorrect(su, data.password)) {
            guard.registerFailure(client,
                    "wrong password for two-factor authentication of user ["
                            + su.getUsername() + "]");
            throw bad("msgIncorrectOldPassword");
        }
    }

    private void checkCode(SecuredUser su, Credentials data, HttpServletRequest request) {
        // Any code the registry does not verify is registered as a failure for the client address
        // before the request is answered with 400.
        if (!TwoFactorRegistry.getInstance().verify(su.getUsername(), data.code)) {
            ConnectionGuard guard = ConnectionGuard.getInstance();
            guard.registerFailure(
                    guard.getClientAddress(request.getRemoteAddr(), request.getHeader("X-Forwarded-For")),
                    "wrong two-factor code of user [" + su.getUsername() + "]");
            throw bad("msgTwoFactorCodeIncorrect");
        }
    }

    public static String createImage(String username, String secret) {
        // Key URI as read by authenticator apps: issuer and username label the account
        String issuer = encode(ISSUER);
        return toImage(
                "otpauth://totp/" + issuer + ":" + encode(username) +
                        "?secret=" + secret + "&issuer=" + issuer);
    }

    private static String encode(String text) {
        // URLEncoder uses form encoding, which turns a space into '+'. A literal '+' in the input
        // is already encoded as %2B, so this replacement only affects spaces and makes them %20.
        return URLEncoder.encode(text, StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String toImage(String text) {
        try {
            // Encoding errors, such as text too long for a QR code, surface as WriterException and
            // end in the catch below.
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE);

            // TYPE_BYTE_BINARY stores one bit per pixel. That is enough because each module is
            // either set (black) or unset (white).
            BufferedImage image =
                    new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int x = 0; x < matrix.getWidth(); x++) {
                for (int y = 0; y < matrix.getHeight(); y++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // Writing into memory means the PNG bytes can be returned inline as a data URI, with
            // nothing written to disk.
            ImageIO.write(image, "png", bos);
            image.flush();

            return "data:image/png;base64," + Base64.getEncoder().encodeToString(bos.toByteArray());
        } catch (WriterException | IOException e) {
            logger.error("Could not create the QR code", e);
            // A null result reaches the client as a Setup without an image, while the secret is
            // still returned.
            return null;
        }
    }

    /**
     * The response body is the message key, not text, so the client looks up the wording itself.
     */
    private BadRequestException bad(String key) {
        return new BadRequestException(Response.status(Response.Status.BAD_REQUEST).entity(key).build());
    }
}
