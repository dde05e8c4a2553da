/*
 * The items that a reference field can point at.
 */
package org.renrovo.server.web.api.manager;

import java.util.ArrayList;
import java.util.List;

import org.renrovo.core.DcConfig;
import org.renrovo.core.data.DataFilters;
import org.renrovo.core.objects.DcObject;
import org.renrovo.server.web.api.model.Reference;

public class ReferenceManager {

    private static final ReferenceManager instance = new ReferenceManager();

    public static ReferenceManager getInstance() {
        return instance;
    }

    private ReferenceManager() {}

    /**
     * All items of the referenced module, sorted on their name.
     */
    public List<Reference> getReferences(int moduleIdx, int fieldIdx) {
        List<Reference> references = new ArrayList<>();
        for (DcObject dco : DcConfig.getInstance().getConnector().getItems(DataFilters.getDefaultDataFilter(moduleIdx), null))
            references.add(new Reference(dco));
        return references;
    }
}
