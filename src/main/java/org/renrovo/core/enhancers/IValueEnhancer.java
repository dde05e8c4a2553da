/*
 * Changes a value of an item when it is saved. The index is the kind: 0 numbering, 1 title
 * rewriting, 2 name rewriting.
 */
package org.renrovo.core.enhancers;

import org.renrovo.core.objects.DcField;

public interface IValueEnhancer {

    int getIndex();

    boolean isEnabled();

    /**
     * @return the enhanced value
     */
    Object apply(DcField field, Object value);

    /**
     * The settings of the enhancer as stored by ValueEnhancers.
     */
    String toSetting();
}
