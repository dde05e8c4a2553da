/*
 * Builds a browse tree for a module one level at a time, where each node is a distinct value of a
 * field together with the number of items that hold it. The steps already taken are turned by
 * toConditions into filter conditions and combined with an optional advanced filter and quick
 * filters to select the items. getChildren then groups those items by the field for the next
 * level. Reference values get the referenced item's name and icon, date fields are grouped by
 * year, and collection fields are counted through their mapping table. Nodes are sorted by sort(),
 * capped, and followed by one node that collects the items without a value.
 */
package org.renrovo.server.web.api.manager;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renrovo.core.data.DataFilter;
import org.renrovo.core.data.DataFilterConverter;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.server.db.DatabaseManager;
import org.renrovo.server.web.api.model.AdvancedFilter;
import org.renrovo.server.web.api.model.Item;
import org.renrovo.server.web.api.model.Reference;
import org.renrovo.server.web.api.model.SearchFilter;
import org.renrovo.server.web.api.model.SearchRequest;

public class TreeManager {
    
    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(TreeManager.class.getName());
    
    /**
     * Operator codes written into the conditions built by condition().
     */
    private static final int EQUAL_TO = 1;
    private static final int CONTAINS = 3;
    private static final int IS_EMPTY = 5;
    private static final int BEFORE = 11;
    private static final int AFTER = 12;
    
    /**
     * Reading result rows stops after this many nodes; the node for empty values can still be
     * added after them.
     */
    private static final int MAXIMUM_NODES = 5000;
    
    /**
     * No instances are made; every member used from outside is static.
     */
    private TreeManager() {}
    
    /**
     * One node chosen on the way down the tree. toConditions reads fieldIdx, value and empty;
     * label is not used there.
     */
    public static class Step {
        public int fieldIdx;
        public String value;
        public boolean empty;
        public String label;
        
        public int getFieldIdx() {return fieldIdx;}
        public String getValue() {return value;}
        public boolean isEmpty() {return empty;}
        public String getLabel() {return label;}
    }
    
    /**
     * One child in the tree. value is the raw grouped value (a reference ID, a year or a plain
     * value) and label is what is shown; the node for empty values has empty set and no value or
     * label.
     */
    public static class Node {
        public String value;
        public String label;
        public String iconUrl;
        public int count;
        public boolean empty;
        
        public String getValue() {return value;}
        public String getLabel() {return label;}
        public String getIconUrl() {return iconUrl;}
        
        public int getCount() {return count;}
        
        public boolean isEmpty() {return empty;}
    }
    
    /**
     * Each step becomes one or two conditions. A date step with value "1999" becomes AFTER
     * "1998-12-31T23:59:59" and BEFORE "2000-01-01", which matches the whole year. A non-numeric
     * year throws with the key "msgEnterFilterValue".
     */
    public static List<AdvancedFilter.Condition> toConditions(int moduleIdx, List<Step> path) {
        List<AdvancedFilter.Condition> conditions = new ArrayList<>();
        
        DcModule module = DcModules.get(moduleIdx);
        if (module == null) {
            throw new IllegalArgumentException("Unknown module");
        }
        
        for (Step step : path) {
            DcField field = module.getField(step.fieldIdx);
            String kind = field == null ? null : AdvancedFilters.getKind(field);
            if (kind == null) {
                throw new IllegalArgumentException("The field cannot be used");
            }
            
            if (step.empty) {
                conditions.add(condition(step.fieldIdx, IS_EMPTY, ""));
            } else if (kind.equals("date") || kind.equals("datetime")) {
                try {
                    int year = Integer.parseInt(step.value);
                    conditions.add(condition(step.fieldIdx, AFTER, (year - 1) + "-12-31T23:59:59"));
                    conditions.add(condition(step.fieldIdx, BEFORE, (year + 1) + "-01-01"));
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("msgEnterFilterValue");
                }
            } else if (field.getValueType() == 18) {
                conditions.add(condition(step.fieldIdx, CONTAINS, step.value));
            } else {
                conditions.add(condition(step.fieldIdx, EQUAL_TO, step.value));
            }
        }
        return conditions;
    }
    
