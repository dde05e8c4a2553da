/*
 * A module as the module wizard of the web client reads and sends it: its kind (type), names,
 * options, self reference, icons (Base64) and fields. A module that does not exist yet has index
 * 0 and may carry a key by which the fields of the other new modules (newModules) refer to it.
 */
package org.renrovo.server.web.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Has only the implicit no-argument constructor and a getter and setter for each field, so every
 * value an instance is not given stays at its Java default: 0 for the ints, false for the boolean
 * flags, null for the texts, selfReferencing and newModules, and an empty list for fields.
 */
public class ModuleSpec {

    private int index;
    /**
     * Only matters for a spec with index 0, since a FieldSpec of another new module names this
     * module by carrying the same text in its referenceKey.
     */
    private String key;
    private int type;
    private String name;
    private String objectName;
    private String objectNamePlural;
    private String description;
    /**
     * These three options are plain booleans, so a spec that omits them reads as false, unlike
     * selfReferencing, which can tell omitted from false.
     */
    private boolean canBeLended;
    private boolean containerManaged;
    private boolean fileBacked;
    /**
     * Boxed, unlike the other flags, so it stays null when never set, and reading it into a
     * boolean without a null check throws a NullPointerException.
     */
    private Boolean selfReferencing;
    private String selfReferenceName;
    private String selfReferenceNamePlural;
    /**
     * Both icons are held as Base64 text, and nothing here decodes or checks them.
     */
    private String icon16;
    private String icon32;
    /**
     * Starts as an empty list, so getFields returns null only after setFields(null).
     */
    private List<FieldSpec> fields = new ArrayList<>();
    /**
     * Has no initializer, so it is null, not empty, when no new modules were set; its entries are
     * ModuleSpec objects themselves and can carry their own newModules.
     */
    private List<ModuleSpec> newModules;

