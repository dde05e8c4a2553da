/*
 * Lending and returning books to persons, through the started server.
 */
package org.renrovo.server.loans;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.renrovo.server.TestServer.adminToken;
import static org.renrovo.server.TestServer.call;

import java.net.http.HttpResponse;
import java.time.LocalDate;
import java.util.Date;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.Loan;
import org.renrovo.server.TestServer;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Each test makes its own books, so a loan made in one test cannot block another; the two persons
 * are shared by all the tests.
 */
class LoansTest {

    /**
     * Computed once when the class loads, so a run that crosses midnight would compare against the
     * day before.
     */
    static final String TODAY = LocalDate.now().toString();
    static String ann;
    static String bob;

    @BeforeAll
    static void start() throws Exception {
        TestServer.start();
        // Items of module 56 are the persons that loans point to.
        ann = save(56, "Loans Ann");
        bob = save(56, "Loans Bob");
    }

    /**
     * Makes an item with field 150 set to the name; setIDs runs before saving so that the returned
     * ID is the one stored.
     */
    static String save(int moduleIdx, String name) throws Exception {
        DcObject dco = DcModules.get(moduleIdx).getItem();
        dco.setValue(150, name);
        dco.setIDs();
        DcConfig.getInstance().getConnector().saveItem(dco);
        return dco.getID();
    }

    /**
     * Sends to a path under the book module's loans as the administrator; an empty path reaches
     * the endpoints that take several items.
     */
    static HttpResponse<String> post(String path, String json) throws Exception {
        return call("POST", "/loans/51/" + path, adminToken(), json);
    }

    /**
     * Fails with the response body as the message, so a refusal shows its text, and otherwise
     * returns the parsed object.
     */
    static JsonObject ok(HttpResponse<String> response) {
        assertEquals(200, response.statusCode(), response.body());
        return JsonParser.parseString(response.body()).getAsJsonObject();
    }

    /**
     * Builds the lend request; a null due leaves the key out, which means a loan without a due
     * date.
     */
    static String lend(String person, String start, String due) {
        return "{\"personID\":\"" + person + "\",\"start\":\"" + start + "\"" + (due == null ? "" : ",\"due\":\"" + due + "\"") + "}";
    }

    @Test
    void lendAnItemAndReturnIt() throws Exception {
        String book = save(51, "Loans Hamlet");
        // The persons list holds every person made so far, matched here by name.
        assertTrue(call("GET", "/loans/persons", adminToken(), null).body().contains("\"name\":\"Loans Ann\""));
        assertTrue(ok(call("GET", "/loans/51/" + book, adminToken(), null)).get("available").getAsBoolean());

        // The lend response is the book's new status, and "current" is the open loan.
        JsonObject current = ok(post(book + "/lend", lend(ann, "2026-01-02", "2026-01-20"))).getAsJsonObject("current");
        assertEquals("Loans Ann", current.get("personName").getAsString());
        assertEquals("2026-01-20", current.get("due").getAsString());

        // Returning closes the current loan and moves it into the history, where it is entry 0.
        JsonObject status = ok(post(book + "/return", "{\"end\":\"2026-02-01\"}"));
        assertTrue(status.get("available").getAsBoolean());
        assertEquals("2026-02-01", status.getAsJsonArray("history").get(0).getAsJsonObject().get("end").getAsString());
    }

    @Test
    void changeTheNoteTheDueDateAndAnEndedLoan() throws Exception {
        String book = save(51, "Loans Emma");
        // The loan's ID, which note, due and edit need in order to find it.
        String loan = ok(post(book + "/lend", lend(ann, "2026-01-02", null))).getAsJsonObject("current").get("id").getAsString();

        // The stored note comes back trimmed.
        assertEquals("careful", ok(post(book + "/note", "{\"loanID\":\"" + loan + "\",\"note\":\" careful \"}"))
                .getAsJsonObject("current").get("note").getAsString());
        assertEquals("2030-01-01", ok(post(book + "/due", "{\"loanID\":\"" + loan + "\",\"due\":\"2030-01-01\"}"))
                .getAsJsonObject("current").get("due").getAsString());
        // Edit only works on ended loans, so while this loan is open it is refused with a
        // plain-text body.
        assertEquals("The loan has not ended", post(book + "/edit", lend(bob, "2026-01-02", null)
                .replace("}", ",\"end\":\"2026-01-03\",\"loanID\":\"" + loan + "\"}")).body());

        ok(post(book + "/return", "{\"end\":\"2026-02-01\"}"));
        // After the return, the due date is closed to change, and edit is now allowed: it changes
        // the person and both dates of the ended loan in the history.
        assertEquals("The loan has ended", post(book + "/due", "{\"loanID\":\"" + loan + "\",\"due\":\"2030-01-01\"}").body());
        JsonObject edited = ok(post(book + "/edit", "{\"loanID\":\"" + loan + "\",\"personID\":\"" + bob
                + "\",\"start\":\"2026-01-05\",\"end\":\"2026-02-10\"}")).getAsJsonArray("history").get(0).getAsJsonObject();
        assertEquals("Loans Bob", edited.get("personName").getAsString());
        assertEquals("2026-02-10", edited.get("end").getAsString());
    }

