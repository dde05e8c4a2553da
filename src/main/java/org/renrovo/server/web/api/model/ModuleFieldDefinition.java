/*
 * How a field of a module is used, as the administrator reads and changes it: its label (and the
 * label the system gives it), whether it is enabled, required, unique, part of the item's
 * description or technical. For a fixed field (UI-only, or the ID) required and unique cannot be
 * set.
 */
package org.renrovo.server.web.api.model;

public class ModuleFieldDefinition {

    private int fieldIdx;
    private String resourceKey;
    private String systemLabel;
    private String label;
    private boolean enabled;
    private boolean required;
    private boolean unique;
    private boolean descriptive;
    private boolean technical;
    private boolean fixed;

    public ModuleFieldDefinition() {}

    public ModuleFieldDefinition(int fieldIdx, String resourceKey, String systemLabel, String label, boolean enabled,
                                 boolean required, boolean unique, boolean descriptive, boolean technical, boolean fixed) {
        this.fieldIdx = fieldIdx;
        this.resourceKey = resourceKey;
        this.systemLabel = systemLabel;
        this.label = label;
        this.enabled = enabled;
        this.required = required;
        this.unique = unique;
        this.descriptive = descriptive;
        this.technical = technical;
        this.fixed = fixed;
    }

    public int getFieldIdx() { return fieldIdx; }
    public String getResourceKey() { return resourceKey; }
    public String getSystemLabel() { return systemLabel; }
    public String getLabel() { return label; }
    public boolean isEnabled() { return enabled; }
    public boolean isRequired() { return required; }
    public boolean isUnique() { return unique; }
    public boolean isDescriptive() { return descriptive; }
    public boolean isTechnical() { return technical; }
    public boolean isFixed() { return fixed; }
}
