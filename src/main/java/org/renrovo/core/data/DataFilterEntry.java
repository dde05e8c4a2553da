/*
 * One condition of a data filter: a field of a module, an operator and (where the operator takes
 * one) a value, linked to the previous entry by "And" or "Or".
 */
package org.renrovo.core.data;

public class DataFilterEntry {

    private final String andOr;
    private final int module;
    private final int field;
    private final Operator operator;
    private final Object value;

    public DataFilterEntry(int module, int field, Operator operator, Object value) {
        this("And", module, field, operator, value);
    }

    public DataFilterEntry(String andOr, int module, int field, Operator operator, Object value) {
        this.andOr = andOr;
        this.module = module;
        this.field = field;
        this.operator = operator;
        this.value = value;
    }

    public boolean isOr() { return "Or".equalsIgnoreCase(andOr); }
    public int getModule() { return module; }
    public int getField() { return field; }
    public Operator getOperator() { return operator; }
    public Object getValue() { return value; }
}
