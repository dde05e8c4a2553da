/*
 * The conditions, sort order and name of a search on the items of one module. A filter is stored
 * as a <FILTER> element (toStorageString) and read back from it (DataFilter(String)).
 */
package org.renrovo.core.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;

/**
 * Each value kind that toText writes is read back by toValue, chosen from the field's value type
 * or from the operator, so the storage text round-trips.
 */
public class DataFilter {

    private final int module;
    private String name;
    private int sortDirection;
    private final List<DataFilterEntry> entries = new ArrayList<>();
    private final List<DcField> order = new ArrayList<>();

    public DataFilter(int module) {
        this.module = module;
    }

    /**
     * Reads a filter written by toStorageString.
     */
    public DataFilter(String storage) {
        // get returns the first match, and toStorageString writes NAME, MODULE and SORTDIRECTION
        // before any ENTRY, so these reads find the filter's own tags and not an entry's MODULE. A
        // null name is not written, so it reads back as null.
        module = Integer.parseInt(get(storage, "MODULE"));
        name = get(storage, "NAME");
        sortDirection = Integer.parseInt(get(storage, "SORTDIRECTION"));
        DcModule dcModule = DcModules.get(module);
        // ORDER holds comma-separated field indexes, e.g. "1,4". An empty ORDER splits into one
        // empty string, which is skipped, so the filter gets no sort fields.
        for (String idx : get(storage, "ORDER").split(","))
            if (!idx.isEmpty()) order.add(dcModule.getField(Integer.parseInt(idx)));

        String rest = storage;
        while (rest.contains("<ENTRY>")) {
            // The slice starts at <ENTRY> and stops before </ENTRY>, so the get calls below see
            // only this entry's tags.
            String entry = rest.substring(rest.indexOf("<ENTRY>"), rest.indexOf("</ENTRY>"));
            DcField field = DcModules.get(Integer.parseInt(get(entry, "MODULE"))).getField(Integer.parseInt(get(entry, "FIELD")));
            Operator operator = Operator.get(Integer.parseInt(get(entry, "OPERATOR")));
            String value = get(entry, "VALUE");
            // A missing VALUE stays null and is not parsed. The tag is left out whenever the value
            // was null, as it is for IS_EMPTY.
            entries.add(new DataFilterEntry(get(entry, "ANDOR"), field.getModule(), field.getIndex(), operator,
                    value == null ? null : toValue(field, operator, value)));
            // 8 is the length of "</ENTRY>". Cutting past it moves on to the next entry, and the
            // loop ends when no <ENTRY> is left.
            rest = rest.substring(rest.indexOf("</ENTRY>") + 8);
        }
    }

    public int getModule() { return module; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public int getSortDirection() { return sortDirection; }
    public void setSortDirection(int sortDirection) { this.sortDirection = sortDirection; }
    public List<DataFilterEntry> getEntries() { return entries; }
    public void addEntry(DataFilterEntry entry) { entries.add(entry); }
    public List<DcField> getOrder() { return order; }

    public void setOrder(DcField... fields) {
        order.clear();
        // The old order is fully replaced. List.of throws a NullPointerException on a null field.
        order.addAll(List.of(fields));
    }

    public String toStorageString() {
        StringBuilder sb = new StringBuilder("<FILTER>\n");
        sb.append(tag("NAME", name)).append(tag("MODULE", module)).append(tag("SORTDIRECTION", sortDirection));
        StringBuilder fields = new StringBuilder();
        for (DcField field : order)
            fields.append(fields.length() > 0 ? "," : "").append(field.getIndex());
        sb.append(tag("ORDER", fields));
        for (DataFilterEntry entry : entries) {
            sb.append("<ENTRY>").append(tag("ANDOR", entry.isOr() ? "Or" : "And")).append(tag("MODULE", entry.getModule()))
              .append(tag("FIELD", entry.getField())).append(tag("OPERATOR", entry.getOperator().getIndex()))
              .append(tag("VALUE", toText(entry.getValue()))).append("</ENTRY>\n");
        }
        return sb.append("</FILTER>").toString();
    }

    private static String toText(Object value) {
        // A collection becomes its elements' texts joined by commas: two items with IDs a and b
        // give "a,b", which toValue splits again for value type 18.
        if (value instanceof Collection<?> c) {
            StringBuilder ids = new StringBuilder();
            for (Object o : c) ids.append(ids.length() > 0 ? "," : "").append(toText(o));
            return ids.toString();
        }
        if (value instanceof DcObject dco) return dco.getID();
        if (value instanceof Date date) return String.valueOf(date.getTime());
        return value == null ? null : value.toString();
    }

    private static Object toValue(DcField field, Operator operator, String text) {
        // These operators take a count rather than a date, so their value is a Long whatever the
        // field's value type.
        if (operator == Operator.DAYS_BEFORE || operator == Operator.DAYS_AFTER
                || operator == Operator.MONTHS_AGO || operator == Operator.YEARS_AGO)
            return Long.valueOf(text);
        // Value types 1 and 16 read as Long, 20 as Double, 3 as Boolean, and 11 and 22 as a Date
        // from epoch milliseconds. Any other type stays text.
        switch (field.getValueType()) {
        case 1: case 16: return Long.valueOf(text);
        case 20: return Double.valueOf(text);
        case 3: return Boolean.valueOf(text);
        case 11: case 22: return new Date(Long.parseLong(text));
        // The stored ID is turned back into the item of the referenced module through the
        // connector.
        case 8: return DcConfig.getInstance().getConnector().getItem(field.getReferenceIdx(), text);
        case 18:
            List<DcObject> items = new ArrayList<>();
            for (String id : text.split(","))
                items.add(DcConfig.getInstance().getConnector().getItem(field.getReferenceIdx(), id));
            return items;
        default: return text;
        }
    }

    private static String tag(String tag, Object value) {
        if (value == null) return "";
        // Escaping keeps a value from opening or closing a tag: "a<b" is stored as "a&lt;b". A
        // null value writes no element at all.
        String text = value.toString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        return "<" + tag + ">" + text + "</" + tag + ">\n";
    }

    /** The unescaped text of the first element with the tag, null when there is none. */
    private static String get(String xml, String tag) {
        int start = xml.indexOf("<" + tag + ">");
        if (start < 0) return null;
        // tag.length() + 2 skips "<TAG>". The closing tag is searched from start, so it belongs to
        // this element.
        String text = xml.substring(start + tag.length() + 2, xml.indexOf("</" + tag + ">", start));
        // &amp; is undone last. Stored "&amp;lt;" (the text "&lt;") comes back as "&lt;", whereas
        // undoing &amp; first would turn it into "<".
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
    }
}
