/*
 * A search for items: a text that the item's name contains, quick filters, an advanced filter,
 * and the part of the result to return.
 */
package org.renrovo.server.web.api.model;

import java.util.ArrayList;
import java.util.List;

public class SearchRequest {

    private String query;
    private List<SearchFilter> filters = new ArrayList<>();
    private AdvancedFilter advanced;
    private int start;
    private int limit = 100;

    public String getQuery() { return query; }
    public void setQuery(String query) { this.query = query; }
    public List<SearchFilter> getFilters() { return filters; }
    public void setFilters(List<SearchFilter> filters) { this.filters = filters; }
    public AdvancedFilter getAdvanced() { return advanced; }
    public void setAdvanced(AdvancedFilter advanced) { this.advanced = advanced; }
    public int getStart() { return start; }
    public void setStart(int start) { this.start = start; }
    public int getLimit() { return limit; }
    public void setLimit(int limit) { this.limit = limit; }
}
