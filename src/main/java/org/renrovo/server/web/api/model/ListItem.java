/*
 * An entry of a list: the item's ID and name and the text of each line.
 */
package org.renrovo.server.web.api.model;

import java.util.List;

import org.renrovo.core.objects.DcObject;

public class ListItem {

    private final String id;
    private final String name;
    private final List<String> lines;

    public ListItem(DcObject dco, List<String> lines) {
        this.id = dco.getID();
        this.name = dco.toString();
        this.lines = lines;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public List<String> getLines() { return lines; }
}
