/*
 * Exposes REST endpoints to lend an item, return it, change a loan's note, due date or finished
 * record, and to lend or return many items in one call. It also lists loans for a status view and
 * an overview. Every endpoint starts from the authorization header: check() or getAuthorizedUser()
 * resolves the user, and the Loan permission is required for changes, for the person list and for
 * the overview. Single-item writes validate the request, change the Loan record, persist it
 * through save(), and then return getStatus() so the client gets the refreshed state. Dates travel
 * as yyyy-MM-dd strings in both directions through parse() and format().
 */
package org.renrovo.server.web.api.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DefaultValue;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renrovo.core.DcConfig;
import org.renrovo.core.data.DataFilter;
import org.renrovo.core.data.DataFilterEntry;
import org.renrovo.core.data.Operator;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.Loan;
import org.renrovo.core.objects.helpers.Container;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.Connector;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.server.web.api.manager.ReferenceManager;
import org.renrovo.server.web.api.model.Reference;

/**
 * Lenen en terugnemen van items via de web api, plus het leenoverzicht.
 * Wijzigen vereist het Loan recht; per module wordt de toegang gecontroleerd
 * en alleen modules waarvan items uitgeleend kunnen worden zijn toegestaan.
 */
@Path("/loans")
public class LoanService extends RenroVoApiService {

    private static final transient DcLogger logger = 
        DcLogManager.getInstance().getLogger(LoanService.class.getName());
    
    /**
     * Permission name required for every change, for the person list and for the overview;
     * read-only status calls skip it.
     */
    private static final String PERMISSION = "Loan";
    /**
     * Shared by parse() and format(), so a date sent back by the client parses to the same day it
     * was shown as.
     */
    private static final String DATE_FORMAT = "yyyy-MM-dd";
    
    /**
     * Flat JSON view of one loan record built by toInfo(); dates are yyyy-MM-dd strings, or null
     * when the record has no such date.
     */
    public static class LoanInfo {
        @JsonProperty("id") public String id;
        @JsonProperty("personID") public String personID;
        @JsonProperty("personName") public String personName;
        @JsonProperty("start") public String start;
        @JsonProperty("end") public String end;
        @JsonProperty("due") public String due;
        @JsonProperty("note") public String note;
        @JsonProperty("overdue") public boolean overdue;
    }

    /**
     * Describes a lent container that holds the item, so the client can tell why an available item
     * still cannot be lent on its own.
     */
    public static class LentContainer {
        @JsonProperty("id") public String id;
        @JsonProperty("name") public String name;
        @JsonProperty("personName") public String personName;
        @JsonProperty("start") public String start;
        @JsonProperty("due") public String due;
        @JsonProperty("overdue") public boolean overdue;
    }

    /**
     * Response of getStatus() and of every single-item write; history and persons start as empty
     * lists, so they serialize as [] rather than null.
     */
    public static class LoanStatus {
        @JsonProperty("available") public boolean available;
        @JsonProperty("current") public LoanInfo current;
        @JsonProperty("lentContainer") public LentContainer lentContainer;
        @JsonProperty("history") public List<LoanInfo> history = new ArrayList<>();
        @JsonProperty("persons") public List<Reference> persons = new ArrayList<>();
    }

    /**
     * Request body for the single-item endpoints. Each endpoint reads only the fields it needs,
     * and loanID selects the record for the note, due-date and edit calls.
     */
    public static class LoanRequest {
        public String personID;
        public String start;
        public String due;
        public String end;
        public String note;
        public String loanID;
        
        public String getPersonID() {return personID;}
        public String getStart() {return start;}
        public String getDue() {return due;}
        public String getEnd() {return end;}
        public String getNote() {return note;}
        public String getLoanID() {return loanID;}
    }
    
    /**
     * Returns the exception instead of throwing it, so callers write "throw badRequest(...)". The
     * message goes out as a plain-text 400 body.
     */
    private WebApplicationException badRequest(String message) {
        return new WebApplicationException(Response
                .status(Response.Status.BAD_REQUEST)
                .entity(message)
                .type(MediaType.TEXT_PLAIN)
                .build());
    }

