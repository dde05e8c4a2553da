/*
 * A field of a list and the line it is shown on (0: not shown).
 */
package org.renrovo.server.web.api.model;

public class ListFieldSetting {

    private int fieldIdx;
    private String label;
    private int line;

    public ListFieldSetting() {}

    public ListFieldSetting(int fieldIdx, String label, int line) {
        this.fieldIdx = fieldIdx;
        this.label = label;
        this.line = line;
    }

    public int getFieldIdx() { return fieldIdx; }
    public void setFieldIdx(int fieldIdx) { this.fieldIdx = fieldIdx; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public int getLine() { return line; }
    public void setLine(int line) { this.line = line; }
}
