/*
 * The file of a module in the module folder: its definition (XmlModule.getJarFilename, the XML
 * that DcModules loads at the start) and its icons beside it, as <name>_icon16.png and
 * <name>_icon32.png.
 */
package org.renrovo.core.modules;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.modules.xml.XmlModuleWriter;

public class ModuleJar {

    private final String filename;
    private XmlModule module;

    public ModuleJar(XmlModule module) {
        this.module = module;
        this.filename = module.getJarFilename();
    }

    public ModuleJar(String filename) {
        this.filename = filename;
    }

    public XmlModule getModule() {
        return module;
    }

    /**
     * Reads the definition and its icons from the module folder.
     */
    public void load() throws Exception {
        module = new XmlModule(Files.readAllBytes(getFile(filename).toPath()));
        module.setIcon16(read(getIconFile(16)));
        module.setIcon32(read(getIconFile(32)));
    }

    /**
     * Writes the definition and its icons to the module folder; an icon the module does not have
     * is removed.
     */
    public void save() throws IOException {
        Files.write(getFile(filename).toPath(), new XmlModuleWriter(module).getXML());
        write(getIconFile(16), module.getIcon16());
        write(getIconFile(32), module.getIcon32());
    }

    private static File getFile(String name) {
        return new File(DcConfig.getInstance().getModuleDir(), name);
    }

    private File getIconFile(int size) {
        return getFile(filename.replaceFirst("\\.xml$", "") + "_icon" + size + ".png");
    }

    private static byte[] read(File file) throws IOException {
        return file.exists() ? Files.readAllBytes(file.toPath()) : null;
    }

    private static void write(File file, byte[] icon) throws IOException {
        if (icon != null)
            Files.write(file.toPath(), icon);
        else
            Files.deleteIfExists(file.toPath());
    }
}