    /* Auth + module + permission check. */
    private SecuredUser check(String token, int moduleIdx, boolean change) {
        // Authentication and module access are checked before the module lookup. A missing module
        // or one whose items cannot be lent gives 400, and the Loan permission is enforced only
        // when change is true, as it is for every write.
        SecuredUser su = getAuthorizedUser(token);
        checkModuleAccess(su, moduleIdx, false);
        
        DcModule module = DcModules.get(moduleIdx);
        if (module == null || !module.canBeLend()) {
            throw badRequest("Items of this module cannot be lent");
        }
        
        if (change)
            checkPermission(su, PERMISSION);
        
        return su;
    }
    
    /**
     * Any value that is not a Date, null included, yields null, so absent dates come out as JSON
     * null rather than as text.
     */
    private String format(Object date) {
        return date instanceof java.util.Date ? 
                new SimpleDateFormat(DATE_FORMAT).format((java.util.Date) date) : null;
    }
    
    /* Leeg = null (geen datum). Ongeldig = 400, geen 500. */
    private java.util.Date parse(String date) {
        // An empty or missing value means "no date" and is not an error; each caller decides
        // whether that date is required.
        if (CoreUtilities.isEmpty(date)) return null;
        
        try {
            // SimpleDateFormat is not thread-safe, so each call builds its own instance instead of
            // sharing one across request threads.
            SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
            // With non-lenient parsing a month of 13 or a day of 32 becomes a 400 instead of
            // rolling over into a later date.
            format.setLenient(false);
            // Input longer than 10 characters is cut to its first 10, so a value with a time part
            // appended is read by its yyyy-MM-dd prefix alone.
            return format.parse(date.length() > 10 ? date.substring(0, 10) : date);
        } catch (ParseException e) {
            throw badRequest("msgEnterDate");
        }
    }
    
    private String name(String personID) {
        if (CoreUtilities.isEmpty(personID)) return null;
        
        // Looks the person up in the same module that getPersons() lists. A null result for an
        // unknown ID is what the lend and edit endpoints use to reject the person.
        DcObject person = DcConfig.getInstance().getConnector().getItem(
                56, personID);
        return person != null ? person.toString() : null;
    }
    
    /**
     * Copies the loan's record fields into a LoanInfo and resolves the person's display name with
     * one lookup per call.
     */
    private LoanInfo toInfo(DcObject loan) {
        LoanInfo info = new LoanInfo();
        info.id = loan.getID();
        info.personID = (String) loan.getValue(3);
        info.personName = name(info.personID);
        info.start = format(loan.getValue(1));
        info.end = format(loan.getValue(2));
        info.due = format(loan.getValue(5));
        info.note = (String) loan.getValue(7);
        // Overdue is set only when the record really is a Loan; any other DcObject reports false.
        info.overdue = loan instanceof Loan && ((Loan) loan).isOverdue();
        return info;
    }
    
    @GET
    @Path("/persons")
    @Produces(MediaType.APPLICATION_JSON)
    public List<Reference> getPersons(@HeaderParam("authorization") String token) {
        // Needs the Loan permission but no module check, because the list does not depend on any
        // module.
        SecuredUser su = getAuthorizedUser(token);
        checkPermission(su, PERMISSION);
        return ReferenceManager.getInstance().getReferences(56, -1);
    }
    
    /* Zit het item in een uitgeleende container? */
    private LentContainer getLentContainer(int moduleIdx, String itemID) {
        // Reloads the item and asks Loan for a lent container holding it. When there is one, that
        // container's current loan supplies the person and dates shown for the item.
        Connector connector = DcConfig.getInstance().getConnector();
        DcObject item = connector.getItem(moduleIdx, itemID);
        Container container = Loan.getLentContainer(item);
        if (container == null) return null;
        
        Loan loan = connector.getCurrentLoan(container.getID());
        LoanInfo info = toInfo(loan);
        
        LentContainer lent = new LentContainer();
        lent.id = container.getID();
        lent.name = container.toString();
        lent.personName = info.personName;
        lent.start = info.start;
        lent.due = info.due;
        lent.overdue = info.overdue;
        return lent;
    }
    