    @Test
    void lendAndReturnSeveral() throws Exception {
        String a = save(51, "Loans Odyssey");
        String b = save(51, "Loans Walden");
        // Four IDs for two books: the first book appears twice and "missing" matches no item.
        JsonObject lent = ok(post("lend", "{\"itemIDs\":[\"" + a + "\",\"" + b + "\",\"" + a + "\",\"missing\"],\"personID\":\""
                + bob + "\",\"start\":\"2026-03-01\"}"));
        // Only two loans are made, so the repeated ID does not lend the book twice, and the
        // unknown ID is skipped with the reason "missing".
        assertEquals(2, lent.getAsJsonArray("done").size());
        assertEquals("missing", lent.getAsJsonArray("skipped").get(0).getAsJsonObject().get("reason").getAsString());
        // A book that is already out is skipped with "lent" and not lent to a second person.
        assertEquals("lent", ok(post("lend", "{\"itemIDs\":[\"" + a + "\"],\"personID\":\"" + ann + "\",\"start\":\"2026-03-02\"}"))
                .getAsJsonArray("skipped").get(0).getAsJsonObject().get("reason").getAsString());

        // An end date before the loan's start is skipped with "date" and leaves the loan open, so
        // both books can be returned next.
        assertEquals("date", ok(post("return", "{\"itemIDs\":[\"" + a + "\"],\"end\":\"2026-02-01\"}"))
                .getAsJsonArray("skipped").get(0).getAsJsonObject().get("reason").getAsString());
        assertEquals(2, ok(post("return", "{\"itemIDs\":[\"" + a + "\",\"" + b + "\"],\"end\":\"2026-03-05\"}")).getAsJsonArray("done").size());
        // Returning a book that is no longer out is skipped with "available".
        assertEquals("available", ok(post("return", "{\"itemIDs\":[\"" + b + "\"],\"end\":\"2026-03-06\"}"))
                .getAsJsonArray("skipped").get(0).getAsJsonObject().get("reason").getAsString());
    }

    @Test
    void overviewShowsWhatIsOutAndWhatIsOverdue() throws Exception {
        // A person of its own, so the overview filtered by this person holds only these two loans.
        String person = save(56, "Loans Carl");
        String late = save(51, "Loans Late");
        String onTime = save(51, "Loans On time");
        // Started 10 days ago and due 3 days ago, so it is overdue by 3 days; the other loan is
        // due today and is not overdue.
        ok(post(late + "/lend", lend(person, LocalDate.now().minusDays(10).toString(), LocalDate.now().minusDays(3).toString())));
        ok(post(onTime + "/lend", lend(person, TODAY, TODAY)));

        JsonArray out = JsonParser.parseString(call("GET", "/loans/overview?personID=" + person, adminToken(), null).body()).getAsJsonArray();
        assertEquals(2, out.size());
        // The overdue loan is listed first, with days holding 3, the number of days past its due
        // date.
        assertEquals("Loans Late", out.get(0).getAsJsonObject().get("itemName").getAsString());
        assertEquals("overdue", out.get(0).getAsJsonObject().get("state").getAsString());
        assertEquals(3, out.get(0).getAsJsonObject().get("days").getAsLong());
        assertEquals("lent", out.get(1).getAsJsonObject().get("state").getAsString());

        JsonArray overdue = JsonParser.parseString(call("GET", "/loans/overview?onlyOverdue=true&personID=" + person, adminToken(), null).body()).getAsJsonArray();
        assertEquals(1, overdue.size());
        // Both loans are still open, so the history for this person is empty.
        assertEquals("[]", call("GET", "/loans/overview?type=history&personID=" + person, adminToken(), null).body());
    }

