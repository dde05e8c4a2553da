/*
 * A report to make: its name (a design of the module or the ID of a saved report), the search
 * that selects its items (all items without one) and the language of the report.
 */
package org.renrovo.server.web.api.model;

public class ReportRequest {

    private String report;
    private SearchRequest search;
    private String language;

    public String getReport() { return report; }
    public void setReport(String report) { this.report = report; }
    public SearchRequest getSearch() { return search; }
    public void setSearch(SearchRequest search) { this.search = search; }
    public String getLanguage() { return language; }
    public void setLanguage(String language) { this.language = language; }
}
