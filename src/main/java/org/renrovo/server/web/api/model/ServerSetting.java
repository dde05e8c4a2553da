/*
 * A setting as the administrator's settings pages get and send it: its key and group, the
 * resource keys of its label and help, how it is shown (text, checkbox, number or option), its
 * value as text, the bounds of a number and the choices of an option.
 */
package org.renrovo.server.web.api.model;

import java.util.ArrayList;
import java.util.List;

public class ServerSetting {

    public static class Option {

        private String value;
        private String labelKey;

        public Option() {}

        public Option(String value, String labelKey) {
            this.value = value;
            this.labelKey = labelKey;
        }

        public String getValue() { return value; }
        public String getLabelKey() { return labelKey; }
    }

    private String key;
    private String group;
    private String labelKey;
    private String helpKey;
    private String type;
    private String value;
    private int minimum;
    private int maximum;
    private List<Option> options = new ArrayList<>();

    public ServerSetting() {}

    public ServerSetting(String key, String group, String labelKey, String helpKey, String type, String value,
                         int minimum, int maximum) {
        this.key = key;
        this.group = group;
        this.labelKey = labelKey;
        this.helpKey = helpKey;
        this.type = type;
        this.value = value;
        this.minimum = minimum;
        this.maximum = maximum;
    }

    public void addOption(String value, String labelKey) {
        options.add(new Option(value, labelKey));
    }

    public String getKey() { return key; }
    public String getGroup() { return group; }
    public String getLabelKey() { return labelKey; }
    public String getHelpKey() { return helpKey; }
    public String getType() { return type; }
    public String getValue() { return value; }
    public int getMinimum() { return minimum; }
    public int getMaximum() { return maximum; }
    public List<Option> getOptions() { return options; }
}