    @GET
    @Path("/{moduleIdx}/{itemID}")
    @Produces(MediaType.APPLICATION_JSON)
    public LoanStatus getStatus(@HeaderParam("authorization") String token,
            @PathParam("moduleIdx") int moduleIdx, @PathParam("itemID") String itemID) {
        // Read-only call, so only authentication, module access and the lendable check apply, with
        // no Loan permission.
        SecuredUser su = check(token, moduleIdx, false);
        checkID(itemID);

        Connector connector = DcConfig.getInstance().getConnector();
        
        LoanStatus status = new LoanStatus();
        // getCurrentLoan is used without a null check here and throughout the class; availability
        // is decided by the returned Loan for this item ID.
        Loan current = connector.getCurrentLoan(itemID);
        status.available = current.isAvailable(itemID);
        
        // Current loan details are filled only for a lent item whose current loan has a stored ID.
        // An available item instead gets a lookup for a lent container holding it.
        if (!status.available && current.getID() != null) {
            status.current = toInfo(current);
        } else if (status.available) {
            /* Een beschikbaar item kan toch in een uitgeleende container zitten. */
            status.lentContainer = getLentContainer(moduleIdx, itemID);
        }
        
        // Only records with field 2 set, which toInfo reports as the end date, count as history;
        // the open loan is shown separately as current.
        for (DcObject loan : connector.getLoans(itemID)) {
            /* Enkel afgeronde leningen horen bij de geschiedenis. */
            if (loan.getValue(2) != null)
                status.history.add(toInfo(loan));
        }
        

        // yyyy-MM-dd strings compare in date order, so comparing b to a lists the newest start
        // first. A null start becomes the text "null", and because 'n' sorts after any digit, such
        // loans come first.
        Collections.sort(status.history,
                (a, b) -> String.valueOf(b.start).compareTo(String.valueOf(a.start)));
        // The person list is sent with every status to a user with the Loan permission, the same
        // right getPersons() asks, so the client can fill its borrower picker without a separate call.
        if (su.isAuthorized(PERMISSION))
            status.persons.addAll(ReferenceManager.getInstance().getReferences(56, -1));
        
        return status;
    }
    
    @POST
    @Path("/{moduleIdx}/{itemID}/lend")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LoanStatus lend(@HeaderParam("authorization") String token,
            @PathParam("moduleIdx") int moduleIdx, @PathParam("itemID") String itemID,
            LoanRequest request) {
        // Writing requires the Loan permission through check(..., true); the user is kept for the
        // log line.
        SecuredUser su = check(token, moduleIdx, true);
        checkID(itemID);
        
        // Both dates are parsed before anything else, so a malformed date gives 400 even if the
        // person is also missing.
        java.util.Date start = parse(request.start);
        java.util.Date due = parse(request.due);
        
        // The person must be given and must resolve through name(); an ID that points to nothing
        // is rejected in the same way as an empty one.
        if (CoreUtilities.isEmpty(request.personID) || name(request.personID) == null)
            throw badRequest("msgSelectPerson");
        
        // Kijk na of de validatie oké is
        if (start == null) throw badRequest("msgEnterDate");
        // A due date on the start day passes, because before() is strict; only a due date earlier
        // than the start is refused.
        if (due != null && due.before(start)) throw badRequest("msgDueDateBeforeStartDate");
        
        Connector connector = DcConfig.getInstance().getConnector();
        DcObject item = connector.getItem(moduleIdx, itemID);
        if (item == null) throw badRequest("The item does not exist");
        
        // The current loan serves both as the availability check and as the record that gets
        // filled in and saved below.
        Loan loan = connector.getCurrentLoan(itemID);
        if (!loan.isAvailable(itemID)) throw badRequest("The item has been lent already");
        
        /* Een item in een uitgeleende container kan niet apart uitgeleend worden. */
        if (Loan.getLentContainer(item) != null) 
            throw badRequest("msgItemInLentContainer");
        
        // Field 4 links the record to the item and field 1 holds the start, matching what toInfo
        // reads back. A blank note is stored as null and any other note is trimmed.
        loan.setValue(4, itemID);
        loan.setValue(1, start);
        loan.setValue(3, request.personID);
        loan.setValue(5, due);
        loan.setValue(7, 
                CoreUtilities.isEmpty(request.note) ? null : request.note.trim());
        
        // save() turns a failed or refused save into a 400, so the log line and status refresh run
        // only after a successful save.
        save(loan);
        logger.info("Item " + itemID + " has been lent to " + request.personID + " (by user [" + su.getUsername() + "])");
        // Calling getStatus() checks authorization a second time and returns the same shape as a
        // plain status request.
        return getStatus(token, moduleIdx, itemID);
    }
    
