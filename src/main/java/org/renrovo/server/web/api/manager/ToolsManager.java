/*
 * Configures and runs the per-module value enhancers behind the numbering, title-rewriting and
 * name-rewriting tools. getSettings merges the registered enhancers with the module's fields into
 * a ToolSettings object for display. saveNumbering and saveRewriter turn submitted settings into
 * enhancers and pass them to saveEnhancers, which validates them, replaces every registered
 * enhancer of that type, persists the set and can enable fields. renumber and rewrite then apply
 * the registered, enabled enhancers to stored items: numbering by direct SQL updates, rewriting by
 * loading and saving items through the connector. Every public instance method is synchronized on
 * the single shared instance, so settings changes and bulk runs do not interleave.
 */
package org.renrovo.server.web.api.manager;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renrovo.core.DcConfig;
import org.renrovo.core.data.DataFilter;
import org.renrovo.core.data.DataFilterEntry;
import org.renrovo.core.data.Operator;
import org.renrovo.core.enhancers.AssociateNameRewriter;
import org.renrovo.core.enhancers.AutoIncrementer;
import org.renrovo.core.enhancers.IValueEnhancer;
import org.renrovo.core.enhancers.TitleRewriter;
import org.renrovo.core.enhancers.ValueEnhancers;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.Connector;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.core.utilities.definitions.DcFieldDefinition;
import org.renrovo.server.LocalServerConnector;
import org.renrovo.server.db.DatabaseManager;
import org.renrovo.server.web.api.model.ToolSettings;

public class ToolsManager {
    
    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(ToolsManager.class.getName());
    
    /**
     * Created eagerly when the class loads; the private constructor makes this the only instance.
     */
    private static final ToolsManager instance = new ToolsManager();
    
    public static ToolsManager getInstance() {
        return instance;
    }
    
    private ToolsManager() {}
    
    /**
     * The message is a resource key such as "msgNoRenumbersFound", not display text.
     */
    public static class ToolException extends Exception {
        
        private static final long serialVersionUID = 1L;
        
        public ToolException(String key) {
            super(key);
        }
    }
    
    /**
     * Modules of type 3 take the name-rewriter branch throughout this class; every other module
     * takes the title-rewriter branch.
     */
    private boolean isAssociate(DcModule module) {
        return module.getType() == 3;
    }

    /**
     * Only fields that have a field definition, are searchable and are not UI-only can order a
     * renumbering. getSettings offers exactly these fields, and renumber drops any other requested
     * index.
     */
    private boolean isSortable(DcModule module, DcField field) {
        return    module.getFieldDefinitions().get(field.getIndex()) != null
               && field.isSearchable() 
               && !field.isUiOnly();
    }

    public synchronized ToolSettings getSettings(DcModule module) {        
        ToolSettings settings = new ToolSettings();
        
        // enhancer type 0: auto incrementers
        Map<Integer, AutoIncrementer> incrementers = new HashMap<>();
        // Keyed by field index so each field below can find its incrementer directly; if two
        // incrementers name the same field, the later one wins.
        for (IValueEnhancer enhancer : ValueEnhancers.getEnhancers(module.getIndex(), 0)) {
            incrementers.put(((AutoIncrementer) enhancer).getField(), (AutoIncrementer) enhancer);
        }

        for (DcField field : module.getFields()) {
            AutoIncrementer incrementer = incrementers.get(field.getIndex());
            // A field is listed if it can be numbered or already has an incrementer, so a field
            // that no longer qualifies stays editable while it is registered. Fields without an
            // incrementer show the defaults: disabled, no gap filling, step 1.
            if (AutoIncrementer.isNumberable(field) || incrementer != null) {
                settings.numbering.add(
                    incrementer == null   
                        ? new ToolSettings.Numbering(field.getIndex(), field.getResourceKey(), false, false, 1)
                        : new ToolSettings.Numbering(field.getIndex(), field.getResourceKey(), 
                                        incrementer.isEnabled(), incrementer.isFillGaps(), incrementer.getStep())
                );
            }
            
            if (isSortable(module, field)) {
                settings.sortFields.add(new ToolSettings.SortField(field.getIndex(), field.getResourceKey()));
            }
        }
        
        ToolSettings.Rewriter rewriter = new ToolSettings.Rewriter();
        
        if (isAssociate(module)) {
            rewriter.type = "name";
            // enhancer type 2: name rewriters
            for (IValueEnhancer enhancer : ValueEnhancers.getEnhancers(module.getIndex(), 2)) {
                rewriter.enabled = enhancer.isEnabled();
                rewriter.nameOrder = ((AssociateNameRewriter) enhancer).getOrder();
            }            
        } else {
            rewriter.type = "title";
            // This default word list is shown only when no title rewriter is registered.
            rewriter.wordList = "the,un,de,le,a,la,une,de,het,een,der,die,das";
            // enhancer type 1: title rewriters
            for (IValueEnhancer enhancer : ValueEnhancers.getEnhancers(module.getIndex(), 1)) {
                rewriter.enabled = enhancer.isEnabled();
                rewriter.wordList = ((TitleRewriter) enhancer).getWordList();
            }
        }
        
        settings.rewriter = rewriter;
        
        return settings;
    }
    
