/*
 * The fields of the two generic reports that ship with the server: the list (Generic-List.jasper,
 * a line per item with at most eight fields) and the details (Generic-Details.jasper, every chosen
 * field of each item). The details have two more field sets: the items of the child module
 * (Details-Children) and the parts of a self referencing module (Details-Editions).
 */
package org.renrovo.core.reporting;

import java.util.ArrayList;
import java.util.List;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.utilities.definitions.ListFieldDefinitions;

public class GenericReport {

    /** The numbers of pictures a generic report can show per item. */
    public static final List<Integer> PICTURE_CHOICES = List.of(0, 1, 2, 3, 4);

    /** The most fields the list shows. */
    public static final int MAX_LIST_FIELDS = 8;

    public static boolean isGeneric(String name) {
        return "Generic-List.jasper".equalsIgnoreCase(name) || "Generic-Details.jasper".equalsIgnoreCase(name);
    }

    /**
     * Whether the report (or field set) has fields to choose for the module.
     */
    public static boolean hasFields(DcModule module, String name) {
        return module != null && (isGeneric(name)
                || ("Details-Children".equalsIgnoreCase(name) && module.getChild() != null)
                || ("Details-Editions".equalsIgnoreCase(name) && module.isSelfReferencing()));
    }

    /**
     * The field sets of the report: the report itself, then those of its children and parts.
     */
    public static List<String> getFieldSets(DcModule module, String name) {
        List<String> sets = new ArrayList<>();
        sets.add(name);
        if ("Generic-Details.jasper".equalsIgnoreCase(name)) {
            for (String set : new String[] {"Details-Children", "Details-Editions"})
                if (hasFields(module, set))
                    sets.add(set);
        }
        return sets;
    }

    public static String getFieldSetLabel(DcModule module, String set) {
        if ("Details-Children".equalsIgnoreCase(set))
            return module.getChild().getLabel();
        if ("Details-Editions".equalsIgnoreCase(set))
            return module.getXmlModule().getSelfReference().getItemNamePluralOriginal();
        return module.getLabel();
    }

    /**
     * The fields of the set's module that the user may see, without the ID.
     */
    public static List<DcField> getAvailableFields(DcModule module, String name, SecuredUser su) {
        DcModule source = "Details-Children".equalsIgnoreCase(name) ? module.getChild() : module;
        List<DcField> fields = new ArrayList<>();
        for (DcField field : source.getFields()) {
            if (ListFieldDefinitions.isAllowed(field) && su.isAuthorized(field))
                fields.add(field);
        }
        return fields;
    }

    /**
     * The fields shown when none were chosen: the list fields of the parts (the module setting
     * named editionSetting) or, for the other sets, the available fields; the list takes the first
     * eight.
     */
    public static List<DcField> getDefaultFields(DcModule module, String name, String editionSetting, SecuredUser su) {
        List<DcField> available = getAvailableFields(module, name, su);
        if ("Details-Editions".equalsIgnoreCase(name)) {
            int[] chosen = ((ListFieldDefinitions) module.getSettings().getDefinitions(editionSetting)).getFields();
            List<DcField> fields = select(available, chosen);
            return fields.isEmpty() ? select(available, new int[] {module.getNameFieldIdx()}) : fields;
        }
        return limit(name, available);
    }

    /**
     * The chosen fields that are available, in the chosen order; the defaults when none are.
     */
    public static List<DcField> getFields(DcModule module, String name, int[] chosen, String editionSetting, SecuredUser su) {
        List<DcField> fields = chosen == null ? new ArrayList<>() : select(getAvailableFields(module, name, su), chosen);
        return fields.isEmpty() ? getDefaultFields(module, name, editionSetting, su) : limit(name, fields);
    }

    private static List<DcField> select(List<DcField> available, int[] chosen) {
        List<DcField> fields = new ArrayList<>();
        for (int index : chosen) {
            for (DcField field : available) {
                if (field.getIndex() == index && !fields.contains(field))
                    fields.add(field);
            }
        }
        return fields;
    }

    private static List<DcField> limit(String name, List<DcField> fields) {
        return "Generic-List.jasper".equalsIgnoreCase(name) && fields.size() > MAX_LIST_FIELDS
                ? new ArrayList<>(fields.subList(0, MAX_LIST_FIELDS)) : fields;
    }

    /**
     * Whether the text is a color as #RRGGBB.
     */
    public static boolean isColor(String color) {
        return color != null && color.matches("#[0-9a-fA-F]{6}");
    }
}
