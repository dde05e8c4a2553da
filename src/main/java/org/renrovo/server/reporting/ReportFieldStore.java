package org.renrovo.server.reporting;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.reporting.GenericReport;
import org.renrovo.core.reporting.ReportDefinition;
import org.renrovo.core.security.SecuredUser;

/**
 * The generic reports have a set of fields that can be changed. These fields are stored in the
 * report_fields.properties file of the report directory. The keys are made up as follows:
 * <ul>
 * <li> first the name of the user</li>
 * <li> then the Id of the module</li>
 * <li> then the type of report - list/details/children/editions</li>
 * </ul>
 * The information is as follows:
 * <ul>
 * <li> the list report the sequence of the fields in the list</li>
 * <li> the details report the sequence of the fields in the details panel</li>
 * <li> the child report the sequence of the fields in the list of parts</li>
 * <li> the edition report the sequence of the fields in the list of editions</li>
 * </ul>
 * The list and details reports may have additional information:
 * <ul>
 * <li> the background color, suffixed with |color - the default color is not stored</li>
 * <li> the number of pictures, suffixed with |pictures - the default is not stored</li>
 * </ul> 
 * <br>
 * The property files look as follows:<br>
 * <code>
 *      user|1000|details=2006,1002,5
 *      user|1000|details|color=#7084bc
 *      user|1000|details|pictures=3 
 * </code>
 */
public class ReportFieldStore {
    
    private static final transient DcLogger logger =
        DcLogManager.getInstance().getLogger(ReportFieldStore.class.getName());
    
    private static final ReportFieldStore instance = new ReportFieldStore();
    
    public static ReportFieldStore getInstance() {
        return instance;
    }

    private ReportFieldStore() {}
    
    
    /** A field set: list/details/children/editions. */
    public synchronized int[] get(String user, int module, String report) {
        String value = load(false).getProperty(key(user, module, report));
        if (value == null)
            return null;
        
        List<Integer> fields = parse(value);
        int[] result = new int[fields.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = fields.get(i);
        }
        
        return result;
    }
    
    /** The indices of the fields which the report shows for the user. */
    public List<Integer> getEffective(SecuredUser user, int module, String report, String editionSetting) {
        DcModule dcm = getModule(module, report);
        
        List<Integer> fields = new ArrayList<>();
        for (DcField field : GenericReport.getFields(dcm, report, get(user.getUsername(), module, report), editionSetting, user)) {
            fields.add(field.getIndex());
        }
        
        return fields;
    }
    
    /** Stores a field set, limited to the fields which are available to the user. */
    public synchronized void set(SecuredUser user, int module, String report, List<Integer> fields) throws IOException {
        DcModule dcm = getModule(module, report);
        Properties p = load(true);
        
        String key = key(user.getUsername(), module, report);
        if (fields == null || fields.isEmpty()) {
            p.remove(key);
        } else {
            List<Integer> available = new ArrayList<>();
            for (DcField field : GenericReport.getAvailableFields(dcm, report, user)) {
                available.add(field.getIndex());
            }
            
            StringBuilder sb = new StringBuilder();
            for (Integer field : fields) {
                if (available.contains(field)) {
                    if (sb.length() > 0)
                        sb.append(',');
                    
                    sb.append(field);
                }
            }
            
            p.setProperty(key, sb.toString());
        }
        
        try (OutputStream os = new FileOutputStream(getFile())) {
            p.store(os, "The fields of the generic reports, per user");
        }
    }

    /** The background color. */
    public synchronized String getColor(String user, int module, String report) {
        return load(false).getProperty(key(user, module, report) + "|color");
    }
    
    /** Stores the background color. */
    public synchronized void setColor(String user, int module, String report, String color) throws IOException {
        getModule(module, report);
        Properties p = load(true);
        
        String key = key(user, module, report) + "|color";
        if (!GenericReport.isColor(color) || "#2F3E4E".equalsIgnoreCase(color)) {
            p.remove(key);
        } else {
            p.setProperty(key, color);
        }
        
        try (OutputStream os = new FileOutputStream(getFile())) {
            p.store(os, "The fields of the generic reports, per user");
        }
    }

    /** The number of pictures shown in the report. */
    public synchronized int getPictures(String user, int module, String report) {
        return ReportDefinition.pictures(load(false).getProperty(key(user, module, report) + "|pictures"));
    }
    
    /** Stores the pictures. */
    public synchronized void setPictures(String user, int module, String report, Integer pictures) throws IOException {
        getModule(module, report);
        Properties p = load(true);
        
        String key = key(user, module, report) + "|pictures";
        if (pictures == null || !GenericReport.PICTURE_CHOICES.contains(pictures) || pictures.intValue() == 4) {
            p.remove(key);
        } else {
            p.setProperty(key, String.valueOf(pictures));
        }
        
        try (OutputStream os = new FileOutputStream(getFile())) {
            p.store(os, "The fields of the generic reports, per user");
        }
    }
    
    /** The current setup, before a report is started. */
    public ReportDefinition getLayout(String user, int module, String report) {
        ReportDefinition layout = new ReportDefinition(
                module, 
                "Generic-List.jasper".equalsIgnoreCase(report) ?
                    "Generic-List.jasper" : "Generic-Details.jasper");
        
        layout.setFields(get(user, module, layout.getBase()));
        layout.setColor(getColor(user, module, layout.getBase()));
        layout.setPictures(getPictures(user, module, layout.getBase()));
        
        if ("Generic-Details.jasper".equals(layout.getBase())) {
            layout.setChildFields(
                    GenericReport.hasFields(getModule(module, layout.getBase()), "Details-Children") ?
                        get(user, module, "Details-Children") : null);
            layout.setEditionFields(
                    GenericReport.hasFields(getModule(module, layout.getBase()), "Details-Editions") ?
                        get(user, module, "Details-Editions") : null);
        }
        
        return layout;
    }
    
    /** The fields as they were stored. */
    public static List<Integer> parse(String value) {
        List<Integer> fields = new ArrayList<>();
        
        for (String index : value.split(",")) {
            try {
                if (index.trim().length() > 0)
                    fields.add(Integer.valueOf(index.trim()));
            } catch (NumberFormatException nfe) {
                logger.debug("Not a field index: " + index);
            }
        }
        return fields;
    }
    
    private static DcModule getModule(int module, String report) {
        DcModule dcm = DcModules.get(module);
        if (!GenericReport.hasFields(dcm, report))
            throw new IllegalStateException("The report does not exist"); 
        
        return dcm;
    }
    
    private static String key(String user, int module, String report) {
        String set = "Generic-List.jasper".equalsIgnoreCase(report) ? "list" :
                        ("Details-Children".equalsIgnoreCase(report) ? "children" :
                            ("Details-Editions".equalsIgnoreCase(report) ? "editions" :
                                "details"));
                
        return user + "|" + module + "|" + set;
    }
    
    private static File getFile() {
        return new File(DcConfig.getInstance().getReportDir(), "report_fields.properties");
    }
    
    private Properties load(boolean toChange) {
        Properties p = new Properties();
        
        File file = getFile();
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                p.load(is);
            } catch (IOException e) {
                // a change stored over settings that could not be read would lose those of all users
                if (toChange)
                    throw new UncheckedIOException(e);
                
                logger.error("The chosen report fields could not be read", e);
            }
        }
        
        return p;
    }
}
