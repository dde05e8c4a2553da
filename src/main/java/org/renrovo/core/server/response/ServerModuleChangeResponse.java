/*
 * The stored definition of a module as it is handed out to be changed: its index, its XML and
 * its icons (null for none).
 */
package org.renrovo.core.server.response;

public class ServerModuleChangeResponse {

    private final int index;
    private final byte[] xml;
    private final byte[] icon16;
    private final byte[] icon32;

    public ServerModuleChangeResponse(int index, byte[] xml, byte[] icon16, byte[] icon32) {
        this.index = index;
        this.xml = xml;
        this.icon16 = icon16;
        this.icon32 = icon32;
    }

    public int getIndex() { return index; }
    public byte[] getXml() { return xml; }
    public byte[] getIcon16() { return icon16; }
    public byte[] getIcon32() { return icon32; }
}
