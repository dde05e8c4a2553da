/*
 * The field definitions of a module in the order of its fields, stored as consecutive "{...}"
 * blocks.
 */
package org.renrovo.core.utilities.definitions;

import java.util.ArrayList;
import java.util.List;

public class DcFieldDefinitions {

    private final List<DcFieldDefinition> definitions = new ArrayList<>();

    public DcFieldDefinitions(int module, String value) {
        // A null stored value leaves the list empty, so a module without stored definitions reads
        // as none.
        if (value == null)
            return;
        // "{1/&/...}{2/&/...}" splits into "{1/&/..." and "{2/&/..."; a piece that doesn't open
        // with "{" is skipped.
        for (String block : value.split("\\}")) {
            if (block.startsWith("{"))
                definitions.add(new DcFieldDefinition(module, block.substring(1)));
        }
    }

    public void add(DcFieldDefinition definition) {
        definitions.add(definition);
    }

    public List<DcFieldDefinition> getDefinitions() {
        return definitions;
    }

    /**
     * Searches by field index, not list position; returns the first match, or null when none has
     * it.
     */
    public DcFieldDefinition get(int index) {
        for (DcFieldDefinition definition : definitions)
            if (definition.getIndex() == index)
                return definition;
        return null;
    }

    /**
     * Puts the definitions of the fields at the end, in the order given.
     */
    public void moveToEnd(List<Integer> fields) {
        // With [1,2,3] and fields [3,1] the result is [2,3,1]; an index without a definition is
        // skipped.
        for (Integer index : fields) {
            DcFieldDefinition definition = get(index);
            if (definition != null) {
                definitions.remove(definition);
                definitions.add(definition);
            }
        }
    }

    /**
     * Writes the same block form that the constructor reads, which Settings.save stores through
     * toString.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (DcFieldDefinition definition : definitions)
            sb.append("{").append(definition.toSettingValue()).append("}");
        return sb.toString();
    }
}