    @POST
    @Path("/{moduleIdx}/{itemID}/return")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LoanStatus giveBack(@HeaderParam("authorization") String token,
            @PathParam("moduleIdx") int moduleIdx, @PathParam("itemID") String itemID,
            LoanRequest request) {
        // Returning needs the Loan permission just as lending does.
        SecuredUser su = check(token, moduleIdx, true);
        checkID(itemID);
       
        // The return date is required; the start date is checked against it below, once the loan
        // is known.
        java.util.Date end = parse(request.end);
        if (end == null) throw badRequest("msgEnterReturnDate");
        
        Connector connector = DcConfig.getInstance().getConnector();
        Loan loan = connector.getCurrentLoan(itemID);
        
        // An item with no stored current loan, or one that already counts as available, cannot be
        // returned, which stops a loan from being closed twice.
        if (loan.getID() == null || loan.isAvailable(itemID))
            throw badRequest("The item has not been lent");
        
        java.util.Date start = (java.util.Date) loan.getValue(1);
        // A return on the start day is allowed; only an end date strictly before the start is
        // refused. A loan with no start skips this check.
        if (start != null && start.compareTo(end) > 0)
            throw badRequest("msgEndDateMustBeAfterStartDate");
        
        loan.setValue(4, itemID);
        loan.setValue(2, end);
        
        // A note that is absent leaves the existing note alone, an empty note clears it, and any
        // other note replaces it trimmed.
        if (request.note != null) {
            loan.setValue(7, 
                    CoreUtilities.isEmpty(request.note) ? null : request.note.trim());
        }
        
        save(loan);
        logger.info("Item " + itemID + " has been returned (by user [" + su.getUsername() + "])");
        return getStatus(token, moduleIdx, itemID);
    }
    
    @POST
    @Path("/{moduleIdx}/{itemID}/note")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LoanStatus changeNote(@HeaderParam("authorization") String token,
            @PathParam("moduleIdx") int moduleIdx, @PathParam("itemID") String itemID,
            LoanRequest request) {
        check(token, moduleIdx, true);
        checkID(itemID);
        
        Connector connector = DcConfig.getInstance().getConnector();
        // The loan is looked up among this item's own loans, so a loanID that belongs to another
        // item, or a missing loanID, ends in "does not exist".
        for (DcObject loan : connector.getLoans(itemID)) {
            if (loan.getID() != null && loan.getID().equals(request.loanID)) {
                loan.setValue(7, 
                        CoreUtilities.isEmpty(request.note) ? null : request.note.trim());
                save(loan);
                return getStatus(token, moduleIdx, itemID);
            }
        }
            
        throw badRequest("The loan does not exist");
    }
    
    @POST
    @Path("/{moduleIdx}/{itemID}/due")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LoanStatus changeDueDate(@HeaderParam("authorization") String token,
            @PathParam("moduleIdx") int moduleIdx, @PathParam("itemID") String itemID,
            LoanRequest request) {
        check(token, moduleIdx, true);
        checkID(itemID);
        
        // An empty due value parses to null and so clears the due date instead of being rejected.
        java.util.Date due = parse(request.due);
        
        Connector connector = DcConfig.getInstance().getConnector();
        for (DcObject loan : connector.getLoans(itemID)) {
            if (loan.getID() != null && loan.getID().equals(request.loanID)) {
                // Only an open loan, one with no end in field 2, may have its due date changed;
                // finished loans go through editLoan().
                if (loan.getValue(2) != null) 
                    throw badRequest("The loan has ended");
                
                java.util.Date start = (java.util.Date) loan.getValue(1);
                if (due != null && start != null && due.before(start)) 
                    throw badRequest("msgDueDateBeforeStartDate");
                    
                // The note is always rewritten from the request here, so a client that wants to
                // keep it must send it again.
                loan.setValue(5, due);
                loan.setValue(7, 
                        CoreUtilities.isEmpty(request.note) ? null : request.note.trim());
                save(loan);
                
                return getStatus(token, moduleIdx, itemID);
            }
        }
            
        throw badRequest("The loan does not exist");
    }
    
