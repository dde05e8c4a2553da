/*
 * Serves a REST resource through which administrators list, inspect, create, update and delete
 * users, reset their two-factor setting and password, and list the secured modules and
 * authorizable plugins that rights can be granted on. Every endpoint first calls checkAdmin, which
 * resolves the authorization header to a SecuredUser and refuses anyone who is not an
 * administrator. Users are items of module 62, read and written through the Connector held by
 * DcConfig. Their rights are Permission children built from module 63, in three kinds: per-field
 * view/edit, per-module delete and per-plugin. create attaches all permissions to the new user and
 * saves once, while update compares the request with the loaded children and saves each missing or
 * changed permission on its own. Client errors leave through bad as 400 plain-text responses.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.DELETE;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.NotFoundException;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.PUT;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.WebApplicationException;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.renrovo.core.DcConfig;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.ValidationException;
import org.renrovo.core.objects.helpers.Permission;
import org.renrovo.core.objects.helpers.User;
import org.renrovo.core.plugin.AuthorizablePlugins;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.security.PasswordPolicy;
import org.renrovo.core.security.SecuredModuleGroups;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.Connector;
import org.renrovo.core.server.requests.PicturesSaveRequestException;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.server.security.SecurityCenter;
import org.renrovo.server.security.TwoFactorRegistry;

/**
 * Rest service for managing the users.
 * <p>
 * <b>GET</b> /users - list of all users <br>
 * <b>GET</b> /users/modules - the secured modules and their fields <br>
 * <b>GET</b> /users/plugins - the authorizable plugins <br>
 * <b>GET</b> /users/{id} - detail information of a user <br>
 * <b>POST</b> /users - create a new user <br>
 * <b>PUT</b> /users/{id} - update a user <br>
 * <b>POST</b> /users/{id}/password - change the password <br>
 * <b>DELETE</b> /users/{id}/twofactor - switch off two-factor authentication <br>
 * <b>DELETE</b> /users/{id} - remove a user
 * <p>
 * The authenticated user (via the <i>Authorization</i> header) must be an
 * administrator.
 */
@Path("/users")
public class UserService extends RenroVoApiService {
    
    /**
     * Records which administrator created, changed or removed which user, and logs picture save
     * failures with their cause.
     */
    private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(UserService.class.getName());
    
    /**
     * A login name must start with a letter, followed by at most 49 letters, digits or
     * underscores, so 1 to 50 characters in all. For example, "jdoe_2" matches, while "2jdoe",
     * "j-doe" and "" do not. create lowercases before matching, so the upper-case range never
     * decides a result there.
     */
    private static final Pattern LOGINNAME = Pattern.compile("[A-Za-z][A-Za-z0-9_]{0,49}");
    // ID, login name, enabled, name, e-mail and admin
    private static final int[] LIST_FIELDS = {0, 1, 2, 3, 6, 13};
    
    /**
     * Overview of a user.
     */
    public static class UserSummary {
        
        private final String id;
        private final String loginname;
        private final String name;
        private final String email;
        private final boolean enabled;
        private final boolean admin;
        
        public UserSummary(String id, String loginname, String name, String email, boolean enabled, boolean admin) {
            this.id = id;
            this.loginname = loginname;
            this.name = name;
            this.email = email;
            this.enabled = enabled;
            this.admin = admin;
        }

        public String getId() {
            return id;
        }
        
        public String getLoginname() {
            return loginname;
        }
        
        public String getName() {
            return name;
        }
        
        public String getEmail() {
            return email;
        }
        
        public boolean isEnabled() {
            return enabled;
        }
        
        public boolean isAdmin() {
            return admin;
        }
    }
    
    /**
     * View and edit rights on a single field.
     */
    public static class FieldRight {
        
        /**
         * Public mutable fields, together with the no-argument constructor below, let JSON binding
         * fill this class from request bodies as well as serialize it in responses.
         */
        public int fieldIdx;
        public boolean view;
        public boolean edit;
        
        public FieldRight() {
        }
        
        public FieldRight(int fieldIdx, boolean view, boolean edit) {
            this.fieldIdx = fieldIdx;
            this.view = view;
            this.edit = edit;
        }
        
        public int getFieldIdx() {
            return fieldIdx;
        }
        