    private static AdvancedFilter.Condition condition(int fieldIdx, int operator, String value) {
        AdvancedFilter.Condition condition = new AdvancedFilter.Condition();
        condition.fieldIdx = fieldIdx;
        condition.operator = operator;
        condition.value =  value;
        return condition;
    }
    
    /**
     * path.size() is the depth, and fields[depth] is the field whose values become the children; a
     * path as long as fields, or no fields at all, gives an empty list.
     */
    public static List<Node> getChildren(SecuredUser su, final int moduleIdx, int[] fields, 
                                         List<Step> path, AdvancedFilter advanced, List<SearchFilter> quickFilters) {
        
        DcModule module = DcModules.get(moduleIdx);
        if (module == null || module.isAbstract()) {
            throw new IllegalArgumentException("A tree cannot be made for this module");
        }
        
        int level = path.size();
        if (fields == null || level >= fields.length) {
            return new ArrayList<>();
        }
        
        DcField field = module.getField(fields[level]);
        String kind = field == null ? null : AdvancedFilters.getKind(field);
        if (kind == null || !AdvancedFilters.isUsable(su, field)) {
            throw new IllegalArgumentException("The field cannot be used");
        }
        
        // The caller's conditions are copied into a new filter, so the passed AdvancedFilter is
        // not changed; the path conditions are added after them.
        AdvancedFilter filter = new AdvancedFilter();
        if (advanced != null && advanced.conditions != null) {
            filter.conditions.addAll(advanced.conditions);
        }
        filter.conditions.addAll(toConditions(moduleIdx, path));
        
        String table = module.getTableName();
        String where;
        
        if (quickFilters == null || quickFilters.isEmpty()) {
            // Without quick filters, the item selection is a sub-query built from the combined
            // filter.
            DataFilter df = AdvancedFilters.toDataFilter(su, moduleIdx, filter, true);
            String items = new DataFilterConverter(df).toSQL(new int[] {0}, false, false);
            where = table + ".ID IN (" + items + ")";
        } else {
            SearchRequest sr = new SearchRequest();
            sr.setFilters(quickFilters);
            sr.setAdvanced(filter);
            sr.setLimit(Integer.MAX_VALUE);
            // With quick filters, the full search runs without a limit and the matching IDs are
            // inlined as quoted literals; no matches returns early, so no empty "IN ()" is built.
            List<Item> found = ItemManager.getInstance().getItems(su, moduleIdx, sr);
            if (found.isEmpty()) {
                return new ArrayList<>();
            }
            StringBuilder ids = new StringBuilder();
            for (Item item : found) {
                if (ids.length() > 0) ids.append(",");
                ids.append("'").append(item.getId().replace("'", "''")).append("'");
            }
            where = table + ".ID IN (" + ids + ")";
        }
        
        boolean collection = field.getValueType() == 18;
        String column = field.getDatabaseFieldName();
        
        int emptyCount = 0;
        String sql;
        if (collection) {
            // the mapping module links the parent item (field 1) to the referenced item (field 2)
            DcModule mapping = DcModules.get(DcModules.getMappingModIdx(moduleIdx, field.getReferenceIdx(), field.getIndex()));
            String parent = mapping.getField(1).getDatabaseFieldName();
            String referenced = mapping.getField(2).getDatabaseFieldName();
            
            // DISTINCT counts each parent item once per referenced value, even if it links to that
            // value more than once.
            sql = "SELECT m." + referenced + " AS V, COUNT(DISTINCT m." + parent + ") AS C"
                + " FROM " + mapping.getTableName() + " m"
                + " INNER JOIN " + table + " ON " + table + ".ID = m." + parent
                + " WHERE " + where
                + " GROUP BY m." + referenced;
            
            // Items with no row in the mapping table are counted here as items without a value.
            emptyCount = count(su, 
                 "SELECT COUNT(*) FROM " + table + " WHERE " + where
                 + " AND " + table + ".ID NOT IN (SELECT " + parent + " FROM " + mapping.getTableName() + ")");
        } else if (kind.equals("date") || kind.equals("datetime")) {
            // Dates are grouped by their year, and the year becomes the node value that
            // toConditions later turns into a date range.
            sql = "SELECT EXTRACT(YEAR FROM " + column + ") AS V, COUNT(*) AS C"
                + " FROM " + table
                + " WHERE " + where
                + " GROUP BY EXTRACT(YEAR FROM " + column + ")";
        } else {
            sql = "SELECT " + column + " AS V, COUNT(*) AS C"
                + " FROM " + table
                + " WHERE " + where
                + " GROUP BY " + column;
        }
        
        // Reference nodes are labelled by ID lookup; a value with no matching reference keeps the
        // raw value as its label.
        Map<String, Reference> references = new HashMap<>();
        if (kind.equals("reference")) {
            for (Reference reference : ReferenceManager.getInstance().getReferences(field.getReferenceIdx(), field.getIndex())) {
                references.put(reference.getId(), reference);
            }
        }
        
        List<Node> nodes = new ArrayList<>();
        
        try {
            ResultSet rs = DatabaseManager.getInstance().executeSQL(su, sql);
            Statement statement = rs.getStatement();
            try {
                while (rs.next()) {
                    String value = rs.getString("V");
                    int count = rs.getInt("C");
                    // NULL and empty values do not become nodes; their counts are added to the
                    // node for empty values.
                    if (value == null || value.isEmpty()) {
                        emptyCount += count;
                    } else {
                        Node node = new Node();
                        node.value = value;
                        node.count = count;
                        node.label = value;
                        
                        Reference ref = references.get(value);
                        if (ref != null) {
                            node.label = ref.getName();
                            node.iconUrl = ref.getIconUrl();
                        }
                        
                        nodes.add(node);
                    }
                }
            } finally {
                // Closed in finally so the result set and its statement are released even when
                // reading fails.
                rs.close();
                statement.close();
            }
        } catch (SQLException e) {
            logger.error("The values of field " + field.getIndex() + " could not be retrieved", e);
            throw new IllegalStateException("The tree could not be made");
        }
        
        // Sorted before the cap is applied and the node for empty values is appended, so that node
        // always comes last.
        sort(nodes, kind);
        if (nodes.size() > MAXIMUM_NODES)
            nodes.subList(MAXIMUM_NODES, nodes.size()).clear();
        
        if (emptyCount > 0) {
            Node node = new Node();
            node.empty = true;
            node.count = emptyCount;
            nodes.add(node);
        }
        
        return nodes;
    }

