/*
 * Runs the reports of the web API: a user's report is filled in the background, one at a time per
 * user, into a PDF that can be taken once. The items are read through the connector handed in, as
 * the report asks for them, so a report can be cancelled between two items.
 *
 * What the designs get: the generic list the parameters title and label1..label8 and per item the
 * fields value1..value8; the generic details the title and per line the fields id, item (the
 * item's name), label and value; any other design the title and per item the fields id, item and
 * each field of the module that the user may see, by its column name or its label (as text).
 */
package org.renrovo.server.reporting;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRStyle;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.base.JRBaseStyle;
import net.sf.jasperreports.engine.util.JRLoader;

import org.renrovo.core.data.DataFilter;
import org.renrovo.core.data.DataFilterEntry;
import org.renrovo.core.data.Operator;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.reporting.GenericReport;
import org.renrovo.core.reporting.Report;
import org.renrovo.core.reporting.ReportDefinition;
import org.renrovo.core.reporting.Reports;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.requests.ModuleImportStatus;
import org.renrovo.server.LocalServerConnector;

public class ReportManager {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(ReportManager.class.getName());

    private static final String EDITION_SETTING = "web_self_reference_list_fields";

    private static final ReportManager instance = new ReportManager();

    /** The report of each user: the last one started. */
    private final Map<String, Task> tasks = new ConcurrentHashMap<>();

    private static class Task {
        private final ModuleImportStatus status = new ModuleImportStatus();
        private volatile File result;
    }

    public static ReportManager getInstance() {
        return instance;
    }

    private ReportManager() {}

    /**
     * Starts the report of the given name (a design of the module, or the ID of a saved report)
     * for the items, replacing the user's last result.
     * @throws IllegalStateException when a report of the user is still running
     * @throws FileNotFoundException when there is no such report
     */
    public synchronized ModuleImportStatus startWebReport(LocalServerConnector connector, String user, int module,
            String reportName, List<String> ids, String language) throws FileNotFoundException {
        Task last = tasks.get(user);
        if (last != null && last.status.getState() == ModuleImportStatus.RUNNING)
            throw new IllegalStateException("A report is still being made");

        ReportDefinition layout = GenericReport.isGeneric(reportName)
                ? ReportFieldStore.getInstance().getLayout(user, module, reportName)
                : CustomReportStore.getInstance().get(user, false, module, reportName);
        String name = layout != null ? layout.getBase() : reportName;

        File design = null;
        for (Report report : Reports.getInstance().getReports(module)) {
            if (report.getFile().getName().equals(name))
                design = report.getFile();
        }
        if (design == null)
            throw new FileNotFoundException("The report " + reportName + " does not exist");

        discard(user);
        Task task = new Task();
        task.status.setTaskMax(ids.size());
        tasks.put(user, task);

        File file = design;
        Thread.ofVirtual().name("report-" + user).start(() -> run(task, connector, module, file, layout, ids, language));
        return task.status;
    }

    private void run(Task task, LocalServerConnector connector, int module, File design, ReportDefinition layout,
                     List<String> ids, String language) {
        try {
            JasperReport report = (JasperReport) JRLoader.loadObject(design);
            DcModule dcm = DcModules.get(module);

            Map<String, Object> parameters = new HashMap<>();
            parameters.put("title", layout != null && layout.getName() != null ? layout.getName() : dcm.getLabel());
            if (language != null)
                parameters.put(JRParameter.REPORT_LOCALE, Locale.forLanguageTag(language));
            if (layout != null && GenericReport.isColor(layout.getColor())) {
                for (JRStyle style : report.getStyles()) {
                    if ("Header".equals(style.getName()))
                        ((JRBaseStyle) style).setBackcolor(Color.decode(layout.getColor()));
                }
            }

            ItemSource source = new ItemSource(task, connector, dcm, layout, ids);
            for (int i = 0; layout != null && i < source.fields.size(); i++)
                parameters.put("label" + (i + 1), source.fields.get(i).getLabel());

            JasperPrint print = JasperFillManager.fillReport(report, parameters, source);
            File file = File.createTempFile("renrovo_report_", ".pdf");
            file.deleteOnExit();
            JasperExportManager.exportReportToPdfFile(print, file.getPath());

            synchronized (task) {
                if (task.status.getState() == ModuleImportStatus.RUNNING) {
                    task.result = file;
                    task.status.setState(ModuleImportStatus.FINISHED);
                } else {
                    file.delete();
                }
            }
        } catch (Exception e) {
            synchronized (task) {
                if (task.status.getState() == ModuleImportStatus.RUNNING) {
                    logger.error("The report " + design.getName() + " could not be made", e);
                    task.status.addMessage(ModuleImportStatus.ERROR_MARKER + e.getMessage());
                    task.status.setState(ModuleImportStatus.FAILED);
                }
            }
        }
    }

