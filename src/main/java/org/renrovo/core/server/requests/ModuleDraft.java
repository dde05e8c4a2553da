/*
 * A module to be created: the index given to it beforehand (0 or less: the server picks one),
 * its XML definition, its icons (null for none) and the settings of its fields.
 */
package org.renrovo.core.server.requests;

import java.util.List;

public class ModuleDraft {

    private final int index;
    private final byte[] xml;
    private final byte[] icon16;
    private final byte[] icon32;
    private final List<ClientRequestModuleChange.FieldSetting> fieldSettings;

    public ModuleDraft(int index, byte[] xml, byte[] icon16, byte[] icon32,
                       List<ClientRequestModuleChange.FieldSetting> fieldSettings) {
        this.index = index;
        this.xml = xml;
        this.icon16 = icon16;
        this.icon32 = icon32;
        this.fieldSettings = fieldSettings;
    }

    public int getIndex() { return index; }
    public byte[] getXml() { return xml; }
    public byte[] getIcon16() { return icon16; }
    public byte[] getIcon32() { return icon32; }
    public List<ClientRequestModuleChange.FieldSetting> getFieldSettings() { return fieldSettings; }
}