        public boolean isView() {
            return view;
        }
        
        public boolean isEdit() {
            return edit;
        }
    }
    
    /**
     * Rights on a module and all of its fields.
     */
    public static class ModuleRight {
        
        /**
         * Key used by toMap to match a request entry to a secured module. The fields list starts
         * empty, and toFieldMap also accepts it being set to null.
         */
        public int moduleIdx;
        public boolean delete;
        public List<FieldRight> fields = new ArrayList<FieldRight>();
        
        public int getModuleIdx() {
            return moduleIdx;
        }
        
        public boolean isDelete() {
            return delete;
        }
        
        public List<FieldRight> getFields() {
            return fields;
        }
    }
    
    /**
     * Index and label of a single field of a module.
     */
    public static class FieldInfo {
        
        /**
         * Only fields that pass isListed get a FieldInfo, so index 0 and 231 to 240 never appear
         * here.
         */
        public final int index;
        public final String label;
        
        public FieldInfo(int index, String label) {
            this.index = index;
            this.label = label;
        }
        
        public int getIndex() {
            return index;
        }
        
        public String getLabel() {
            return label;
        }
    }
    
    /**
     * Index and resource key of a module, including its listed fields.
     */
    public static class ModuleInfo {
        
        /**
         * name carries the module resource key, not translated text. fields holds only the listed
         * fields, in the module's own field order.
         */
        public final int index;
        public final String name;
        
        public final List<FieldInfo> fields = new ArrayList<FieldInfo>();
        
        public ModuleInfo(int index, String name) {
            this.index = index;
            this.name = name;
        }
        
        public int getIndex() {
            return index;
        }
        
        public String getName() {
            return name;
        }
        
        public List<FieldInfo> getFields() {
            return fields;
        }
    }
    
    /**
     * Right to use a plugin.
     */
    public static class PluginRight {
        
        /**
         * key must equal a key of AuthorizablePlugins.getAll(). Entries with any other key are
         * never looked up, because create, update and toDetail all iterate over the known plugin
         * keys.
         */
        public String key;
        public boolean authorized;
        
        public PluginRight() {
        }
        
        public PluginRight(String key, boolean authorized) {
            this.key = key;
            this.authorized = authorized;
        }
        
        public String getKey() {
            return key;
        }
        
        public boolean isAuthorized() {
            return authorized;
        }
    }
    
    /**
     * Definition of an authorizable plugin.
     */
    public static class PluginInfo {
        
        /**
         * name is the display label resolved by getPluginLabel, and getPlugins sorts on it.
         */
        public final String key;
        public final String name;
        
        public PluginInfo(String key, String name) {
            this.key = key;
            this.name = name;
        }
        
        public String getKey() {
            return key;
        }
        
        public String getName() {
            return name;
        }
    }
    
    /**
     * A group of modules, consisting of a primary module and zero or more sub modules.
     */
    public static class ModuleGroup {
        
        /**
         * name is the resource key of the group's primary module. modules lists the primary module
         * first, then its sub modules in the order the group returns them.
         */
        public final String name;
        public final List<ModuleInfo> modules = new ArrayList<ModuleInfo>();
        
        public ModuleGroup(String name) {
            this.name = name;
        }
        
        public String getName() {
            return name;
        }
        
        public List<ModuleInfo> getModules() {
            return modules;
        }
    }
    
    /**
     * Detail information of a user, including the module and plugin rights.
     */
    public static class UserDetail {
        
        /**
         * Serves as both request body and response. enabled defaults to true, so a create request
         * without "enabled" yields an enabled user. password is read only by create, and toDetail
         * never fills it. twoFactor is output only and is ignored on input.
         */
        public String id;
        public String loginname;
        public String name;
        public String email;
        public boolean enabled = true;
        public boolean admin;
        public boolean twoFactor;
        public String password;
        public List<ModuleRight> modules = new ArrayList<ModuleRight>();
        public List<PluginRight> plugins = new ArrayList<PluginRight>();
        
        public String getId() {
            return id;
        }
        
        public String getLoginname() {
            return loginname;
        }
        
        public String getName() {
            return name;
        }
        
        public String getEmail() {
            return email;
        }
        
        public boolean isEnabled() {
            return enabled;
        }
        
        public boolean isAdmin() {
            return admin;
        }
        