    /**
     * The progress of the user's last report, with at most the last maxMessages messages; null
     * when there is none.
     */
    public ModuleImportStatus getStatus(String user, int maxMessages) {
        Task task = tasks.get(user);
        if (task == null)
            return null;

        ModuleImportStatus status = new ModuleImportStatus();
        status.setState(task.status.getState());
        status.setTaskMax(task.status.getTaskMax());
        status.setTaskValue(task.status.getTaskValue());
        List<String> messages = task.status.getMessages();
        for (String message : messages.subList(Math.max(0, messages.size() - maxMessages), messages.size()))
            status.addMessage(message);
        return status;
    }

    /**
     * Stops the user's running report; its result is not kept.
     */
    public void cancelReport(String user) {
        Task task = tasks.get(user);
        if (task == null)
            return;

        synchronized (task) {
            if (task.status.getState() == ModuleImportStatus.RUNNING)
                task.status.setState(ModuleImportStatus.CANCELLED);
        }
    }

    /**
     * The PDF of the user's finished report; null when there is none.
     */
    public File takeResult(String user) {
        Task task = tasks.get(user);
        return task != null && task.result != null && task.result.exists() ? task.result : null;
    }

    /**
     * Forgets the user's last report and deletes its result, unless it is still running.
     */
    public void discard(String user) {
        Task task = tasks.get(user);
        if (task != null && task.status.getState() != ModuleImportStatus.RUNNING) {
            tasks.remove(user, task);
            if (task.result != null)
                task.result.delete();
        }
    }

    /**
     * The items as the report asks for them, each read when the report reaches it.
     */
    private static class ItemSource implements JRDataSource {

        private final Task task;
        private final LocalServerConnector connector;
        private final DcModule module;
        private final ReportDefinition layout;
        private final Iterator<String> ids;
        private final List<DcField> fields;
        private final Deque<Map<String, String>> records = new ArrayDeque<>();
        private Map<String, String> record;

        private ItemSource(Task task, LocalServerConnector connector, DcModule module, ReportDefinition layout, List<String> ids) {
            this.task = task;
            this.connector = connector;
            this.module = module;
            this.layout = layout;
            this.ids = ids.iterator();

            SecuredUser su = connector.getUser();
            this.fields = layout == null ? GenericReport.getAvailableFields(module, null, su)
                    : GenericReport.getFields(module, layout.getBase(), layout.getFields(), EDITION_SETTING, su);
        }

        @Override
        public boolean next() throws JRException {
            while (records.isEmpty()) {
                if (task.status.getState() != ModuleImportStatus.RUNNING)
                    throw new JRException("The report has been cancelled");
                if (!ids.hasNext())
                    return false;

                DcObject dco = connector.getItem(module.getIndex(), ids.next());
                task.status.setTaskValue(task.status.getTaskValue() + 1);
                if (dco != null)
                    records.addAll(records(dco));
            }
            record = records.poll();
            return true;
        }

        @Override
        public Object getFieldValue(JRField field) {
            return record.get(field.getName().toLowerCase());
        }

        private List<Map<String, String>> records(DcObject dco) {
            List<Map<String, String>> result = new ArrayList<>();
            if (layout != null && "Generic-Details.jasper".equals(layout.getBase())) {
                for (DcField field : fields)
                    result.add(line(dco, field.getLabel(), display(dco, field)));
                related(dco, result, "Details-Children", layout.getChildFields());
                related(dco, result, "Details-Editions", layout.getEditionFields());
            } else {
                Map<String, String> values = line(dco, null, null);
                for (int i = 0; i < fields.size(); i++) {
                    String value = display(dco, fields.get(i));
                    values.put("value" + (i + 1), value);
                    values.putIfAbsent(fields.get(i).getDatabaseFieldName().toLowerCase(), value);
                    values.putIfAbsent(fields.get(i).getLabel().toLowerCase(), value);
                }
                result.add(values);
            }
            return result;
        }

        /** A line per child or part of the item, with the chosen fields of the set. */
        private void related(DcObject dco, List<Map<String, String>> result, String set, int[] chosen) {
            if (!GenericReport.hasFields(module, set))
                return;

            DataFilter df = new DataFilter(module.getIndex());
            df.addEntry(new DataFilterEntry(module.getIndex(), 300, Operator.EQUAL_TO, dco.getID()));
            df.setOrder(module.getField(module.getNameFieldIdx()));
            List<DcObject> items = "Details-Children".equals(set) ? connector.getChildren(dco, null) : connector.getItems(df, null);

            List<DcField> setFields = GenericReport.getFields(module, set, chosen, EDITION_SETTING, connector.getUser());
            for (DcObject item : items) {
                List<String> values = new ArrayList<>();
                for (DcField field : setFields)
                    values.add(display(item, field));
                result.add(line(dco, GenericReport.getFieldSetLabel(module, set), String.join(", ", values)));
            }
        }

        private static Map<String, String> line(DcObject dco, String label, String value) {
            Map<String, String> line = new HashMap<>();
            line.put("id", dco.getID());
            line.put("item", dco.toString());
            line.put("label", label);
            line.put("value", value);
            return line;
        }

        private static String display(DcObject dco, DcField field) {
            if (field.getValueType() == 18)
                dco.initializeReferences(field.getIndex(), false);
            return dco.getDisplayString(field.getIndex());
        }
    }
}
