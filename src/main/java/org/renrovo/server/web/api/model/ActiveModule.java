/*
 * A module that the administrator may switch on or off, with whether it is on.
 */
package org.renrovo.server.web.api.model;

public class ActiveModule {

    private int index;
    private String name;
    private boolean enabled;

    public ActiveModule() {}

    public ActiveModule(int index, String name, boolean enabled) {
        this.index = index;
        this.name = name;
        this.enabled = enabled;
    }

    public int getIndex() { return index; }
    public String getName() { return name; }
    public boolean isEnabled() { return enabled; }
}