        public List<ModuleRight> getModules() {
            return modules;
        }
        
        public List<PluginRight> getPlugins() {
            return plugins;
        }
    }
    
    /**
     * New password to set for a user.
     */
    public static class NewPassword {
        
        /**
         * Body of the password endpoint. A missing body or an empty password is answered with
         * msgPasswordRequired.
         */
        public String password;
    }
    
    /**
     * Loads every user with only LIST_FIELDS and sorts by login name, ignoring case.
     * String.valueOf turns a null login name into "null", so such an entry sorts as that text
     * instead of failing.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public List<UserSummary> getUsers(@HeaderParam("authorization") 
                                      final String token) {
        
        checkAdmin(token);
        
        final List<UserSummary> result = new ArrayList<UserSummary>();
        for (DcObject dco : DcConfig.getInstance().getConnector().getItems(62, LIST_FIELDS))
            result.add(toSummary((User) dco));
        
        Collections.sort(result, new Comparator<UserSummary>() {
            @Override
            public int compare(UserSummary a, UserSummary b) {
                return String.valueOf(a.getLoginname()).compareToIgnoreCase(String.valueOf(b.getLoginname()));
            }
        });
        return result;
    }
    
    /**
     * Produces one ModuleGroup per secured group, in the order SecuredModuleGroups.get() returns
     * them. Each group holds its primary module first, then its sub modules, each with its listed
     * fields.
     */
    @GET
    @Path("/modules")
    @Produces(MediaType.APPLICATION_JSON)
    public List<ModuleGroup> getModules(@HeaderParam("authorization") 
                                        final String token) {
        
        checkAdmin(token);
        
        final List<ModuleGroup> result = new ArrayList<ModuleGroup>();
        for (SecuredModuleGroups.Group group : SecuredModuleGroups.get()) {
            final ModuleGroup moduleGroup = new ModuleGroup(group.getModule().getModuleResourceKey());
            moduleGroup.modules.add(toInfo(group.getModule()));
            for (DcModule module : group.getSubModules())
                moduleGroup.modules.add(toInfo(module));
            
            result.add(moduleGroup);
        }
        return result;
    }
    
    /**
     * Determines whether the field is offered for the rights administration.
     */
    private boolean isListed(final DcField field) {
        // Both toInfo and toDetail use this test, so the fields offered to the client and the
        // fields reported back agree. create and setFieldRights skip only index 0, so they also
        // write permissions for 231 to 240.
        final int idx = field.getIndex();
        return idx != 0 &&                    // not the ID field
               (idx < 231 || idx > 240);      // not within the range 231 to 240
    }
    
    /**
     * Each map value is a resource definition that getPluginLabel turns into display text. The
     * result is sorted by that label, ignoring case, so the order follows the active language
     * rather than the keys.
     */
    @GET
    @Path("/plugins")
    @Produces(MediaType.APPLICATION_JSON)
    public List<PluginInfo> getPlugins(@HeaderParam("authorization") 
                                       final String token) {
        
        checkAdmin(token);
        
        final List<PluginInfo> result = new ArrayList<PluginInfo>();
        for (Map.Entry<String, String> entry : AuthorizablePlugins.getAll().entrySet())
            result.add(new PluginInfo(entry.getKey(), getPluginLabel(entry.getValue())));
        
        Collections.sort(result, new Comparator<PluginInfo>() {
            @Override
            public int compare(PluginInfo a, PluginInfo b) {
                return a.name.compareToIgnoreCase(b.name);
            }
        });
        return result;
    }
    
    /**
     * Keeps the module's field order and drops any field that isListed rejects.
     */
    private ModuleInfo toInfo(final DcModule module) {
        final ModuleInfo info = new ModuleInfo(module.getIndex(), module.getModuleResourceKey());
        for (DcField field : module.getFields()) {
            if (isListed(field))
                info.fields.add(new FieldInfo(field.getIndex(), field.getLabel()));
        }
        return info;
    }
    