    /* ============ Bulk lenen / terugnemen / leenwijziging ============ */
    
    public static class BulkRequest {
        /**
         * Starts as an empty list, so a body without itemIDs lends or returns nothing instead of
         * failing.
         */
        public List<String> itemIDs = new ArrayList<>();
        public String personID;
        public String start;
        public String due;
        public String end;
        public String note;
        
        public List<String> getItemIDs() {return itemIDs;}
        public String getPersonID() {return personID;}
        public String getStart() {return start;}
        public String getDue() {return due;}
        public String getEnd() {return end;}
        public String getNote() {return note;}
    }
    
    /**
     * One entry per item in a bulk result. The reason is null for done items; skipped ones carry
     * "missing", "lent", "container", "available" or "date", and missing ones have no name.
     */
    public static class BulkItem {
        @JsonProperty("itemID") public String itemID;
        @JsonProperty("itemName") public String itemName;
        @JsonProperty("reason") public String reason;
    }
    
    /**
     * Splits a bulk call into items that were changed and items that were skipped, so a partial
     * success still answers 200.
     */
    public static class BulkResult {
        @JsonProperty("done") public java.util.List<BulkItem> done = new ArrayList<>();
        @JsonProperty("skipped") public java.util.List<BulkItem> skipped = new ArrayList<>();
    }
    
    /* Zoekt de items op; ontbrekende worden overgeslagen, dubbelen eruit. */
    private java.util.List<DcObject> expand(int moduleIdx, List<String> itemIDs, BulkResult result) {
        // Keeps the request order and drops repeats by item ID; for IDs a, b, a only a and b are
        // processed.
        Connector connector = DcConfig.getInstance().getConnector();
        java.util.List<DcObject> items = new ArrayList<>();
        Set<String> added = new HashSet<>();
        for (String itemID : itemIDs) {
            // checkID runs on every ID before any lookup.
            checkID(itemID);
            
            DcObject item = connector.getItem(moduleIdx, itemID);
            // An ID with no item is reported as skipped with reason "missing" and is not handed to
            // the caller's loop.
            if (item == null) {
                BulkItem skipped = new BulkItem();
                skipped.itemID = itemID;
                skipped.reason = "missing";
                result.skipped.add(skipped);
                continue;
            }
            
            // Set.add returns false for an ID already seen, which is how duplicates are left out.
            if (added.add(item.getID()))
                items.add(item);
        }
        return items;
    }
    
    /**
     * Builds the per-item result row with the item's display name; pass null as the reason for
     * done items.
     */
    private BulkItem bulkItem(DcObject item, String reason) {
        BulkItem bulk = new BulkItem();
        bulk.itemID = item.getID();
        bulk.itemName = item.toString();
        bulk.reason = reason;
        return bulk;
    }
    
    @POST
    @Path("/{moduleIdx}/lend")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BulkResult lendItems(@HeaderParam("authorization") String token,
            @PathParam("moduleIdx") int moduleIdx, BulkRequest request) {
        // The dates, person and date order are checked once for the whole batch, so a bad request
        // is rejected before any item changes.
        SecuredUser su = check(token, moduleIdx, true);
        
        List<String> itemIDs = request.itemIDs;
        java.util.Date start = parse(request.start);
        java.util.Date due = parse(request.due);
        
        if (CoreUtilities.isEmpty(request.personID) || name(request.personID) == null)
            throw badRequest("msgSelectPerson");
        
        // Kijk na of de validatie oké is
        if (start == null) throw badRequest("msgEnterDate");
        if (due != null && due.before(start)) throw badRequest("msgDueDateBeforeStartDate");
        
        BulkResult result = new BulkResult();
        Connector connector = DcConfig.getInstance().getConnector();
        // Each item is checked on its own. Skipped items carry a reason, and the rest are saved
        // one by one, so a save failure throws out of the loop after the earlier items have
        // already been saved.
        for (DcObject item : expand(moduleIdx, itemIDs, result)) {
            Loan loan = connector.getCurrentLoan(item.getID());
            if (!loan.isAvailable(item.getID())) {
                result.skipped.add(bulkItem(item, "lent"));
                continue;
            }
            
            /* Een item in een uitgeleende container kan niet apart uitgeleend worden. */
            if (Loan.getLentContainer(item) != null) {
                result.skipped.add(bulkItem(item, "container"));
                continue;
            }
                
            loan.setValue(4, item.getID());
            loan.setValue(1, start);
            loan.setValue(3, request.personID);
            loan.setValue(5, due);
            loan.setValue(7,              
                    CoreUtilities.isEmpty(request.note) ? null : request.note.trim());
                    
            // Saves right away per item instead of collecting them, which is why done grows only
            // after each successful save.
            save(loan);
            result.done.add(bulkItem(item, null));
        }
        
        logger.info(result.done.size() + " items have been lent to " + request.personID +
                " (by user [" + su.getUsername() + "])");
        return result;
    }
    
