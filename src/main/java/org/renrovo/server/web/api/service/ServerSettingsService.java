/*
 * Backs the administrator's settings pages: it lists and saves the general server settings, lists
 * the modules and their activation state, and reads and rewrites the field definitions of one
 * module. Each endpoint checks the token in checkAdmin, and an unknown module index becomes a 404
 * through getModule. All writes funnel into save, which hands a map of plain setting values and a
 * map of per-module values to LocalServerConnector and turns an IllegalArgumentException into a
 * 400. After module activation or field definitions are written, ModuleManager is reloaded, for
 * field definitions only when the save succeeded.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.modules.DcPropertyModule;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.resources.DcLanguageResource;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.settings.Setting;
import org.renrovo.core.settings.SettingsGroup;
import org.renrovo.core.utilities.definitions.DcFieldDefinition;
import org.renrovo.server.LocalServerConnector;
import org.renrovo.server.web.api.manager.ModuleManager;
import org.renrovo.server.web.api.model.ActiveModule;
import org.renrovo.server.web.api.model.ModuleFieldDefinition;
import org.renrovo.server.web.api.model.ModuleSelection;
import org.renrovo.server.web.api.model.ServerSetting;

/**
 * Lets the administrator view and change the server settings from the web UI.
 */
@Path("/serversettings")
public class ServerSettingsService extends RenroVoApiService {

    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(ServerSettingsService.class.getName());

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<ServerSetting> getSettings(@HeaderParam("authorization") String token) {
        // The result is a flat list, so each entry carries its group's key; settings that are not
        // server-owned or not shown to users are left out.
        checkAdmin(token);

        List<ServerSetting> result = new ArrayList<ServerSetting>();
        for (SettingsGroup group : DcSettings.getSettings().getGroups()) {
            for (Setting setting : group.getSettings().values()) {
                if (setting.isServerOwned() && setting.showToUser()) {
                    result.add(toServerSetting(group.getKey(), setting));
                }
            }
        }

        return result;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveSettings(@HeaderParam("authorization") String token, List<ServerSetting> settings) {
        SecuredUser su = checkAdmin(token);

        // A repeated key in the request keeps the last value, since later puts overwrite earlier
        // ones; this endpoint writes no module values.
        Map<String, String> values = new HashMap<String, String>();
        for (ServerSetting setting : settings) {
            values.put(setting.getKey(), setting.getValue());
        }

        return save(su, values, new HashMap<Integer, Map<String, String>>());
    }

    @GET
    @Path("/modules")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ModuleSelection> getModules(@HeaderParam("authorization") String token) {
        checkAdmin(token);

        List<ModuleSelection> result = new ArrayList<ModuleSelection>();
        for (DcModule module : DcModules.getModules()) {
            if (module.isSelectableInUI() && module.isEnabled()) {
                // Only enabled modules that are selectable in the UI get an entry; it is filled
                // with the module, its child, then the property modules of each, with add deciding
                // which of them actually appear.
                ModuleSelection selection = new ModuleSelection(module.getModuleResourceKey());

                add(selection, module);
                if (module.getChild() != null) {
                    add(selection, module.getChild());
                }

                for (DcPropertyModule pm : DcModules.getPropertyModules(module)) {
                    add(selection, pm);
                }

                if (module.getChild() != null) {
                    for (DcPropertyModule pm : DcModules.getPropertyModules(module.getChild())) {
                        add(selection, pm);
                    }
                }

                result.add(selection);
            }
        }

        return result;
    }

    /**
     * A module may be activated or deactivated when it is a top module other than module 62.
     */
    private boolean isActivatable(DcModule module) {
        return DcModules.isTopModule(module.getIndex()) && module.getIndex() != 62;
    }

    @GET
    @Path("/activemodules")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ActiveModule> getActiveModules(@HeaderParam("authorization") String token) {
        checkAdmin(token);

        List<ActiveModule> result = new ArrayList<ActiveModule>();
        // Unlike getModules this walks all modules, disabled ones included, so the client can
        // switch a disabled module back on.
        for (DcModule module : DcModules.getAllModules()) {
            if (isActivatable(module)) {
                result.add(new ActiveModule(module.getIndex(), module.getModuleResourceKey(), module.isEnabled()));
            }
        }

        return result;
    }

    /**
     * Persists the activation state of the modules. At least one module that is selectable in the
     * UI must remain activated.
     */
    @POST
    @Path("/activemodules")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveActiveModules(@HeaderParam("authorization") String token, List<ActiveModule> changes) {
        SecuredUser su = checkAdmin(token);

        Map<Integer, Map<String, String>> moduleValues = new HashMap<Integer, Map<String, String>>();
        boolean selectable = false;

        for (ActiveModule change : changes) {
            // A change naming an unknown index aborts the whole request with a 404 before anything
            // is written, while a known but non-activatable module is skipped silently.
            DcModule module = getModule(change.getIndex());
            if (!isActivatable(module)) {
                continue;
            }

            // Only entries in this request count toward the rule: a request that disables every
            // selectable module and enables only a module that is not selectable is refused.
            selectable |= change.isEnabled() && module.isSelectableInUI();

            Map<String, String> values = new HashMap<String, String>();
            // Activation is stored as the module setting enabled with the text true or false.
            values.put("enabled", String.valueOf(change.isEnabled()));
            moduleValues.put(module.getIndex(), values);
        }

        // The server must keep at least one module that it can actually show
        if (!selectable) {
            return Response.status(Response.Status.BAD_REQUEST).entity("msgSelectAtLeastOneModule").build();
        }

        // ModuleManager is reloaded once save returns, whatever status it returned.
        Response response = save(su, new HashMap<String, String>(), moduleValues);
        ModuleManager.getInstance().reload();
        return response;
    }

    private boolean isPictureField(DcField field) {
        // Fields 231 to 240 count as picture fields; both bounds are included.
        return field.getIndex() >= 231 && field.getIndex() <= 240;
    }

    /**
     * Adds one module to the selection unless it is of type 4 or its resource key ends in
     * _externalreference, and only when it is enabled; getModules passes child and property
     * modules unchecked and relies on these filters.
     */
    private void add(ModuleSelection selection, DcModule module) {
        // External reference modules are skipped
        if (module.getType() == 4 ||
            module.getModuleResourceKey().endsWith("_externalreference")) {
            return;
        }

        if (module.isEnabled()) {
            selection.add(module.getIndex(), module.getModuleResourceKey());
        }
    }

    @GET
    @Path("/module/{moduleIndex}")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ModuleFieldDefinition> getFieldDefinitions(@HeaderParam("authorization") String token,
                                                           @PathParam("moduleIndex") int moduleIndex,
                                                           @QueryParam("lang") String language) {
        checkAdmin(token);

        DcModule module = getModule(moduleIndex);

        List<ModuleFieldDefinition> result = new ArrayList<ModuleFieldDefinition>();
        // The requested language is used when given and known; a missing lang, or one for which
        // DcResources returns null, falls back to the current language, which only affects the
        // system labels.
        DcLanguageResource resources = language != null ? DcResources.getLanguageResource(language) : null;
        resources = resources != null ? resources : DcResources.getCurrent();

        for (DcFieldDefinition definition : module.getFieldDefinitions().getDefinitions()) {
            // Definitions with no matching field on the module are skipped together with the
            // excluded fields below.
            DcField field = module.getField(definition.getIndex());

            // System fields, picture fields and field 214 are not listed
            if (field == null || field.isSystemField() || isPictureField(field) ||
                field.getIndex() == 214) {

                continue;
            }

            // The last argument is true for UI-only fields and field 0, the same fields for which
            // saving forces required and unique to false.
            result.add(new ModuleFieldDefinition(
                    definition.getIndex(),
                    field.getResourceKey(),
                    field.getSystemLabel(resources),
                    definition.getLabel(),
                    definition.isEnabled(),
                    definition.isRequired(),
                    definition.isUnique(),
                    definition.isDescriptive(),
                    definition.isTechnical(),
                    field.isUiOnly() || field.getIndex() == 0));
        }

        return result;
    }

    /**
     * Persists the labels and the settings of the fields of a module.
     */
    @POST
    @Path("/module/{moduleIndex}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response saveFieldDefinitions(@HeaderParam("authorization") String token,
                                         @PathParam("moduleIndex") int moduleIndex,
                                         List<ModuleFieldDefinition> changes) {
        SecuredUser su = checkAdmin(token);

        DcModule module = getModule(moduleIndex);

        Map<Integer, ModuleFieldDefinition> changed = new HashMap<Integer, ModuleFieldDefinition>();
        for (ModuleFieldDefinition change : changes) {
            // A label may not contain /, &, { or }
            String label = change.getLabel() == null ? "" : change.getLabel();
            // A null label is checked as empty and so passes; any one of the four characters
            // anywhere rejects the whole request with msgInvalidLabel before anything is saved.
            if (label.matches("(?s).*[/&{}].*")) {
                return Response.status(Response.Status.BAD_REQUEST).entity("msgInvalidLabel").build();
            }

            // If a field index appears twice, the later change supplies the values, while the
            // ordering below uses its first appearance.
            changed.put(change.getFieldIdx(), change);
        }

        // Preserve the original slot positions, only the requested definitions are exchanged
        // among themselves.
        List<DcFieldDefinition> currentDefinitions = module.getFieldDefinitions().getDefinitions();
        // Lookup by field index, so each requested change can be matched to the definition
        // currently stored.
        Map<Integer, DcFieldDefinition> currentByIndex = new HashMap<Integer, DcFieldDefinition>();
        for (DcFieldDefinition current : currentDefinitions) {
            currentByIndex.put(current.getIndex(), current);
        }

        List<DcFieldDefinition> requestOrder = new ArrayList<DcFieldDefinition>();
        for (ModuleFieldDefinition change : changes) {
            DcFieldDefinition current = currentByIndex.get(change.getFieldIdx());
            // Unknown field indexes are ignored and duplicates are kept once, so requestOrder
            // holds each requested existing definition in the order the client sent them.
            if (current != null && !requestOrder.contains(current)) {
                requestOrder.add(current);
            }
        }

        List<DcFieldDefinition> ordered = new ArrayList<DcFieldDefinition>();
        int next = 0;

        // Slots held by requested definitions are refilled in request order and the others stay
        // put: with stored order A, B, C, D and a request listing C then A, A's slot gets C and
        // C's slot gets A, giving C, B, A, D.
        for (DcFieldDefinition current : currentDefinitions) {
            ordered.add(requestOrder.contains(current) ? requestOrder.get(next++) : current);
        }

        StringBuilder value = new StringBuilder();

        for (DcFieldDefinition current : ordered) {
            DcField field = module.getField(current.getIndex());
            ModuleFieldDefinition change = changed.get(current.getIndex());

            // The stored values are the defaults, so definitions absent from the request, system
            // fields and definitions without a field are written back unchanged.
            String label = current.getLabel();
            boolean enabled = current.isEnabled();
            boolean required = current.isRequired();
            boolean unique = current.isUnique();
            boolean descriptive = current.isDescriptive();
            boolean technical = current.isTechnical();

            if (change != null && field != null && !field.isSystemField()) {
                label = change.getLabel();
                enabled = change.isEnabled();
                required = change.isRequired();
                unique = change.isUnique();
                descriptive = change.isDescriptive();
                technical = change.isTechnical();

                // UI-only fields and field 0 can never be required or unique, whatever the client
                // sent.
                if (field.isUiOnly() || field.getIndex() == 0) {
                    required = false;
                    unique = false;
                }

                // For modules of type 3 only field 1 is descriptive
                if (module.getType() == 3) {
                    descriptive = field.getIndex() == 1;
                }

                // A field which is not activated can not be required, unique or descriptive
                if (!enabled) {
                    // This rule runs last, so it also overrides the type-3 rule: a disabled field
                    // 1 in such a module ends up not descriptive.
                    descriptive = false;
                    required = false;
                    unique = false;
                }
            }

            // The tab is always taken from the stored definition, so a request cannot move a field
            // to another tab.
            DcFieldDefinition definition = new DcFieldDefinition(
                    moduleIndex,
                    current.getIndex(),
                    label,
                    enabled,
                    required,
                    descriptive,
                    unique,
                    current.getTabNative(),
                    technical);

            // Each definition is wrapped in braces and appended, so the whole module is stored as
            // one field_definitions value holding every definition in the new order; a label
            // holding { or } was already refused above.
            value.append("{").append(definition.toSettingValue()).append("}");
        }

        Map<String, String> values = new HashMap<String, String>();
        values.put("field_definitions", value.toString());

        Map<Integer, Map<String, String>> moduleValues = new HashMap<Integer, Map<String, String>>();
        moduleValues.put(moduleIndex, values);

        Response response = save(su, new HashMap<String, String>(), moduleValues);
        // A refused save skips the reload and leaves the loaded modules as they were.
        if (response.getStatus() == Response.Status.OK.getStatusCode()) {
            ModuleManager.getInstance().reload();
        }

        return response;
    }

    /**
     * Both maps go to LocalServerConnector in a single call; only an IllegalArgumentException is
     * caught and sent back as a 400 with its message, and other exceptions propagate to JAX-RS.
     * The log names the changed keys and module indexes, not their values.
     */
    private Response save(SecuredUser su, Map<String, String> values, Map<Integer, Map<String, String>> moduleValues) {
        try {
            new LocalServerConnector().saveServerSettings(values, moduleValues);
            logger.info("The server settings " + values.keySet() + " and the settings of modules " +
                        moduleValues.keySet() + " have been changed by user [" + su.getUsername() + "]");
        } catch (IllegalArgumentException e) {
            logger.warn("The server settings of user [" + su.getUsername() + "] were refused: " + e.getMessage());
            return Response.status(Response.Status.BAD_REQUEST).entity(e.getMessage()).build();
        }

        return Response.ok().build();
    }

    /**
     * Resolves the token through the base class; a non-administrator gets a 403 with this
     * service's message.
     */
    private SecuredUser checkAdmin(String token) {
        SecuredUser su = getAuthorizedUser(token);
        if (!su.isAdmin()) {
            throw new ForbiddenException("Only administrators can change the server settings");
        }

        return su;
    }

    private DcModule getModule(int moduleIndex) {
        // A null from DcModules.get becomes a 404, so callers use the result without a null check.
        DcModule module = DcModules.get(moduleIndex);
        if (module == null) {
            throw new NotFoundException("Unknown module");
        }

        return module;
    }

    /**
     * Static and package-private, so it holds no request state; it maps the setting's component
     * type to the type string sent to the client, falling back to text.
     */
    static ServerSetting toServerSetting(String groupKey, Setting setting) {
        String type;

        // For example, component type 26 gives number, 48 gives option, and an unlisted type such
        // as 5 gives text.
        switch (setting.getComponentType()) {
            case 3:
                type = "checkbox";
                break;
            case 4:
            case 26:
                type = "number";
                break;
            case 48:
            case 49:
            case 50:
                type = "option";
                break;
            default:
                type = "text";
                break;
        }

        ServerSetting ss = new ServerSetting(
                setting.getKey(),
                groupKey,
                setting.getLabelKey(),
                setting.getHelpKey(),
                type,
                setting.getValueAsString(),
                setting.getMinimum(),
                setting.getMaximum());

        // The options of the option settings
        switch (setting.getComponentType()) {
            // Option values are the strings 0 to 3 for type 48 and 0 to 1 for types 49 and 50,
            // each paired with a label key made of a fixed prefix and the same number; other types
            // get no options.
            case 48:
                for (int i = 0; i < 4; i++) {
                    ss.addOption(String.valueOf(i), "lblPasswordComplexity" + i);
                }
                break;
            case 49:
                for (int i = 0; i < 2; i++) {
                    ss.addOption(String.valueOf(i), "lblAttachmentTypeMode" + i);
                }
                break;
            case 50:
                for (int i = 0; i < 2; i++) {
                    ss.addOption(String.valueOf(i), "lblAntivirusUnavailable" + i);
                }
                break;
        }

        return ss;
    }
}