    /**
     * An unknown id ends in load's NotFoundException, which JAX-RS answers as 404.
     */
    @GET
    @Path("/{id}")
    @Produces(MediaType.APPLICATION_JSON)
    public UserDetail getUser(@HeaderParam("authorization") 
                              final String token,
                              @PathParam("id") 
                              final String id) {
        
        checkAdmin(token);
        return toDetail(load(id));
    }
    
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public UserDetail create(@HeaderParam("authorization") 
                             final String token,
                             final UserDetail data) {
        
        final SecuredUser su = checkAdmin(token);
        
        // A null login name becomes "", which the pattern rejects. Trimming and lowercasing come
        // first, so " JDoe " is stored as "jdoe".
        final String loginname = data.loginname == null ? "" : data.loginname.trim().toLowerCase();
        if (!LOGINNAME.matcher(loginname).matches())
            throw bad("msgLoginNameNotValid");
        
        // Checks for duplicates by comparing stored login names (value 1) with the new one,
        // ignoring case. An existing "JDoe" therefore blocks "jdoe".
        for (DcObject dco : DcConfig.getInstance().getConnector().getItems(62, LIST_FIELDS)) {
            if (loginname.equalsIgnoreCase(String.valueOf(dco.getValue(1))))
                throw bad("msgLoginNameExists");
        }
        
        // A password is optional. When one is given, PasswordPolicy is checked before anything is
        // built or saved, and its non-null result becomes the body of the 400 response.
        if (!CoreUtilities.isEmpty(data.password)) {
            final String violation = PasswordPolicy.validate(data.password);
            if (violation != null)
                throw bad(violation);
        }
        
        // setIDs gives the new user its identity before any child permission copies user.getID()
        // into value 6.
        final User user = new User();
        user.setIDs();
        user.setValue(1, loginname);
        // An empty display name falls back to the login name.
        user.setValue(3, CoreUtilities.isEmpty(data.name) ? loginname : data.name.trim());
        user.setValue(6, data.email);
        user.setValue(2, data.enabled);
        user.setValue(13, data.admin);
        
        // Every secured module receives a delete permission, and every field except index 0
        // receives a view/edit permission, whether or not the request mentions them. An
        // administrator gets all of them set to true.
        final Map<Integer, ModuleRight> rights = toMap(data.modules);
        for (DcModule module : DcModules.getSecuredModules()) {
            final Map<Integer, FieldRight> fieldRights = toFieldMap(rights.get(module.getIndex()));
            final ModuleRight moduleRight = rights.get(module.getIndex());
            // The delete right is true for an administrator, or when the request's ModuleRight
            // asks for delete. A module missing from the request gets false.
            user.addChild(createDeletePermission(user, module, data.admin || (moduleRight != null && moduleRight.delete)));
            for (DcField field : module.getFields()) {
                if (field.getIndex() == 0)
                    continue;
                
                final FieldRight right = fieldRights.get(field.getIndex());
                // Editing implies viewing, and a field missing from the request defaults to view
                // only. For example, {view:false, edit:true} stores view=true, edit=true, and no
                // entry stores view=true, edit=false.
                final boolean edit = data.admin || (right != null && right.edit);
                final boolean view = data.admin || right == null || right.view || edit;
                user.addChild(createPermission(user, module, field, view, edit));
            }
        }
        
        // Each known plugin gets a permission. It is unauthorized unless the request authorizes it
        // or the user is an administrator.
        final Map<String, PluginRight> pluginRights = toPluginMap(data.plugins);
        for (String key : AuthorizablePlugins.getAll().keySet()) {
            final PluginRight right = pluginRights.get(key);
            user.addChild(createPluginPermission(user, key, data.admin || (right != null && right.authorized)));
        }
        
        final Connector connector = DcConfig.getInstance().getConnector();
        try {
            // setNew(true) makes the connector insert the user together with the child permissions
            // attached above.
            user.setNew(true);
            if (!save(connector, user))
                throw bad("msgUserNotSaved");
            // The password is set only after a successful save, so changePassword works on a
            // stored user. Its IllegalArgumentException is answered as 400 with the exception
            // message.
            if (!CoreUtilities.isEmpty(data.password))
                SecurityCenter.getInstance().changePassword(user, data.password);
        }
        catch (ValidationException ve) {
            throw bad(ve.getMessage());
        }
        catch (IllegalArgumentException e) {
            throw bad(e.getMessage());
        }
        
        logger.info("User [" + loginname + "] has been created by [" + su.getUsername() + "]");
        // Reloading returns the stored state, including children, instead of the in-memory object.
        return toDetail(load(user.getID()));
    }
    
