/*
 * Admin-only REST endpoints under /onlineservices that manage online search. The per-module
 * endpoints list modules that have an online service, then read or replace three module settings:
 * the module-wide overwrite flag, the fields to retrieve and the fields that may be overwritten.
 * The other endpoints build a summary of every online server grouped by name, run an upgrade and
 * re-initialisation of the shared Servers singleton, and validate and store server settings in the
 * global DcSettings. Every endpoint calls checkAdmin before touching any state, and both write
 * paths check the whole request before they write anything.
 */
package org.renrovo.server.web.api.service;

import com.fasterxml.jackson.annotation.JsonProperty;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.services.OnlineServices;
import org.renrovo.core.services.Servers;
import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.settings.Setting;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.core.utilities.definitions.DcFieldDefinition;
import org.renrovo.server.web.api.model.ServerSetting;

@Path("/onlineservices")
public class OnlineServicesService extends RenroVoApiService {

    /**
     * Records who changed online search fields or server settings, and logs update failures with
     * their exception.
     */
    private static final transient DcLogger logger =
        DcLogManager.getInstance().getLogger(OnlineServicesService.class.getName());

    /**
     * One entry per distinct server name; overview() merges the settings of all servers with that
     * name and keeps each key once.
     */
    public static class ServiceInfo {
        @JsonProperty("name") public String name;
        @JsonProperty("settings") public List<ServerSetting> settings = new ArrayList<>();
    }

    /**
     * count is raised once per server instance, so it can exceed services.size(). For example, one
     * server name registered in two modules gives count 2 but one service entry.
     */
    public static class Overview {
        @JsonProperty("version") public String version;
        @JsonProperty("count") public int count;
        @JsonProperty("services") public List<ServiceInfo> services = new ArrayList<>();
    }

    /**
     * name carries the module resource key, not display text.
     */
    public static class ModuleInfo {
        @JsonProperty("index") public int index;
        @JsonProperty("name") public String name;
    }

    /**
     * labelKey is the field's resource key and label comes from the field definition; retrieve and
     * overwrite reflect the stored module settings.
     */
    public static class FieldInfo {
        @JsonProperty("fieldIdx") public int fieldIdx;
        @JsonProperty("labelKey") public String labelKey;
        @JsonProperty("label") public String label;
        @JsonProperty("retrieve") public boolean retrieve;
        @JsonProperty("overwrite") public boolean overwrite;
    }

    /**
     * overwrite is the module-wide flag, while each FieldInfo carries its own per-field flags.
     */
    public static class ModuleFields {
        @JsonProperty("overwrite") public boolean overwrite;
        @JsonProperty("fields") public List<FieldInfo> fields = new ArrayList<>();
    }

    /**
     * Request body for saving module fields; both lists are stored in the order sent, duplicates
     * included.
     */
    public static class ModuleFieldsRequest {
        public boolean overwrite;
        public List<Integer> retrieve = new ArrayList<>();
        public List<Integer> overwriteFields = new ArrayList<>();

        public boolean isOverwrite() {
            return overwrite;
        }

        public List<Integer> getRetrieve() {
            return retrieve;
        }

        public List<Integer> getOverwriteFields() {
            return overwriteFields;
        }
    }

    /**
     * Lists every non-abstract module for which Servers reports an online service, in the order
     * DcModules.getModules() returns them.
     */
    @GET
    @Path("/modules")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ModuleInfo> getModules(@HeaderParam("authorization") String authorizationHeader) {
        checkAdmin(authorizationHeader);

        List<ModuleInfo> modules = new ArrayList<>();

        for (DcModule module : DcModules.getModules()) {
            if (!module.isAbstract() && Servers.getInstance().hasOnlineService(module.getIndex())) {
                ModuleInfo info = new ModuleInfo();
                info.index = module.getIndex();
                info.name = module.getModuleResourceKey();
                modules.add(info);
            }
        }

        return modules;
    }

    /**
     * Builds the field list from the module's enabled field definitions and marks each field with
     * its stored retrieve and overwrite state.
     */
    @GET
    @Path("/module/{moduleIdx}")
    @Produces(MediaType.APPLICATION_JSON)
    public ModuleFields getModuleFields(@HeaderParam("authorization") String authorizationHeader,
                                        @PathParam("moduleIdx") int moduleIdx) {
        checkAdmin(authorizationHeader);

        // An unknown index ends the request with 404 before any setting is read.
        DcModule module = getModule(moduleIdx);
        ModuleFields result = new ModuleFields();
        result.overwrite = module.getSettings().getBoolean("online_search_overwrite");

        // A missing stored array becomes an empty set, so no field is marked for retrieval.
        Set<Integer> retrieved = toSet(module.getSettings().getIntArray("online_search_retrieved_fields"));
        int[] overwriteSettings = module.getSettings().getIntArray("online_search_field_overwrite_settings");
        Set<Integer> overwrite = toSet(overwriteSettings);

        for (DcFieldDefinition definition : module.getFieldDefinitions().getDefinitions()) {
            DcField field = module.getField(definition.getIndex());

            // This is the same filter that saveModuleFields uses, so the GET lists the field
            // indices that the POST accepts.
            if (!isRetrievable(field, definition)) {
                continue;
            }

            FieldInfo info = new FieldInfo();
            info.fieldIdx = field.getIndex();
            info.labelKey = field.getResourceKey();
            info.label = definition.getLabel();
            info.retrieve = retrieved.contains(field.getIndex());
            // without stored overwrite settings every field may be overwritten
            info.overwrite = overwriteSettings == null || overwriteSettings.length == 0 || overwrite.contains(field.getIndex());
            result.fields.add(info);
        }

        return result;
    }

