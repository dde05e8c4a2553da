/*
 * Turns a data filter into the SQL query on its module's table. The query is handed on as text
 * (it is also used as a sub-query), so values are written as escaped literals.
 */
package org.renrovo.core.data;

import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;

/**
 * Every value goes into the SQL through literal or toLiteral, which quote and escape it, or
 * through toNumber, which lets through only a parsed long.
 */
public class DataFilterConverter {

    private final DataFilter df;

    public DataFilterConverter(DataFilter df) {
        this.df = df;
    }

    /**
     * @param fields the fields to select (the ID is always selected)
     * @param order whether to sort on the filter's order
     * @param count whether to select only the number of matching items
     */
    public String toSQL(int[] fields, boolean order, boolean count) {
        DcModule module = DcModules.get(df.getModule());
        String table = module.getTableName();

        StringBuilder sql = new StringBuilder("SELECT ");
        // A count selects only COUNT(*), and the ordering step below is skipped for it.
        if (count) {
            sql.append("COUNT(*)");
        } else {
            sql.append(table).append(".ID");
            for (int idx : fields) {
                DcField field = module.getField(idx);
                // Index 0, unknown indexes and UI-only fields are skipped. ID is always the first
                // column.
                if (field != null && idx != 0 && !field.isUiOnly())
                    sql.append(", ").append(table).append(".").append(field.getDatabaseFieldName());
            }
        }
        sql.append(" FROM ").append(table);

        // the entries are joined from left to right: "a OR b AND c" is "(a OR b) AND c", so the
        // conditions added after a filter (a search text, a path) hold for all its items
        StringBuilder where = new StringBuilder();
        for (DataFilterEntry entry : df.getEntries()) {
            // Trace with entries a, b (Or) and c (And): "(a)", then "((a)) OR (b)", then "(((a))
            // OR (b)) AND (c)".
            if (where.length() > 0)
                where.insert(0, "(").append(entry.isOr() ? ") OR " : ") AND ");
            where.append("(").append(toCondition(DcModules.get(entry.getModule()), entry)).append(")");
        }
        if (where.length() > 0)
            sql.append(" WHERE ").append(where);

        // The separator changes only after a column is written, so a skipped UI-only first field
        // leaves no stray comma. If every sort field is UI-only, no ORDER BY is written. Direction
        // 1 adds DESC to each column, and any other value sorts ascending.
        if (order && !count && !df.getOrder().isEmpty()) {
            String separator = " ORDER BY ";
            for (DcField field : df.getOrder()) {
                if (field.isUiOnly()) continue;
                sql.append(separator).append(table).append(".").append(field.getDatabaseFieldName());
                sql.append(df.getSortDirection() == 1 ? " DESC" : "");
                separator = ", ";
            }
        }
        return sql.toString();
    }

    private String toCondition(DcModule module, DataFilterEntry entry) {
        DcField field = module.getField(entry.getField());
        String column = module.getTableName() + "." + field.getDatabaseFieldName();
        Object value = entry.getValue();

        // Value type 18 keeps its links in a mapping module's table, and the item's ID is tested
        // against that table's OBJECTID column.
        if (field.getValueType() == 18) {
            String mapping = DcModules.get(DcModules.getMappingModIdx(module.getIndex(), field.getReferenceIdx(), field.getIndex())).getTableName();
            String ids = "SELECT OBJECTID FROM " + mapping;
            switch (entry.getOperator()) {
            case IS_EMPTY: return module.getTableName() + ".ID NOT IN (" + ids + ")";
            case IS_FILLED: return module.getTableName() + ".ID IN (" + ids + ")";
            // For any other operator, the item matches when it links to at least one given ID
            // through REFERENCEDID. An empty list gives IN (NULL), which matches no row.
            default: return module.getTableName() + ".ID IN (" + ids + " WHERE REFERENCEDID IN (" + toLiteral(field, value) + "))";
            }
        }

        // For value type 0, empty means NULL or '', and equality and CONTAINS ignore case by
        // upper-casing both sides.
        boolean text = field.getValueType() == 0;
        switch (entry.getOperator()) {
        case IS_EMPTY: return column + " IS NULL" + (text ? " OR " + column + " = ''" : "");
        case IS_FILLED: return column + " IS NOT NULL" + (text ? " AND " + column + " <> ''" : "");
        // E.g. the value it's gives UPPER(col) LIKE '%IT''S%'.
        case CONTAINS: return "UPPER(" + column + ") LIKE " + literal("%" + value.toString().toUpperCase() + "%");
        case BEFORE: return column + " < " + toLiteral(field, value);
        case AFTER: return column + " > " + toLiteral(field, value);
        // toNumber parses the value as a long: 7 gives col < CURRENT_DATE - INTERVAL '7' DAY.
        // DAYS_AFTER adds the interval, while the other three subtract it.
        case DAYS_BEFORE: return column + " < CURRENT_DATE - INTERVAL '" + toNumber(value) + "' DAY";
        case DAYS_AFTER: return column + " > CURRENT_DATE + INTERVAL '" + toNumber(value) + "' DAY";
        case MONTHS_AGO: return column + " < CURRENT_DATE - INTERVAL '" + toNumber(value) + "' MONTH";
        case YEARS_AGO: return column + " < CURRENT_DATE - INTERVAL '" + toNumber(value) + "' YEAR";
        default:
            if (text) return "UPPER(" + column + ") = " + literal(value.toString().toUpperCase());
            // Both sides are cast to DATE, so dates match on the day and the time of day is
            // ignored.
            if (value instanceof Date) return "CAST(" + column + " AS DATE) = CAST(" + toLiteral(field, value) + " AS DATE)";
            return column + " = " + toLiteral(field, value);
        }
    }

    private static long toNumber(Object value) {
        return Long.parseLong(value.toString());
    }

    private static String toLiteral(DcField field, Object value) {
        if (value instanceof Collection<?> c) {
            StringBuilder sb = new StringBuilder();
            for (Object o : c) sb.append(sb.length() > 0 ? ", " : "").append(toLiteral(field, o));
            // An empty collection becomes NULL, so an IN list is never empty.
            return sb.length() == 0 ? "NULL" : sb.toString();
        }
        if (value instanceof DcObject dco) return literal(dco.getID());
        // SimpleDateFormat uses the JVM's default time zone, so the timestamp is written in local
        // time.
        if (value instanceof Date date) return "TIMESTAMP '" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date) + "'";
        if (value instanceof Number || value instanceof Boolean) return value.toString();
        return literal(String.valueOf(value));
    }

    private static String literal(String text) {
        // Doubling single quotes keeps the text inside one literal: O'Neil becomes 'O''Neil'.
        return "'" + text.replace("'", "''") + "'";
    }
}
