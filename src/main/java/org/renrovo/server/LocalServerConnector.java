/*
 * The connector of the server itself: reads and saves the items in its own database, with the
 * values passed as statement parameters.
 */
package org.renrovo.server;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.renrovo.core.data.DataFilter;
import org.renrovo.core.data.DataFilterConverter;
import org.renrovo.core.enhancers.ValueEnhancers;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.Loan;
import org.renrovo.core.objects.ValidationException;
import org.renrovo.core.server.Connector;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.settings.Setting;
import org.renrovo.server.db.DatabaseManager;
import org.renrovo.core.security.SecuredUser;

/**
 * Implements the Connector interface against the server's own database, with every statement
 * prepared through the one DatabaseManager. Reads build items through toItem, which loads the
 * requested fields plus field 0 and turns Timestamp into Date and Integer into Long. References
 * that hold many items live in mapping tables of OBJECTID and REFERENCEDID rows, and saveItem,
 * deleteItem, removeReferencesTo and mergeReferences keep those rows in step with the item tables.
 * The writing methods are synchronized, so on one connector they run one at a time, and values are
 * bound as statement parameters after toDatabase has converted them.
 */
public class LocalServerConnector implements Connector {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(LocalServerConnector.class.getName());

    private final DatabaseManager db = DatabaseManager.getInstance();