    /**
     * Replaces the module's online search settings, and does so only when every index in both
     * lists is a retrievable field.
     */
    @POST
    @Path("/module/{moduleIdx}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveModuleFields(@HeaderParam("authorization") String authorizationHeader,
                                     @PathParam("moduleIdx") int moduleIdx,
                                     ModuleFieldsRequest request) {
        SecuredUser su = checkAdmin(authorizationHeader);
        DcModule module = getModule(moduleIdx);

        // The allowed indices are collected from the current definitions, so a disabled or
        // excluded field is rejected with 400.
        Set<Integer> valid = new LinkedHashSet<>();

        for (DcFieldDefinition definition : module.getFieldDefinitions().getDefinitions()) {
            if (isRetrievable(module.getField(definition.getIndex()), definition)) {
                valid.add(definition.getIndex());
            }
        }

        // Both lists are checked before any set call, so a single bad index leaves all three
        // settings unchanged.
        for (Integer idx : request.retrieve) {
            if (!valid.contains(idx)) {
                return badRequest("Not a field which can be retrieved: " + idx);
            }
        }

        for (Integer idx : request.overwriteFields) {
            if (!valid.contains(idx)) {
                return badRequest("Not a field which can be retrieved: " + idx);
            }
        }

        // The three settings are set together and then persisted with one save call.
        module.getSettings().set("online_search_overwrite", request.overwrite);
        module.getSettings().set("online_search_retrieved_fields", toArray(request.retrieve));
        module.getSettings().set("online_search_field_overwrite_settings", toArray(request.overwriteFields));
        module.getSettings().save();

        logger.info("The online search fields of module " + moduleIdx + " have been changed by user [" + su.getUsername() + "]");

        return Response.ok().build();
    }

    // fields which are never filled by an online search
    private static final Set<Integer> SYSTEM_FIELDS = new HashSet<>(Arrays.asList(
            0,
            201,
            202,
            203,
            204,
            205,
            206,
            207,
            208,
            209,
            210,
            211,
            212,
            213,
            214,
            215,
            216,
            219,
            220,
            221,
            223,
            222,
            218,
            300
    ));

    /**
     * A field qualifies when it exists, its definition is enabled, its index is not in
     * SYSTEM_FIELDS and it lies outside 231..240 inclusive. For example, 235 is excluded, while
     * 230 and 241 pass this range check.
     */
    private boolean isRetrievable(DcField field, DcFieldDefinition definition) {
        return field != null &&
               definition.isEnabled() &&
               !SYSTEM_FIELDS.contains(field.getIndex()) &&
               !(field.getIndex() >= 231 &&
                 field.getIndex() <= 240);
    }

    /**
     * Keeps the first occurrence of each value in the original order; a null array gives an empty
     * set.
     */
    private Set<Integer> toSet(int[] values) {
        Set<Integer> set = new LinkedHashSet<>();
        if (values != null) {
            for (int value : values) {
                set.add(value);
            }
        }
        return set;
    }

    /**
     * Unboxes the list into an int array of the same length, keeping order and duplicates.
     */
    private int[] toArray(List<Integer> values) {
        int[] array = new int[values.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = values.get(i);
        }
        return array;
    }

    /**
     * Turns an unknown module index into a 404 NotFoundException.
     */
    private DcModule getModule(int moduleIdx) {
        DcModule module = DcModules.get(moduleIdx);
        if (module == null) {
            throw new NotFoundException("Unknown module");
        }
        return module;
    }

    /**
     * GET on the resource root returns the same summary that update returns after upgrading.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public Overview getOverview(@HeaderParam("authorization") String authorizationHeader) {
        checkAdmin(authorizationHeader);
        return overview();
    }

    /**
     * Holds the Servers singleton's monitor across upgrade and initialize, so two update requests
     * cannot interleave these steps. initialize runs even when upgrade reports no change. Any
     * failure becomes a 500 with a plain-text body: the exception message, or toString() when the
     * message is null.
     */
    @POST
    @Path("/update")
    @Produces(MediaType.APPLICATION_JSON)
    public Overview update(@HeaderParam("authorization") String authorizationHeader) {
        SecuredUser su = checkAdmin(authorizationHeader);
        try {
            synchronized (Servers.getInstance()) {
                boolean upgraded = Servers.getInstance().upgrade();
                logger.info("The online services were checked for updates by user [" + su.getUsername() + "]; upgraded: " + upgraded);

                Servers.getInstance().initialize();
            }
        } catch (Exception e) {
            logger.error("The online services could not be updated", e);
            throw new WebApplicationException(Response.status(Response.Status.INTERNAL_SERVER_ERROR)
                    .entity(e.getMessage() == null ? e.toString() : e.getMessage()).type(MediaType.TEXT_PLAIN).build());
        }
        // The summary is built after the lock is released, from the re-initialised servers.
        return overview();
    }

