/*
 * An item that can be referenced, by its ID and name, with the link to its icon (field 151 of a
 * property) on the image server, when it has one.
 */
package org.renrovo.server.web.api.model;

import org.renrovo.core.objects.DcObject;
import org.renrovo.core.utilities.CoreUtilities;

public class Reference {

    private final String id;
    private final String name;
    private final String iconUrl;

    public Reference(DcObject dco) {
        this.id = dco.getID();
        this.name = dco.toString();
        Object icon = dco.getModule().getField(151) == null ? null : dco.getValue(151);
        this.iconUrl = CoreUtilities.isEmpty(icon) ? null : "/images/" + icon;
    }

    public String getId() { return id; }
    public String getName() { return name; }
    public String getIconUrl() { return iconUrl; }
}
