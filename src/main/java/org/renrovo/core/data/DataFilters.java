/*
 * The filters a module starts from.
 */
package org.renrovo.core.data;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;

public class DataFilters {

    private DataFilters() {}

    /**
     * All items of the module, sorted on its name field; null for an unknown module.
     */
    public static DataFilter getDefaultDataFilter(int moduleIdx) {
        DcModule module = DcModules.get(moduleIdx);
        if (module == null) return null;
        DataFilter df = new DataFilter(moduleIdx);
        if (module.getField(module.getNameFieldIdx()) != null)
            df.setOrder(module.getField(module.getNameFieldIdx()));
        return df;
    }
}