    /**
     * The submitted list replaces all existing incrementers of the module, so a field left out of
     * it loses its numbering.
     */
    public synchronized void saveNumbering(SecuredUser su, DcModule module, List<ToolSettings.Numbering> numbering) throws ToolException {
        List<AutoIncrementer> incrementers = new ArrayList<>();
        for (ToolSettings.Numbering setting : numbering) {
            incrementers.add(
                new AutoIncrementer(setting.fieldIdx, setting.enabled, setting.fillGaps, setting.step));
        }
        
        saveEnhancers(su, module, 0, incrementers);
    }

    /**
     * Every enhancer is validated before the registry is touched, so one invalid entry throws and
     * leaves the registered set unchanged. An empty collection passes validation and removes all
     * enhancers of the given type.
     */
    public synchronized void saveEnhancers(SecuredUser su, DcModule module, int type, Collection<? extends IValueEnhancer> enhancers) throws ToolException {
        // Keyed by field: a second enhancer for the same field overwrites the first but keeps the
        // first one's position in the iteration order.
        Map<DcField, IValueEnhancer> validated = new LinkedHashMap<>();
        Set<Integer> enable = new HashSet<>();
        Set<Integer> current = new HashSet<>();
        
        // Fields that already have an incrementer are collected so that validation below accepts
        // them even when isNumberable rejects the field.
        for (IValueEnhancer enhancer : ValueEnhancers.getEnhancers(module.getIndex(), 0)) {
            current.add(((AutoIncrementer) enhancer).getField());            
        }
        
        for (IValueEnhancer enhancer : enhancers) {
            if (enhancer.getIndex() != type) {
                throw new IllegalArgumentException("The enhancer is not of the expected type");
            }
            
            DcField field = module.getField(ValueEnhancers.getFieldIdx(module, enhancer));
            
            if (type == 0) {
                AutoIncrementer incrementer = (AutoIncrementer) enhancer;
                if (field == null || (!AutoIncrementer.isNumberable(field) && !current.contains(field.getIndex()))) {
                    throw new IllegalArgumentException("The field " + incrementer.getField() + " cannot be numbered");
                } else if (incrementer.getStep() < 1 || incrementer.getStep() > 100) {
                    throw new IllegalArgumentException("The step must be between 1 and 100");
                } else if (incrementer.isEnabled() && !field.isEnabled()) {
                    enable.add(field.getIndex());
                }
            } else if (type == 1) {
                if (isAssociate(module) || field == null) {
                    throw new ToolException("msgCouldNotSaveTitleRewriter");
                } else if (CoreUtilities.isEmpty(((TitleRewriter) enhancer).getWordList())) {
                    throw new ToolException("msgNoMemberWordsDefined");
                }
            } else if (type == 2) {
                if (!isAssociate(module) || field == null) {
                    throw new IllegalArgumentException("The module has no name field");
                }
            }
            
            validated.put(field, enhancer);
        }
        
        // Existing enhancers of this type are removed only after validation succeeds; the
        // validated ones are then registered in submission order.
        ValueEnhancers.unregisterEnhancers(module.getIndex(), type);
        
        for (Map.Entry<DcField, IValueEnhancer> entry : validated.entrySet()) {
            ValueEnhancers.registerEnhancer(entry.getKey(), entry.getValue());
        }
        
        ValueEnhancers.save();
        // Field definitions are rewritten only after the enhancers are persisted, and only when a
        // disabled field needs enabling.
        if (!enable.isEmpty()) {
            enableFields(module, enable);
        }
        
        logger.info("User [" + (su != null ? su.getUsername() : "unknown") + "] changed the value enhancers (type "
                + type + ") of module " + module.getIndex());
    }

    /**
     * Rebuilds the module's whole "field_definitions" setting: each definition is copied unchanged
     * except that its enabled flag is also set when its index is in the given set. Definitions are
     * serialized as consecutive "{...}" blocks and saved with an empty map of general settings.
     */
    private void enableFields(DcModule module, Set<Integer> fields) {
        StringBuilder value = new StringBuilder();
        for (DcFieldDefinition current : module.getFieldDefinitions().getDefinitions()) {
            DcFieldDefinition definition = new DcFieldDefinition(
                module.getIndex(),
                current.getIndex(),
                current.getLabel(),
                current.isEnabled() || fields.contains(current.getIndex()),
                current.isRequired(),
                current.isDescriptive(),
                current.isUnique(),
                current.getTabNative());
            value.append("{").append(definition.toSettingValue()).append("}");
        }

        Map<String, String> values = new HashMap<>();
        values.put("field_definitions", value.toString());
        
        Map<Integer, Map<String, String>> moduleValues = new HashMap<>();
        moduleValues.put(module.getIndex(), values);
        
        new LocalServerConnector().saveServerSettings(new HashMap<>(), moduleValues);
    }

