/*
 * A filter built in the web client: named conditions on fields and a sort field.
 */
package org.renrovo.server.web.api.model;

import java.util.ArrayList;
import java.util.List;

public class AdvancedFilter {

    public String name;
    public List<Condition> conditions = new ArrayList<>();
    public String sortFieldIdx;
    public String sortDirection;

    /**
     * A condition: field, operator index and value, joined to the one before it with "or" when
     * set; valueLabel shows a referenced item's name.
     */
    public static class Condition {
        public int fieldIdx;
        public int operator;
        public String value;
        public String valueLabel;
        public boolean or;
    }
}