    @Test
    void lendingTwiceToNoPersonOrReturningWhatIsNotLentIsRefused() throws Exception {
        String book = save(51, "Loans Twice");
        // A book that is not out cannot be returned.
        assertEquals("The item has not been lent", post(book + "/return", "{\"end\":\"2026-02-01\"}").body());
        // A missing personID and an ID that matches no person are both refused with the same
        // message key.
        assertEquals("msgSelectPerson", post(book + "/lend", "{\"start\":\"2026-01-02\"}").body());
        assertEquals("msgSelectPerson", post(book + "/lend", lend("nobody", "2026-01-02", null)).body());
        // The due date is one day before the start, so the loan is refused.
        assertEquals("msgDueDateBeforeStartDate", post(book + "/lend", lend(ann, "2026-01-02", "2026-01-01")).body());

        ok(post(book + "/lend", lend(ann, "2026-01-02", null)));
        assertEquals("The item has been lent already", post(book + "/lend", lend(bob, "2026-01-03", null)).body());
        // The end date is before the loan's start, so the return is refused and the book stays
        // out.
        assertEquals("msgEndDateMustBeAfterStartDate", post(book + "/return", "{\"end\":\"2026-01-01\"}").body());
        // Module 16000 cannot lend, and the GET of its status is refused with a message.
        assertEquals("Items of this module cannot be lent", call("GET", "/loans/16000/" + book, adminToken(), null).body());
    }

    @Test
    void usersWithoutTheLoanRightOrTheModuleAreRefused() throws Exception {
        String book = save(51, "Loans Rights");
        // The fields of module 51 that the second user is given, sent with the Loan plugin
        // authorized.
        String fields = "[{\"fieldIdx\":150},{\"fieldIdx\":1},{\"fieldIdx\":2},{\"fieldIdx\":3},{\"fieldIdx\":4},{\"fieldIdx\":5},"
                + "{\"fieldIdx\":6},{\"fieldIdx\":7},{\"fieldIdx\":206},{\"fieldIdx\":300}]";
        // This user is made without the Loan right.
        TestServer.createUser("loansnoright", "Loans-2026", false, null);
        assertEquals(200, call("POST", "/users", adminToken(), "{\"loginname\":\"loansnobooks\",\"password\":\"Loans-2026\",\"admin\":false,"
                + "\"plugins\":[{\"key\":\"Loan\",\"authorized\":true}],\"modules\":[{\"moduleIdx\":51,\"fields\":" + fields + "}]}").statusCode());

        String noRight = TestServer.login("loansnoright", "Loans-2026");
        // Without the right, the status can still be read but does not show who has the book.
        HttpResponse<String> status = call("GET", "/loans/51/" + book, noRight, null);
        assertEquals(200, status.statusCode());
        assertFalse(status.body().contains("Loans Ann"));
        assertEquals(403, call("POST", "/loans/51/" + book + "/lend", noRight, lend(ann, TODAY, null)).statusCode());
        assertEquals(403, call("GET", "/loans/persons", noRight, null).statusCode());
        assertEquals(403, call("GET", "/loans/overview", noRight, null).statusCode());

        String noBooks = TestServer.login("loansnobooks", "Loans-2026");
        // Even with the Loan plugin and these fields of module 51, lending is refused.
        assertEquals(403, call("POST", "/loans/51/" + book + "/lend", noBooks, lend(ann, TODAY, null)).statusCode());
        // The administrator lends the book; the overview for the second user does not list it.
        ok(post(book + "/lend", lend(ann, TODAY, null)));
        assertFalse(call("GET", "/loans/overview", noBooks, null).body().contains(book));
        // Without a token the call gets 401, not 403.
        assertEquals(401, call("GET", "/loans/51/" + book, null, null).statusCode());
    }

    @Test
    void overdueCountsFromTheDayAfterTheDueDateAndEndsWithTheReturn() {
        Loan loan = new Loan();
        // Field 1 is the start and field 5 the due date: started 10 days ago and due today, the
        // loan is not overdue yet and has 0 days left.
        loan.setValue(1, date(-10));
        loan.setValue(5, date(0));
        assertFalse(loan.isOverdue());
        assertEquals(0, loan.getDaysTillDueDate());
        assertEquals(10, loan.getDaysLoaned());

        // Due yesterday makes it overdue, with -1 days left.
        loan.setValue(5, date(-1));
        assertTrue(loan.isOverdue());
        assertEquals(-1, loan.getDaysTillDueDate());

        // Field 2 is the end: once the loan is ended it is no longer overdue, and the days loaned
        // run from start to end, 10 minus 2, giving 8.
        loan.setValue(2, date(-2));
        assertFalse(loan.isOverdue());
        assertEquals(8, loan.getDaysLoaned());

        // Without a due date there is no count of days left.
        loan.setValue(5, null);
        assertNull(loan.getDaysTillDueDate());
    }

    static Date date(int days) {
        // The date at midnight of today plus the given days, so the loans above count whole days.
        return java.sql.Date.valueOf(LocalDate.now().plusDays(days));
    }
}
