/*
 * The fields of a module in the order the web client shows them on an item, stored as
 * "field,field,...".
 */
package org.renrovo.core.utilities.definitions;

import java.util.ArrayList;
import java.util.List;

public class WebFieldDefinitions {

    private final List<Integer> fields = new ArrayList<>();

    public WebFieldDefinitions(String value) {
        for (String field : value == null || value.isBlank() ? new String[0] : value.split(","))
            fields.add(Integer.valueOf(field.trim()));
    }

    /**
     * Puts the fields at the start, in the order given, before the others.
     */
    public void moveToStart(List<Integer> order) {
        fields.removeAll(order);
        fields.addAll(0, order);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Integer field : fields)
            sb.append(sb.length() > 0 ? "," : "").append(field);
        return sb.toString();
    }
}