    @PUT
    @Path("/{id}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public UserDetail update(@HeaderParam("authorization") 
                             final String token,
                             @PathParam("id") 
                             final String id,
                             final UserDetail data) {
        
        final SecuredUser su = checkAdmin(token);
        final User user = load(id);
        // The login name always comes from the stored record; any loginname in the request body is
        // ignored.
        final String loginname = String.valueOf(user.getValue(1));
        // The caller is compared by login name, ignoring case, to detect an edit of their own
        // account.
        final boolean ownUser = su.getUsername() != null && su.getUsername().equalsIgnoreCase(loginname);
        
        // Refuses to remove admin rights from an administrator when at most one administrator
        // exists. For example, with a single admin, sending admin=false for that user gives
        // msgCannotDeleteThisUser.
        if (user.isAdmin() && !data.admin && countAdmins() <= 1)
            throw bad("msgCannotDeleteThisUser");
        
        // Administrators cannot disable their own account or drop their own admin flag, since
        // either would cut off their access.
        if (ownUser && (!data.enabled || !data.admin))
            throw bad("msgCannotChangeOwnAccess");
        
        final Connector connector = DcConfig.getInstance().getConnector();
        try {
            // The user record itself is saved only when isChanged reports a difference, so a
            // request that only touches rights writes no user row.
            user.setValue(3, CoreUtilities.isEmpty(data.name) ? loginname : data.name.trim());
            user.setValue(6, data.email);
            user.setValue(2, data.enabled);
            user.setValue(13, data.admin);
            
            if (user.isChanged()) {
                if (!save(connector, user))
                    throw bad("msgUserNotSaved");
            }
            
            // A module missing from the request keeps its stored rights, unless admin is set, in
            // which case every secured module is given full field and delete rights.
            final Map<Integer, ModuleRight> rights = toMap(data.modules);
            for (DcModule module : DcModules.getSecuredModules()) {
                final ModuleRight right = rights.get(module.getIndex());
                if (right == null && !data.admin)
                    continue;
                
                setFieldRights(connector, user, module, toFieldMap(right), data.admin);
                setDeleteRight(connector, user, module, data.admin || (right != null && right.delete));
            }
            
            // A null plugins list leaves plugin permissions untouched. Existing plugin permissions
            // are indexed by plugin key, so each is updated in place instead of duplicated.
            if (data.plugins != null) {
                final Map<String, PluginRight> pluginRights = toPluginMap(data.plugins);
                final Map<String, Permission> existing = new HashMap<String, Permission>();
                for (DcObject child : user.getChildren()) {
                    final Permission permission = (Permission) child;
                    if (permission.getPlugin() != null)
                        existing.put(permission.getPlugin(), permission);
                }
                
                for (String key : AuthorizablePlugins.getAll().keySet()) {
                    final PluginRight right = pluginRights.get(key);
                    if (right == null && !data.admin)
                        continue;
                    
                    // right can only be null here when admin is true, and the short-circuit then
                    // never reads it.
                    final boolean authorized = data.admin || right.authorized;
                    final Permission permission = existing.get(key);
                    // A missing permission is created. An existing one is saved only when its flag
                    // in value 4 differs from the requested one.
                    if (permission == null)
                        save(connector, createPluginPermission(user, key, authorized));
                    else if (permission.isViewingAllowed() != authorized) {
                        permission.setValue(4, authorized);
                        save(connector, permission);
                    }
                }
            }
        }
        catch (ValidationException ve) {
            throw bad(ve.getMessage());
        }
        
        // Reloads the user and refreshes their open sessions, so rights changed above apply
        // without a new login.
        final User saved = load(id);
        SecurityCenter.getInstance().refreshSessions(saved);
        
        logger.info("User [" + loginname + "] has been changed by [" + su.getUsername() + "]");
        return toDetail(saved);
    }
    
    /**
     * load runs first, so an unknown id yields 404 before the two-factor registry is touched.
     */
    @DELETE
    @Path("/{id}/twofactor")
    public void resetTwoFactor(@HeaderParam("authorization") 
                               final String token,
                               @PathParam("id") 
                               final String id) {
        
        final SecuredUser su = checkAdmin(token);
        final String loginname = String.valueOf(load(id).getValue(1));
        TwoFactorRegistry.getInstance().disable(loginname);
        logger.warn("Two-factor authentication of user [" + loginname + "] has been switched off by [" + su.getUsername() + "]");
    }
    
