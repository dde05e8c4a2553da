/*
 * A report that a user saved: a generic report (its base) with the chosen fields, color and
 * number of pictures, for one module; or a saved SQL query (base "Query", module -1). The fields
 * are kept as field indices; null when none were chosen, so the report shows its defaults.
 */
package org.renrovo.core.reporting;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.renrovo.server.reporting.ReportFieldStore;

public class ReportDefinition {

    private final int module;
    private final String base;

    private String id;
    private String name;
    private String owner = "";
    private boolean shared;
    private boolean editable;
    private String color;
    private int pictures = 4;
    private int[] fields;
    private int[] childFields;
    private int[] editionFields;
    private String query;

    public ReportDefinition(int module, String base) {
        this.module = module;
        this.base = base;
    }

    public int getModule() { return module; }
    public String getBase() { return base; }
    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getOwner() { return owner; }
    public void setOwner(String owner) { this.owner = owner == null ? "" : owner; }
    public boolean isShared() { return shared; }
    public void setShared(boolean shared) { this.shared = shared; }
    public boolean isEditable() { return editable; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public int getPictures() { return pictures; }
    public void setPictures(int pictures) { this.pictures = pictures; }
    public int[] getFields() { return fields; }
    public void setFields(int[] fields) { this.fields = fields; }
    public int[] getChildFields() { return childFields; }
    public void setChildFields(int[] childFields) { this.childFields = childFields; }
    public int[] getEditionFields() { return editionFields; }
    public void setEditionFields(int[] editionFields) { this.editionFields = editionFields; }
    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }

    public boolean isQuery() {
        return query != null;
    }

    /**
     * The name under which the report is asked for: the ID of a saved report, the base of the
     * current setup of a generic report.
     */
    public String getReportName() {
        return id != null ? id : base;
    }

    /**
     * The number of pictures of the stored text; the default (4) for a missing or unknown one.
     */
    public static int pictures(String value) {
        try {
            int pictures = Integer.parseInt(value == null ? "" : value.trim());
            return GenericReport.PICTURE_CHOICES.contains(pictures) ? pictures : 4;
        } catch (NumberFormatException nfe) {
            return 4;
        }
    }

    /**
     * The field indices of the stored text ("1,2,3"); null when there are none.
     */
    public static int[] split(String value) {
        if (value == null || value.isBlank())
            return null;

        return ReportFieldStore.parse(value).stream().mapToInt(Integer::intValue).toArray();
    }

    public static String join(int[] fields) {
        return fields == null ? "" : Arrays.stream(fields).mapToObj(String::valueOf).collect(Collectors.joining(","));
    }
}
