/*
 * Item templates. This server keeps no templates in memory, so there is nothing to reload after
 * the values they refer to have changed.
 */
package org.renrovo.core.objects.template;

public class Templates {

    public static void refresh() {}
}
