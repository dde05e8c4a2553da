/*
 * Translates between the web API's filter model and the core DataFilter, and keeps each user's
 * saved filters in one XML file per user. getFields tells the client which fields and operators a
 * module offers. It uses the same getKind, isUsable and Operator.get checks that toDataFilter
 * applies to each submitted condition, so a filter built from that list passes validation. Saved
 * filters are read whole, changed in memory and written whole under one shared lock, so getSaved,
 * save and delete do not interleave on a file. Bad input raises IllegalArgumentException, mostly
 * carrying a message key such as msgEnterFilterValue.
 */
package org.renrovo.server.web.api.manager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.renrovo.core.DcConfig;
import org.renrovo.core.data.DataFilter;
import org.renrovo.core.data.DataFilterEntry;
import org.renrovo.core.data.DataFilters;
import org.renrovo.core.data.Operator;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.server.web.api.model.AdvancedFilter;

public class AdvancedFilters {
    
    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(AdvancedFilters.class.getName());
    
    // Guards the read-modify-write of the saved filter files
    private static final Object LOCK = new Object();
    
    /**
     * parseDate tries these in array order and the first that parses wins. Day and month may have
     * one or two digits, and the year-first form is tried before the day-first forms.
     */
    private static final DateTimeFormatter[] DATE_FORMATS = new DateTimeFormatter[] {
        DateTimeFormatter.ofPattern("uuuu-M-d"),
        DateTimeFormatter.ofPattern("d-M-uuuu"),
        DateTimeFormatter.ofPattern("d/M/uuuu"),
        DateTimeFormatter.ofPattern("d.M.uuuu")
    };
    
    private AdvancedFilters() {}
    
    /**
     * One filterable field as sent to the client. kind is one of the strings getKind returns, and
     * referencedModuleIdx stays -1 unless kind is "reference".
     */
    public static class FilterField {
        public int index;
        public String kind;
        public int referencedModuleIdx;
        public List<FilterOperator> operators = new ArrayList<>();
        
        public int getIndex() {
            return index;
        }
        
        public String getKind() {
            return kind;
        }
        
        public int getReferencedModuleIdx() {
            return referencedModuleIdx;
        }
        
        public List<FilterOperator> getOperators() {
            return operators;
        }
    }
    
    /**
     * needsValue tells the client whether the condition takes a value. It is the same flag
     * toDataFilter checks before it calls convert.
     */
    public static class FilterOperator {
        public int index;
        public boolean needsValue;
        
        public FilterOperator(int index, boolean needsValue) {
            this.index = index;
            this.needsValue = needsValue;
        }
        
        public int getIndex() {
            return index;
        }
        
        public boolean isNeedsValue() {
            return needsValue;
        }
    }
    
    /**
     * The fields of a module that can take part in an advanced filter, with the operators that make
     * sense for each field.
     */
    public static List<FilterField> getFields(SecuredUser su, int moduleIdx) {
        List<FilterField> result = new ArrayList<>();
        
        DcModule module = DcModules.get(moduleIdx);
        // An unknown module gives an empty list here, whereas toDataFilter throws for it.
        if (module == null) {
            return result;
        }
        
        for (DcField field : module.getFields()) {
            String kind = getKind(field);
            if (kind == null || !isUsable(su, field)) {
                continue;
            }
            
            FilterField ff = new FilterField();
            ff.index = field.getIndex();
            ff.kind = kind;
            ff.referencedModuleIdx = "reference".equals(kind) ? field.getReferenceIdx() : -1;
            
            // Operator.get(field, false) is also the call getOperator validates against, so this
            // list is exactly what toDataFilter will accept.
            for (Operator operator : Operator.get(field, false)) {
                ff.operators.add(new FilterOperator(operator.getIndex(), operator.needsValue()));
            }
            
            result.add(ff);
        }
        
        return result;
    }
    
    static boolean isUsable(SecuredUser su, DcField field) {
        // Shared by getFields and toDataFilter, so a field left out of the list is also rejected
        // in a submitted filter. A UI-only field passes only when its value type is 18, the type
        // convert wraps in a collection.
        return field.isSearchable()
                && field.isEnabled()
                && field.getIndex() != 0
                && field.getIndex() != 203
                && (!field.isUiOnly() || field.getValueType() == 18)
                && su.isAuthorized(field);
    }
    
