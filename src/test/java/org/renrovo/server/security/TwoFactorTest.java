/*
 * Two-factor authentication and the QR code reader, through the started server, and the TOTP
 * rules they rest on.
 */
package org.renrovo.server.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renrovo.server.TestServer.adminToken;
import static org.renrovo.server.TestServer.call;
import static org.renrovo.server.TestServer.login;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.server.TestServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Runs against the shared started server. The two-factor scenario follows one user through setup,
 * login, recovery and switch-off, and each step depends on the state the step before it left
 * behind, so the steps must keep their order.
 */
class TwoFactorTest {

    /**
     * The setup, recovery-code, forget-devices and disable calls all check this password. A wrong
     * one at setup gets 400.
     */
    static final String PASSWORD = "Second-Factor-2026";

    /**
     * Starts the shared server once, before any test of this class runs.
     */
    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Asserts the status and shows the body when it differs. The body is parsed into an object
     * only for a 200 whose body starts with a brace, so any other status, or a plain-text 200
     * body, returns null.
     */
    static JsonObject post(String path, String token, String json, int status) throws Exception {
        HttpResponse<String> response = call("POST", path, token, json);
        assertEquals(status, response.statusCode(), response.body());
        return status == 200 && response.body().startsWith("{") ? JsonParser.parseString(response.body()).getAsJsonObject() : null;
    }

    /**
     * The extra text is spliced in after the password member, so each caller's extra must begin
     * with a comma or be empty. Status and body come back joined by a space, so one assertEquals
     * can cover both.
     */
    static String logIn(String extra) throws Exception {
        HttpResponse<String> response = call("POST", "/login", null, "{\"username\":\"twofactor\",\"password\":\"" + PASSWORD + "\"" + extra + "}");
        return response.statusCode() + " " + response.body();
    }

    /**
     * Counts whole 30-second steps since the epoch. For example, 59000 ms divided by 30000 is step
     * 1.
     */
    static long now() {
        return System.currentTimeMillis() / 30000;
    }

    @Test
    void twoFactorIsSetUpUsedAndSwitchedOff() throws Exception {
        // The returned id is needed later for the administrator's per-user delete route.
        String id = TestServer.createUser("twofactor", PASSWORD, false, null);
        String token = login("twofactor", PASSWORD);
        assertEquals("{\"enabled\":false,\"recoveryCodesLeft\":0,\"trustedDevices\":0}", call("GET", "/twofactor", token, null).body());

        // Setup returns the secret, but two-factor stays off until enable confirms a code made
        // from that secret.
        post("/twofactor/setup", token, "{\"password\":\"wrong-2026\"}", 400);
        String secret = post("/twofactor/setup", token, "{\"password\":\"" + PASSWORD + "\"}", 200).get("secret").getAsString();
        // A wrong code is answered with its message key as the plain body.
        assertEquals("msgTwoFactorCodeIncorrect", call("POST", "/twofactor/enable", token, "{\"code\":\"000000\"}").body());
        // A correct current code switches two-factor on and returns ten one-time recovery codes.
        JsonArray codes = post("/twofactor/enable", token, "{\"code\":\"" + Totp.getCode(secret, now()) + "\"}", 200).getAsJsonArray("codes");
        assertEquals(10, codes.size());

        assertEquals("401 A verification code is required", logIn(""));
        // A code from the next step is still accepted. With trustDevice the reply carries a
        // deviceToken, and substring(4) drops the leading "200 ".
        JsonObject session = JsonParser.parseString(logIn(",\"code\":\"" + Totp.getCode(secret, now() + 1) + "\",\"trustDevice\":true").substring(4)).getAsJsonObject();
        String device = session.get("deviceToken").getAsString();
        // A remembered device token replaces the code, and an unknown token is refused.
        assertTrue(logIn(",\"deviceToken\":\"" + device + "\"").startsWith("200"));
        assertTrue(logIn(",\"deviceToken\":\"made-up\"").startsWith("401"));

        // A recovery code is spent on first use, so the same code fails the second time.
        String recovery = codes.get(0).getAsString();
        assertTrue(logIn(",\"code\":\"" + recovery + "\"").startsWith("200"));
        assertEquals("401 msgCodeNotValid", logIn(",\"code\":\"" + recovery + "\""));

        // Renewing needs the password plus a second factor, here another recovery code. The old
        // set is then dead, which the refused codes.get(2) shows.
        JsonArray renewed = post("/twofactor/recoverycodes", token, "{\"password\":\"" + PASSWORD + "\",\"code\":\"" + codes.get(1).getAsString() + "\"}", 200).getAsJsonArray("codes");
        assertNotEquals(codes, renewed);
        assertEquals("401 msgCodeNotValid", logIn(",\"code\":\"" + codes.get(2).getAsString() + "\""));

        // Revokes remembered devices, so the token from earlier needs a code again.
        post("/twofactor/forgetdevices", token, "{\"password\":\"" + PASSWORD + "\"}", 200);
        assertEquals("401 A verification code is required", logIn(",\"deviceToken\":\"" + device + "\""));

        // A renewed recovery code serves as the second factor for switching off.
        post("/twofactor/disable", token, "{\"password\":\"" + PASSWORD + "\",\"code\":\"" + renewed.get(0).getAsString() + "\"}", 200);
        assertTrue(logIn("").startsWith("200"));

        // an administrator switches it off for a user
        secret = post("/twofactor/setup", token, "{\"password\":\"" + PASSWORD + "\"}", 200).get("secret").getAsString();
        // Switches it back on so the administrator route has something to clear.
        post("/twofactor/enable", token, "{\"code\":\"" + Totp.getCode(secret, now()) + "\"}", 200);
        // The user's own token is refused on the administrator route. The administrator gets 204,
        // and the password alone then works.
        assertEquals(403, call("DELETE", "/users/" + id + "/twofactor", token, null).statusCode());
        assertEquals(204, call("DELETE", "/users/" + id + "/twofactor", adminToken(), null).statusCode());
        assertTrue(logIn("").startsWith("200"));
    }

