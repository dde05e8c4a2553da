/*
 * Keeps users' custom reports and stored queries in one properties file in the report directory,
 * with one group of keys per generated identifier. Every public method is synchronized on the
 * single instance and reads the whole file afresh through load, so nothing is cached between
 * calls. Changes edit the loaded Properties through write or remove and then rewrite the entire
 * file with store. Reports and queries share the file and are told apart by isQuery, and changes
 * are allowed only after canChange accepts the caller as owner or administrator.
 */
package org.renrovo.server.reporting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.reporting.GenericReport;
import org.renrovo.core.reporting.ReportDefinition;

/**
 * Custom (personalized) reports are built on the generic report templates, but only use a
 * subset of the fields. Each custom report keeps the name of the template it is based on.
 * <br>
 * This class stores the reports which users saved in saved_reports.properties in the report directory.
 * <br>
 * Per report the properties are stored with a unique identifier key.
 * <code>
 *      7de7ff9b-901b-4eaa-9b73-921b5b81a40e.base=Generic-List.jasper 
 *      7de7ff9b-901b-4eaa-9b73-921b5b81a40e.module=1
 *      7de7ff9b-901b-4eaa-9b73-921b5b81a40e.name=My report
 *      7de7ff9b-901b-4eaa-9b73-921b5b81a40e.fields=1,2,3,52,155,510
 * </code>
 */
public class CustomReportStore {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(CustomReportStore.class.getName());
    
    /**
     * Longer names are cut to their first 100 characters by both save and saveQuery.
     */
    private static final int MAX_NAME_LENGTH = 100;
    
    /**
     * Eager singleton; the private constructor leaves getInstance as the only way to reach the
     * store.
     */
    private static final CustomReportStore instance = new CustomReportStore();
    
    public static CustomReportStore getInstance() {
        return instance;
    }

    private CustomReportStore() {}

    /**
     * A snapshot of the reports which can be offered to the given user.
     * A user gets the reports which someone shared with all, in addition to her own.
     * An administrator may change all of them.
     */
    public synchronized List<ReportDefinition> getReports(String user, boolean admin, int module) {
        List<ReportDefinition> reports = new ArrayList<>();
        
        for (ReportDefinition report : getAll()) {
            // A report is offered when it belongs to the module and is either shared or owned by
            // the user, with the owner compared ignoring case.
            if (report.getModule() == module && (report.isShared() || report.getOwner().equalsIgnoreCase(user))) {
                // Overrides the true set by read, so a non-administrator can edit only her own
                // reports.
                report.setEditable(canChange(report, user, admin));
                reports.add(report);
            }
        }
        
        return reports;
    }

    /** Every report which is stored, without the queries. */
    public synchronized List<ReportDefinition> getAll() {
        return read(false);
    }
    
    /** Every query which is stored. */
    public synchronized List<ReportDefinition> getQueries() {
        return read(true);
    }
    
    /**
     * With queries true only stored queries come back; otherwise only reports whose module
     * DcModules still knows, so reports of a removed module disappear without being deleted.
     */
    private List<ReportDefinition> read(boolean queries) {
        Properties p = load();
        List<ReportDefinition> reports = new ArrayList<>();
        
        for (String key : p.stringPropertyNames()) {
            // Each stored entry has exactly one name key, so it is used to find the identifiers.
            if (!key.endsWith(".name"))
                continue;
            
            // Strips the suffix to get the identifier, e.g. "abc.name" gives "abc".
            ReportDefinition report = read(p, key.substring(0, key.length() - ".name".length()));
            if (report != null 
                    && report.isQuery() == queries
                    && (queries || DcModules.get(report.getModule()) != null)) {
                report.setEditable(true);
                reports.add(report);
            }
        }
        
        // Sorted by name ignoring case, e.g. "alpha" comes before "Beta".
        reports.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return reports;
    }
    
    /** The stored report information; null if it can not be found. */
    public synchronized ReportDefinition get(String user, boolean admin, int module, String reportName) {
        // Searches only the reports visible to this user, matching getReportName case-sensitively.
        for (ReportDefinition report : getReports(user, admin, module)) {
            if (report.getReportName().equals(reportName))
                return report;
        }
        
        return null;
    }
    
