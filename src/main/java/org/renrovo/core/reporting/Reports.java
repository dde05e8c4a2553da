/*
 * The report designs. Each module that can be chosen has a folder of its own designs in the
 * report folder (<report folder>/<module index>): the uploaded sources (.jrxml) and the compiled
 * designs (.jasper) that its report list shows. The two generic designs ship as sources with the
 * server and are compiled into the report folder when they are first needed; they serve every
 * module that has no design of the same name of its own.
 */
package org.renrovo.core.reporting;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.util.JRSaver;

import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;

public class Reports {

    private static final String[] GENERIC = {"Generic-List", "Generic-Details"};

    private static final Reports instance = new Reports();

    public static Reports getInstance() {
        return instance;
    }

    private Reports() {}

    /**
     * The designs of the module: its own, then the generic ones it does not replace.
     */
    public synchronized List<Report> getReports(int module) {
        List<Report> reports = new ArrayList<>();
        File folder = getReportFile(module, "");
        if (folder == null)
            return reports;

        File[] files = folder.listFiles((dir, name) -> name.toLowerCase().endsWith(".jasper"));
        for (File file : files == null ? new File[0] : files)
            reports.add(new Report(file));

        for (String generic : GENERIC) {
            if (!new File(folder, generic + ".jasper").exists())
                reports.add(new Report(getGeneric(generic)));
        }
        return reports;
    }

    /**
     * The file of the given name in the module's report folder; null when the module cannot
     * have reports.
     */
    public File getReportFile(int module, String fileName) {
        DcModule dcm = DcModules.get(module);
        if (dcm == null || !dcm.isSelectableInUI())
            return null;

        return new File(new File(DcConfig.getInstance().getReportDir(), String.valueOf(module)), fileName);
    }

    /**
     * Compiles the source and stores it with its compiled design, replacing those of the same
     * name.
     * @throws IllegalStateException when the source is not a valid design
     */
    public synchronized void storeSource(int module, String fileName, byte[] bytes) throws IOException {
        File source = getReportFile(module, fileName);
        source.getParentFile().mkdirs();

        compile(new ByteArrayInputStream(bytes), design(source));
        Files.write(source.toPath(), bytes);
    }

    /**
     * Removes the module's design of the given name with its source.
     * @return whether the design existed
     */
    public synchronized boolean delete(int module, String name) {
        File file = getReportFile(module, new File(name).getName());
        if (file == null || !design(file).exists())
            return false;

        new File(design(file).getPath().replaceAll("\\.jasper$", ".jrxml")).delete();
        return design(file).delete();
    }

    /** The compiled design that belongs to a file: the name with the extension .jasper. */
    private static File design(File file) {
        return new File(file.getParentFile(), file.getName().replaceAll("\\.[^.]*$", "") + ".jasper");
    }

    private File getGeneric(String name) {
        File file = new File(DcConfig.getInstance().getReportDir(), name + ".jasper");
        if (!file.exists()) {
            try (InputStream is = Reports.class.getResourceAsStream(name + ".jrxml")) {
                compile(is, file);
            } catch (IOException e) {
                throw new IllegalStateException("The report " + name + " could not be read", e);
            }
        }
        return file;
    }

    private static void compile(InputStream source, File target) {
        try {
            JRSaver.saveObject(JasperCompileManager.compileReport(source), target);
        } catch (JRException e) {
            throw new IllegalStateException("The report could not be compiled: " + e.getMessage());
        }
    }
}