    /**
     * The type of the field for filtering. Null if fields of this type cannot be filtered on.
     */
    static String getKind(DcField field) {
        // A value type code with no case here gives null, and the field is not filterable. Types 8
        // and 18 count as "reference" only when the field points to a module, that is, a reference
        // index above 0.
        switch (field.getValueType()) {
        case 3:
            return "boolean";
        case 1:
        case 16:
            return "number";
        case 20:
            return "decimal";
        case 11:
            return "date";
        case 22:
            return "datetime";
        case 8:
        case 18:
            // Only fields that reference a module can be filtered on
            return field.getReferenceIdx() > 0 ? "reference" : null;
        case 0:
            return "text";
        default:
            return null;
        }
    }

    /**
     * The web filter as DataFilter. When withDefault is set, the default filter of the module is
     * used as the base.
     */
    public static DataFilter toDataFilter(SecuredUser su, int moduleIdx, AdvancedFilter filter, boolean withDefault) {
        DcModule module = DcModules.get(moduleIdx);
        if (module == null) {
            throw new IllegalArgumentException("Unknown module");
        }

        // When withDefault is set, the conditions are added to whatever entries the module's
        // default filter already has. If the module has no default filter, a new empty filter is
        // used instead.
        DataFilter df = withDefault ? DataFilters.getDefaultDataFilter(moduleIdx) : null;
        df = df == null ? new DataFilter(moduleIdx) : df;
        if (filter.name != null) {
            df.setName(filter.name);
        }
        
        if (filter.conditions != null) {
            for (AdvancedFilter.Condition condition : filter.conditions) {
                DcField field = module.getField(condition.fieldIdx);
                // One unusable condition rejects the whole filter, so no partly built filter is
                // ever returned.
                if (field == null || getKind(field) == null || !isUsable(su, field)) {
                    throw new IllegalArgumentException("The field cannot be used in a filter");
                }
                
                Operator operator = getOperator(field, condition.operator);
                // Operators that take no value get null, and any value text sent with them is
                // ignored.
                Object value = operator.needsValue() ? convert(field, operator, condition.value) : null;
                
                // The or flag picks the link to the previous entry, e.g. or = true gives "Or",
                // otherwise "And".
                df.addEntry(new DataFilterEntry(condition.or ? "Or" : "And", field.getModule(), field.getIndex(), operator, value));
            }
        }
        
        // A non-numeric or unknown sort index leaves the order as it was, which is the default
        // filter's order when withDefault is set.
        if (!CoreUtilities.isEmpty(filter.sortFieldIdx)) {
            try {
                DcField sortField = module.getField(Integer.parseInt(filter.sortFieldIdx));
                if (sortField != null) {
                    df.setOrder(sortField);
                }
            } catch (NumberFormatException nfe) {
                // An invalid sort field is ignored
            }
        }
        
        // Any direction other than exactly "desc", including null, becomes ascending (0).
        df.setSortDirection("desc".equals(filter.sortDirection) ? 1 : 0);
        
        return df;
    }
    
    private static Operator getOperator(DcField field, int index) {
        // The index is matched only among this field's operators, so an index that exists for
        // another field type is rejected.
        for (Operator operator : Operator.get(field, false)) {
            if (operator.getIndex() == index) {
                return operator;
            }
        }
        throw new IllegalArgumentException("The operator cannot be used for this field");
    }
    
    private static Object convert(DcField field, Operator operator, String text) {
        // Blank text is rejected before any parsing, and surrounding spaces are trimmed.
        if (text == null || text.isBlank()) {
            throw new IllegalArgumentException("msgEnterFilterValue");
        }
        String value = text.trim();
        
        try {
            // The relative date operators take a number
            switch (operator) {
            case DAYS_BEFORE:
            case DAYS_AFTER:
            case MONTHS_AGO:
            case YEARS_AGO:
                return Long.valueOf(value);
            default:
                break;
            }
            
            switch (field.getValueType()) {
            case 1:
            case 16:
                return Long.valueOf(value);
            case 20:
                // A comma is accepted as decimal separator
                return Double.valueOf(value.replace(',', '.'));
            case 3:
                // Only "true" in any case, or "1", gives true. Any other text, such as "yes",
                // gives false rather than an error.
                return "true".equalsIgnoreCase(value) || "1".equals(value);
            case 11:
            case 22:
                return parseDate(value);
            case 8:
                // The text is taken as the ID of an item in the referenced module. For type 18
                // that single item is wrapped in a collection.
                return getItem(field, value);
            case 18:
                Collection<DcObject> items = new ArrayList<>();
                items.add(getItem(field, value));
                return items;
            default:
                return value;
            }
        } catch (NumberFormatException nfe) {
            // Parse failures in the number cases are turned into the same message key as other bad
            // values.
            throw new IllegalArgumentException("msgEnterFilterValue");
        }
    }
    