    /**
     * Stores the definition of a new custom report, or the changes to an existing report of its owner.
     * The report is based on a template and refers to a module and a set of fields.
     */
    public synchronized ReportDefinition save(String user, boolean admin, ReportDefinition definition) 
            throws IOException {
        DcModule module = DcModules.get(definition.getModule());
        // A null name becomes empty and is therefore rejected below.
        String name = definition.getName() == null ? "" : definition.getName().trim();
        
        if (module == null || name.isEmpty()
                || (!"Generic-List.jasper".equals(definition.getBase())
                    && !"Generic-Details.jasper".equals(definition.getBase())))
            throw new IllegalStateException("The report is not valid");

        Properties p = load();
        
        ReportDefinition existing = null;
        // A definition with an id is a change: the stored entry must exist, the caller must be
        // allowed to change it, and its module and template must stay the same.
        if (definition.getId() != null) {
            existing = read(p, definition.getId());
            if (existing == null 
                    || !canChange(existing, user, admin)
                    || existing.getModule() != definition.getModule()
                    || !existing.getBase().equals(definition.getBase()))
                throw new IllegalStateException("The report cannot be changed");
        }

        // New reports get a random UUID, which becomes the key prefix in the file.
        String id = existing != null ? existing.getId() : UUID.randomUUID().toString();
        definition.setId(id);
        definition.setName(name.length() > MAX_NAME_LENGTH ? name.substring(0, MAX_NAME_LENGTH) : name);
        // On a change the stored owner and shared flag are kept, so save can never share a report;
        // a new report is private to the saving user.
        definition.setOwner(existing != null ? existing.getOwner() : user);
        definition.setShared(existing != null && existing.isShared());
        definition.setEditable(true);
        
        // An unrecognised color, or #2F3E4E, is cleared so that write stores no color key.
        if (!GenericReport.isColor(definition.getColor()) || "#2F3E4E".equalsIgnoreCase(definition.getColor()))
            definition.setColor(null);
        
        // write drops the entry's old keys first, so removed fields or color leave nothing behind.
        write(p, definition);
        store(p);
        
        return definition;
    }
    
    /**
     * Stores a query under the given name. A stored query with the same name is replaced,
     * and the user becomes its owner.
     */
    public synchronized ReportDefinition saveQuery(String user, String name, String query)
            throws IOException {
        
        String title = name == null ? "" : name.trim();
        if (title.isEmpty())
            throw new IllegalStateException("The report is not valid");
        
        if (title.length() > MAX_NAME_LENGTH)
            title = title.substring(0, MAX_NAME_LENGTH);
        
        Properties p = load();
        
        String id = null;
        // Reads the file a second time, separately from p; if several queries match the name
        // ignoring case, the last one found is replaced.
        for (ReportDefinition report : getQueries()) {
            if (report.getName().equalsIgnoreCase(title)) {
                id = report.getId();
            }
        }
        
        ReportDefinition definition = new ReportDefinition(-1, "Query");
        definition.setId(id != null ? id : UUID.randomUUID().toString());
        definition.setName(title);
        // The caller becomes owner even when replacing another user's query of the same name.
        definition.setOwner(user);
        definition.setQuery(query);
        definition.setEditable(true);
        
        write(p, definition);
        store(p);
        
        return definition;
    }

    /** Removes the report from the store. */
    public synchronized void delete(String user, boolean admin, String id) throws IOException {
        Properties p = load();
        
        ReportDefinition report = read(p, id);
        // Queries can be removed only by administrators, even by their owner.
        if (report == null || !canChange(report, user, admin) || (report.isQuery() && !admin))
            throw new IllegalStateException("The report cannot be removed");
        
        remove(p, id);
        store(p);
    }
    
    /** Defines whether the report is available to everybody, or only to the owner. */
    public synchronized void setShared(String id, boolean shared) throws IOException {
        // Checks no user or rights; it only refuses unknown identifiers and queries.
        Properties p = load();
        
        ReportDefinition report = read(p, id);
        if (report == null)
            throw new IllegalStateException("The report does not exist");
        
        if (report.isQuery())
            throw new IllegalStateException("A query report is only available to administrators");
        
        report.setShared(shared);
        write(p, report);
        store(p);
    }
    
