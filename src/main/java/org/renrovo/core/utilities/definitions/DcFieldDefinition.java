/*
 * How a field of a module is used: its label, whether it is enabled, required, part of the
 * item's description or unique, its tab, and whether it is technical (kept apart from the
 * others). Stored in the module settings as
 * "index/&/enabled/&/required/&/descriptive/&/unique/&/tab/&/technical/&/label", so that a tab may
 * hold a "/" (ModuleDefinitionValidator refuses a tab that holds "/&/"). The module wizard changes
 * a definition in place (ModuleChanger).
 */
package org.renrovo.core.utilities.definitions;

public class DcFieldDefinition {

    private final int module;
    private final int index;
    private String label;
    private boolean enabled;
    private boolean required;
    private boolean descriptive;
    private boolean unique;
    private String tab;
    private boolean technical;

    public DcFieldDefinition(int module, int index, String label, boolean enabled, boolean required,
                             boolean descriptive, boolean unique, String tab) {
        this(module, index, label, enabled, required, descriptive, unique, tab, false);
    }

    public DcFieldDefinition(int module, int index, String label, boolean enabled, boolean required,
                             boolean descriptive, boolean unique, String tab, boolean technical) {
        this.module = module;
        this.index = index;
        this.label = label;
        this.enabled = enabled;
        this.required = required;
        this.descriptive = descriptive;
        this.unique = unique;
        this.tab = tab;
        this.technical = technical;
    }

    /**
     * Reads a definition from its setting value.
     */
    public DcFieldDefinition(int module, String value) {
        String[] v = value.split("/&/", 8);
        this.module = module;
        this.index = Integer.parseInt(v[0]);
        this.enabled = Boolean.parseBoolean(v[1]);
        this.required = Boolean.parseBoolean(v[2]);
        this.descriptive = Boolean.parseBoolean(v[3]);
        this.unique = Boolean.parseBoolean(v[4]);
        this.tab = v[5].isEmpty() ? null : v[5];
        this.technical = Boolean.parseBoolean(v[6]);
        this.label = v[7];
    }

    public int getModule() { return module; }
    public int getIndex() { return index; }
    public String getLabel() { return label; }
    public boolean isEnabled() { return enabled; }
    public boolean isRequired() { return required; }
    public boolean isDescriptive() { return descriptive; }
    public boolean isUnique() { return unique; }
    public String getTabNative() { return tab; }
    public boolean isTechnical() { return technical; }

    public String toSettingValue() {
        return String.join("/&/", String.valueOf(index), String.valueOf(enabled), String.valueOf(required), String.valueOf(descriptive),
                           String.valueOf(unique), tab == null ? "" : tab, String.valueOf(technical), label);
    }

    public String getTab() { return tab; }
    public void setLabel(String label) { this.label = label; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public void setRequired(boolean required) { this.required = required; }
    public void setDescriptive(boolean descriptive) { this.descriptive = descriptive; }
    public void setUnique(boolean unique) { this.unique = unique; }
    public void setTab(String tab) { this.tab = tab; }
    public void setTechnical(boolean technical) { this.technical = technical; }
}
