/*
 * The conditions a filter entry can put on a field. The index is the number the web API sends.
 */
package org.renrovo.core.data;

import java.util.ArrayList;
import java.util.List;

import org.renrovo.core.objects.DcField;

public enum Operator {

    EQUAL_TO(1, true),
    CONTAINS(3, true),
    IS_EMPTY(5, false),
    IS_FILLED(6, false),
    DAYS_BEFORE(7, true),
    DAYS_AFTER(8, true),
    MONTHS_AGO(9, true),
    YEARS_AGO(10, true),
    BEFORE(11, true),
    AFTER(12, true);

    private final int index;
    private final boolean needsValue;

    Operator(int index, boolean needsValue) {
        this.index = index;
        this.needsValue = needsValue;
    }

    public int getIndex() { return index; }
    public boolean needsValue() { return needsValue; }

    public static Operator get(int index) {
        for (Operator operator : values())
            if (operator.index == index) return operator;
        throw new IllegalArgumentException("Unknown operator " + index);
    }

    /**
     * The operators that can be used on the field; a required field is never empty, so it gets
     * no IS_EMPTY and IS_FILLED.
     */
    public static List<Operator> get(DcField field, boolean required) {
        List<Operator> operators = new ArrayList<>();
        switch (field.getValueType()) {
        case 0: operators.add(EQUAL_TO); operators.add(CONTAINS); break;
        case 1: case 16: case 20: operators.add(EQUAL_TO); operators.add(BEFORE); operators.add(AFTER); break;
        case 3: operators.add(EQUAL_TO); break;
        case 8: operators.add(EQUAL_TO); break;
        case 18: operators.add(CONTAINS); break;
        case 11: case 22:
            operators.add(EQUAL_TO); operators.add(BEFORE); operators.add(AFTER);
            operators.add(DAYS_BEFORE); operators.add(DAYS_AFTER); operators.add(MONTHS_AGO); operators.add(YEARS_AGO);
            break;
        default: break;
        }
        if (!required && field.getValueType() != 3) {
            operators.add(IS_EMPTY);
            operators.add(IS_FILLED);
        }
        return operators;
    }
}