    /**
     * The user is loaded before the body is checked, so an unknown id gives 404 even when the
     * password is missing.
     */
    @POST
    @Path("/{id}/password")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public void setPassword(@HeaderParam("authorization") 
                            final String token,
                            @PathParam("id") 
                            final String id,
                            final NewPassword data) {
        
        final SecuredUser su = checkAdmin(token);
        final User user = load(id);
        if (data == null || CoreUtilities.isEmpty(data.password))
            throw bad("msgPasswordRequired");
        
        try {
            // changePassword reports its rejections as IllegalArgumentException, which becomes a
            // 400 carrying its message. The log line below records only who changed whose
            // password, never the password itself.
            SecurityCenter.getInstance().changePassword(user, data.password);
        }
        catch (IllegalArgumentException e) {
            throw bad(e.getMessage());
        }
        logger.info("The password of user [" + user.getValue(1) + "] has been changed by [" + su.getUsername() + "]");
    }
    
    @DELETE
    @Path("/{id}")
    public void delete(@HeaderParam("authorization") 
                       final String token,
                       @PathParam("id") 
                       final String id) {
        
        final SecuredUser su = checkAdmin(token);
        final User user = load(id);
        final String loginname = String.valueOf(user.getValue(1));
        
        // An administrator cannot remove their own account. The test compares login names,
        // ignoring case.
        if (su.getUsername() != null && su.getUsername().equalsIgnoreCase(loginname))
            throw bad("msgCannotDeleteOwnUser");
        
        try {
            if (!DcConfig.getInstance().getConnector().deleteItem(user))
                throw bad("msgUserNotSaved");
        }
        catch (ValidationException ve) {
            throw bad(ve.getMessage());
        }
        SecurityCenter.getInstance().removePassword(loginname);
        
        // After a successful delete, every session whose user name matches the removed login name
        // is logged off by its session key. Sessions therefore end only once the record is gone.
        for (Map.Entry<String, SecuredUser> entry : SecurityCenter.getInstance().getSessions().entrySet()) {
            if (loginname.equalsIgnoreCase(entry.getValue().getUsername()))
                SecurityCenter.getInstance().logoff(entry.getKey());
        }
        
        logger.warn("User [" + loginname + "] has been removed by [" + su.getUsername() + "]");
    }
    
    /**
     * Builds the exception but does not throw it, so callers write "throw bad(...)". The response
     * is 400 with the message as a text/plain body.
     */
    private WebApplicationException bad(String message) {
        return new WebApplicationException(Response.status(Response.Status.BAD_REQUEST)
                                                   .entity(message).type(MediaType.TEXT_PLAIN).build());
    }
    
    /**
     * Saves the entity, turning a failed picture save into a client error.
     */
    private boolean save(final Connector connector, final DcObject dco) throws ValidationException {
        try {
            return connector.saveItem(dco);
        }
        catch (PicturesSaveRequestException e) {
            logger.error("The picture of the user could not be saved", e);
            throw bad("msgUserNotSaved");
        }
    }
    
    /**
     * Resolves the display name of a plugin through the resources.
     */
    private String getPluginLabel(final String definition) {
        // The definition is used as a resource key, so the label follows the active language.
        return DcResources.getText(definition);
    }
    
    /**
     * Value 1 holds the plugin key, value 4 the authorization flag and value 6 the owning user's
     * id. The permission is returned unsaved, so the caller either attaches it as a child or saves
     * it.
     */
    private Permission createPluginPermission(User user, String pluginKey, boolean authorized) {
        Permission permission = (Permission) DcModules.get(63).getItem();
        permission.setIDs();
        permission.setValue(1, pluginKey);
        permission.setValue(4, authorized);
        permission.setValue(6, user.getID());
        return permission;
    }
    
    /**
     * Keyed by plugin key. When the request repeats a key, the later entry replaces the earlier
     * one.
     */
    private Map<String, PluginRight> toPluginMap(List<PluginRight> plugins) {
        final Map<String, PluginRight> map = new HashMap<String, PluginRight>();
        if (plugins != null) {
            for (PluginRight right : plugins)
                map.put(right.key, right);
        }
        return map;
    }
    
