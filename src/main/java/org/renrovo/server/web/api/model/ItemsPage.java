/*
 * One page of the items that match a search, with the number of all matching items.
 */
package org.renrovo.server.web.api.model;

import java.util.List;

public class ItemsPage {

    private final int total;
    private final List<Item> items;

    public ItemsPage(int total, List<Item> items) {
        this.total = total;
        this.items = items;
    }

    public int getTotal() { return total; }
    public List<Item> getItems() { return items; }
}