    /**
     * findStep returns the step a code belongs to, or -1. Its third argument is the last step
     * already used, and codes at or before that step are refused.
     */
    @Test
    void totpWindowAndReplay() {
        // RFC 6238's SHA-1 test secret "12345678901234567890" at 59 seconds (step 1)
        assertEquals("287082", Totp.getCode("GEZDGNBVGY3TQOJQGEZDGNBVGY3TQOJQ", 1));

        String secret = Totp.generateSecret();
        long now = now();
        // Codes one step back and one step ahead are within the window. Only a lower bound on the
        // step found is asserted.
        assertTrue(Totp.findStep(secret, Totp.getCode(secret, now - 1), -1) >= now - 2);
        assertTrue(Totp.findStep(secret, Totp.getCode(secret, now + 1), -1) >= now);
        // Three steps ahead is outside the window.
        assertEquals(-1, Totp.findStep(secret, Totp.getCode(secret, now + 3), -1));
        // The same code, with its own step recorded as already used, is refused as a replay.
        assertEquals(-1, Totp.findStep(secret, Totp.getCode(secret, now + 1), now + 1));
    }

    @Test
    void qrCodeHoldsTheAddress() throws Exception {
        String token = adminToken();
        String url = "https://example.org/books?id=42";
        // The address goes in as a URL-encoded query parameter.
        HttpResponse<String> response = call("GET", "/reader/qrcode?url=" + URLEncoder.encode(url, StandardCharsets.UTF_8), token, null);
        String image = JsonParser.parseString(response.body()).getAsJsonObject().get("image").getAsString();

        // Everything up to the first comma is dropped before Base64 decoding. With no comma,
        // indexOf gives -1 and the whole string is decoded.
        BufferedImage png = ImageIO.read(new ByteArrayInputStream(Base64.getDecoder().decode(image.substring(image.indexOf(',') + 1))));
        // getRGB fills packed ARGB values row by row with a scan width of the image width, which
        // is the layout RGBLuminanceSource reads.
        int[] pixels = png.getRGB(0, 0, png.getWidth(), png.getHeight(), null, 0, png.getWidth());
        assertEquals(url, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(png.getWidth(), png.getHeight(), pixels)))).getText());

        // An empty address and an ftp address are both refused with 400.
        assertEquals(400, call("GET", "/reader/qrcode?url=", token, null).statusCode());
        assertEquals(400, call("GET", "/reader/qrcode?url=ftp%3A%2F%2Fexample.org", token, null).statusCode());
    }
}
