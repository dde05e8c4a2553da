/*
 * An item as the web client gets it: its ID, module, name and the values of its loaded fields
 * as text, by field index; only the fields that the user may view.
 */
package org.renrovo.server.web.api.model;

import java.util.LinkedHashMap;
import java.util.Map;

import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.security.SecuredUser;

public class Item {

    private String id;
    private int moduleIdx;
    private String name;
    private Map<Integer, String> values = new LinkedHashMap<>();

    public Item() {}

    public Item(DcObject dco, SecuredUser su) {
        id = dco.getID();
        moduleIdx = dco.getModuleIdx();
        name = dco.toString();
        for (DcField field : dco.getModule().getFields()) {
            if (dco.isLoaded(field.getIndex()) && field.getIndex() != 0 && su.isAuthorized(moduleIdx, field.getIndex()))
                values.put(field.getIndex(), dco.getDisplayString(field.getIndex()));
        }
    }

    public String getId() { return id; }
    public int getModuleIdx() { return moduleIdx; }
    public String getName() { return name; }
    public Map<Integer, String> getValues() { return values; }
}