    public int getIndex() { return index; }
    public void setIndex(int index) { this.index = index; }
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
    public int getType() { return type; }
    public void setType(int type) { this.type = type; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getObjectName() { return objectName; }
    public void setObjectName(String objectName) { this.objectName = objectName; }
    public String getObjectNamePlural() { return objectNamePlural; }
    public void setObjectNamePlural(String objectNamePlural) { this.objectNamePlural = objectNamePlural; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public boolean isCanBeLended() { return canBeLended; }
    public void setCanBeLended(boolean canBeLended) { this.canBeLended = canBeLended; }
    public boolean isContainerManaged() { return containerManaged; }
    public void setContainerManaged(boolean containerManaged) { this.containerManaged = containerManaged; }
    public boolean isFileBacked() { return fileBacked; }
    public void setFileBacked(boolean fileBacked) { this.fileBacked = fileBacked; }
    public Boolean getSelfReferencing() { return selfReferencing; }
    public void setSelfReferencing(Boolean selfReferencing) { this.selfReferencing = selfReferencing; }
    public String getSelfReferenceName() { return selfReferenceName; }
    public void setSelfReferenceName(String selfReferenceName) { this.selfReferenceName = selfReferenceName; }
    public String getSelfReferenceNamePlural() { return selfReferenceNamePlural; }
    public void setSelfReferenceNamePlural(String selfReferenceNamePlural) { this.selfReferenceNamePlural = selfReferenceNamePlural; }
    public String getIcon16() { return icon16; }
    public void setIcon16(String icon16) { this.icon16 = icon16; }
    public String getIcon32() { return icon32; }
    public void setIcon32(String icon32) { this.icon32 = icon32; }
    /**
     * Returns the held list itself, so adding to or removing from it changes this spec.
     */
    public List<FieldSpec> getFields() { return fields; }
    public void setFields(List<FieldSpec> fields) { this.fields = fields; }
    public List<ModuleSpec> getNewModules() { return newModules; }
    public void setNewModules(List<ModuleSpec> newModules) { this.newModules = newModules; }

    /**
     * A field of the module. A standard field (one the kind of module has of itself) only carries
     * how it is used; a field of the module's own has index 0 until it exists. A reference field
     * refers to a module by its index (0: the module itself) or, for a new module, by its key.
     */
    public static class FieldSpec {

        /**
         * As in the module spec, unset values keep their Java defaults, except that searchable,
         * canBeRemoved, enabled, requiredAllowed, uniqueAllowed and onItemForm start as true, and
         * convertTo starts as an empty list.
         */
        private int index;
        private String name;
        private int fieldType;
        /**
         * fieldType and maxLength are plain ints with 0 as the default, and no bounds are checked
         * here.
         */
        private int maxLength;
        private boolean searchable = true;
        private int reference;
        private String referenceKey;
        private String referenceName;
        private boolean canBeRemoved = true;
        private boolean canBeConverted;
        /**
         * The integers held here are not checked against fieldType or canBeConverted, and the list
         * is returned and replaced as it is.
         */
        private List<Integer> convertTo = new ArrayList<>();
        private boolean enabled = true;
        private boolean required;
        private boolean descriptive;
        private boolean unique;
        private String tab;
        private boolean technical;
        private boolean standard;
        /**
         * requiredAllowed and uniqueAllowed are kept apart from required and unique, and nothing
         * in this class stops required or unique from being true while the matching allowed flag
         * is false, so whoever acts on a spec has to weigh both.
         */
        private boolean requiredAllowed = true;
        private boolean uniqueAllowed = true;
        /**
         * Starts true, like enabled, so a field sent without these flags is enabled and on the
         * item form.
         */
        private boolean onItemForm = true;

        public int getIndex() { return index; }
        public void setIndex(int index) { this.index = index; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getFieldType() { return fieldType; }
        public void setFieldType(int fieldType) { this.fieldType = fieldType; }
        public int getMaxLength() { return maxLength; }
        public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
        public boolean isSearchable() { return searchable; }
        public void setSearchable(boolean searchable) { this.searchable = searchable; }
        public int getReference() { return reference; }
        public void setReference(int reference) { this.reference = reference; }
        public String getReferenceKey() { return referenceKey; }
        public void setReferenceKey(String referenceKey) { this.referenceKey = referenceKey; }
        public String getReferenceName() { return referenceName; }
        public void setReferenceName(String referenceName) { this.referenceName = referenceName; }
        public boolean isCanBeRemoved() { return canBeRemoved; }
        public void setCanBeRemoved(boolean canBeRemoved) { this.canBeRemoved = canBeRemoved; }
        public boolean isCanBeConverted() { return canBeConverted; }
        public void setCanBeConverted(boolean canBeConverted) { this.canBeConverted = canBeConverted; }
        public List<Integer> getConvertTo() { return convertTo; }
        public void setConvertTo(List<Integer> convertTo) { this.convertTo = convertTo; }
        public boolean isEnabled() { return enabled; }
        public void setEnabled(boolean enabled) { this.enabled = enabled; }
        public boolean isRequired() { return required; }
        public void setRequired(boolean required) { this.required = required; }
        public boolean isDescriptive() { return descriptive; }
        public void setDescriptive(boolean descriptive) { this.descriptive = descriptive; }
        public boolean isUnique() { return unique; }
        public void setUnique(boolean unique) { this.unique = unique; }
        public String getTab() { return tab; }
        public void setTab(String tab) { this.tab = tab; }
        public boolean isTechnical() { return technical; }
        public void setTechnical(boolean technical) { this.technical = technical; }
        public boolean isStandard() { return standard; }
        public void setStandard(boolean standard) { this.standard = standard; }
        public boolean isRequiredAllowed() { return requiredAllowed; }
        public void setRequiredAllowed(boolean requiredAllowed) { this.requiredAllowed = requiredAllowed; }
        public boolean isUniqueAllowed() { return uniqueAllowed; }
        public void setUniqueAllowed(boolean uniqueAllowed) { this.uniqueAllowed = uniqueAllowed; }
        public boolean isOnItemForm() { return onItemForm; }
        public void setOnItemForm(boolean onItemForm) { this.onItemForm = onItemForm; }
    }
}
