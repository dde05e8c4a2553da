/*
 * The fields of a list and the lines they are shown on, stored as "field/line,field/line".
 */
package org.renrovo.core.utilities.definitions;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;

public class ListFieldDefinitions {

    private final int module;
    private final List<ListFieldDefinition> definitions = new ArrayList<>();

    public ListFieldDefinitions(int module) {
        this.module = module;
    }

    public ListFieldDefinitions(int module, String value) {
        this(module);
        for (String part : value == null ? new String[0] : value.split(",")) {
            if (part.contains("/"))
                add(new ListFieldDefinition(module, Integer.parseInt(part.split("/")[0]), Integer.parseInt(part.split("/")[1])));
        }
    }

    /**
     * Fields that can be shown in a list: fields with a value that is not a picture.
     */
    public static boolean isAllowed(DcField field) {
        return field != null && field.getIndex() != 0 && field.getValueType() != 23 && field.isEnabled();
    }

    public void add(ListFieldDefinition definition) {
        definitions.add(definition);
    }

    public List<ListFieldDefinition> getDefinitions() {
        return definitions;
    }

    public int[] getFields() {
        int[] fields = new int[definitions.size()];
        for (int i = 0; i < fields.length; i++)
            fields[i] = definitions.get(i).getFieldIdx();
        return fields;
    }

    /**
     * The text of each line of the item: the values of the fields of that line, by line number.
     * Fields on line 0 are not shown.
     */
    public List<String> getLines(DcObject item) {
        TreeMap<Integer, String> lines = new TreeMap<>();
        for (ListFieldDefinition definition : definitions) {
            String value = item.getDisplayString(definition.getFieldIdx());
            if (definition.getLine() > 0 && !value.isEmpty())
                lines.merge(definition.getLine(), value, (a, b) -> a + " " + b);
        }
        return new ArrayList<>(lines.values());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (ListFieldDefinition definition : definitions)
            sb.append(sb.length() > 0 ? "," : "").append(definition.getFieldIdx()).append("/").append(definition.getLine());
        return sb.toString();
    }
}
