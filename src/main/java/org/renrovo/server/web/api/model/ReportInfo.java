/*
 * A report in a list: a design of a module by its file name, or a report that a user saved (its
 * name is then its ID) with what was chosen for it.
 */
package org.renrovo.server.web.api.model;

import org.renrovo.core.reporting.ReportDefinition;

public class ReportInfo {

    private final int module;
    private final String moduleLabel;
    private final String name;
    /**
     * Null for a design; each getter from isCustom down branches on it, so a design gives null for
     * the texts and arrays and false for shared and editable.
     */
    private final ReportDefinition saved;

    public ReportInfo(int module, String moduleLabel, String name) {
        this.module = module;
        this.moduleLabel = moduleLabel;
        this.name = name;
        this.saved = null;
    }

    /**
     * Module and name come from the saved report, and getTitle later gives report.getName(), so a
     * saved report has two names: getReportName() as name and getName() as title.
     */
    public ReportInfo(String moduleLabel, ReportDefinition report) {
        this.module = report.getModule();
        this.moduleLabel = moduleLabel;
        this.name = report.getReportName();
        this.saved = report;
    }

    public int getModule() { return module; }
    public String getModuleLabel() { return moduleLabel; }
    public String getName() { return name; }
    public boolean isCustom() { return saved != null; }
    /**
     * For a design the title is the file name itself, the same string that was passed as name to
     * the first constructor.
     */
    public String getTitle() { return saved != null ? saved.getName() : name; }
    public String getBase() { return saved != null ? saved.getBase() : null; }
    public String getOwner() { return saved != null ? saved.getOwner() : null; }
    public boolean isShared() { return saved != null && saved.isShared(); }
    public boolean isEditable() { return saved != null && saved.isEditable(); }
    public String getColor() { return saved != null ? saved.getColor() : null; }
    public Integer getPictures() { return saved != null ? saved.getPictures() : null; }
    /**
     * Returns what the saved report returns, without copying it here, and null for a design.
     */
    public int[] getFields() { return saved != null ? saved.getFields() : null; }
    public int[] getChildFields() { return saved != null ? saved.getChildFields() : null; }
    public int[] getEditionFields() { return saved != null ? saved.getEditionFields() : null; }
    public String getQuery() { return saved != null ? saved.getQuery() : null; }
}
