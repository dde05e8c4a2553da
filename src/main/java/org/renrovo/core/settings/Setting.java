/*
 * One setting of a set of settings: its key, how it is shown and what it accepts. Its value is
 * kept in the Settings it belongs to.
 *
 * Data types: 0 text, 1 whole number (between the minimum and the maximum when they differ),
 * 2 true or false. Component types: 1 text field, 3 check box, 4 and 26 number fields,
 * 48 to 50 option lists.
 */
package org.renrovo.core.settings;

public class Setting {

    private final Settings settings;
    private final int dataType;
    private final String key;
    private final int componentType;
    private final String labelKey;
    private final String helpKey;
    private final boolean serverOwned;
    private final boolean showToUser;
    private final int minimum;
    private final int maximum;

    /**
     * Defines the setting in the settings that keep its value.
     */
    public Setting(Settings settings, int dataType, String key, int componentType, String labelKey, String helpKey,
                   boolean serverOwned, boolean showToUser, int minimum, int maximum) {
        this.settings = settings;
        this.dataType = dataType;
        this.key = key;
        this.componentType = componentType;
        this.labelKey = labelKey;
        this.helpKey = helpKey;
        this.serverOwned = serverOwned;
        this.showToUser = showToUser;
        this.minimum = minimum;
        this.maximum = maximum;
        settings.define(this);
    }

    public int getDataType() { return dataType; }
    public String getKey() { return key; }
    public int getComponentType() { return componentType; }
    public String getLabelKey() { return labelKey; }
    public String getHelpKey() { return helpKey; }
    public boolean isServerOwned() { return serverOwned; }
    public boolean showToUser() { return showToUser; }
    public int getMinimum() { return minimum; }
    public int getMaximum() { return maximum; }

    public String getValueAsString() {
        return settings.getString(key);
    }

    public void setValue(Object value) {
        settings.set(key, value);
    }

    /**
     * @return why the text is not a value of this setting; null when it is one
     */
    public String validate(String value) {
        String text = value == null ? "" : value.trim();
        if (dataType == 1) {
            try {
                long number = Long.parseLong(text);
                if (minimum != maximum && (number < minimum || number > maximum))
                    return "The value of " + key + " must lie between " + minimum + " and " + maximum;
            } catch (NumberFormatException e) {
                return "The value of " + key + " must be a whole number";
            }
        } else if (dataType == 2 && !text.equals("true") && !text.equals("false")) {
            return "The value of " + key + " must be true or false";
        }
        return null;
    }
}