    /**
     * orderBy is filtered, keeping its order: null, unknown and non-sortable indices and repeated
     * fields are dropped, so an empty result means no ORDER BY. Each enabled incrementer whose
     * field exists is run and the update counts are summed; if none qualifies, a ToolException is
     * thrown.
     */
    public synchronized int renumber(SecuredUser su, DcModule module, boolean fillGapsOnly, List<Integer> orderBy) throws Exception {
        List<DcField> ordering = new ArrayList<>();
        for (Integer idx : orderBy) {
            DcField field = idx == null ? null : module.getField(idx.intValue());
            if (field != null && isSortable(module, field) && !ordering.contains(field)) {
                ordering.add(field);
            }
        }
        
        int updated = 0;
        boolean active = false;
        for (IValueEnhancer enhancer : ValueEnhancers.getEnhancers(module.getIndex(), 0)) {
            AutoIncrementer incrementer = ((AutoIncrementer) enhancer);
            DcField field = module.getField(incrementer.getField());
            if (incrementer.isEnabled() && field != null) {
                active = true;
                updated += renumber(su, module, field, incrementer.getStep(), fillGapsOnly, ordering);
            }
        }
        
        if (!active) {
            throw new ToolException("msgNoRenumbersFound");
        }

        logger.info("User [" + su.getUsername() + "] numbered " + updated + " items of module " + module.getIndex());
        return updated;
    }
    
    private int renumber(SecuredUser su, DcModule module, DcField field, int step, boolean fillGapsOnly, List<DcField> ordering) throws Exception {
        // The configured database language is used as the collation for sorting text fields.
        String collation = DcSettings.getString("database_language");
        
        String column = field.getDatabaseFieldName();
        
        StringBuilder order = new StringBuilder();
        for (DcField sortField : ordering) {
            if (order.length() > 0) order.append(", ");
            
            order.append(sortField.getDatabaseFieldName());
            
            // text fields are sorted using the configured database collation
            if (sortField.getValueType() == 0) {
                order.append(" COLLATE \"").append(collation).append(" 0\"");
            }
        }
        
        DatabaseManager db = DatabaseManager.getInstance();
        Set<Long> current = new HashSet<>();
        List<String> ids = new ArrayList<>();
        List<Long> values = new ArrayList<>();
        // Without sort fields no ORDER BY is added, so the row order is whatever the database
        // returns.
        try (ResultSet rs = db.executeSQL(su, "SELECT ID, " + column + " FROM " + module.getTableName()
                + (order.length() > 0 ? " ORDER BY " + order : ""));
                Statement statement = rs.getStatement()) {

            while (rs.next()) {
                ids.add(rs.getString(1));
                long value = rs.getLong(2);
                // wasNull is read right after getLong, so a NULL column is kept as null and not
                // confused with 0.
                values.add(rs.wasNull() ? null : value);
                // Only positive existing numbers are collected; gap filling skips them.
                if (!rs.wasNull() && value > 0) {
                    current.add(value);
                }
            }
        }

        // When field 206 exists, every numbering update also sets its column to LOCALTIMESTAMP.
        boolean modified = module.getField(206) != null;
        String modifiedColumn = modified ? module.getField(206).getDatabaseFieldName() : null;
        
        int updated = 0;
        long number = 0;
        // Full renumbering example with step 10 and stored values 5, null, 30: number becomes 10,
        // 20, 30; rows 1 and 2 are updated, row 3 already holds 30, so 2 is returned.
        for (int i = 0; i < ids.size(); i++) {
            Long value = values.get(i);
            // In gap-filling mode, rows that already have a non-zero number are left alone, and
            // only null or 0 rows receive a number.
            if (fillGapsOnly && value != null && value != 0) {
                continue;
            }
            
            number += step;

            if (fillGapsOnly) {
                while (current.contains(number)) number += step;
            }

            // Rows that already hold the target number get no UPDATE, so rerunning the same
            // numbering reports 0.
            if (value == null || value != number) {
                db.execute(su, "UPDATE " + module.getTableName() + " SET " + column + " = " + number
                                + (modified ? ", " + modifiedColumn + " = LOCALTIMESTAMP" : "")
                                + " WHERE ID = '" + ids.get(i).replace("'", "''") + "'");
                updated++;
            }
        }        
        return updated;
    }

