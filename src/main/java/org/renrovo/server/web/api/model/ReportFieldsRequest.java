/*
 * The fields to store for a generic report, in their order, with its color and pictures.
 */
package org.renrovo.server.web.api.model;

import java.util.List;

public class ReportFieldsRequest {

    private List<Integer> fields;
    private String color;
    private Integer pictures;

    public List<Integer> getFields() { return fields; }
    public void setFields(List<Integer> fields) { this.fields = fields; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public Integer getPictures() { return pictures; }
    public void setPictures(Integer pictures) { this.pictures = pictures; }
}