    private static DcObject getItem(DcField field, String id) {
        // Throws when the referenced module has no item with that ID.
        DcObject item = DcConfig.getInstance().getConnector().getItem(field.getReferenceIdx(), id);
        if (item == null) {
            throw new IllegalArgumentException("msgEnterFilterValue");
        }
        return item;
    }
    
    private static Date parseDate(String text) {
        // A value with a time part is parsed as an ISO date-time
        if (text.indexOf('T') > 0) {
            try {
                return Date.from(LocalDateTime.parse(text).atZone(ZoneId.systemDefault()).toInstant());
            } catch (DateTimeParseException dte) {
                throw new IllegalArgumentException("msgEnterFilterValue");
            }
        }
        
        for (DateTimeFormatter format : DATE_FORMATS) {
            try {
                // A plain date becomes the start of that day.
                return Date.from(LocalDate.parse(text, format).atStartOfDay(ZoneId.systemDefault()).toInstant());
            } catch (DateTimeParseException dte) {
                // Try the next format
            }
        }
        throw new IllegalArgumentException("msgEnterFilterValue");
    }
    
    /**
     * Converts a DataFilter into the web filter (eg. a filter built in the desktop client).
     */
    public static AdvancedFilter toWebFilter(DataFilter df) {
        // Works in the reverse direction from toDataFilter. The loop keeps only the first element
        // of a collection value, and an empty collection gives no value.
        AdvancedFilter filter = new AdvancedFilter();
        filter.name = df.getName();
        
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd");
        
        for (DataFilterEntry entry : df.getEntries()) {
            AdvancedFilter.Condition condition = new AdvancedFilter.Condition();
            condition.fieldIdx = entry.getField();
            condition.operator = entry.getOperator().getIndex();
            condition.or = entry.isOr();
            
            Object value = entry.getValue();
            if (value instanceof Collection<?>) {
                value = ((Collection<?>) value).isEmpty() ? null : ((Collection<?>) value).iterator().next();
            }
            
            // Items are sent as their ID, with their text as a label for display.
            if (value instanceof DcObject) {
                condition.value = ((DcObject) value).getID();
                condition.valueLabel = value.toString();
            } else if (value instanceof Date) {
                // Dates are written as yyyy-MM-dd, and a date with a time of day as an ISO date-time.
                LocalDateTime time = LocalDateTime.ofInstant(((Date) value).toInstant(), ZoneId.systemDefault());
                condition.value = time.toLocalTime().equals(LocalTime.MIDNIGHT) ? iso.format((Date) value) : time.toString();
            } else if (value != null) {
                condition.value = value.toString();
            }
            
            filter.conditions.add(condition);
        }
        
        // Only the first sort field is kept
        if (!df.getOrder().isEmpty()) {
            filter.sortFieldIdx = String.valueOf(df.getOrder().get(0).getIndex());
        }
        // Direction 1 becomes "desc" and anything else "asc", mirroring the mapping in
        // toDataFilter.
        filter.sortDirection = df.getSortDirection() == 1 ? "desc" : "asc";
        
        return filter;
    }
    
    private static File getFile(String user) {
        // The folder is created on first use.
        File dir = new File(DcConfig.getInstance().getApplicationSettingsDir(), "web_filters");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // The username is lowercased, and every character outside a-z, 0-9, underscore, dot and
        // hyphen becomes an underscore. For example "User Name@x" maps to "user_name_x.xml", so
        // different usernames can share one file.
        return new File(dir, user.toLowerCase().replaceAll("[^a-z0-9_.-]", "_") + ".xml");
    }
    