    /**
     * Field and module indexes are stored as long values 2 and 3, value 4 holds view and value 5
     * holds edit. The permission is returned unsaved.
     */
    private Permission createPermission(User user, DcModule module, DcField field, boolean view, boolean edit) {
        Permission permission = (Permission) DcModules.get(63).getItem();
        permission.setIDs();
        permission.setValue(2, (long) field.getIndex());
        permission.setValue(3, (long) module.getIndex());
        permission.setValue(4, view);
        permission.setValue(5, edit);
        permission.setValue(6, user.getID());
        return permission;
    }
    
    /**
     * Indexes this module's field permissions by field index, leaving out children whose field
     * index is negative. It then creates a permission for any field that lacks one and rewrites
     * one only when view or edit differs. For a non-administrator, fields missing from the request
     * are left as stored. Editing always implies viewing.
     */
    private void setFieldRights(Connector connector, User user, DcModule module,
                                Map<Integer, FieldRight> rights, boolean admin) throws ValidationException {
        
        final Map<Integer, Permission> existing = new HashMap<Integer, Permission>();
        for (DcObject child : user.getChildren()) {
            final Permission permission = (Permission) child;
            if (permission.getPermittedModuleIdx() == module.getIndex() && permission.getFieldIdx() >= 0)
                existing.put(permission.getFieldIdx(), permission);
        }
        
        for (DcField field : module.getFields()) {
            // skip the ID field
            if (field.getIndex() == 0)
                continue;
            
            final FieldRight right = rights.get(field.getIndex());
            if (right == null && !admin)
                continue;
            
            final boolean edit = admin || right.edit;
            final boolean view = admin || right.view || edit;
            final Permission permission = existing.get(field.getIndex());
            if (permission == null)
                save(connector, createPermission(user, module, field, view, edit));
            else if (permission.isViewingAllowed() != view || permission.isEditingAllowed() != edit) {
                permission.setValue(4, view);
                permission.setValue(5, edit);
                save(connector, permission);
            }
        }
    }
    
    /**
     * A delete permission carries the marker "DeleteItems" in value 1 and the module index in
     * value 3. The allowed flag goes into value 4, the same slot that isViewingAllowed reads.
     */
    private Permission createDeletePermission(User user, DcModule module, boolean allowed) {
        Permission permission = (Permission) DcModules.get(63).getItem();
        permission.setIDs();
        permission.setValue(1, Permission.DELETE);
        permission.setValue(3, (long) module.getIndex());
        permission.setValue(4, allowed);
        permission.setValue(6, user.getID());
        return permission;
    }
    
    /**
     * Updates the first delete permission found for the module, saving only on a change, and
     * returns. A new one is created only when none exists.
     */
    private void setDeleteRight(Connector connector, User user, DcModule module, boolean allowed) throws ValidationException {
        for (DcObject child : user.getChildren()) {
            final Permission permission = (Permission) child;
            if (permission.isDeletePermission() && permission.getPermittedModuleIdx() == module.getIndex()) {
                if (permission.isViewingAllowed() != allowed) {
                    permission.setValue(4, allowed);
                    save(connector, permission);
                }
                return;
            }
        }
        
        save(connector, createDeletePermission(user, module, allowed));
    }
    
    /**
     * Counts administrators by loading all users with LIST_FIELDS. update uses the result to
     * protect the last administrator.
     */
    private int countAdmins() {
        int count = 0;
        for (DcObject dco : DcConfig.getInstance().getConnector().getItems(62, LIST_FIELDS)) {
            if (((User) dco).isAdmin())
                count++;
        }
        return count;
    }
    
    /**
     * The null argument is passed through as given. Children are loaded here because toDetail,
     * setFieldRights, setDeleteRight and the plugin update all read the permissions from
     * user.getChildren().
     */
    private User load(String id) {
        final DcObject dco = DcConfig.getInstance().getConnector().getItem(62, id, null);
        if (dco == null)
            throw new NotFoundException("Unknown user");
        
        dco.loadChildren(null);
        return (User) dco;
    }
    
