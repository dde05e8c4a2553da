/*
 * The reports through the started server (a module's reports, saved and query reports, the
 * fields, making, cancelling and opening a report, uploading a design), then the rules they rest
 * on: read-only SQL, download tokens used once, and the report stores.
 */
package org.renrovo.server.reporting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renrovo.server.TestServer.adminToken;
import static org.renrovo.server.TestServer.call;

import java.io.File;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.reporting.ReportDefinition;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.response.ServerSQLResponse;
import org.renrovo.server.TestServer;
import org.renrovo.server.db.ReadOnlySql;
import org.renrovo.server.security.DownloadTokens;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/**
 * Tests the /report endpoints over HTTP, then calls ReadOnlySql, DownloadTokens, CustomReportStore
 * and ReportFieldStore directly in this process. All books are saved in module 51 under titles
 * that start with "ReportsTest".
 */
class ReportsTest {

    /**
     * A user made directly, with the admin flag set. It is passed to the ReadOnlySql calls, which
     * take a user rather than a session token.
     */
    static final SecuredUser ADMIN = new SecuredUser("admin", true);

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
    }

    /**
     * Field 150 takes the title, field 2 the year and field 300 another book's ID, or null for
     * none. The book is saved through the connector as a new item, and its ID is returned so that
     * later books can point at it.
     */
    static String saveBook(String title, Long year, String parent) throws Exception {
        DcObject dco = DcModules.get(51).getItem();
        dco.setValue(150, title);
        dco.setValue(2, year);
        dco.setValue(300, parent);
        dco.setNew(true);
        DcConfig.getInstance().getConnector().saveItem(dco);
        return dco.getID();
    }

    /**
     * Fails on any status other than the expected one, with the body as the message, and only then
     * parses the body.
     */
    static JsonElement json(HttpResponse<String> response, int status) {
        assertEquals(status, response.statusCode(), response.body());
        return JsonParser.parseString(response.body());
    }

    /**
     * Maps a JSON array of report objects to their "name" members, in order.
     */
    static List<String> names(JsonElement reports) {
        return reports.getAsJsonArray().asList().stream().map(r -> r.getAsJsonObject().get("name").getAsString()).toList();
    }

    /**
     * The design is sent as raw octet-stream bytes rather than JSON, so this builds its own
     * request with the administrator token. The file name goes at the end of the module 51 path.
     */
    static HttpResponse<String> upload(String name, String source) throws Exception {
        return HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.apiPort() + "/renrovo-api/report/module/51/" + name))
                .header("Authorization", adminToken()).header("Content-Type", "application/octet-stream")
                .POST(HttpRequest.BodyPublishers.ofString(source)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /**
     * The name and the query are put into the JSON unescaped, so they must contain no quotes.
     */
    static String report(String name, String query) {
        return "{\"report\":\"" + name + "\",\"search\":{\"query\":\"" + query + "\"}}";
    }

    /**
     * Polls the status every 100 ms, up to 600 times (about a minute), and returns the first state
     * other than "running". If time runs out it returns "running", which makes the caller's
     * equality check fail.
     */
    static String waitForReport(String token) throws Exception {
        for (int i = 0; i < 600; i++) {
            String state = json(call("GET", "/report/status", token, null), 200).getAsJsonObject().get("state").getAsString();
            if (!"running".equals(state))
                return state;
            Thread.sleep(100);
        }
        return "running";
    }

    @Test
    void moduleReportsUploadedDesignsAndManage() throws Exception {
        // The built-in list and details reports are offered for module 51.
        assertTrue(names(json(call("GET", "/report/module/51", adminToken(), null), 200)).containsAll(List.of("Generic-List.jasper", "Generic-Details.jasper")));

        // The list report's design source is uploaded under a new name. The answer lists the
        // compiled name with the .jasper extension.
        String source = new String(ReportsTest.class.getResourceAsStream("/org/renrovo/core/reporting/Generic-List.jrxml").readAllBytes());
        assertTrue(names(json(upload("ReportsTest.jrxml", source), 200)).contains("ReportsTest.jasper"));
        assertTrue(names(json(call("GET", "/report/manage", adminToken(), null), 200)).contains("ReportsTest.jasper"));
        // A file name that does not end in .jrxml is refused, and so is a body that is not a valid
        // design.
        assertEquals(400, upload("ReportsTest.txt", source).statusCode());
        assertEquals(400, upload("Broken.jrxml", "not a design").statusCode());

        // Deleting answers with the updated list, which no longer holds the report. A second
        // delete of the same report gives 404.
        assertFalse(names(json(call("DELETE", "/report/module/51/ReportsTest.jasper", adminToken(), null), 200)).contains("ReportsTest.jasper"));
        assertEquals(404, call("DELETE", "/report/module/51/ReportsTest.jasper", adminToken(), null).statusCode());
    }

    @Test
    void customReportsAreSavedSharedAndDeleted() throws Exception {
        TestServer.createUser("reportsreader", "Reader-Pass-2026x", false, null);
        String reader = TestServer.login("reportsreader", "Reader-Pass-2026x");

        // The name in the answer is the generated ID, used in every later path; the given name
        // comes back as the title.
        JsonObject saved = json(call("POST", "/report/custom/51", adminToken(),
                "{\"base\":\"Generic-List.jasper\",\"name\":\"ReportsTest titles\",\"fields\":[150,2]}"), 200).getAsJsonObject();
        String id = saved.get("name").getAsString();
        assertEquals("ReportsTest titles", saved.get("title").getAsString());
        // A base other than Generic-List.jasper is refused here.
        assertEquals(400, call("POST", "/report/custom/51", adminToken(), "{\"base\":\"Other.jasper\",\"name\":\"x\"}").statusCode());

        // An unshared report is hidden from other users. Only the administrator can share it, and
        // once shared the reader sees it.
        assertFalse(names(json(call("GET", "/report/module/51", reader, null), 200)).contains(id));
        assertEquals(403, call("PUT", "/report/custom/" + id + "/shared/true", reader, null).statusCode());
        assertEquals(204, call("PUT", "/report/custom/" + id + "/shared/true", adminToken(), null).statusCode());
        assertTrue(names(json(call("GET", "/report/module/51", reader, null), 200)).contains(id));
        // The reader's attempt to delete is refused with 400.
        assertEquals(400, call("DELETE", "/report/custom/" + id, reader, null).statusCode());

        assertEquals(204, call("DELETE", "/report/custom/" + id, adminToken(), null).statusCode());
        assertFalse(names(json(call("GET", "/report/module/51", adminToken(), null), 200)).contains(id));
    }

    @Test
    void queryReportsRunAndExportButNeverWrite() throws Exception {
        saveBook("ReportsTest sql", 1999L, null);
        // Both queries are saved directly in the store. The store accepts the DELETE; it is
        // refused only when run.
        String read = CustomReportStore.getInstance().saveQuery("admin", "ReportsTest read", "SELECT TITLE, YEAR FROM BOOK WHERE TITLE = 'ReportsTest sql'").getId();
        String write = CustomReportStore.getInstance().saveQuery("admin", "ReportsTest write", "DELETE FROM BOOK").getId();
        assertTrue(names(json(call("GET", "/report/query", adminToken(), null), 200)).contains(read));

        JsonObject result = json(call("POST", "/report/query/" + read, adminToken(), null), 200).getAsJsonObject();
        // Columns and rows come back as JSON strings, so the year is "1999", not a number.
        assertEquals("[\"TITLE\",\"YEAR\"]", result.get("columns").toString());
        assertEquals("[[\"ReportsTest sql\",\"1999\"]]", result.get("rows").toString());
        // The CSV export ends each line, the header included, with CRLF.
        assertEquals("TITLE,YEAR\r\nReportsTest sql,1999\r\n", call("GET", "/report/query/" + read + "/csv", adminToken(), null).body());

        // The book count is read before and after the refused runs. An equal count shows the
        // DELETE did not run.
        String count = call("POST", "/items/51/count", adminToken(), "{}").body();
        assertEquals(400, call("POST", "/report/query/" + write, adminToken(), null).statusCode());
        assertEquals(400, call("GET", "/report/query/" + write + "/csv", adminToken(), null).statusCode());
        assertEquals(count, call("POST", "/items/51/count", adminToken(), "{}").body());
        // An unknown query ID gives 404.
        assertEquals(404, call("POST", "/report/query/unknown", adminToken(), null).statusCode());
    }

    @Test
    void reportFieldsAreReadAndChanged() throws Exception {
        String fields = "/report/module/51/Generic-List.jasper/fields";
        // Before any change the list report has eight selected fields.
        assertEquals(8, json(call("GET", fields, adminToken(), null), 200).getAsJsonObject().get("selected").getAsJsonArray().size());

        // The unknown field 12345 is dropped, and the others keep the order given, 2 then 150. The
        // change is stored, as the next read shows.
        JsonObject changed = json(call("PUT", fields, adminToken(), "{\"fields\":[2,150,12345],\"color\":\"#aa3300\",\"pictures\":1}"), 200).getAsJsonObject();
        assertEquals("[2,150]", changed.get("selected").toString());
        assertEquals("#aa3300", changed.get("color").getAsString());
        assertEquals("[2,150]", json(call("GET", fields, adminToken(), null), 200).getAsJsonObject().get("selected").toString());
        assertEquals(404, call("GET", "/report/module/51/Unknown.jasper/fields", adminToken(), null).statusCode());
        // An empty body is accepted.
        assertEquals(200, call("PUT", fields, adminToken(), "{}").statusCode());
    }

    @Test
    void reportIsMadeAndOpenedOnceWithItsToken() throws Exception {
        // Part Two gets the first book's ID as its parent.
        String first = saveBook("ReportsTest Arrakis", 1965L, null);
        saveBook("ReportsTest Emma", 1815L, null);
        saveBook("ReportsTest Part Two", 1969L, first);
        String token = adminToken();

        // A search that matches no book is refused with 400. "ReportsTest " with its trailing
        // space matches the three books, and the report is accepted with 202 and made in the
        // background.
        assertEquals(400, call("POST", "/report/module/51", token, report("Generic-Details.jasper", "ReportsTest nothing")).statusCode());
        assertEquals(202, call("POST", "/report/module/51", token, report("Generic-Details.jasper", "ReportsTest ")).statusCode());
        assertEquals("finished", waitForReport(token));

        // The body of the answer is a download token for the finished report.
        String download = call("POST", "/report/token", token, null).body();
        // The PDF is fetched with only the token in the query string and no Authorization header.
        HttpResponse<byte[]> pdf = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + TestServer.apiPort()
                + "/renrovo-api/report/open?token=" + download)).build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, pdf.statusCode());
        PdfReader reader = new PdfReader(pdf.body());
        String text = new PdfTextExtractor(reader).getTextFromPage(1);
        // The first page holds the three titles, the year 1815 and the word "Parts".
        for (String title : new String[] {"ReportsTest Arrakis", "ReportsTest Emma", "ReportsTest Part Two", "1815", "Parts"})
            assertTrue(text.contains(title), text);

        // A used token and an unknown token both give 403. After the download no report is left to
        // fetch, so asking for another token gives 404.
        assertEquals(403, TestServer.get("http://127.0.0.1:" + TestServer.apiPort() + "/renrovo-api/report/open?token=" + download).statusCode());
        assertEquals(403, TestServer.get("http://127.0.0.1:" + TestServer.apiPort() + "/renrovo-api/report/open?token=made-up").statusCode());
        assertEquals(404, call("POST", "/report/token", token, null).statusCode());
    }

    @Test
    void runningReportIsCancelled() throws Exception {
        // 500 matching books make the report run long enough to be caught while still running.
        for (int i = 0; i < 500; i++)
            saveBook("ReportsTest item " + i, 1800L, null);
        String token = adminToken();

        assertEquals(202, call("POST", "/report/module/51", token, report("Generic-List.jasper", "ReportsTest item")).statusCode());
        // A second start during a running report gives 409.
        assertEquals(409, call("POST", "/report/module/51", token, report("Generic-List.jasper", "ReportsTest item")).statusCode());
        // Cancelling answers "cancelled" at once, the polled state stays "cancelled", and no
        // download token is handed out.
        assertEquals("cancelled", json(call("POST", "/report/cancel", token, null), 200).getAsJsonObject().get("state").getAsString());
        assertEquals("cancelled", waitForReport(token));
        assertEquals(404, call("POST", "/report/token", token, null).statusCode());
    }

    @Test
    void readOnlySqlRunsOnlyQueries() throws Exception {
        // Each statement comes back with an error set in the response rather than as a thrown
        // exception. The list includes a SCRIPT to a file and a switch of the session to
        // read-write.
        for (String sql : new String[] {"UPDATE BOOK SET YEAR = 1", "DROP TABLE BOOK", "SHUTDOWN", "CHECKPOINT", "SCRIPT '" + TestServer.data() + "/x.sql'",
                                        "SET SESSION CHARACTERISTICS AS TRANSACTION READ WRITE"})
            assertNotNull(ReadOnlySql.execute(ADMIN, "test", "test", sql, 10).getError(), sql);
        // The SCRIPT statement wrote no file.
        assertFalse(new File(TestServer.data().toFile(), "x.sql").exists());

        // With a limit of 2, the three rows come back as two, and the response is marked as
        // truncated.
        ServerSQLResponse response = ReadOnlySql.execute(ADMIN, "test", "test", "SELECT * FROM (VALUES (1), (2), (3)) AS T(N)", 2);
        assertEquals(2, response.getResult().getRowCount());
        assertTrue(response.isTruncated());

        File csv = File.createTempFile("reports", ".csv");
        // A value holding a comma or a quote is quoted, with inner quotes doubled: a,"b" becomes
        // "a,""b""". The header X,Y is quoted the same way, and NULL is written as an empty field.
        ReadOnlySql.export(ADMIN, "test", "test", "SELECT 'a,\"b\"' AS \"X,Y\", CAST(NULL AS VARCHAR(1)) AS Z FROM (VALUES (1))", csv);
        assertEquals("\"X,Y\",Z\r\n\"a,\"\"b\"\"\",\r\n", Files.readString(csv.toPath()));
        // Unlike execute, export throws IllegalStateException for a statement that writes.
        assertThrows(IllegalStateException.class, () -> ReadOnlySql.export(ADMIN, "test", "test", "DELETE FROM BOOK", csv));
    }

    @Test
    void downloadTokensAreUsedOnceInTheirOwnStore() {
        // The token is made in the reports store. The backups store does not know it, the reports
        // store hands it out once with its user, and a second consume gives null.
        String token = DownloadTokens.reports().create("a", "ann");
        assertNull(DownloadTokens.backups().consume(token));
        assertEquals("ann", DownloadTokens.reports().consume(token).getUser());
        assertNull(DownloadTokens.reports().consume(token));

        // A file token is bound to its file name. After one attempt with the wrong name, the right
        // name also gets null, so a failed attempt uses the token up.
        String named = DownloadTokens.files().create("a.pdf", "ann");
        assertNull(DownloadTokens.files().consume(named, "b.pdf"));
        assertNull(DownloadTokens.files().consume(named, "a.pdf"));
    }

    @Test
    void storesKeepTheirOwnersChoices() throws Exception {
        CustomReportStore store = CustomReportStore.getInstance();
        ReportDefinition report = new ReportDefinition(51, "Generic-Details.jasper");
        // The surrounding spaces are trimmed from the name. With the second argument false, the
        // colour set on the definition comes back as null.
        report.setName("  ReportsTest ann  ");
        report.setColor("#2f3e4e");
        ReportDefinition saved = store.save("ann", false, report);
        assertEquals("ReportsTest ann", saved.getName());
        assertNull(saved.getColor());

        ReportDefinition change = new ReportDefinition(51, "Generic-Details.jasper");
        // Another user saving under ann's ID throws, finds nothing with get, and cannot delete it.
        change.setId(saved.getId());
        change.setName("taken");
        assertThrows(IllegalStateException.class, () -> store.save("bea", false, change));
        assertNull(store.get("bea", false, 51, saved.getId()));
        assertThrows(IllegalStateException.class, () -> store.delete("bea", false, saved.getId()));

        String query = store.saveQuery("admin", "ReportsTest same", "SELECT 1 FROM (VALUES (1))").getId();
        // Saving a query under a name that differs only in case returns the same ID as before.
        assertEquals(query, store.saveQuery("admin", "reportstest SAME", "SELECT 2 FROM (VALUES (1))").getId());
        // A saved query cannot be shared, and deleting it as ann, who is not its owner, throws.
        assertThrows(IllegalStateException.class, () -> store.setShared(query, true));
        assertThrows(IllegalStateException.class, () -> store.delete("ann", false, query));

        SecuredUser ann = new SecuredUser("ann", false);
        ReportFieldStore fields = ReportFieldStore.getInstance();
        // The unknown field 99999 is dropped, so the stored edition fields are 2 and 150.
        fields.set(ann, 51, "Details-Editions", List.of(2, 99999, 150));
        fields.setPictures("ann", 51, "Generic-Details.jasper", 7);
        fields.setColor("ann", 51, "Generic-Details.jasper", "red");
        ReportDefinition layout = fields.getLayout("ann", 51, "Generic-Details.jasper");
        assertEquals("2,150", ReportDefinition.join(layout.getEditionFields()));
        // A requested picture count of 7 is read back as 4, and the colour "red" is not kept.
        assertEquals(4, layout.getPictures());
        assertNull(layout.getColor());
        // Setting the "Details-Children" fields throws for this layout.
        assertThrows(IllegalStateException.class, () -> fields.set(ann, 51, "Details-Children", List.of(150)));
    }
}
