/*
 * Makes the name of a person from its first name (field 5) and last name (field 6): order 0
 * gives "First Last", order 1 gives "Last, First".
 */
package org.renrovo.core.enhancers;

import org.renrovo.core.objects.DcField;

public class AssociateNameRewriter implements IValueEnhancer {

    private final boolean enabled;
    private final int order;

    public AssociateNameRewriter(boolean enabled, int order) {
        this.enabled = enabled;
        this.order = order;
    }

    public int getOrder() { return order; }

    /**
     * The name field of the associate modules.
     */
    public int getField() { return 150; }

    public String getName(String firstName, String lastName) {
        return order == 1 ? lastName + ", " + firstName : firstName + " " + lastName;
    }

    @Override
    public int getIndex() { return 2; }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public Object apply(DcField field, Object value) {
        return value;
    }

    @Override
    public String toSetting() {
        return enabled + "," + order;
    }
}
