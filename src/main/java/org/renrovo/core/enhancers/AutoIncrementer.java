/*
 * Numbers the items of a module: a new item without a number gets the next one, the highest
 * number plus the step, or with fillGaps the lowest free multiple of the step.
 */
package org.renrovo.core.enhancers;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashSet;
import java.util.Set;

import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.server.db.DatabaseManager;

/**
 * The field is also part of the key ValueEnhancers stores, so toSetting leaves it out.
 */
public class AutoIncrementer implements IValueEnhancer {

    private final int field;
    private final boolean enabled;
    private final boolean fillGaps;
    private final int step;

    public AutoIncrementer(int field, boolean enabled, boolean fillGaps, int step) {
        this.field = field;
        this.enabled = enabled;
        this.fillGaps = fillGaps;
        this.step = step;
    }

    /**
     * Whole number fields with a column can be numbered.
     */
    public static boolean isNumberable(DcField field) {
        // Only value types 1 and 16 qualify, and only if the field is neither UI-only nor
        // read-only.
        return (field.getValueType() == 1 || field.getValueType() == 16) && !field.isUiOnly() && !field.isReadOnly();
    }

    public int getField() { return field; }
    public boolean isFillGaps() { return fillGaps; }
    public int getStep() { return step; }

    @Override
    public int getIndex() { return 0; }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public Object apply(DcField field, Object value) {
        // A value that is already set is kept, so a number given by hand is never replaced.
        if (value != null)
            return value;

        String column = field.getDatabaseFieldName();
        String table = DcModules.get(field.getModule()).getTableName();
        // Every non-null value of the column is read. The statement is closed together with the
        // result set.
        try (ResultSet rs = DatabaseManager.getInstance().executeSQL(null, "SELECT " + column + " FROM " + table + " WHERE " + column + " IS NOT NULL");
             Statement statement = rs.getStatement()) {
            Set<Long> used = new HashSet<>();
            long max = 0;
            while (rs.next()) {
                used.add(rs.getLong(1));
                // max starts at 0, so an empty table gives step as the first number.
                max = Math.max(max, rs.getLong(1));
            }

            // With step 1 and numbers 1, 2 and 4 the result is 5, or 3 with fillGaps.
            if (!fillGaps)
                return max + step;

            // Only multiples of step are tried. With step 10 and numbers 10 and 30 the result is
            // 20, and a value off the step such as 15 is never found as a gap.
            long next = step;
            while (used.contains(next)) next += step;
            return next;
        } catch (Exception e) {
            // Any failure is rethrown with its cause, and no number is returned.
            throw new IllegalStateException("The next number could not be found", e);
        }
    }

    @Override
    public String toSetting() {
        return enabled + "," + fillGaps + "," + step;
    }
}
