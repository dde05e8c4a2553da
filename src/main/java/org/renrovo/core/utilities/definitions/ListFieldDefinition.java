/*
 * A field shown in a list, on the given line of an entry.
 */
package org.renrovo.core.utilities.definitions;

public class ListFieldDefinition {

    private final int module;
    private final int fieldIdx;
    private final int line;

    public ListFieldDefinition(int module, int fieldIdx, int line) {
        this.module = module;
        this.fieldIdx = fieldIdx;
        this.line = line;
    }

    public int getModule() { return module; }
    public int getFieldIdx() { return fieldIdx; }
    public int getLine() { return line; }
}
