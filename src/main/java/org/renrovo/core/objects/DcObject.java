/*
 * An item of a module: its values by field index. A reference field (8) holds the ID of the
 * referenced item; a multiple reference field (18) holds a collection of the referenced items,
 * loaded by initializeReferences.
 */
package org.renrovo.core.objects;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;

public class DcObject implements Comparable<DcObject> {

    private final int module;
    private final Map<Integer, Object> values = new HashMap<>();
    private final Set<Integer> changed = new HashSet<>();
    private final List<DcObject> children = new ArrayList<>();
    private boolean isNew;
    private boolean updateGUI = true;

    public DcObject(int module) {
        this.module = module;
    }

    public int getModuleIdx() { return module; }
    public DcModule getModule() { return DcModules.get(module); }
    public String getID() { return (String) getValue(0); }
    public void setID(String id) { values.put(0, id); }
    public boolean isNew() { return isNew; }
    public void setNew(boolean isNew) { this.isNew = isNew; }
    public boolean isUpdateGUI() { return updateGUI; }
    public void setUpdateGUI(boolean updateGUI) { this.updateGUI = updateGUI; }

    public Object getValue(int index) {
        return values.get(index);
    }

    public void setValue(int index, Object value) {
        values.put(index, value);
        changed.add(index);
    }

    /**
     * Sets a value as it was loaded, without marking it changed.
     */
    public void setLoadedValue(int index, Object value) {
        values.put(index, value);
    }

    public boolean isChanged(int index) {
        return changed.contains(index);
    }

    public Set<Integer> getChanged() {
        return changed;
    }

    public boolean isLoaded(int index) {
        return values.containsKey(index);
    }

    /**
     * Loads the items of a multiple reference field. Loaded references are kept unless full is
     * set.
     */
    public void initializeReferences(int index, boolean full) {
        if (!full && values.containsKey(index))
            return;
        values.put(index, DcConfig.getInstance().getConnector().getReferences(this, index));
    }

    /**
     * The value as text: references by their name, dates as yyyy-MM-dd (with the time for date
     * and time fields), empty for no value.
     */
    public String getDisplayString(int index) {
        Object value = getValue(index);
        if (value == null)
            return "";
        if (value instanceof Collection<?>) {
            StringBuilder sb = new StringBuilder();
            for (Object o : (Collection<?>) value)
                sb.append(sb.length() > 0 ? ", " : "").append(o);
            return sb.toString();
        }
        if (value instanceof Date) {
            boolean time = getModule().getField(index).getValueType() == 22;
            return new SimpleDateFormat(time ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").format((Date) value);
        }
        if (getModule().getField(index) != null && getModule().getField(index).getValueType() == 8) {
            DcObject reference = DcConfig.getInstance().getConnector().getItem(getModule().getField(index).getReferenceIdx(), value.toString());
            return reference == null ? "" : reference.toString();
        }
        return value.toString();
    }

    @Override
    public int compareTo(DcObject o) {
        return toString().compareToIgnoreCase(o.toString());
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DcObject && getID() != null && getID().equals(((DcObject) o).getID());
    }

    @Override
    public int hashCode() {
        return getID() == null ? 0 : getID().hashCode();
    }

    /**
     * The item's name: the value of the module's name field.
     */
    @Override
    public String toString() {
        Object name = getValue(getModule().getNameFieldIdx());
        return name == null ? "" : name.toString();
    }

    /**
     * Gives a new item its own ID; the connector inserts it on its next save.
     */
    public void setIDs() {
        setID(UUID.randomUUID().toString());
        setNew(true);
    }

    public boolean isChanged() {
        return !changed.isEmpty();
    }

    /**
     * The items of the child module that belong to this item: those added, or those loaded.
     */
    public List<DcObject> getChildren() {
        return children;
    }

    public void addChild(DcObject child) {
        children.add(child);
    }

    public void loadChildren(int[] fields) {
        children.clear();
        children.addAll(DcConfig.getInstance().getConnector().getChildren(this, fields));
    }
}
