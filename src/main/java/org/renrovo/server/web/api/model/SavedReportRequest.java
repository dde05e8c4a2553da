/*
 * A report to save on a generic report (base): a new one without an ID, else the changes to the
 * saved report of that ID.
 */
package org.renrovo.server.web.api.model;

import java.util.List;

/**
 * Every field is an object type with no initializer, so anything the request leaves out reads as
 * null, and a null id is what marks a new report.
 */
public class SavedReportRequest {

    private String id;
    private String base;
    private String name;
    private String color;
    /**
     * An Integer rather than an int, so an absent value is null and can be told apart from 0.
     */
    private Integer pictures;
    /**
     * Unlike the filters of SearchRequest, these three lists start as null, not empty, so a caller
     * must check for null before iterating them.
     */
    private List<Integer> fields;
    private List<Integer> childFields;
    private List<Integer> editionFields;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getBase() { return base; }
    public void setBase(String base) { this.base = base; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public Integer getPictures() { return pictures; }
    public void setPictures(Integer pictures) { this.pictures = pictures; }
    public List<Integer> getFields() { return fields; }
    public void setFields(List<Integer> fields) { this.fields = fields; }
    public List<Integer> getChildFields() { return childFields; }
    public void setChildFields(List<Integer> childFields) { this.childFields = childFields; }
    public List<Integer> getEditionFields() { return editionFields; }
    public void setEditionFields(List<Integer> editionFields) { this.editionFields = editionFields; }
}