    @POST
    @Path("/{moduleIdx}/return")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public BulkResult returnItems(@HeaderParam("authorization") String token,
            @PathParam("moduleIdx") int moduleIdx, BulkRequest request) {
        // The return date is checked once for the batch; a missing one rejects the whole call.
        SecuredUser su = check(token, moduleIdx, true);
        
        List<String> itemIDs = request.itemIDs;
        java.util.Date end = parse(request.end);
        if (end == null) throw badRequest("msgEnterReturnDate");
        
        BulkResult result = new BulkResult();
        Connector connector = DcConfig.getInstance().getConnector();
        for (DcObject item : expand(moduleIdx, itemIDs, result)) {
            Loan loan = connector.getCurrentLoan(item.getID());
            // Items that are not lent are skipped as "available" instead of failing the batch.
            if (loan.getID() == null || loan.isAvailable(item.getID())) {
                result.skipped.add(bulkItem(item, "available"));
                continue;
            }
            
            java.util.Date start = (java.util.Date) loan.getValue(1);
            // A loan that started after the given return date is skipped as "date", so one batch
            // can close some loans and keep others open.
            if (start != null && start.compareTo(end) > 0) {
                result.skipped.add(bulkItem(item, "date"));
                continue;
            }
                
            loan.setValue(4, item.getID());
            loan.setValue(2, end);
            
            // Unlike giveBack(), a blank note leaves the existing note as it is; only a non-blank
            // note is written.
            if (request.note != null && !request.note.trim().isEmpty())
                loan.setValue(7, request.note.trim());
                
            save(loan);
            result.done.add(bulkItem(item, null));
        }

        logger.info(result.done.size() + " items have been returned (by user [" + su.getUsername() + "])");
        return result;
    }
    
    @POST
    @Path("/{moduleIdx}/{itemID}/edit")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public LoanStatus editLoan(@HeaderParam("authorization") String token,
            @PathParam("moduleIdx") int moduleIdx, @PathParam("itemID") String itemID,
            LoanRequest request) {
        // Changes a finished loan as a whole: person, start, end, due date and note are all
        // replaced from the request.
        SecuredUser su = check(token, moduleIdx, true);
        checkID(itemID);
        
        java.util.Date start = parse(request.start);
        java.util.Date end = parse(request.end);
        java.util.Date due = parse(request.due);

        if (CoreUtilities.isEmpty(request.personID) || name(request.personID) == null)
            throw badRequest("msgSelectPerson");
        
        // Kijk na of de validatie oké is
        if (start == null) throw badRequest("msgEnterDate");
        if (end == null) throw badRequest("msgEnterReturnDate");
        // Start and end on the same day pass; only an end before the start fails. Because start
        // and end were required just above, neither is null here.
        if (start.compareTo(end) > 0) throw badRequest("msgEndDateMustBeAfterStartDate");
        if (due != null && due.before(start)) throw badRequest("msgDueDateBeforeStartDate");
        
        Connector connector = DcConfig.getInstance().getConnector();
        for (DcObject loan : connector.getLoans(itemID)) {
            if (loan.getID() != null && loan.getID().equals(request.loanID)) {
                // Only ended loans can be edited here; open loans change through the due-date,
                // note and return endpoints.
                if (loan.getValue(2) == null) 
                    throw badRequest("The loan has not ended");
                
                // The due date is written as given, so an empty due value clears it.
                loan.setValue(3, request.personID);
                loan.setValue(1, start);
                loan.setValue(2, end);
                loan.setValue(5, due);
                loan.setValue(7, 
                        CoreUtilities.isEmpty(request.note) ? null : request.note.trim());
                
                save(loan);
                logger.info("A loan of item " + itemID + " has been changed by user [" + su.getUsername() + "]");
                return getStatus(token, moduleIdx, itemID);
            }
        }
        
        throw badRequest("The loan does not exist");
    }
    
    
    /* ============ Leen overzicht (lents) ============ */
    /* Bron = Loan-objecten uit de database. */
    
