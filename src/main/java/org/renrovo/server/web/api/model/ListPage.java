/*
 * One page of a list, with the number of all its entries.
 */
package org.renrovo.server.web.api.model;

import java.util.List;

public class ListPage {

    private final int total;
    private final List<ListItem> items;

    public ListPage(int total, List<ListItem> items) {
        this.total = total;
        this.items = items;
    }

    public int getTotal() { return total; }
    public List<ListItem> getItems() { return items; }
}