    private static boolean canChange(ReportDefinition report, String user, boolean admin) {
        // An administrator may change any report, others only those whose owner matches ignoring
        // case.
        return admin || report.getOwner().equalsIgnoreCase(user);
    }
    
    /**
     * Returns null when no name key exists or the module is not a number; e.g. a missing module
     * key defaults to "", parseInt throws, and the entry is logged and skipped.
     */
    private ReportDefinition read(Properties p, String id) {
        String name = p.getProperty(id + ".name");
        if (name == null)
            return null;
        
        try {
            ReportDefinition report = new ReportDefinition(Integer.parseInt(p.getProperty(id + ".module", "").trim()), p.getProperty(id + ".base"));
            
            report.setId(id);
            report.setName(name);
            report.setOwner(p.getProperty(id + ".owner", ""));
            report.setShared(Boolean.parseBoolean(p.getProperty(id + ".shared")));
            report.setColor(p.getProperty(id + ".color"));
            report.setPictures(ReportDefinition.pictures(p.getProperty(id + ".pictures")));
            report.setFields(ReportDefinition.split(p.getProperty(id + ".fields")));
            report.setChildFields(ReportDefinition.split(p.getProperty(id + ".children")));
            report.setEditionFields(ReportDefinition.split(p.getProperty(id + ".editions")));
            report.setQuery(p.getProperty(id + ".query"));
            
            return report;
        } catch (NumberFormatException nfe) {
            logger.error("The saved report " + id + " could not be read", nfe);
            return null;
        }
    }
    
    private void write(Properties p, ReportDefinition report) {
        String id = report.getId();
        // Clearing all keys of the identifier first makes the written set exactly the current
        // definition.
        remove(p, id);
        
        p.setProperty(id + ".name", report.getName());
        p.setProperty(id + ".module", String.valueOf(report.getModule()));
        p.setProperty(id + ".base", report.getBase());
        p.setProperty(id + ".owner", report.getOwner());
        p.setProperty(id + ".shared", String.valueOf(report.isShared()));
        
        // The picture count is always written, unlike color and query, which are written only when
        // set.
        p.setProperty(id + ".pictures", String.valueOf(report.getPictures()));
        p.setProperty(id + ".fields", ReportDefinition.join(report.getFields()));
        p.setProperty(id + ".children", ReportDefinition.join(report.getChildFields()));
        p.setProperty(id + ".editions", ReportDefinition.join(report.getEditionFields()));
        
        if (report.getColor() != null)
            p.setProperty(id + ".color", report.getColor());
        
        if (report.getQuery() != null)
            p.setProperty(id + ".query", report.getQuery());
    }
    
    /**
     * Matching the identifier plus a dot leaves other identifiers that merely start with the same
     * text untouched. stringPropertyNames returns a set that is not backed by p, so removing keys
     * during the loop is allowed.
     */
    private void remove(Properties p, String id) {
        for (String key : p.stringPropertyNames()) {
            if (key.startsWith(id + ".")) {
                p.remove(key);
            }
        }
    }
    
    private static File getFile() {
        return new File(DcConfig.getInstance().getReportDir(), "saved_reports.properties");
    }
    
    /**
     * A missing file yields empty properties, so the first save creates it. A read error throws
     * instead of returning empty properties, which a following store would write over every saved
     * report.
     */
    private Properties load() {
        Properties p = new Properties();
        
        File file = getFile();
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                p.load(is);
            } catch (IOException e) {
                logger.error("The saved reports could not be read", e);
                throw new IllegalStateException("The saved reports could not be read");
            }
        }
        
        return p;
    }
    
    private void store(Properties p) throws IOException {
        // FileOutputStream truncates the file, and the full property set is written back each
        // time.
        try (OutputStream os = new FileOutputStream(getFile())) {
            p.store(os, "The reports which users have saved");
        }
    }
}
