/*
 * Reads and saves the items of the modules.
 */
package org.renrovo.core.server;

import java.util.Collection;
import java.util.List;

import org.renrovo.core.data.DataFilter;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.ValidationException;

public interface Connector {

    /**
     * The item with all its values but its multiple references; null when it does not exist.
     */
    DcObject getItem(int moduleIdx, String id);

    /**
     * The items that match the filter, with the given fields loaded (all fields for null).
     */
    List<DcObject> getItems(DataFilter df, int[] fields);

    /**
     * The items referenced by a multiple reference field of the item.
     */
    List<DcObject> getReferences(DcObject dco, int fieldIdx);

    /**
     * @return whether the item has been saved
     */
    boolean saveItem(DcObject dco) throws ValidationException;

    /**
     * @return whether the item has been deleted
     */
    boolean deleteItem(DcObject dco) throws ValidationException;

    /**
     * Removes every reference to the item from the items of the other modules.
     */
    void removeReferencesTo(int moduleIdx, String id) throws ValidationException;

    /**
     * Points every reference to one of the source items at the target item.
     */
    void mergeReferences(int moduleIdx, Collection<String> sourceIds, String targetId) throws Exception;

    /**
     * The item with at least the given fields loaded (all for null); null when it does not exist.
     */
    DcObject getItem(int moduleIdx, String id, int[] fields);

    /**
     * All items of the module, with the given fields loaded (all fields for null).
     */
    List<DcObject> getItems(int moduleIdx, int[] fields);

    /**
     * The items of the child module that belong to the item.
     */
    List<DcObject> getChildren(DcObject parent, int[] fields);
}