    /**
     * For associates, any name order other than 1 is stored as 0. For titles, runs of line breaks
     * become commas, e.g. "the\r\na" becomes "the,a". An empty list throws before anything is
     * saved.
     */
    public synchronized void saveRewriter(SecuredUser su, DcModule module, ToolSettings.Rewriter settings) throws ToolException {
        if (isAssociate(module)) {
            int order = settings.nameOrder == 1 ? 1 : 0;
            saveEnhancers(su, module, 2,
                    Collections.singletonList(new AssociateNameRewriter(settings.enabled, order)));
            
        } else {
            String wordList = settings.wordList == null ? "" : settings.wordList.replaceAll("[\\r\\n]+", ",").trim();
            if (CoreUtilities.isEmpty(wordList)) {
                throw new ToolException("msgNoMemberWordsDefined");
            }
            
            saveEnhancers(su, module, 1,
                    Collections.singletonList(new TitleRewriter(settings.enabled, wordList)));
        }
    }
    
    public synchronized int rewrite(SecuredUser su, DcModule module) throws Exception {
        // Type 3 modules rewrite names and all others rewrite titles; the log entry is written
        // only after the rewrite succeeds.
        int updated = isAssociate(module) ? rewriteNames(module) : rewriteTitles(module);
        logger.info("User [" + su.getUsername() + "] rewrote " + updated + " items of module " + module.getIndex());
        return updated;
    }
    
    /**
     * Uses the last enabled title rewriter. Only items whose title field is filled are loaded,
     * with just fields 0 and the title field. A rewrite that changes only letter case counts as no
     * change and is not saved. Throws when there is no enabled rewriter or no title field.
     */
    private int rewriteTitles(DcModule module) throws Exception {
        TitleRewriter rewriter = null;
        for (IValueEnhancer enhancer : ValueEnhancers.getEnhancers(module.getIndex(), 1)) {
            if (enhancer.isEnabled()) {
                rewriter = (TitleRewriter) enhancer;
            }
        }
        
        DcField field = module.getField(TitleRewriter.getField(module));
        if (rewriter != null && field != null) {
            DataFilter df = new DataFilter(module.getIndex());
            df.addEntry(new DataFilterEntry(
                    module.getIndex(), field.getIndex(), Operator.IS_FILLED, null));
            
            Connector conn = DcConfig.getInstance().getConnector();
            
            int updated = 0;
            String title;
            String newTitle;
            for (DcObject item : conn.getItems(df, new int[] {0, field.getIndex()})) {
                title = item.getDisplayString(field.getIndex());
                newTitle = (String) rewriter.apply(field, title);
                
                if (!title.equalsIgnoreCase(newTitle)) {
                    // GUI updates are switched off on the item before it is saved, as this is a
                    // bulk operation.
                    item.setUpdateGUI(false);
                    item.setValue(field.getIndex(), newTitle);
                    conn.saveItem(item);
                    updated++;
                }
            }
            
            return updated;
        }
        
        throw new ToolException("msgNoTitleRewritersFound");
    }

    /**
     * Works like rewriteTitles, but builds the new name from fields 5 and 6. Only items with both
     * fields filled are rewritten, and a result that differs only in letter case is not saved.
     */
    private int rewriteNames(DcModule module) throws Exception {
        AssociateNameRewriter rewriter = null;
        for (IValueEnhancer enhancer : ValueEnhancers.getEnhancers(module.getIndex(), 2)) {
            if (enhancer.isEnabled()) {
                rewriter = (AssociateNameRewriter) enhancer;
            }
        }
        
        DcField field = rewriter == null ? null : module.getField(rewriter.getField());
        if (rewriter != null && field != null) {
            // fields 5 and 6 hold the parts of the name
            DataFilter df = new DataFilter(module.getIndex());
            df.addEntry(new DataFilterEntry(
                    module.getIndex(), 5, Operator.IS_FILLED, null));
            df.addEntry(new DataFilterEntry(
                    module.getIndex(), 6, Operator.IS_FILLED, null));
            
            Connector conn = DcConfig.getInstance().getConnector();
            
            int updated = 0;
            String name;
            String newName;
            for (DcObject item : conn.getItems(df, 
                                               new int[] {0, field.getIndex(), 5, 6})) {
                name = item.getDisplayString(field.getIndex());
                newName = rewriter.getName(item.getDisplayString(5), 
                                           item.getDisplayString(6));
                
                if (!name.equalsIgnoreCase(newName)) {
                    item.setUpdateGUI(false);
                    item.setValue(field.getIndex(), newName);
                    conn.saveItem(item);
                    updated++;
                }
            }
            
            return updated;
        }
        
        throw new ToolException("msgNoAssociateNameRewritersFound");
    }
}
