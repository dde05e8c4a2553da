package org.renrovo.server.web.api.service;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.InternalServerErrorException;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;
import jakarta.ws.rs.core.StreamingOutput;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.renrovo.core.data.DcResultSet;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.reporting.GenericReport;
import org.renrovo.core.reporting.Report;
import org.renrovo.core.reporting.ReportDefinition;
import org.renrovo.core.reporting.Reports;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.requests.ModuleImportStatus;
import org.renrovo.core.server.response.ServerSQLResponse;
import org.renrovo.server.LocalServerConnector;
import org.renrovo.server.db.ReadOnlySql;
import org.renrovo.server.reporting.CustomReportStore;
import org.renrovo.server.reporting.ReportFieldStore;
import org.renrovo.server.reporting.ReportManager;
import org.renrovo.server.security.DownloadTokens;
import org.renrovo.server.web.api.manager.ItemManager;
import org.renrovo.server.web.api.model.QueryReportResult;
import org.renrovo.server.web.api.model.ReportFields;
import org.renrovo.server.web.api.model.ReportFieldsRequest;
import org.renrovo.server.web.api.model.ReportInfo;
import org.renrovo.server.web.api.model.ReportRequest;
import org.renrovo.server.web.api.model.ReportStatus;
import org.renrovo.server.web.api.model.SavedReportRequest;
import org.renrovo.server.web.api.model.SearchRequest;

/**
 * The reporting service: listing the reports of a module, generating them
 * asynchronously and downloading the result.
 *
 * Listing, starting and inspecting the status need a login; downloading the
 * result only a download token, so the PDF can be opened in a tab.
 */
@Path("/report")
public class ReportService extends RenroVoApiService {
    
    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(ReportService.class.getName());
    
    /** The largest accepted size of an uploaded report source. */
    private static final int MAX_REPORT_SOURCE_SIZE = 20 * 1024 * 1024;

    @GET
    @Path("/module/{module}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ReportInfo> getReports(@HeaderParam("authorization") String token, @PathParam("module") int module) {
        SecuredUser su = getAuthorizedUser(token);
        checkModuleAccess(su, module, false);
        
        List<ReportInfo> reports = list(module);
        if (!su.isAdmin())
            // non-admins only get the generic reports of the module
            reports.removeIf(r -> !GenericReport.isGeneric(r.getName())); 
        
        // the custom reports follow the module reports
        for (ReportDefinition report : CustomReportStore.getInstance().getReports(su.getUsername(), su.isAdmin(), module))
            reports.add(new ReportInfo(DcModules.get(module).getLabel(), report));
        
        return reports;
    }