    /**
     * The saved filters of a user. A broken filter is left out instead of taking all the others with
     * it.
     */
    private static List<DataFilter> load(String user, boolean toChange) {
        List<DataFilter> filters = new ArrayList<>();
        
        File file = getFile(user);
        // A user with no file yet has no saved filters.
        if (!file.exists()) {
            return filters;
        }
        
        try {
            String xml = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            
            // Each pass cuts out the text from the first <FILTER> through the next </FILTER> end
            // tag, which is 9 characters long. It then drops everything up to that end tag, so the
            // loop stops once no opening tag remains.
            while (xml.contains("<FILTER>")) {
                String part = xml.substring(xml.indexOf("<FILTER>"), xml.indexOf("</FILTER>") + 9);
                try {
                    filters.add(new DataFilter(part));
                } catch (Exception e) {
                    logger.warn("A saved filter of user [" + user + "] could not be read and is left out", e);
                }
                xml = xml.substring(xml.indexOf("</FILTER>") + 9);
            }
        } catch (Exception e) {
            // If the whole file cannot be read, a change is refused, as writing back what was
            // collected before the failure would lose the rest; a read logs the error and returns it.
            if (toChange)
                throw new IllegalStateException("The saved filters could not be read", e);
            
            logger.error("The saved filters of user [" + user + "] could not be read", e);
        }
        
        return filters;
    }
    
    private static void store(String user, List<DataFilter> filters) {
        // Writes the whole file from the list, wrapping each filter's storage string in FILTERS
        // tags, the layout load reads back.
        StringBuilder xml = new StringBuilder("<FILTERS>\n");
        for (DataFilter df : filters) {
            xml.append("\n").append(df.toStorageString());
        }
        xml.append("</FILTERS>");
        
        try {
            Files.write(getFile(user).toPath(), xml.toString().getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            logger.error("The saved filters of user [" + user + "] could not be written", e);
            // The failure is rethrown so that save reports it to the caller instead of silently
            // losing the filter.
            throw new IllegalStateException("The filter could not be saved");
        }
    }
    
    public static List<AdvancedFilter> getSaved(String user, int moduleIdx) {
        synchronized (LOCK) {
            List<AdvancedFilter> result = new ArrayList<>();
            for (DataFilter df : load(user, false)) {
                // One file holds the filters of all modules, so filters of other modules are
                // skipped here.
                if (df.getModule() == moduleIdx) {
                    result.add(toWebFilter(df));
                }
            }
            return result;
        }
    }
    
    /**
     * Saves the filter under a name. An existing filter with the same name is overwritten.
     */
    public static void save(SecuredUser su, int moduleIdx, AdvancedFilter filter) {
        // Angle brackets are removed and whitespace is collapsed
        String name = filter.name == null ? "" : filter.name.replaceAll("[<>]", "").replaceAll("\\s+", " ").trim();
        // The name is checked after cleaning, e.g. "  a <b>  c " becomes "a b c". An empty result
        // or a result over 100 characters is rejected.
        if (name.isEmpty() || name.length() > 100) {
            throw new IllegalArgumentException("msgEnterFilterName");
        }
        filter.name = name;
        
        // Conversion runs before the lock is taken and without the module default, so only the
        // user's own conditions are stored. A filter that fails validation never touches the file.
        DataFilter toSave = toDataFilter(su, moduleIdx, filter, false);
        toSave.setName(name);

        synchronized (LOCK) {
            List<DataFilter> filters = load(su.getUsername(), true);
            // Names are unique per module and compared exactly, including case. The new filter is
            // appended at the end.
            filters.removeIf(f -> f.getModule() == moduleIdx && name.equals(f.getName()));
            filters.add(toSave);
            store(su.getUsername(), filters);
        }
    }
    
    public static boolean delete(String user, int moduleIdx, String name) {
        // Returns false and leaves the file unwritten when no filter of that module has the name.
        // A null name on a saved filter never matches.
        synchronized (LOCK) {
            List<DataFilter> filters = load(user, true);
            boolean removed = filters.removeIf(f -> f.getModule() == moduleIdx && f.getName() != null && f.getName().equals(name));
            if (removed) {
                store(user, filters);
            }
            return removed;
        }
    }
}
