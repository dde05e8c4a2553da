/*
 * A change of a module as a client asks for it. Only the settings of its fields are carried here:
 * how each field is used (ModuleChanger.toDefinitions makes field definitions of them).
 */
package org.renrovo.core.server.requests;

public class ClientRequestModuleChange {

    public static class FieldSetting {

        private final int index;
        private final boolean required;
        private final boolean descriptive;
        private final boolean unique;
        private final String tab;
        private final boolean technical;
        private final boolean enabled;

        public FieldSetting(int index, boolean required, boolean descriptive, boolean unique,
                            String tab, boolean technical, boolean enabled) {
            this.index = index;
            this.required = required;
            this.descriptive = descriptive;
            this.unique = unique;
            this.tab = tab;
            this.technical = technical;
            this.enabled = enabled;
        }

        public int getIndex() { return index; }
        public boolean isRequired() { return required; }
        public boolean isDescriptive() { return descriptive; }
        public boolean isUnique() { return unique; }
        public String getTab() { return tab; }
        public boolean isTechnical() { return technical; }
        public boolean isEnabled() { return enabled; }
    }
}