    @POST
    @Path("/custom/{module}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveCustom(@HeaderParam("authorization") String token, @PathParam("module") int module, SavedReportRequest request) {
        SecuredUser su = getAuthorizedUser(token);
        checkModuleAccess(su, module, false);
        if (request == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("The report is not valid").build();
        
        ReportDefinition report = new ReportDefinition(module, request.getBase());
        report.setId(request.getId() != null && !request.getId().isBlank() ? request.getId() : null);
        report.setName(request.getName());
        report.setColor(request.getColor());
        if (request.getPictures() != null)
            report.setPictures(ReportDefinition.pictures(String.valueOf(request.getPictures())));
        
        report.setFields(indices(request.getFields()));
        report.setChildFields(indices(request.getChildFields()));
        report.setEditionFields(indices(request.getEditionFields()));
        
        try {
            report = CustomReportStore.getInstance().save(su.getUsername(), su.isAdmin(), report);
            return Response.ok(new ReportInfo(DcModules.get(module).getLabel(), report)).build();
        } catch (IllegalStateException ise) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ise.getMessage()).build();
        } catch (IOException ie) {
            logger.error("The report could not be saved", ie);
            throw new InternalServerErrorException("The report could not be saved");
        }
    }

    @DELETE
    @Path("/custom/{id}")
    public Response deleteCustom(@HeaderParam("authorization") String token, @PathParam("id") String id) {
        SecuredUser su = getAuthorizedUser(token);
        try {
            CustomReportStore.getInstance().delete(su.getUsername(), su.isAdmin(), id);
            return Response.noContent().build();
        } catch (IllegalStateException ise) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ise.getMessage()).build();
        } catch (IOException ie) {
            logger.error("The report could not be removed", ie);
            throw new InternalServerErrorException("The report could not be removed");
        }
    }

    @PUT
    @Path("/custom/{id}/shared/{shared}")
    public Response shareCustom(@HeaderParam("authorization") String token, @PathParam("id") String id, @PathParam("shared") boolean shared) {
        SecuredUser su = checkAdmin(token);
        try {
            CustomReportStore.getInstance().setShared(id, shared);
            logger.info("User [" + su.getUsername() + "] " + (shared ? "shared" : "stopped sharing") + " the report " + id);
            return Response.noContent().build();
        } catch (IllegalStateException ise) {
            return Response.status(Response.Status.BAD_REQUEST).entity(ise.getMessage()).build();
        } catch (IOException ie) {
            logger.error("The report could not be saved", ie);
            throw new InternalServerErrorException("The report could not be saved");
        }
    }
    
    private static int[] indices(List<Integer> fields) {
        return fields != null && !fields.isEmpty() 
                ? fields.stream().filter(i -> i != null).mapToInt(i -> i.intValue()).toArray()
                : null;
    }

    /**
     * The SQL query reports of the store.
     */
    @GET
    @Path("/query")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ReportInfo> getQueryReports(@HeaderParam("authorization") String token) {
        checkAdmin(token);
        
        List<ReportInfo> reports = new ArrayList<>();
        for (ReportDefinition report : CustomReportStore.getInstance().getQueries())
            reports.add(new ReportInfo("", report));
        
        return reports;
    }

    /** Runs a saved read only query and returns the result as columns and rows. */
    @POST
    @Path("/query/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response runQueryReport(@HeaderParam("authorization") String token, @PathParam("id") String id) {
        SecuredUser su = checkAdmin(token);
        
        ReportDefinition report = queryReport(id);
        ServerSQLResponse response = ReadOnlySql.execute(su, "web", "web-" + UUID.randomUUID(), report.getQuery(),
                                                         5000);
        if (response.getError() != null)
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(response.getError()).build();
        
        DcResultSet data = response.getResult();
        
        List<String> columns = new ArrayList<>();
        for (int col = 0; col < data.getColumnCount(); col++)
            columns.add(data.getColumnName(col));
        
        List<List<String>> rows = new ArrayList<>();
        for (int row = 0; row < data.getRowCount() && row < 5000; row++) {
            List<String> values = new ArrayList<>();
            for (int col = 0; col < data.getColumnCount(); col++)
                values.add(data.getString(row, col));
            rows.add(values);
        }
        
        return Response.ok(new QueryReportResult(columns, rows, response.isTruncated(), response.getMillis())).build();
    }

    /**
     * The whole result of a saved query as CSV - written to a temporary file
     * on the server, and deleted again once it has been served.
     */
    @GET
    @Path("/query/{id}/csv")
    @Produces("text/csv")
    public Response exportQueryReport(@HeaderParam("authorization") String token, @PathParam("id") String id) {
        SecuredUser su = checkAdmin(token);
        
        ReportDefinition report = queryReport(id);
        
        File file; 
        try {
            file = File.createTempFile("renrovo_query_", ".csv");
        } catch (IOException ie) {
            logger.error("The result could not be written", ie);
            throw new InternalServerErrorException("The result could not be written");
        }
        file.deleteOnExit();
        
        try {
            ReadOnlySql.export(su, "web", "web-export-" + UUID.randomUUID(), report.getQuery(), file);
        } catch (IllegalStateException ise) {
            file.delete();
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.TEXT_PLAIN).entity(ise.getMessage()).build();
        }
        
        StreamingOutput out = output -> {
            try (InputStream is = new FileInputStream(file)) {
                is.transferTo(output);
            } finally {
                file.delete();
            }
        };
        return Response.ok(out)
                       .header("Content-Type", "text/csv; charset=UTF-8")
                       .header("Content-Disposition", "attachment; filename=\"query.csv\"")
                       .header("Cache-Control", "no-store")
                       .build();
    }

    /** The saved query with the given id, if any. */
    private ReportDefinition queryReport(String id) {
        for (ReportDefinition report : CustomReportStore.getInstance().getQueries()) {
            if (report.getId().equals(id))
                return report;
        }
        
        throw new NotFoundException("The report does not exist");
    }
    
    /**
     * The fields offered for a report and its default selection.
     *
     * Without <code>report</code> the stored selection of the user is
     * returned, with it the selection of that saved report.
     */
    @GET
    @Path("/module/{module}/{name}/fields")
    @Produces(MediaType.APPLICATION_JSON)
    public ReportFields getFields(@HeaderParam("authorization") String token, @PathParam("module") int module, @PathParam("name") String name, @QueryParam("language") String language, @QueryParam("report") String report) {
        SecuredUser su = getAuthorizedUser(token);
        checkModuleAccess(su, module, false);
        checkGeneric(module, name);
        
        ReportDefinition saved = null;
        if (report != null && !report.isBlank()) {
            saved = CustomReportStore.getInstance().get(su.getUsername(), su.isAdmin(), module, report);
            if (saved == null)
                throw new NotFoundException("The report does not exist");
        }
        
        return fields(su, module, name, language, saved);
    }

    /**
     * Stores the fields of the report and returns them, the stored selection
     * included.
     */
    @PUT
    @Path("/module/{module}/{name}/fields")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ReportFields setFields(@HeaderParam("authorization") String token, @PathParam("module") int module, @PathParam("name") String name, @QueryParam("language") String language, ReportFieldsRequest request) {
        SecuredUser su = getAuthorizedUser(token);
        checkModuleAccess(su, module, false);
        checkGeneric(module, name);
        
        try {
            ReportFieldStore.getInstance().set(su, module, name, request != null ? request.getFields() : null);
            
            // only the generic reports store a color and pictures setting
            if (GenericReport.isGeneric(name)) {
                ReportFieldStore.getInstance().setColor(su.getUsername(), module, name, request != null ? request.getColor() : null);
                ReportFieldStore.getInstance().setPictures(su.getUsername(), module, name, request != null ? request.getPictures() : null);
            }
        } catch (IOException ie) {
            logger.error("The fields of the report could not be saved", ie);
            throw new InternalServerErrorException("The fields of the report could not be saved");
        }
        
        return fields(su, module, name, language, null);
    }
    
    private void checkGeneric(int module, String name) {
        if (!GenericReport.hasFields(DcModules.get(module), name))
            throw new NotFoundException("The report does not exist");
    }
    
    private ReportFields fields(SecuredUser su, int module, String name, String language, ReportDefinition saved) {
        DcModule dcm = DcModules.get(module);
        
        // the field labels follow the language of the request
        DcResources.setThreadLanguage(language != null && !language.isBlank() ? language : null);
        try {
            List<ReportFields.Field> available = new ArrayList<>();
            for (DcField field : GenericReport.getAvailableFields(dcm, name, su))
                available.add(new ReportFields.Field(field.getIndex(), field.getLabel(), field.getFieldType() == 2));
            
            List<Integer> defaults = new ArrayList<>();
            String editionSetting = "web_self_reference_list_fields";
            for (DcField field : GenericReport.getDefaultFields(dcm, name, editionSetting, su))
                defaults.add(field.getIndex());
            
            // the field sets of the generic details report
            List<ReportFields.Set> sets = new ArrayList<>();
            for (String set : GenericReport.getFieldSets(dcm, "Generic-Details.jasper")) {
                if (!"Generic-Details.jasper".equals(set))
                    sets.add(new ReportFields.Set(set, GenericReport.getFieldSetLabel(dcm, set)));
            }
            
            List<Integer> selected;
            String color;
            int pictures;
            
            if (saved == null) {
                // the stored selection of the user
                selected = ReportFieldStore.getInstance().getEffective(su, module, name, editionSetting);
                color = ReportFieldStore.getInstance().getColor(su.getUsername(), module, name);
                pictures = ReportFieldStore.getInstance().getPictures(su.getUsername(), module, name);
            } else {
                // the selection of the saved report
                int[] chosen = "Details-Children".equalsIgnoreCase(name) 
                              ? saved.getChildFields()
                              : "Details-Editions".equalsIgnoreCase(name) ? saved.getEditionFields() : saved.getFields();
                selected = new ArrayList<>();
                for (DcField field : GenericReport.getFields(dcm, name, chosen, editionSetting, su))
                    selected.add(field.getIndex());
                
                color = saved.getColor();
                pictures = saved.getPictures();
            }
            
            return new ReportFields(available, selected, defaults,
                    "Generic-Details.jasper".equalsIgnoreCase(name) ? 0 : GenericReport.MAX_LIST_FIELDS,
                    sets, color, pictures);
        } finally {
            DcResources.setThreadLanguage(null);
        }
    }

    @GET
    @Path("/manage")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ReportInfo> getAllReports(@HeaderParam("authorization") String token) {
        checkAdmin(token);
        
        List<ReportInfo> reports = new ArrayList<>();
        for (DcModule module : DcModules.getModules()) {
            if (module.isSelectableInUI()) {
                for (ReportInfo report : list(module.getIndex())) {
                    if (!GenericReport.isGeneric(report.getName()))
                        reports.add(report);
                }
            }
        }
        
        // followed by all custom reports of the store
        for (ReportDefinition report : CustomReportStore.getInstance().getAll())
            reports.add(new ReportInfo(DcModules.get(report.getModule()).getLabel(), report));
        
        return reports;
    }

    /**
     * Starts the generation of a report. The report is generated in the
     * background, its progress can be polled at /status.
     */
    @POST
    @Path("/module/{module}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response start(@HeaderParam("authorization") String token, @PathParam("module") int module, ReportRequest request) {
        SecuredUser su = getAuthorizedUser(token);
        checkModuleAccess(su, module, false);
        
        if (request == null || request.getReport() == null || request.getReport().isBlank())
            return Response.status(Response.Status.BAD_REQUEST).entity("msgCouldNotOpenReport").build();

        SearchRequest search = request.getSearch() != null ? request.getSearch() : new SearchRequest();
        List<String> ids = ItemManager.getInstance().getItemIDs(su, module, search);
        if (ids.isEmpty())
            return Response.status(Response.Status.BAD_REQUEST).entity("msgReportNoItems").build();
        
        try {
            LocalServerConnector connector = new LocalServerConnector();
            connector.setUser(su);
            
            ModuleImportStatus status = ReportManager.getInstance().startWebReport(connector, su.getUsername(), module, 
                    new File(request.getReport()).getName(), ids, request.getLanguage() != null && !request.getLanguage().isBlank() ? request.getLanguage() : null);
            
            return Response.accepted(toStatus(status)).build();
        } catch (IllegalStateException ise) {
            logger.warn("Report of user [" + su.getUsername() + "] refused: " + ise.getMessage());
            return Response.status(Response.Status.CONFLICT).entity(ise.getMessage()).build();
        } catch (Exception e) {
            logger.error("The report could not be started: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("msgCouldNotOpenReport").build();
        }
    }

    @GET
    @Path("/status")
    @Produces(MediaType.APPLICATION_JSON)
    public ReportStatus getStatus(@HeaderParam("authorization") String token) {
        SecuredUser su = getAuthorizedUser(token);
        return toStatus(ReportManager.getInstance().getStatus(su.getUsername(), Integer.MAX_VALUE));
    }

    @POST
    @Path("/cancel")
    @Produces(MediaType.APPLICATION_JSON)
    public ReportStatus cancel(@HeaderParam("authorization") String token) {
        SecuredUser su = getAuthorizedUser(token);
        ReportManager.getInstance().cancelReport(su.getUsername());
        return toStatus(ReportManager.getInstance().getStatus(su.getUsername(), Integer.MAX_VALUE));
    }

    /**
     * Issues a download token, so the PDF can be opened in a separate tab.
     */
    @POST
    @Path("/token")
    @Produces(MediaType.TEXT_PLAIN)
    public String getToken(@HeaderParam("authorization") String token) {
        SecuredUser su = getAuthorizedUser(token);
        if (ReportManager.getInstance().takeResult(su.getUsername()) == null)
            throw new NotFoundException("There is no report");
        
        return DownloadTokens.reports().create(su.getUsername(), su.getUsername());
    }

    /**
     * Serves the finished report and discards it.
     */
    @GET
    @Path("/open")
    @Produces("application/pdf")
    public Response open(@QueryParam("token") String token) {
        DownloadTokens.Grant grant = DownloadTokens.reports().consume(token);
        if (grant == null)
            throw new ForbiddenException("The report cannot be opened (anymore)");
        
        String user = grant.getUser();
        File file = ReportManager.getInstance().takeResult(user);
        if (file == null)
            throw new NotFoundException("There is no report");
        
        StreamingOutput out = output -> {
            try (InputStream is = new FileInputStream(file)) {
                is.transferTo(output);
            } finally {
                // the result is discarded once it has been served
                ReportManager.getInstance().discard(user);
            }
        };
        
        return Response.ok(out)
                       .header("Content-Type", "application/pdf")
                       .header("Content-Disposition", "inline; filename=\"report.pdf\"")
                       .header("Content-Length", String.valueOf(file.length()))
                       .header("Cache-Control", "no-store")
                       .build();
    }
    
    /**
     * Stores - or replaces - the report source in the reporting folder of the
     * module and returns the list of reports, just like delete below.
     */
    @POST
    @Path("/module/{module}/{name}")
    @Consumes(MediaType.APPLICATION_OCTET_STREAM)
    @Produces(MediaType.APPLICATION_JSON)
    public Response upload(@HeaderParam("authorization") String token, @PathParam("module") int module, @PathParam("name") String name, InputStream content) {
        SecuredUser su = checkAdmin(token);

        // the name comes from the browser - only a jrxml file of the reporting folder is accepted
        String fileName = new File(name).getName();
        if (!fileName.toLowerCase().endsWith(".jrxml") || fileName.contains(".."))
            return Response.status(Response.Status.BAD_REQUEST).entity("A report file has the extension .jrxml").build();
        
        try {
            // one byte more, so that a too large upload can be detected
            byte[] bytes = content.readNBytes(MAX_REPORT_SOURCE_SIZE + 1);
            if (bytes.length > MAX_REPORT_SOURCE_SIZE)
                return Response.status(Response.Status.REQUEST_ENTITY_TOO_LARGE).entity("The report file is too large").build();
            
            if (Reports.getInstance().getReportFile(module, fileName) == null)
                return Response.status(Response.Status.BAD_REQUEST).entity("The module cannot have reports").build();
            
            Reports.getInstance().storeSource(module, fileName, bytes);
            logger.info("User [" + su.getUsername() + "] added report [" + fileName + "] to module " + module);
        } catch (IllegalStateException ise) {
            logger.warn("Report upload of user [" + su.getUsername() + "] refused: " + ise.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(ise.getMessage()).build();
        } catch (Exception e) {
            logger.error("The report could not be stored: " + e.getMessage(), e);
            return Response.status(Response.Status.INTERNAL_SERVER_ERROR).entity("The report could not be stored").build();
        }
        
        return Response.ok(list(module)).build();
    }

    /**
     * Removes a report of the module and returns the list of reports,
     * so the client does not need a second request.
     */
    @DELETE
    @Path("/module/{module}/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ReportInfo> delete(@HeaderParam("authorization") String token, @PathParam("module") int module, @PathParam("name") String name) {
        SecuredUser su = checkAdmin(token);

        if (!Reports.getInstance().delete(module, name))
            throw new NotFoundException("The report does not exist");
        
        logger.info("User [" + su.getUsername() + "] removed report [" + name + "]");
        
        return list(module);
    }
    
    /** The reports of the module, sorted by name. */
    private List<ReportInfo> list(int module) {
        DcModule dcm = DcModules.get(module);
        List<ReportInfo> reports = new ArrayList<>();
        if (dcm == null)
            return reports;
        
        for (Report report : Reports.getInstance().getReports(module)) {
            String name = report.getFile().getName();
            reports.add(new ReportInfo(module, dcm.getLabel(), name));
        }
        
        reports.sort((a, b) -> a.getName().compareToIgnoreCase(b.getName()));
        return reports;
    }
    
    private ReportStatus toStatus(ModuleImportStatus status) {
        if (status == null)
            return new ReportStatus("idle", 0, 0, "");

        String state;
        switch (status.getState()) {
            case ModuleImportStatus.RUNNING:
                state = "running";
                break;
            case ModuleImportStatus.FINISHED:
                state = "finished";
                break;
            case ModuleImportStatus.FAILED:
                state = "failed";
                break;
            case ModuleImportStatus.CANCELLED:
                state = "cancelled";
                break;
            default:
                state = "idle";
                break;
        }

        // the error is taken from the last message carrying the error marker
        String error = "";
        for (String message : status.getMessages()) {
            if (message.startsWith(ModuleImportStatus.ERROR_MARKER))
                error = message.substring(ModuleImportStatus.ERROR_MARKER.length());
        }

        return new ReportStatus(state, status.getTaskMax(), status.getTaskValue(), error);
    }
    
    private SecuredUser checkAdmin(String token) {
        SecuredUser su = getAuthorizedUser(token);
        if (!su.isAdmin())
            throw new ForbiddenException("Only administrators can manage reports");
        
        return su;
    }
}