    /**
     * Accepts only keys that belong to some online server. Every entry is validated in one pass
     * and written in a second, so any unknown key or validation error returns 400 and nothing is
     * stored.
     */
    @POST
    @Path("/settings")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveSettings(@HeaderParam("authorization") String authorizationHeader,
                                 List<ServerSetting> settings) {
        SecuredUser su = checkAdmin(authorizationHeader);

        // When several servers share a key, put keeps the last Setting seen, and that Setting
        // validates the value.
        Map<String, Setting> allowed = new LinkedHashMap<>();
        for (IServer server : getServers()) {
            if (server.getSettings() != null) {
                for (Setting setting : server.getSettings()) {
                    allowed.put(setting.getKey(), setting);
                }
            }
        }

        for (ServerSetting ss : settings) {
            Setting setting = allowed.get(ss.getKey());
            if (setting == null) {
                return badRequest("Not a setting of an online service: " + ss.getKey());
            }
            String error = setting.validate(ss.getValue());
            if (error != null) {
                return badRequest(error);
            }
        }

        for (ServerSetting ss : settings) {
            Setting setting = allowed.get(ss.getKey());
            // An empty value for a setting whose data type is 0 is stored directly as an empty
            // string on the setting object instead of going through setString.
            if (CoreUtilities.isEmpty(ss.getValue()) && setting.getDataType() == 0) {
                DcSettings.getSettings().getSetting(ss.getKey()).setValue("");
            } else {
                DcSettings.getSettings().setString(ss.getKey(), ss.getValue());
            }
        }

        // All values are persisted in one save once every key has been written.
        DcSettings.getSettings().save();
        logger.info("The settings of the online services " + settings.stream().map(ServerSetting::getKey).toList() +
                    " have been changed by user [" + su.getUsername() + "]");
        return Response.ok().build();
    }

    /**
     * Returns a 400 response with a plain-text body instead of throwing, so callers return it
     * directly.
     */
    private Response badRequest(String message) {
        return Response.status(Response.Status.BAD_REQUEST)
                .entity(message).type(MediaType.TEXT_PLAIN).build();
    }

    /**
     * Collects the servers of every module's OnlineServices, skipping modules for which Servers
     * returns none.
     */
    private List<IServer> getServers() {
        List<IServer> servers = new ArrayList<>();

        for (DcModule module : DcModules.getAllModules()) {
            OnlineServices os = Servers.getInstance().getOnlineServices(module.getIndex());
            if (os != null) {
                servers.addAll(os.getServers());
            }
        }

        return servers;
    }

    /**
     * Groups servers by name in first-seen order, then sorts the groups by name ignoring case.
     * Each setting key is added once per name, and the first server that defines it supplies the
     * value, converted through ServerSettingsService.toServerSetting.
     */
    private Overview overview() {
        Overview overview = new Overview();
        overview.version = Servers.getInstance().getVersionInformation().toString();

        Map<String, ServiceInfo> services = new LinkedHashMap<>();
        for (IServer server : getServers()) {
            overview.count++;

            ServiceInfo info = services.get(server.getName());
            if (info == null) {
                info = new ServiceInfo();
                info.name = server.getName();
                services.put(info.name, info);
            }

            if (server.getSettings() != null) {
                for (Setting setting : server.getSettings()) {
                    if (!hasSetting(info, setting.getKey())) {
                        info.settings.add(ServerSettingsService.toServerSetting(info.name, setting));
                    }
                }
            }
        }

        overview.services.addAll(services.values());
        overview.services.sort((a, b) -> a.name.compareToIgnoreCase(b.name));
        return overview;
    }

    /**
     * Linear scan by key over settings already added, used to drop repeated keys from servers that
     * share a name.
     */
    private boolean hasSetting(ServiceInfo info, String key) {
        for (ServerSetting setting : info.settings) {
            if (setting.getKey().equals(key)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Resolves the caller through getAuthorizedUser and answers 403 for non-administrators; the
     * user is returned so write endpoints can log the username.
     */
    private SecuredUser checkAdmin(String authorizationHeader) {
        SecuredUser su = getAuthorizedUser(authorizationHeader);
        if (!su.isAdmin()) {
            throw new ForbiddenException("Only administrators can change the online services");
        }
        return su;
    }
}