    /**
     * Keyed by module index, and a null list gives an empty map. When indexes repeat, the later
     * entry wins.
     */
    private Map<Integer, ModuleRight> toMap(final List<ModuleRight> modules) {
        final Map<Integer, ModuleRight> map = new HashMap<Integer, ModuleRight>();
        if (modules != null) {
            for (ModuleRight right : modules)
                map.put(right.moduleIdx, right);
        }
        return map;
    }
    
    /**
     * Accepts a null module or a null field list and returns an empty map. Repeated field indexes
     * keep the later entry.
     */
    private Map<Integer, FieldRight> toFieldMap(final ModuleRight module) {
        final Map<Integer, FieldRight> map = new HashMap<Integer, FieldRight>();
        if (module != null && module.fields != null) {
            for (FieldRight right : module.fields)
                map.put(right.fieldIdx, right);
        }
        return map;
    }
    
    /**
     * A user counts as enabled unless value 2 is exactly Boolean.FALSE, so a null stored value
     * reads as enabled.
     */
    private UserSummary toSummary(final User user) {
        return new UserSummary(user.getID(), (String) user.getValue(1), 
                               (String) user.getValue(3), (String) user.getValue(6),
                               !Boolean.FALSE.equals(user.getValue(2)), user.isAdmin());
    }
    
    /**
     * For each secured module, reports every listed field. A field without a stored permission is
     * shown as view=true and edit=false, the same default create writes. The delete flag comes
     * from the module's delete permission and stays false when none exists. Each known plugin is
     * reported as authorized only when a permission for it exists and allows viewing.
     */
    private UserDetail toDetail(final User user) {
        final UserDetail detail = new UserDetail();
        detail.id = user.getID();
        detail.loginname = (String) user.getValue(1);
        detail.name = (String) user.getValue(3);
        detail.email = (String) user.getValue(6);
        detail.enabled = !Boolean.FALSE.equals(user.getValue(2));
        detail.admin = user.isAdmin();
        detail.twoFactor = TwoFactorRegistry.getInstance().isEnabled(detail.loginname);
        
        for (DcModule module : DcModules.getSecuredModules()) {
            final Map<Integer, Permission> permissions = new HashMap<Integer, Permission>();
            for (DcObject child : user.getChildren()) {
                final Permission permission = (Permission) child;
                if (permission.getPermittedModuleIdx() == module.getIndex() && permission.getFieldIdx() >= 0)
                    permissions.put(permission.getFieldIdx(), permission);
            }
            
            final ModuleRight right = new ModuleRight();
            right.moduleIdx = module.getIndex();
            for (DcField field : module.getFields()) {
                if (!isListed(field))
                    continue;
                
                final Permission permission = permissions.get(field.getIndex());
                right.fields.add(permission == null ? new FieldRight(field.getIndex(), true, false)
                                                   : new FieldRight(field.getIndex(), permission.isViewingAllowed(), permission.isEditingAllowed()));
            }
            // When several delete permissions match the module, the last child in the list decides
            // the reported flag.
            for (DcObject child : user.getChildren()) {
                final Permission permission = (Permission) child;
                if (permission.isDeletePermission() && permission.getPermittedModuleIdx() == module.getIndex())
                    right.delete = permission.isViewingAllowed();
            }
            detail.modules.add(right);
        }
        
        final Map<String, Permission> pluginPermissions = new HashMap<String, Permission>();
        for (DcObject child : user.getChildren()) {
            final Permission permission = (Permission) child;
            if (permission.getPlugin() != null)
                pluginPermissions.put(permission.getPlugin(), permission);
        }
        
        for (String key : AuthorizablePlugins.getAll().keySet()) {
            Permission permission = pluginPermissions.get(key);
            detail.plugins.add(new PluginRight(key, permission != null && permission.isViewingAllowed()));
        }
        return detail;
    }
    
    /**
     * getAuthorizedUser resolves the header token. A non-administrator is refused with
     * ForbiddenException, which JAX-RS answers as 403. The returned SecuredUser names the caller
     * for self-protection checks and log lines.
     */
    private SecuredUser checkAdmin(String token) {
        final SecuredUser su = getAuthorizedUser(token);
        if (!su.isAdmin())
            throw new ForbiddenException("Only administrators can manage the users");
        
        return su;
    }
}
