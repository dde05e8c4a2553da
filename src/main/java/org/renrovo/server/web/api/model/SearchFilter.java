/*
 * A quick filter: the items whose field holds the value (texts: contain it).
 */
package org.renrovo.server.web.api.model;

public class SearchFilter {

    private int fieldIdx;
    private String value;

    public int getFieldIdx() { return fieldIdx; }
    public void setFieldIdx(int fieldIdx) { this.fieldIdx = fieldIdx; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}