    @Override
    public DcObject getItem(int moduleIdx, String id) {
        DcModule module = DcModules.get(moduleIdx);
        // An unknown module or a null id gives null instead of an exception, and so does a failed
        // query, so a caller cannot tell a missing item from a read error.
        if (module == null || id == null)
            return null;

        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM " + module.getTableName() + " WHERE ID = ?")) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is used, and the null field list makes toItem load every
                // field of the module.
                return rs.next() ? toItem(module, rs, null) : null;
            }
        } catch (SQLException e) {
            logger.error("The item " + id + " of module " + moduleIdx + " could not be read", e);
            return null;
        }
    }

    @Override
    public List<DcObject> getItems(DataFilter df, int[] fields) {
        DcModule module = DcModules.get(df.getModule());
        // A null field list means every field of the module, so the SQL selects all of them.
        if (fields == null)
            fields = module.getFields().stream().mapToInt(DcField::getIndex).toArray();

        List<DcObject> items = new ArrayList<>();
        String sql = new DataFilterConverter(df).toSQL(fields, true, false);
        // executeSQL hands back only the result set, so its statement is taken from it and closed
        // here as well.
        try (ResultSet rs = db.executeSQL(null, sql); Statement statement = rs.getStatement()) {
            while (rs.next())
                items.add(toItem(module, rs, fields));
        } catch (SQLException e) {
            // On an error the items read so far are returned and nothing is thrown.
            logger.error("The items could not be read: " + sql, e);
        }
        return items;
    }

    /**
     * Fills a new item of the module from the current row; with a null field list every field is
     * loaded.
     */
    private DcObject toItem(DcModule module, ResultSet rs, int[] fields) throws SQLException {
        DcObject dco = module.getItem();
        List<Integer> load = new ArrayList<>();
        // The requested indexes go into a list so that each module field can be checked against
        // them.
        if (fields != null) for (int idx : fields) load.add(idx);

        for (DcField field : module.getFields()) {
            // UI-only fields have no column and are skipped; field 0 is always loaded, even when
            // it was not asked for.
            if (field.isUiOnly() || (fields != null && !load.contains(field.getIndex()) && field.getIndex() != 0))
                continue;

            Object value = rs.getObject(field.getDatabaseFieldName());
            // The item gets the same Java types whatever the driver returns: an INTEGER column
            // read as 5 is stored as Long 5, and a TIMESTAMP as a java.util.Date.
            if (value instanceof Timestamp)
                value = new Date(((Timestamp) value).getTime());
            else if (value instanceof Integer)
                value = Long.valueOf((Integer) value);
            dco.setLoadedValue(field.getIndex(), value);
        }
        return dco;
    }

    @Override
    public List<DcObject> getReferences(DcObject dco, int fieldIdx) {
        DcField field = dco.getModule().getField(fieldIdx);
        // The mapping module is looked up from the owning module, the referenced module and the
        // field, and its table holds one row per reference.
        DcModule mapping = DcModules.get(DcModules.getMappingModIdx(dco.getModuleIdx(), field.getReferenceIdx(), fieldIdx));

        List<DcObject> references = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT REFERENCEDID FROM " + mapping.getTableName() + " WHERE OBJECTID = ?")) {
            ps.setString(1, dco.getID());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // Each referenced ID is read with its own query, and IDs whose item no longer
                    // exists are left out.
                    DcObject reference = getItem(field.getReferenceIdx(), rs.getString(1));
                    if (reference != null)
                        references.add(reference);
                }
            }
        } catch (SQLException e) {
            logger.error("The references of " + dco.getID() + " could not be read", e);
        }
        return references;
    }

    /**
     * Inserts a new item (with a new ID when it has none) or updates the changed values of an
     * existing one, after the value enhancers, and sets its modified date.
     */
    @Override
    public synchronized boolean saveItem(DcObject dco) throws ValidationException {
        DcModule module = dco.getModule();
        // The enhancers run first, so the values they set count toward the columns picked below.
        ValueEnhancers.apply(dco);
        // A new item that already has an ID keeps it; only a new item without one gets a random
        // UUID.
        if (dco.isNew() && dco.getID() == null)
            dco.setID(UUID.randomUUID().toString());
        // Field 206 is set to the current time on every save, before the columns are chosen.
        dco.setValue(206, new Date());

        List<DcField> columns = new ArrayList<>();
        // A new item writes each loaded field and an existing one only its changed fields; field 0
        // is left out because the ID is bound on its own as the last parameter.
        for (DcField field : module.getFields())
            if (!field.isUiOnly() && field.getIndex() != 0 && (dco.isNew() ? dco.isLoaded(field.getIndex()) : dco.isChanged(field.getIndex())))
                columns.add(field);

        StringBuilder sql = new StringBuilder();
        if (dco.isNew()) {
            sql.append("INSERT INTO ").append(module.getTableName()).append(" (");
            for (DcField field : columns) sql.append(field.getDatabaseFieldName()).append(", ");
            // For the columns A and B this gives "INSERT INTO T (A, B, ID) VALUES (?, ?, ?)", one
            // placeholder per column plus one for the ID.
            sql.append("ID) VALUES (").append("?, ".repeat(columns.size())).append("?)");
        } else {
            sql.append("UPDATE ").append(module.getTableName()).append(" SET ");
            for (DcField field : columns) sql.append(field.getDatabaseFieldName()).append(" = ?, ");
            // Cuts off the trailing ", " of the last SET assignment before the WHERE clause is
            // added.
            sql.setLength(sql.length() - 2);
            sql.append(" WHERE ID = ?");
        }

        try (PreparedStatement ps = db.prepareStatement(sql.toString())) {
            for (int i = 0; i < columns.size(); i++)
                ps.setObject(i + 1, toDatabase(dco.getValue(columns.get(i).getIndex())));
            // The ID is the last parameter in both forms: the last inserted column, or the value
            // of the WHERE clause.
            ps.setString(columns.size() + 1, dco.getID());
            ps.executeUpdate();

            // Mapping rows are rewritten only for multi-reference fields whose value changed.
            for (DcField field : module.getFields())
                if (field.getValueType() == 18 && dco.isChanged(field.getIndex()))
                    saveReferences(dco, field);
        } catch (SQLException e) {
            logger.error("The item " + dco.getID() + " could not be saved", e);
            // A database error comes back as a ValidationException, and the item keeps its new
            // flag and its changed set because they are reset only below.
            throw new ValidationException(e.getMessage());
        }

        dco.setNew(false);
        // Only after a successful write is the item marked as stored, so the next save updates
        // only what changes from here on.
        dco.getChanged().clear();
        // Children are saved after the parent row exists, and only the new ones; existing children
        // are not saved by this call.
        for (DcObject child : dco.getChildren())
            if (child.isNew())
                saveItem(child);
        return true;
    }

    private void saveReferences(DcObject dco, DcField field) throws SQLException {
        DcModule mapping = DcModules.get(DcModules.getMappingModIdx(dco.getModuleIdx(), field.getReferenceIdx(), field.getIndex()));
        // All mapping rows of the item are deleted and written again, so a value that is not a
        // collection leaves the item with no references.
        update("DELETE FROM " + mapping.getTableName() + " WHERE OBJECTID = ?", dco.getID());

        Object value = dco.getValue(field.getIndex());
        for (Object reference : value instanceof Collection<?> ? (Collection<?>) value : List.of()) {
            // Each mapping row gets its own random ID, and a referenced DcObject is stored by its
            // ID through toDatabase.
            update("INSERT INTO " + mapping.getTableName() + " (ID, OBJECTID, REFERENCEDID) VALUES (?, ?, ?)",
                   UUID.randomUUID().toString(), dco.getID(), toDatabase(reference));
        }
    }

    /**
     * Converts a value to what JDBC takes: a Date becomes a Timestamp, an item becomes its ID, and
     * anything else passes unchanged.
     */
    private static Object toDatabase(Object value) {
        if (value instanceof Date)
            return new Timestamp(((Date) value).getTime());
        if (value instanceof DcObject)
            return ((DcObject) value).getID();
        return value;
    }

    /**
     * Binds the parameters in order to the placeholders and returns the number of rows affected.
     */
    private int update(String sql, Object... parameters) throws SQLException {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++)
                ps.setObject(i + 1, parameters[i]);
            return ps.executeUpdate();
        }
    }

    @Override
    public synchronized boolean deleteItem(DcObject dco) throws ValidationException {
        DcModule module = dco.getModule();
        try {
            // Child rows are deleted first, then the mapping rows, then the item itself;
            // getParentColumn throws an IllegalStateException, which is not caught here.
            if (module.getChild() != null)
                update("DELETE FROM " + module.getChild().getTableName() + " WHERE " + getParentColumn(module.getChild(), module) + " = ?", dco.getID());
            for (DcField field : module.getFields()) {
                if (field.getValueType() == 18)
                    update("DELETE FROM " + DcModules.get(DcModules.getMappingModIdx(module.getIndex(), field.getReferenceIdx(), field.getIndex())).getTableName()
                           + " WHERE OBJECTID = ?", dco.getID());
            }
            // True only when a row with that ID was actually deleted.
            return update("DELETE FROM " + module.getTableName() + " WHERE ID = ?", dco.getID()) > 0;
        } catch (SQLException e) {
            logger.error("The item " + dco.getID() + " could not be deleted", e);
            throw new ValidationException(e.getMessage());
        }
    }

    @Override
    public synchronized void removeReferencesTo(int moduleIdx, String id) throws ValidationException {
        try {
            for (DcModule module : DcModules.getActualReferencingModules(moduleIdx)) {
                for (DcField field : module.getFields()) {
                    // Only fields that point at the given module are handled, and field 300 is
                    // left alone.
                    if (field.getReferenceIdx() != moduleIdx || field.getIndex() == 300)
                        continue;
                    // A reference kept in a column of the item's own table is set to NULL, while
                    // mapping rows that point at the ID are deleted.
                    if (field.getValueType() == 8)
                        update("UPDATE " + module.getTableName() + " SET " + field.getDatabaseFieldName() + " = NULL WHERE " + field.getDatabaseFieldName() + " = ?", id);
                    else if (field.getValueType() == 18)
                        update("DELETE FROM " + getMappingTable(module, field) + " WHERE REFERENCEDID = ?", id);
                }
            }
        } catch (SQLException e) {
            throw new ValidationException(e.getMessage());
        }
    }

    @Override
    public synchronized void mergeReferences(int moduleIdx, Collection<String> sourceIds, String targetId) throws Exception {
        for (DcModule module : DcModules.getActualReferencingModules(moduleIdx)) {
            for (DcField field : module.getFields()) {
                if (field.getReferenceIdx() != moduleIdx || field.getIndex() == 300)
                    continue;

                // Each source ID is moved to the target in turn, field by field and module by
                // module.
                for (String source : sourceIds) {
                    if (field.getValueType() == 8) {
                        update("UPDATE " + module.getTableName() + " SET " + field.getDatabaseFieldName() + " = ? WHERE " + field.getDatabaseFieldName() + " = ?", targetId, source);
                    } else if (field.getValueType() == 18) {
                        String table = getMappingTable(module, field);
                        // an item that holds both keeps the target once
                        update("DELETE FROM " + table + " WHERE REFERENCEDID = ? AND OBJECTID IN (SELECT OBJECTID FROM " + table + " WHERE REFERENCEDID = ?)", source, targetId);
                        // After the duplicates are removed, the remaining source rows point at the
                        // target: an item holding S and T loses its S row, and an item holding
                        // only S gets T instead.
                        update("UPDATE " + table + " SET REFERENCEDID = ? WHERE REFERENCEDID = ?", targetId, source);
                    }
                }
            }
        }
    }

    private static String getMappingTable(DcModule module, DcField field) {
        return DcModules.get(DcModules.getMappingModIdx(module.getIndex(), field.getReferenceIdx(), field.getIndex())).getTableName();
    }

    /**
     * Stores server settings and module settings; a module's enabled fields follow its stored
     * field definitions.
     *
     * @throws IllegalArgumentException when a server setting is unknown or its value is not one of
     *         its kind; nothing is stored then
     */
    public void saveServerSettings(Map<String, String> settings, Map<Integer, Map<String, String>> moduleSettings) {
        // Every setting is checked before any is stored, so one invalid value stores none of them.
        for (Map.Entry<String, String> entry : settings.entrySet()) {
            Setting setting = DcSettings.getSettings().getSetting(entry.getKey());
            String error = setting == null ? "Unknown setting: " + entry.getKey() : setting.validate(entry.getValue());
            if (error != null)
                throw new IllegalArgumentException(error);
        }

        for (Map.Entry<String, String> entry : settings.entrySet())
            DcSettings.set(entry.getKey(), entry.getValue() == null ? "" : entry.getValue().trim());
        // The settings file is written only when at least one setting was passed.
        if (!settings.isEmpty())
            DcSettings.getSettings().save();

        for (Map.Entry<Integer, Map<String, String>> entry : moduleSettings.entrySet()) {
            DcModule module = DcModules.get(entry.getKey());
            for (Map.Entry<String, String> value : entry.getValue().entrySet())
                module.getSettings().setString(value.getKey(), value.getValue());
            // The module settings are saved before the field definitions are applied to the
            // module.
            module.getSettings().save();
            module.applyFieldDefinitions();
        }
    }

    @Override
    public DcObject getItem(int moduleIdx, String id, int[] fields) {
        return getItem(moduleIdx, id);
    }

    @Override
    public List<DcObject> getItems(int moduleIdx, int[] fields) {
        return getItems(new DataFilter(moduleIdx), fields);
    }

    @Override
    public List<DcObject> getChildren(DcObject parent, int[] fields) {
        DcModule module = parent.getModule().getChild();
        // A module without a child module gives an empty list, and no query is run.
        return module == null ? new ArrayList<>() : getItemsWhere(module, getParentColumn(module, parent.getModule()), parent.getID(), fields);
    }

    /**
     * The items of the module whose column holds the value.
     */
    private List<DcObject> getItemsWhere(DcModule module, String column, String value, int[] fields) {
        List<DcObject> items = new ArrayList<>();
        try (PreparedStatement ps = db.prepareStatement("SELECT * FROM " + module.getTableName() + " WHERE " + column + " = ?")) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next())
                    items.add(toItem(module, rs, fields));
            }
        } catch (SQLException e) {
            logger.error("The items of module " + module.getIndex() + " with " + column + " = " + value + " could not be read", e);
        }
        return items;
    }

    /**
     * The column of the child module's field that holds the ID of its parent item.
     */
    private static String getParentColumn(DcModule child, DcModule parent) {
        // The first field whose value type is 8 and that refers to the parent module is used.
        for (DcField field : child.getFields())
            if (field.getValueType() == 8 && field.getReferenceIdx() == parent.getIndex())
                return field.getDatabaseFieldName();
        throw new IllegalStateException("Module " + child.getIndex() + " has no field for its parent " + parent.getIndex());
    }

    private SecuredUser user;

    /**
     * The user on whose behalf the connector reads and saves.
     */
    public SecuredUser getUser() {
        return user;
    }

    public void setUser(SecuredUser user) {
        this.user = user;
    }

    @Override
    public List<DcObject> getItems(DataFilter df) {
        return getItems(df, null);
    }

    @Override
    public List<DcObject> getLoans(String id) {
        DcModule module = DcModules.get(66);
        // Reads every field of the loans in module 66 whose field 4 column holds the ID.
        return getItemsWhere(module, module.getField(4).getDatabaseFieldName(), id, null);
    }

    @Override
    public Loan getCurrentLoan(String id) {
        // The first loan whose field 2 is null is returned; when there is none, a new empty Loan
        // marked as new is returned instead of null.
        for (DcObject loan : getLoans(id))
            if (loan.getValue(2) == null)
                return (Loan) loan;

        Loan loan = new Loan();
        loan.setNew(true);
        return loan;
    }
}