    /**
     * Returns the first column of the first row, or 0 when there is no row or the query fails.
     */
    private static int count(SecuredUser su, String sql) {
        try {
            ResultSet rs = DatabaseManager.getInstance().executeSQL(su, sql);
            Statement statement = rs.getStatement();
            try {
                return rs.next() ? rs.getInt(1) : 0;
            } finally {
                rs.close();
                statement.close();
            }
        } catch (SQLException e) {
            logger.error("The items without a value could not be counted", e);
            return 0;
        }
    }

    /**
     * Numeric and date kinds compare labels as numbers, e.g. "9" before "10". If either label of a
     * pair does not parse, that pair falls back to the collator. PRIMARY strength ignores case and
     * accent differences, so "abc" and "ABC" compare equal.
     */
    private static void sort(List<Node> nodes, String kind) {
        final boolean numbers = kind.equals("number") || kind.equals("decimal") 
                             || kind.equals("date") || kind.equals("datetime");
        
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        
        nodes.sort(new Comparator<Node>() {
            @Override
            public int compare(Node a, Node b) {
                if (numbers) {
                    try {
                        return Double.compare(Double.parseDouble(a.label), Double.parseDouble(b.label));
                    } catch (NumberFormatException ignore) {}
                }
                return collator.compare(a.label, b.label);
            }
        });
    }
}