    public static class OverviewRow {
        /**
         * One row of the overview, built from a loan record with the item's and person's display
         * names resolved.
         */
        @JsonProperty("loanID") public String loanID;
        @JsonProperty("moduleIdx") public int moduleIdx;
        @JsonProperty("moduleName") public String moduleName;
        @JsonProperty("itemID") public String itemID;
        @JsonProperty("itemName") public String itemName;
        @JsonProperty("personID") public String personID;
        @JsonProperty("personName") public String personName;
        @JsonProperty("start") public String start;
        @JsonProperty("end") public String end;
        @JsonProperty("due") public String due;
        /**
         * Set from the return date first, then from the loan's overdue check, as done in the row
         * loop below.
         */
        @JsonProperty("state") public String state; // lent, overdue, returned
        @JsonProperty("days") public Long days;     // getDaysLoaned / abs(daysTillDueDate)
        @JsonProperty("note") public String note;
    }
    
    @GET
    @Path("/overview")
    @Produces(MediaType.APPLICATION_JSON)
    public java.util.List<OverviewRow> getOverview(@HeaderParam("authorization") String token,
            @QueryParam("type") @DefaultValue("current") String type,
            @QueryParam("personID") String personID,
            @QueryParam("onlyOverdue") boolean onlyOverdue,
            @QueryParam("dueFrom") String dueFrom,
            @QueryParam("dueTo") String dueTo,
            @QueryParam("startFrom") String startFrom,
            @QueryParam("startTo") String startTo) {
        // Needs the Loan permission only; module access is checked per row further down, so rows
        // from modules the user may not see are left out.
        SecuredUser su = getAuthorizedUser(token);
        checkPermission(su, PERMISSION);

        // All four bounds are optional; an empty value adds no condition and a malformed one gives
        // 400.
        java.util.Date dueFromDate = parse(dueFrom);
        java.util.Date dueToDate = parse(dueTo);
        java.util.Date startFromDate = parse(startFrom);
        java.util.Date startToDate = parse(startTo);

        DataFilter df = new DataFilter(66);
        
        // Filteren op retourDatum - inlenen tussen de 2 datums
        if (dueFromDate != null) df.addEntry(new DataFilterEntry("And", 66, 5, Operator.AFTER, dueFromDate));
        // The upper due bound is added only when there is no lower bound or when it lies after the
        // lower bound; an equal or earlier upper bound is dropped and the lower bound alone
        // applies.
        if (dueToDate != null && (dueFromDate == null || dueToDate.after(dueFromDate))) df.addEntry(new DataFilterEntry("And", 66, 5, Operator.BEFORE, dueToDate));

        // Filteren op opleendatum - uitlenen tussen de 2 datums
        if (startFromDate != null) df.addEntry(new DataFilterEntry("And", 66, 1, Operator.AFTER, startFromDate));
        // The start bounds follow the same rule as the due bounds above.
        if (startToDate != null && (startFromDate == null || startToDate.after(startFromDate))) df.addEntry(new DataFilterEntry("And", 66, 1, Operator.BEFORE, startToDate));
        
        // Filteren op type
        if ("current".equals(type))
            df.addEntry(new DataFilterEntry("And", 66, 2, Operator.IS_EMPTY, null));
        else if ("history".equals(type))
            df.addEntry(new DataFilterEntry("And", 66, 2, Operator.IS_FILLED, null));

        // Filteren op uitlener
        if (!CoreUtilities.isEmpty(personID))
            df.addEntry(new DataFilterEntry("And", 66, 3, Operator.EQUAL_TO, personID));
        
        // The persons map caches names for this request, so a person with many loans is looked up
        // only once.
        java.util.List<OverviewRow> rows = new ArrayList<>();
        Connector connector = DcConfig.getInstance().getConnector();

        java.util.Map<String, String> persons = new HashMap<>();
        for (DcObject o : connector.getItems(df)) {
            Loan loan = (Loan) o;
            java.util.Date end = (java.util.Date) loan.getValue(2);
            java.util.Date due = (java.util.Date) loan.getValue(5);
            
            // With onlyOverdue, a loan is kept only if it has a due date and was either returned
            // after that date or is still open and overdue. A loan returned on its due day counts
            // as on time.
            if (onlyOverdue && 
                (due == null || 
                 (end != null && !end.after(due)) ||
                 (end == null && !loan.isOverdue()))) {
                continue;
            }
            
            DcObject item = loan.getItem();
            // Rows whose item is gone, whose module cannot lend, or whose module the user may not
            // access are left out silently instead of failing the request.
            if (item == null || item.getModule() == null 
                             || !item.getModule().canBeLend()
                             || !isAllowed(su, item.getModuleIdx())) {
                continue;
            }
            
            OverviewRow row = new OverviewRow();
            row.loanID = loan.getID();
            row.moduleIdx = item.getModuleIdx();
            row.moduleName = item.getModule().getModuleResourceKey();
            row.itemID = item.getID();
            // The name comes from a fresh item lookup and falls back to the item attached to the
            // loan when that lookup finds nothing.
            DcObject full = connector.getItem(item.getModuleIdx(), item.getID());
            row.itemName = full != null ? full.toString() : item.toString();
            row.personID = (String) loan.getValue(3);
            if (row.personID != null && !persons.containsKey(row.personID))
                persons.put(row.personID, name(row.personID));
            row.personName = persons.get(row.personID);
            row.start = format(loan.getValue(1));
            row.end = format(end);
            row.due = format(due);
            row.note = (String) loan.getValue(7);

            // For an overdue loan the day count comes from the due date and is made positive with
            // abs. For an open loan that is not overdue it is the number of days lent, and a
            // returned loan has no count.
            if (end != null) {
                row.state = "returned";
            } else if (loan.isOverdue()) {
                row.state = "overdue";
                Long days = loan.getDaysTillDueDate();
                row.days = days == null ? null : Math.abs(days);
            } else {
                row.state = "lent";
                row.days = loan.getDaysLoaned();
            }
            
            rows.add(row);
        }
        
        // Sorteren op "wie moet als eerste iets terug brengen?"
        if ("current".equals(type)) {
            // A missing due date is replaced by "9999", which sorts after every yyyy-MM-dd string
            // with an earlier year, so loans without a due date come last.
            Collections.sort(rows, 
                    (a, b) -> String.valueOf(a.due == null ? "9999" : a.due)
                            .compareTo(String.valueOf(b.due == null ? "9999" : b.due)));
        } else {
            // History and any other type value sort by start date, newest first, in the same way
            // as getStatus().
            Collections.sort(rows, (a, b) -> String.valueOf(b.start).compareTo(String.valueOf(a.start)));
        }
        return rows;
    }
    
    /**
     * Turns the module access check into a boolean so the overview can skip a row instead of
     * failing the whole list.
     */
    private boolean isAllowed(SecuredUser su, int moduleIdx) {
        try {
            checkModuleAccess(su, moduleIdx, false);
            return true;
        } catch (ForbiddenException e) {
            return false;
        }
    }
    
    private void save(DcObject loan) {
        try {
            // A false result is turned into an exception so that it goes through the same handling
            // as a thrown error.
            if (!DcConfig.getInstance().getConnector().saveItem(loan))
                throw new IllegalStateException("The loan could not be saved");
        } catch (Exception e) {
            logger.error("The loan could not be saved", e);
            // Every save failure is logged and reaches the client as a 400 carrying the exception
            // message, or the exception text when there is no message.
            throw badRequest(e.getMessage() == null ? e.toString() : e.getMessage());
        }
    }
}
