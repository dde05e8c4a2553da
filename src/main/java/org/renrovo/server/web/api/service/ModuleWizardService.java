/*
 * Serves the web client's module wizard: administrators use it to list, read, create, alter, copy
 * and relate modules. Every endpoint calls checkAdmin first. Read endpoints turn the loaded
 * DcModules and their stored XML definitions into JSON maps or ModuleSpec objects. Write endpoints
 * turn ModuleSpec requests into XmlModule definitions, serialize them with XmlModuleWriter, and
 * pass them to ModuleChanger together with decoded icons and field settings. Creation runs in two
 * passes: toDrafts first gives every spec an index, so that fields can refer to sibling modules by
 * key, and only then builds each module's base and fields. A ModuleChangeException becomes a 400
 * response through refused; other exceptions are logged and also answered with 400.
 */
package org.renrovo.server.web.api.service;

import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.ForbiddenException;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.HeaderParam;
import jakarta.ws.rs.POST;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.PathParam;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.Response;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcAssociateModule;
import org.renrovo.core.modules.DcMediaModule;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.modules.DcPropertyModule;
import org.renrovo.core.modules.ModuleSelfReference;
import org.renrovo.core.modules.xml.XmlField;
import org.renrovo.core.modules.xml.XmlModule;
import org.renrovo.core.modules.xml.XmlModuleWriter;
import org.renrovo.core.objects.DcAssociate;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcMediaObject;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.DcProperty;
import org.renrovo.core.resources.DcResources;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.requests.ClientRequestModuleChange;
import org.renrovo.core.server.requests.ModuleDraft;
import org.renrovo.core.server.response.ServerModuleChangeResponse;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.core.utilities.definitions.DcFieldDefinition;
import org.renrovo.server.modules.ModuleChangeException;
import org.renrovo.server.modules.ModuleChanger;
import org.renrovo.server.web.api.model.ModuleSpec;

@Path("/modulewizard")
public class ModuleWizardService extends RenroVoApiService {

    /**
     * Shared by all endpoints: info for successful changes, warn for refused changes and error for
     * unexpected failures.
     */
    private static final transient DcLogger logger = 
            DcLogManager.getInstance().getLogger(ModuleWizardService.class.getName());
    
    // the module types
    private static final int _TYPE_PLAIN = 0;
    /**
     * These ids are what ModuleSpec.getType carries and what getOptions offers; createBase
     * switches on them and toSpec maps module classes back to them.
     */
    private static final int _TYPE_MEDIA = 1;
    private static final int _TYPE_PROPERTY = 2;
    private static final int _TYPE_ASSOCIATE = 3;
    
    /**
     * Only sent to the client as a default; createFields itself sets a maximum length of 0 on a
     * new field that arrives without a positive maxLength.
     */
    private static final int _DEFAULT_MAX_LENGTH = 255;
    
    // the available field types: [field type, value type, label key]
    private static final Object[][] FIELD_TYPES = new Object[][] {
          { 5, 0, "lblFieldTypeShortText" }
        , { 2, 0, "lblFieldTypeLongText" }
        , { 6, 0, "lblFieldTypeUrl" }
        , { 12, 0, "lblFieldTypeFile" }
        , { 16, 0, "lblFieldTypeFileLauncher" }
        , { 4, 1, "lblFieldTypeNumber" }
        , { 24, 20, "lblFieldTypeDecimal" }
        , { 11, 1, "lblFieldTypeRating" }
        , { 18, 11, "lblFieldTypeDate" }
        , { 3, 3, "lblFieldTypeCheckbox" }
        , { 20, 8, "lblFieldTypeSingleList" }
        , { 21, 18, "lblFieldTypeMultiList" }
    };
    
    // to prevent endless recursion when the structure contains cycles
    private static final int MAX_DEPTH = 4;
    
    
    
    /**
     * The available module types, the field types and the modules
     * which can be referenced from a field.
     */
    @GET
    @Path("/options")
    @Produces("application/json")
    public Map<String, Object> getOptions(@HeaderParam("authorization") String authorization) {
        // Runs before any work. checkAdmin raises ForbiddenException for a non-administrator,
        // which JAX-RS answers with 403.
        checkAdmin(authorization); 
        
        // LinkedHashMap keeps the keys in insertion order, so the JSON object lists them in the
        // order they are put here.
        Map<String, Object> options = new LinkedHashMap<>();

        List<Map<String, Object>> types = new ArrayList<>();
        // The list order sets the order in which the client shows the types; the ids themselves
        // are not in sequence (property 2 comes first, plain 0 third).
        types.add(type(_TYPE_PROPERTY, "lblPropertyModule"));
        types.add(type(_TYPE_MEDIA, "lblMediaModule"));
        types.add(type(_TYPE_PLAIN, "lblPlainModule"));
        types.add(type(_TYPE_ASSOCIATE, "lblAssociateModule"));
        options.put("types", types);
        
        List<Map<String, Object>> fieldTypes = new ArrayList<>();
        
        for (Object[] ft : FIELD_TYPES) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("id", ft[0]);
            m.put("labelKey", ft[2]);
            // Derives the description key from the label key. For example, lblFieldTypeUrl becomes
            // msgFieldTypeUrl; the ^ anchor means only a leading lbl is replaced.
            m.put("descriptionKey", ((String)ft[2]).replaceFirst("^lbl", "msg"));
            // True for the rows whose value type is 8 or 18, so the client knows which field types
            // need a referenced module.
            m.put("reference", isReference((Integer)ft[1]));
            fieldTypes.add(m);
        }
        
        options.put("fieldTypes", fieldTypes);
        options.put("defaultMaxLength", _DEFAULT_MAX_LENGTH);
        // 5 is the field type of the short text row, the only type for which createFields applies
        // a client-given maximum length.
        options.put("shortTextType", 5);
        // The indices in this list are what the client sends back as FieldSpec.getReference for
        // reference fields.
        options.put("references", getReferenceableModules());
        
        List<String> tabs = new ArrayList<>();
        // The tab names are translated on the server; getStandardFields also falls back to the
        // translated lblInformation text.
        tabs.add(DcResources.getText("lblSummary"));
        tabs.add(DcResources.getText("lblInformation"));
        tabs.add(DcResources.getText("lblTechnicalInfo"));
        options.put("tabs", tabs);
       
        return options;
    }
    
    /**
     * Builds one entry of the types list; the label key is translated by the client.
     */
    private Map<String, Object> type(int id, String labelKey) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", id);
        m.put("labelKey", labelKey);
        return m;
    }
    
    // all modules which can be referenced from a field
    private List<Map<String, Object>> getReferenceableModules() {
        // Starts from the property base modules so they are always offered; the contains check in
        // the loop below keeps them from being added twice.
        List<DcModule> modules = new ArrayList<>(DcModules.getPropertyBaseModules());
        
        for (DcModule module : DcModules.getModules()) {
            if (modules.contains(module))
                continue;
            
            // A module qualifies if it serves multiple modules, or if it is a top module that
            // stands alone: no depending modules and neither a parent nor a child.
            if (module.isServingMultipleModules() || (module.isTopModule() && 
                     !module.hasDependingModules() && 
                     !module.isParentModule() && 
                     !module.isChildModule())) {
                modules.add(module);
            }
        }
        
        // Sorts by label, ignoring case, before abstract modules are dropped, so the response is
        // in alphabetical order.
        Collections.sort(modules, new Comparator<DcModule>() {
            @Override
            public int compare(DcModule m1, DcModule m2) { return m1.getLabel().compareToIgnoreCase(m2.getLabel()); } 
        });
        
        List<Map<String, Object>> result = new ArrayList<>();
        
        for (DcModule module : modules) {
            // Abstract modules can be collected above but are never listed.
            if (module.isAbstract())
                continue;
            
            Map<String, Object> m = new LinkedHashMap<>();
            // The index is the value a field stores as its module reference.
            m.put("index", module.getIndex());
            m.put("name", module.getLabel());
            result.add(m);
        }
        
        return result;
    }
    
    
    
    /**
     * Creates the modules built by the user. Modules refer to each other
     * using their keys. The new indices are returned.
     */
    @POST
    @Path("/create")
    @Consumes("application/json")
    @Produces("application/json")
    public Response create(@HeaderParam("authorization") String authorization, 
                           List<ModuleSpec> specs) {
        // Called outside the try, so a ForbiddenException is not turned into the generic 400 by
        // the catch below.
        SecuredUser su = checkAdmin(authorization);
        
        try {
            // A null or empty list is refused with a 400 through refused, as are all other
            // ModuleChangeExceptions.
            if (specs == null || specs.isEmpty()) 
                throw new ModuleChangeException("No module has been defined");
            
            // toDrafts fills this map with each spec key and the index assigned to it.
            Map<String, Integer> keys = new HashMap<>();
            List<ModuleDraft> drafts = toDrafts(specs, keys);
            // The created indices are returned to the client as the response body.
            int[] created = ModuleChanger.createModules(su.getUsername(), drafts);
            logger.info("User [" + su.getUsername() + "] created " + created.length +
                        " module(s) with the web client");
            return Response.ok(created).build();
        } catch (ModuleChangeException e) {
            return refused(su, e);
        } catch (Exception e) {
            // Any other failure, such as a malformed spec, is logged with its stack trace, and the
            // client gets a fixed message.
            logger.error("The modules could not be created", e);
            return Response.status(Response.Status.BAD_REQUEST).entity("The module definition is not valid").build();
        }
    }

    // prepare the module definitions for ModuleChanger. All modules get an index
    // first, so that references by key can be resolved to these indices.
    private List<ModuleDraft> toDrafts(List<ModuleSpec> specs, Map<String, Integer> keys) throws ModuleChangeException {
        // Holds indices already handed out in this request. getAvailableIdx otherwise only checks
        // loaded modules, so two specs could get the same free index.
        Set<Integer> taken = new HashSet<>();
        int[] indices = new int[specs.size()];
        
        // First pass: assign indices only. For example, with two plain specs and indices 1 and 2
        // free, the first gets 1; the second finds 1 in taken and gets 2.
        for (int i = 0; i < specs.size(); i++) {
            ModuleSpec spec = specs.get(i);
            indices[i] = getAvailableIdx(spec.getType(), taken);
            taken.add(indices[i]);
            
            // Map.put returns the previous value, so a non-null result means the key was already
            // used. A spec without a key gets an index but cannot be referenced by another spec.
            if (spec.getKey() != null && 
                keys.put(spec.getKey(), indices[i]) != null) {
                throw new ModuleChangeException("Two modules have the same key");
            }
        }
        
        List<ModuleDraft> drafts = new ArrayList<>();

        // Second pass: every key now has an index, so a field in the first spec may refer to a
        // module defined later in the list.
        for (int i = 0; i < specs.size(); i++) {
            ModuleSpec spec = specs.get(i);
            XmlModule module = createModule(spec, indices[i], keys);
            // The module, fields included, is serialized to the XML form that ModuleChanger
            // stores.
            byte[] xml = new XmlModuleWriter(module).getXML();
            
            // Must run after createModule, because toSettings pairs the non-standard field specs
            // with the module's fields in order.
            List<ClientRequestModuleChange.FieldSetting> settings = toSettings(spec, module);
            
            // decode returns null for a missing icon and throws ModuleChangeException for an
            // invalid one, which aborts the whole request before anything is created.
            drafts.add(new ModuleDraft(indices[i], xml, decode(spec.getIcon16()), 
                                       decode(spec.getIcon32()), settings));
        }
        
        return drafts;
    }
    
    

    /**
     * The modules which can be changed, arranged in a tree structure 
     * from top to bottom. A node has a child in case the module has a 
     * child module, or when it references a module from a field.
     */
    @GET
    @Path("/alter")
    @Produces("application/json")
    public List<Map<String, Object>> getAlterable(@HeaderParam("authorization") String authorization) {
        // The tree is rebuilt on every request from ModuleChanger's current list of alterable
        // modules.
        checkAdmin(authorization);
        
        List<Map<String, Object>> roots = new ArrayList<>();
        buildStructure(roots);
 
        return roots;
    }
    
    /**
     * Falls back to the property base modules, which DcModules.get may not return.
     */
    private static DcModule find(int index) {
        DcModule module = DcModules.get(index);
        return module != null ? module : DcModules.getPropertyBaseModule(index);
    }
    
    /**
     * Fills roots in two passes: first the top-level modules with their reachable modules beneath
     * them, then every alterable module not yet placed anywhere. The roots are sorted by name at
     * the end.
     */
    private void buildStructure(List<Map<String, Object>> roots) {
        // pairs of a module index and the index of the module representing it
        Map<Integer, Integer> representatives = new HashMap<>();
        // The array is flat: module, representative, module, representative, and so on. The i + 1
        // guard ignores a trailing unpaired element.
        int[] pairs = ModuleChanger.getAlterableModules();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            representatives.put(pairs[i], pairs[i + 1]);
        
        Map<Integer, DcModule> alterable = new LinkedHashMap<>();
        
        // The distinct representatives become the alterable modules. A representative that find
        // cannot resolve is dropped, and HashSet order means alterable has no fixed order.
        for (Integer representative : new HashSet<>(representatives.values())) {
            DcModule module = find(representative);
            if (module != null)
                alterable.put(representative, module);
        }
        
        // Gets every module index placed anywhere in the tree, including nodes cut off by the
        // depth or cycle check.
        Set<Integer> shown = new HashSet<>();
        
        List<DcModule> ordered = new ArrayList<>(alterable.values());
        
        for (DcModule module : ordered) {
            // Modules of type 1 or 3, child modules and modules not selectable in the UI do not
            // start a tree in the first pass. They can still appear as nodes beneath another
            // module.
            if (module.getType() == 1 ||
                module.getType() == 3 ||
                module.isChildModule() || !module.isSelectableInUI()) {
                continue;
            }
            
            // Each root starts with an empty path, so the cycle check only sees ancestors within
            // its own tree.
            roots.add(createNode(module, alterable, representatives, new HashSet<>(), shown, 0));
        }
        
        // Second pass: any alterable module not reached by the first pass becomes a root. Modules
        // reached by an earlier root of this pass are skipped too, because shown keeps growing.
        for (DcModule module : ordered) {
            if (!shown.contains(module.getIndex()))
                roots.add(createNode(module, alterable, representatives, new HashSet<>(), shown, 0));
        }

        sortNodes(roots);
    }
    
    // creates a node and the nodes of the modules which can be reached from it, up to MAX_DEPTH.
    private Map<String, Object> createNode(DcModule module, 
                                           Map<Integer, DcModule> alterable, 
                                           Map<Integer, Integer> representatives, 
                                           Set<Integer> path, 
                                           Set<Integer> shown, 
                                           int depth) {
        // The node is a map with index, name and children, which serializes to the JSON tree.
        Map<String, Object> node = new LinkedHashMap<>();
        node.put("index", module.getIndex());
        node.put("name", module.getLabel());
        
        List<Map<String, Object>> nodes = new ArrayList<>();
        node.put("children", nodes);
        // Recorded before the depth and cycle check, so buildStructure does not add a cut-off
        // module again as a separate root.
        shown.add(module.getIndex());
        
        // Stops at the depth limit or when the module is already an ancestor, returning a leaf.
        // For example, with A referring to B and B to A, the tree is A, then B, then A again with
        // no children.
        if (depth >= MAX_DEPTH || path.contains(module.getIndex()))
            return node;
        
        // A copy of the path, so sibling branches do not see each other's modules as ancestors.
        Set<Integer> next = new HashSet<>(path);
        next.add(module.getIndex());
        
        // all modules which can be reached from this module
        List<DcModule> children = new ArrayList<>();
        
        // The child module comes first among the reachable modules, before the modules referenced
        // from fields.
        if (module.getChild() != null)
            children.add(module.getChild());
        
        for (DcField field : module.getFields()) {
            // Only fields with a positive reference index and a reference value type (18 or 8)
            // lead to another module.
            if (field.getReferenceIdx() > 0 && 
                (field.getValueType() == 18 || 
                 field.getValueType() == 8)) {
                DcModule referenced = find(field.getReferenceIdx());
                
                if (referenced != null)
                    children.add(referenced);
            }
        }
        
        Set<Integer> added = new HashSet<>();
        
        for (DcModule child : children) {
            // use the module representing the reached module
            Integer representative = representatives.get(child.getIndex());
            
            // Skips reachable modules that have no representative or one that was not resolved,
            // those represented by the current module itself, and representatives already added
            // under this node (add returns false on a duplicate).
            if (!alterable.containsKey(representative) || 
                representative == module.getIndex() || 
                !added.add(representative)) {
                continue;
            }
            
            // Recurses on the representative rather than on the reached module, one level deeper,
            // with the extended path.
            nodes.add(createNode(alterable.get(representative), alterable, representatives, next, shown, depth + 1));
        }
        
        // Children are sorted by name at every level, just as the roots are in buildStructure.
        sortNodes(nodes);
        return node;
    }
    
    /**
     * Orders the nodes by their name value, ignoring case; every node must have a String name.
     */
    private void sortNodes(List<Map<String, Object>> nodes) {
        Collections.sort(nodes, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> n1, Map<String, Object> n2) { 
                return ((String) n1.get("name")).compareToIgnoreCase((String) n2.get("name")); 
            } 
        });
    }
    
    // in case of duplicate module names, append the name of the root module using it to the name
    private void disambiguate(List<Map<String, Object>> modules) {
        // Counts names case-insensitively. For example, "Books" and "books" both add to the count
        // for "books".
        Map<String, Integer> counts = new HashMap<>();
        
        for (Map<String, Object> m : modules)
            counts.merge(((String) m.get("name")).toLowerCase(), 1, Integer::sum);
        
        // When all names are unique, nothing is renamed and the module tree is not built.
        if (counts.values().stream().noneMatch(c -> c > 1))
            return;
        
        // Maps each module index to the name of the first root, in sorted root order, whose
        // subtree contains it; putIfAbsent keeps that first root.
        Map<Integer, String> usedBy = new HashMap<>();
        List<Map<String, Object>> roots = new ArrayList<>();
        buildStructure(roots);
        
        for (Map<String, Object> root : roots) {
            // Walks each root's subtree depth-first with an explicit stack instead of recursion.
            List<Map<String, Object>> stack = new ArrayList<Map<String,Object>>();
            stack.add(root);
            
            while (!stack.isEmpty()) {
                Map<String, Object> node = stack.remove(stack.size() - 1);
                usedBy.putIfAbsent((Integer) node.get("index"), (String) root.get("name"));
                stack.addAll((List<Map<String, Object>>) node.get("children"));
            }
        }
            
        for (Map<String, Object> m : modules) {
            String user = usedBy.get(m.get("index"));
            
            // Renames only modules whose name occurs more than once, and only when the root found
            // differs from the module's own name. For example, two "Authors" modules under roots
            // "Books" and "Music" become "Authors (Books)" and "Authors (Music)"; a duplicate that
            // is itself a root keeps its name.
            if (counts.get(((String) m.get("name")).toLowerCase()) > 1 && user != null && !user.equals(m.get("name")))
                m.put("name", m.get("name") + " (" + user + ")");
        }
    }
    
    
    
    /**
     * The definition of the module to be changed.
     */
    @GET
    @Path("/alter/{idx}")
    @Produces("application/json")
    public Response getDefinition(@HeaderParam("authorization") String authorization,
                                  @PathParam("idx") int idx) {
        // Throws ForbiddenException outside the try; it is never caught as a 400.
        SecuredUser su = checkAdmin(authorization);
        
        try {
            // ModuleChanger supplies the stored XML and icons for the index, and throws
            // ModuleChangeException for an index it refuses.
            ServerModuleChangeResponse definition = ModuleChanger.getDefinition(idx);
            XmlModule module = new XmlModule(definition.getXml());
            // The icons are put on the XmlModule so that toSpec can send them Base64-encoded.
            module.setIcon16(definition.getIcon16());
            module.setIcon32(definition.getIcon32());
            // toSpec also reads the loaded module with this index for the field definitions and
            // conversion options.
            return Response.ok(toSpec(module, idx)).build();
        } catch (ModuleChangeException e) {
            return refused(su, e);
        } catch (Exception e) {
            logger.error("The module could not be read", e);
            return Response.status(Response.Status.BAD_REQUEST).entity("The module could not be read").build();
        }
    }
    
    
    
    /**
     * Alters the module with index idx and creates the new modules built inside
     * the wizard. The index of the altered module is returned.
     */
    @POST
    @Path("/alter/{idx}")
    @Consumes("application/json")
    @Produces("application/json")
    public Response alter(@HeaderParam("authorization") String authorization,
                          @PathParam("idx") int idx,
                          ModuleSpec spec) {
        // Forbidden requests propagate instead of being caught below.
        SecuredUser su = checkAdmin(authorization);
        
        try {
            // The stored definition is read fresh; its parsed XML becomes both the module being
            // changed and the source of the existing fields.
            ServerModuleChangeResponse stored = ModuleChanger.getDefinition(idx);
            XmlModule module = new XmlModule(stored.getXml());
            
            Map<String, Integer> keys = new HashMap<>();
            // The new modules built inside the wizard are drafted first, so keys holds their
            // indices when this module's fields refer to them by key.
            List<ModuleDraft> newModules = spec.getNewModules() != null && !spec.getNewModules().isEmpty() ? 
                                                                  toDrafts(spec.getNewModules(), keys) : 
                                                                  new ArrayList<ModuleDraft>();
            
            // With create false, the name, label and object names stay as stored; only the
            // description and the options change.
            applyTexts(spec, module, false);
            // The same XmlModule is passed as target and as stored. createFields reads the old
            // fields into its map before setFields replaces them. Only the fields listed among the
            // non-standard field specs end up in the new list.
            module.setFields(createFields(spec, module, keys, module));
            
            byte[] xml = new XmlModuleWriter(module).getXML();
            // Built after setFields, because toSettings pairs the specs with the fields just set.
            List<ClientRequestModuleChange.FieldSetting> settings = toSettings(spec, module);
            byte[] icon16 = decode(spec.getIcon16());
            byte[] icon32 = decode(spec.getIcon32());

            // An icon the client does not send keeps the stored one. The new modules are passed
            // along so ModuleChanger handles them in the same change.
            ModuleChanger.alterModule(su.getUsername(), idx, xml, 
                                      icon16 != null ? icon16 : stored.getIcon16(), 
                                      icon32 != null ? icon32 : stored.getIcon32(), 
                                      ModuleChanger.toDefinitions(settings), newModules);
            logger.info("User [" + su.getUsername() + "] changed module " + idx + " with the web client");
            // The altered module's index is the response body.
            return Response.ok(idx).build();
        } catch (ModuleChangeException e) {
            return refused(su, e);
        } catch (Exception e) {
            logger.error("The module could not be changed", e);
            return Response.status(Response.Status.BAD_REQUEST).entity("The module definition is not valid").build();
        }
    }
    
    
    
    /**
     * The modules which can be copied: the top modules and the child modules.
     */
    @GET
    @Path("/copy")
    @Produces("application/json")
    public List<Map<String, Object>> getCopyable(@HeaderParam("authorization") String authorization) {
        checkAdmin(authorization);
        
        // Only the module index of each pair is used here; the representative is ignored.
        int[] pairs = ModuleChanger.getAlterableModules();
        List<Map<String, Object>> result = new ArrayList<>();
        
        for (int i = 0; i < pairs.length; i += 2) {
            DcModule module = DcModules.get(pairs[i]);
            
            // These are the same conditions that getCopy checks again for the index it receives.
            if (module != null && module.getType() != 1 && !module.isAbstract() &&
                (module.isTopModule() || module.isChildModule())) {
                Map<String, Object> m = new LinkedHashMap<>();
                m.put("index", module.getIndex());
                m.put("name", module.getLabel());
                result.add(m);
            }
        }
        
        // Duplicate labels get the name of the root module that uses them appended.
        disambiguate(result);
        return result;
    }
    
    
    
    /**
     * The definition of the module to be copied. The key is set on the copy
     * and on the fields referring to the copied module itself, to be used
     * as a reference in ModuleWizardService#create.
     */
    @GET
    @Path("/copy/{idx}")
    @Produces("application/json")
    public Response getCopy(@HeaderParam("authorization") String authorization, 
                            @PathParam("idx") int idx,
                            @QueryParam("key") String key) {
        // Forbidden requests propagate outside the try.
        SecuredUser su = checkAdmin(authorization);
        
        try {
            DcModule module = DcModules.get(idx);
            
            // The checks are repeated because the index comes from the URL, not from the list
            // getCopyable returned.
            if (module == null || module.getType() == 1 || 
                module.isAbstract() || (!module.isTopModule() && !module.isChildModule())) {
                throw new ModuleChangeException("This module cannot be copied");
            }
            
            ServerModuleChangeResponse definition = ModuleChanger.getDefinition(idx);
            XmlModule template = new XmlModule(definition.getXml());
            template.setIcon16(definition.getIcon16());
            template.setIcon32(definition.getIcon32());
            // Without a key, or with an empty one, the copy and its self-referencing fields use
            // the key "copy".
            return Response.ok(toCopySpec(template, idx, key != null && !key.isEmpty() ? key : "copy")).build();
        } catch (ModuleChangeException e) {
            return refused(su, e);
        } catch (Exception e) {
            logger.error("The module could not be read", e);
            return Response.status(Response.Status.BAD_REQUEST).entity("The module could not be read").build();
        }
    }
    
    
    
    /**
     * The modules which can be made a child module of another module.
     */
    @GET
    @Path("/relate")
    @Produces("application/json")
    public List<Map<String, Object>> getRelatable(@HeaderParam("authorization") String authorization) {
        // The list comes from ModuleChanger; each index is looked up in DcModules for its label.
        checkAdmin(authorization);
        
        List<Map<String, Object>> result = new ArrayList<>();
        
        for (int idx : ModuleChanger.getRelatableModules()) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("index", idx);
            m.put("name", DcModules.get(idx).getLabel());
            result.add(m);
        }
        
        // Sorted by label before disambiguate, so names that get a suffix keep the position of
        // their plain label.
        Collections.sort(result, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> m1, Map<String, Object> m2) { 
                return ((String) m1.get("name")).compareToIgnoreCase((String) m2.get("name")); 
            } 
        });
        
        disambiguate(result);
        return result;
    }
    
    
    
    /**
     * Make the module with index 'child' a child module of the module with index 'parent'.
     */
    @POST
    @Path("/relate")
    @Consumes("application/json")
    @Produces("application/json")
    public Response relate(@HeaderParam("authorization") String authorization, 
                           Map<String, Integer> modules) {
        // Forbidden requests propagate, and only ModuleChangeException is caught below.
        SecuredUser su = checkAdmin(authorization);

        // A missing body or a missing parent or child entry is answered with 400 before
        // ModuleChanger is called.
        Integer parent = modules != null ? modules.get("parent") : null;
        Integer child = modules != null ? modules.get("child") : null;
        
        if (parent == null || child == null)
            return Response.status(Response.Status.BAD_REQUEST).entity("The modules are not valid").build();
        
        try {
            ModuleChanger.relateModules(su.getUsername(), parent, child);
            logger.info("User [" + su.getUsername() +"] made module " + child + " a child of module " + parent + " with the web client");
            // The child module's index is returned to the client.
            return Response.ok(child).build();
        } catch (ModuleChangeException e) {
            return refused(su, e);
        }
    }
    
    
    
    /**
     * The response body is the exception's key when it has one, otherwise its message; the refusal
     * is logged with the user's name.
     */
    private Response refused(SecuredUser su, ModuleChangeException e) {
        logger.warn("The module change of user [" + su.getUsername() + "] was refused: " + e.getMessage());
        return Response.status(Response.Status.BAD_REQUEST).entity(e.getKey() != null ? e.getKey() : e.getMessage()).build();
    }

    
    // the first free index of the given type which is not in 'taken'
    private int getAvailableIdx(int type, Set<Integer> taken) {
        // Property modules are searched from 10000000 in steps of 1000, other types from 1 in
        // steps of 1. For example, if 10000000 is loaded and 10001000 is free, a property module
        // gets 10001000.
        boolean property = type == _TYPE_PROPERTY;
        int add = property ? 1000 : 1;
        int index = property ? 10000000 : 1;
        
        // An index is free only if it is not reserved in this request, not a loaded module and not
        // a property base module.
        while (taken.contains(index) || DcModules.get(index) != null || 
               DcModules.getPropertyBaseModule(index) != null) {
            index += add;
        }
        
        return index;
    }
    

    // create a new module using the module definition and its fields, using the module
    // indices in 'keys' which have been established for all modules in the definition
    private XmlModule createModule(ModuleSpec spec, int index, Map<String, Integer> keys) throws ModuleChangeException {
        // The base is built first because createFields needs the module's class and index; the
        // references are resolved through keys.
        XmlModule module = createBase(spec, index);
        module.setFields(createFields(spec, module, keys, null));
        return module;
    }
    
    // the module without its fields. The fields can only be created once 
    // the indices of the modules (used by the references) have been determined.
    private XmlModule createBase(ModuleSpec spec, int index) throws ModuleChangeException {
        // new XmlModule gives an empty definition, which the steps below fill in.
        XmlModule module = new XmlModule();
        module.setIndex(index);

        // Each supported type sets its module and object classes and the same field index for
        // sorting and naming: 0 for plain, 150 for media and property, 1 for associate.
        switch (spec.getType()) {
        case _TYPE_PLAIN:
            module.setModuleClass(DcModule.class);
            module.setObject(DcObject.class);
            module.setDefaultSortFieldIdx(0);
            module.setNameFieldIdx(0);
            break;
        case _TYPE_MEDIA:
            module.setModuleClass(DcMediaModule.class);
            module.setObject(DcMediaObject.class);
            module.setDefaultSortFieldIdx(150);
            module.setNameFieldIdx(150);
            break;
        case _TYPE_PROPERTY:
            module.setModuleClass(DcPropertyModule.class);
            module.setObject(DcProperty.class);
            module.setDefaultSortFieldIdx(150);
            module.setNameFieldIdx(150);
            break;
        case _TYPE_ASSOCIATE:
            module.setModuleClass(DcAssociateModule.class);
            module.setObject(DcAssociate.class);
            module.setDefaultSortFieldIdx(1);
            module.setNameFieldIdx(1);
            break;
        default:
            // the other module types cannot be composed in this wizard
            throw new ModuleChangeException("This type of module is not supported");
        }
        
        // create is true, so the names from the spec are set as well as the options.
        applyTexts(spec, module, true);
        
        // determine the table name
        String tableName = CoreUtilities.getDatabaseTableName();
        // One generated name is used for both the table name and the short table name.
        module.setTableName(tableName);
        module.setTableNameShort(tableName);
        
        // Every new module starts enabled, with an insert view and a search view.
        module.setEnabled(true);
        module.setHasInsertView(true);
        module.setHasSearchView(true);
        
        return module;
    }

    // store the texts and options of the module, the names are only set for new modules
    private void applyTexts(ModuleSpec spec, XmlModule module, boolean create) {
        // Names are only written for new modules; alter and getStandardFields pass false and keep
        // the stored names.
        if (create) {
            module.setName(spec.getName());
            module.setLabel(spec.getName());
            module.setObjectName(spec.getObjectName());
            module.setObjectNamePlural(spec.getObjectNamePlural());
        }
        
        // Always overwritten, so a request without a description clears it.
        module.setDescription(spec.getDescription());
        
        // property and associate modules cannot be lent, container managed or file backed
        boolean simple = module.getModuleClass().equals(DcPropertyModule.class) || 
                         module.getModuleClass().equals(DcAssociateModule.class);
        // simple depends on the module class, so the class must already be set, by createBase or
        // by the parsed XML. Property and associate modules get all three options false whatever
        // the spec asks.
        module.setCanBeLend(!simple && spec.isCanBeLended());
        module.setContainerManaged(!simple && spec.isContainerManaged()); 
        module.setFileBacked(!simple && spec.isFileBacked());
        
        // enable the self reference with the given names, or disable an existing one
        if (!simple && spec.getSelfReferencing() != null) {
            // The current self reference is read before it may be replaced, to keep its original
            // names when it is disabled.
            ModuleSelfReference current = module.getSelfReference();
            
            // A null getSelfReferencing leaves the self reference unchanged. true installs an
            // enabled one with trimmed names. false disables an existing one and does nothing when
            // there is none.
            if (spec.getSelfReferencing()) {
                module.setSelfReference(new ModuleSelfReference(
                    spec.getSelfReferenceName() != null ? spec.getSelfReferenceName().trim() : null,  
                    spec.getSelfReferenceNamePlural() != null ? spec.getSelfReferenceNamePlural().trim() : null, 
                    true));
            } else if (current != null) {
                // keep the original names, do not use the translated ones
                module.setSelfReference(new ModuleSelfReference(
                    current.getItemNameOriginal(), 
                    current.getItemNamePluralOriginal(), 
                    false));
            }
        }
    }
    
    // in case of a new module, 'stored' is null. In case of an existing module, 'stored'
    // contains the existing fields, which are looked up by their index.
    private List<XmlField> createFields(ModuleSpec spec, 
                                        XmlModule module,  
                                        Map<String, Integer> keys, 
                                        XmlModule stored) throws ModuleChangeException {
        // For a new module the map stays empty, so any field spec with a positive index is refused
        // below.
        Map<Integer, XmlField> existing = new HashMap<>();
        if (stored != null)
            for (XmlField field : stored.getFields()) {
                existing.put(field.getIndex(), field);
            }
        
        // Property modules may not get reference fields.
        boolean canHaveReferences = !module.getModuleClass().equals(DcPropertyModule.class);
        
        List<XmlField> fields = new ArrayList<>();
        
        // Each non-standard spec yields exactly one field, in spec order, which toSettings relies
        // on.
        for (ModuleSpec.FieldSpec fs : spec.getFields()) {
            // the standard fields are only used to set their properties
            if (fs.isStandard())
                continue;
            
            // A positive index marks a change to an existing field; 0 marks a new one.
            boolean exists = fs.getIndex() > 0;
            XmlField field;
            
            if (exists) {
                // changing an existing field
                field = existing.get(fs.getIndex());
                
                // The index must belong to one of the module's stored fields.
                if (field == null) 
                    throw new ModuleChangeException("A field has an index which is not allowed");
            } else {
                // a new field
                field = new XmlField();
                // A new field gets a generated column name and belongs to the module's index.
                field.setColumn(CoreUtilities.getDatabaseColumnName());
                field.setModule(module.getIndex());
            }
            
            // a new field always gets a type, an existing field may also keep its type
            boolean typeChanged = !exists || fs.getFieldType() != field.getFieldType();
            // A new field always passes the type check; an existing field only when its type
            // changes. getFieldType returns null for a type outside FIELD_TYPES.
            Object[] type = typeChanged ? getFieldType(fs.getFieldType()) : null;
            
            // An existing field with an unchanged type skips this check, even if that type is not
            // in FIELD_TYPES.
            if (typeChanged && (type == null || 
                                (!canHaveReferences && isReference((Integer)type[1])))) {
                throw new ModuleChangeException("A field has a type which is not allowed");
            }
            
            // The name and the searchable flag are always taken from the spec.
            field.setName(fs.getName());
            field.setSearchable(fs.isSearchable());
            
            // Only a type change sets the value type; uiOnly becomes true exactly for value type
            // 18, the multi list row.
            if (typeChanged) {
                field.setFieldType(fs.getFieldType()); 
                field.setValueType((Integer)type[1]);
                field.setUiOnly(((Integer)type[1]) == 18);
            }
            
            // New fields are overwritable, which toSpec reports as removable, and enabled.
            if (!exists) {
                field.setOverwritable(true);
                field.setEnabled(true);
            }
            
            // A client length applies only to short text (type 5) with a positive value; other new
            // fields get 0, and existing fields keep their stored length. For example, a new short
            // text field with maxLength 40 gets 40.
            if (field.getFieldType() == 5 && fs.getMaxLength() > 0) {
                // short text fields use the given maximum length
                field.setMaximumLength(fs.getMaxLength());
            } else if (!exists) {
                field.setMaximumLength(0);
            }
            
            // References are set only for new fields, where type is never null. A reference key
            // takes precedence over the numeric reference; an unknown key gives null and a numeric
            // 0 fails, and both throw. For example, a key sent by a copied module resolves to the
            // index toDrafts gave it.
            if (!exists) {
                if (isReference((Integer)type[1])) {
                    Integer reference = fs.getReferenceKey() != null ? keys.get(fs.getReferenceKey())
                                                                     : Integer.valueOf(fs.getReference());
                    
                    if (reference == null || reference.intValue() == 0)
                        throw new ModuleChangeException("A field refers to a module which does not exist");
                    
                    field.setModuleReference(reference);
                } else {
                    // normal fields do not refer
                    field.setModuleReference(0);
                }
            }
            
            // Read after the type may have changed, so the flags below follow the new type.
            boolean uiOnly = field.isUiOnly();
            boolean enabled = fs.isEnabled();
            
            // Every flag needs the field to be enabled. Required also needs a field that is
            // neither UI-only nor read-only, and unique a field that is not UI-only. For example,
            // a disabled field sent with required true stores required false. New fields pass 0 as
            // the field index.
            field.setDefinition(new DcFieldDefinition(
                module.getIndex(), 
                exists ? field.getIndex() : 0, 
                null,
                enabled,
                enabled && !uiOnly && !field.isReadonly() && fs.isRequired(), 
                enabled && fs.isDescriptive(), 
                enabled && !uiOnly && fs.isUnique(), 
                fs.getTab(), 
                fs.isTechnical()));
            
            fields.add(field);
        }
        
        return fields;
    }
    
    // the settings of the standard fields and of the defined fields, in the order of the field specs
    private List<ClientRequestModuleChange.FieldSetting> toSettings(ModuleSpec spec, XmlModule module) {
        // Pairs the non-standard specs with the module's fields in order; standard specs take
        // their values straight from the spec.
        List<ClientRequestModuleChange.FieldSetting> settings = new ArrayList<>();
        Iterator<XmlField> fields = module.getFields().iterator();
        
        for (ModuleSpec.FieldSpec fs : spec.getFields()) {
            if (fs.isStandard()) {
                boolean enabled = fs.isEnabled();
                
                // Standard fields only have their flags gated by enabled; the UI-only and
                // read-only limits are left to the requiredAllowed and uniqueAllowed hints sent by
                // getStandardFields.
                settings.add(new ClientRequestModuleChange.FieldSetting(
                    fs.getIndex(), 
                    enabled && fs.isRequired(), 
                    enabled && fs.isDescriptive(), 
                    enabled && fs.isUnique(), 
                    fs.getTab(), 
                    fs.isTechnical(),
                    enabled));
            } else if (fields.hasNext()) {
                // Advances only for non-standard specs, matching the one field createFields adds
                // per such spec.
                XmlField field = fields.next();
                DcFieldDefinition definition = field.getDefinition();
                
                // A field without a definition produces no setting.
                if (definition != null) {
                    settings.add(new ClientRequestModuleChange.FieldSetting(
                        field.getIndex(), 
                        definition.isRequired(), 
                        definition.isDescriptive(), 
                        definition.isUnique(),
                        definition.getTab(),
                        definition.isTechnical(),
                        definition.isEnabled()));
                }
            }
        }
        
        return settings;
    }
    
    
    
    // picture fields
    private static boolean isPicture(DcField field) {
        // A field counts as a picture if it has value type 23 or an index from 231 to 240
        // inclusive.
        return field.getValueType() == 23 ||
               field.getIndex() >= 231 && field.getIndex() <= 240;
    }
    
    /**
     * The standard fields which may be changed by the user, for an existing 
     * module or a new module. The enabled, required, descriptive, unique, tab 
     * and technical options may be changed.
     */
    private List<ModuleSpec.FieldSpec> getStandardFields(ModuleSpec spec) throws ModuleChangeException {
        // Builds the standard field list from a module converted from XML. For an existing module,
        // current supplies the stored field definitions; for a new module, the defaults apply.
        DcModule current = null;
        XmlModule xml;
        
        // applyTexts puts the wizard's options on the stored XML, so the module converted below
        // carries the options as currently chosen rather than as stored.
        if (spec.getIndex() > 0) {
            current = DcModules.get(spec.getIndex()) != null ? DcModules.get(spec.getIndex()) :
                                                               DcModules.getPropertyBaseModule(spec.getIndex());
            try {
                // Read errors are wrapped so that standardFields answers them through refused.
                xml = new XmlModule(ModuleChanger.getDefinition(spec.getIndex()).getXml());
            } catch (Exception e) {
                throw new ModuleChangeException("The module could not be read", e);
            }
            
            applyTexts(spec, xml, false);
        } else {
            // A new module gets a throwaway base with a free index. No names are set when the spec
            // has none, so a placeholder name and label are put in.
            xml = createBase(spec, getAvailableIdx(spec.getType(), new HashSet<>()));
            
            if (CoreUtilities.isEmpty(xml.getName())) {
                xml.setName("module");
                xml.setLabel("module");
            }
        }
        
        // The module's own fields are recorded and then removed before conversion, so only the
        // fields the module has besides its own remain in the list.
        Set<Integer> defined = new HashSet<>();
        
        for (XmlField field : xml.getFields())
            defined.add(field.getIndex());
        
        xml.setFields(new ArrayList<XmlField>());
        
        // the standard fields of the module
        DcModule base = DcModules.convert(xml);
        
        // A module that cannot be converted is refused.
        if (base == null)
            throw new ModuleChangeException("The module could not be defined");
        
        // The module whose field labels are used depends on the type: 16000 for property, 30000
        // for associate, 51 otherwise. It may be null, in which case the field's own label is
        // used.
        DcModule reference = null;
        // the module from which the translated labels of the standard fields are taken
        if (spec.getType() == _TYPE_PROPERTY)
            reference = DcModules.get(16000);
        else if (spec.getType() == _TYPE_ASSOCIATE)
            reference = DcModules.get(30000);
        else
            reference = DcModules.get(51);
        
        // Looked up once; it is the default tab for fields without one.
        String information = DcResources.getText("lblInformation");
        
        List<ModuleSpec.FieldSpec> fields = new ArrayList<>();
        
        // Skips system, hidden and picture fields, the module's own fields, and the fields with
        // index 300 and 214.
        for (DcField field : base.getFields()) {
            // skip system, hidden and picture fields and the fields defined by the module itself
            if (field.isSystemField() || 
                field.isHiddenField() || 
                isPicture(field) || 
                defined.contains(field.getIndex()) ||
                field.getIndex() == 300 || 
                field.getIndex() == 214 ) {
                continue;
            }
                
            // use the label of the same field in the reference module when available
            DcField translated = reference == null ? null : reference.getField(field.getIndex());
            // The stored definition exists only for an existing loaded module; otherwise it is
            // null and the defaults below apply.
            DcFieldDefinition definition = current != null && 
                                           current.getFieldDefinitions() != null ? 
                                           current.getFieldDefinitions().get(field.getIndex()) :
                                           null;
            
            // Marked standard so that createFields skips it and toSettings sends its flags
            // directly.
            ModuleSpec.FieldSpec fs = new ModuleSpec.FieldSpec();
            fs.setStandard(true);
            fs.setIndex(field.getIndex());
            fs.setName(translated != null ? translated.getLabel() : field.getLabel());
            fs.setFieldType(field.getFieldType());     
            
            // for media modules, fields 101 to 105 are disabled by default
            boolean userField = spec.getType() == _TYPE_MEDIA && 
                                field.getIndex() >= 101 && 
                                field.getIndex() <= 105;
            
            // Without a stored definition a field starts enabled, except fields 101 to 105 of a
            // media module. For example, field 103 of a new media module starts disabled.
            fs.setEnabled(definition != null ? definition.isEnabled() : !userField);
            // Without a stored definition, required, descriptive and unique all start false.
            fs.setRequired(definition != null && definition.isRequired());
            fs.setDescriptive(definition != null && definition.isDescriptive());
            fs.setUnique(definition != null && definition.isUnique());
            
            // the tabs are translated, the translations are returned to the web client
            String tab = definition != null ? definition.getTab() : null;
            // Tabs stored as lbl keys are translated before being returned; a null or empty tab
            // becomes the translated Information tab.
            tab = tab != null && tab.startsWith("lbl") ? DcResources.getText(tab) : tab;
            fs.setTab(CoreUtilities.isEmpty(tab) ? information : tab);
            fs.setTechnical(definition != null && definition.isTechnical());
            
            // These tell the client which options it may offer for the field.
            fs.setRequiredAllowed(!field.isUiOnly() && !field.isReadOnly());
            fs.setUniqueAllowed(!field.isUiOnly());
            // Loan fields are left off the item form, except field 223; fields 214 and 201 are
            // never on it.
            fs.setOnItemForm((!field.isLoanField() || field.getIndex() == 223) &&
                              field.getIndex() != 214 && 
                              field.getIndex() != 201);
            
            fields.add(fs);
        }

        // PRIMARY strength compares only base letters in the default locale, so case and accents
        // do not affect the order.
        Collator collator = Collator.getInstance();
        collator.setStrength(Collator.PRIMARY);
        fields.sort((f1, f2) -> collator.compare(f1.getName(), f2.getName()));
        return fields;
    }
    
    
    
    /**
     * The standard fields for the module in the ModuleSpec request.
     */
    @POST
    @Path("/standardfields")
    @Consumes("application/json")
    @Produces("application/json")
    public Response standardFields(@HeaderParam("authorization") String authorization,
                                   ModuleSpec spec) {
        // Forbidden requests propagate outside the try.
        SecuredUser su = checkAdmin(authorization);
        
        try {
            // The list is returned as the JSON body, already sorted by name.
            return Response.ok(getStandardFields(spec)).build();
        } catch (ModuleChangeException e) {
            return refused(su, e);
        } catch (Exception e) {
            logger.error("The standard fields could not be determined", e);
            return Response.status(Response.Status.BAD_REQUEST).entity("The module definition is not valid").build();
        }
    }
    

    
    
    /**
     * Linear search over FIELD_TYPES by field type id; null means the wizard does not support the
     * type.
     */
    private Object[] getFieldType(int fieldType) {
        for (Object[] ft : FIELD_TYPES) {
            // The boxed id is unboxed, so the values are compared numerically.
            if (((Integer) ft[0]) == fieldType)
                return ft;
        }
        
        return null;
    }
    
    /**
     * Value types 18 and 8 are those of the multi and single list rows in FIELD_TYPES.
     */
    private boolean isReference(int valueType) {
        return valueType == 18 || 
               valueType == 8;
    }
    
    
    
    // makes a definition for a copy; a copy has no indices, and the fields
    // referring to the copied module itself refer to it using the key.
    private ModuleSpec toCopySpec(XmlModule template, int idx, String key) {
        // toSpec receives the original index, so the copy starts with the original's field
        // definitions. Index 0 and an empty name then make the client treat it as a new module
        // that still needs a name.
        ModuleSpec spec = toSpec(new XmlModule(template), idx);
        
        spec.setKey(key);
        spec.setIndex(0);
        spec.setName("");
        
        List<ModuleSpec.FieldSpec> fields = new ArrayList<>();
        
        for (ModuleSpec.FieldSpec fs : spec.getFields()) {
            // Fields whose type the wizard does not support are left out of the copy.
            Object[] type = getFieldType(fs.getFieldType());
            
            // skip fields of types which are not supported by the wizard
            if (type == null) {
                continue;
            }

            // if the reference is to the copied module itself
            if (isReference((Integer) type[1]) && fs.getReference() == 0)
                fs.setReferenceKey(key);

            // the fields are new fields
            fs.setIndex(0);
            // toSpec turned self references into 0, so those reference fields now carry the key
            // instead; create then resolves the key to the new module's index. Index 0 makes
            // createFields treat each field as new. Conversion options are cleared because a new
            // field has no stored type to convert from.
            fs.setCanBeRemoved(true);
            fs.setCanBeConverted(false);
            fs.getConvertTo().clear();
            
            fields.add(fs);
        }
        
        spec.setFields(fields);
        
        return spec;
    }
    
    
    
    /**
     * Converts the module into its ModuleSpec. A reference of a field 
     * to the module itself becomes 0.
     */
    private ModuleSpec toSpec(XmlModule module, int idx) {
        // The index is kept so the client can send it back as the index to alter or read.
        ModuleSpec spec = new ModuleSpec();
        spec.setIndex(idx);
        
        // Any module class other than media, property or associate is reported as plain.
        if (module.getModuleClass().equals(DcMediaModule.class)) {
            spec.setType(_TYPE_MEDIA);
        } else if (module.getModuleClass().equals(DcPropertyModule.class)) {
            spec.setType(_TYPE_PROPERTY);
        } else if (module.getModuleClass().equals(DcAssociateModule.class)) {
            spec.setType(_TYPE_ASSOCIATE);
        } else {
            spec.setType(_TYPE_PLAIN);
        }
        
        spec.setName(module.getLabel());
        spec.setObjectName(module.getObjectName());
        spec.setObjectNamePlural(module.getObjectNamePlural());
        spec.setDescription(module.getDescription());
        spec.setCanBeLended(module.canBeLend());
        
        spec.setContainerManaged(module.isContainerManaged());
        spec.setFileBacked(module.isFileBacked());
        
        ModuleSelfReference selfReference = module.getSelfReference();
        // Reports true only when a self reference exists and is enabled; its names are sent even
        // when it is disabled.
        spec.setSelfReferencing(selfReference != null && selfReference.isEnabled());
        if (selfReference != null) {
            spec.setSelfReferenceName(selfReference.getItemName());
            spec.setSelfReferenceNamePlural(selfReference.getItemNamePlural());
        }
        
        // The icons are sent as plain Base64; decode accepts this as well as data URLs.
        if (module.getIcon16() != null) {
            spec.setIcon16(Base64.getEncoder().encodeToString(module.getIcon16()));
        }
        
        if (module.getIcon32() != null) {
            spec.setIcon32(Base64.getEncoder().encodeToString(module.getIcon32()));
        }
        
        // the loaded module, used for the field definitions and the conversion options
        DcModule current = DcModules.get(idx) != null ? DcModules.get(idx) : 
                                                        DcModules.getPropertyBaseModule(idx);
        
        // current is the loaded module, with property base modules as fallback. It supplies the
        // field definitions and decides whether a field can be converted.
        for (XmlField field : module.getFields()) {
            ModuleSpec.FieldSpec fs = new ModuleSpec.FieldSpec();
            fs.setIndex(field.getIndex());
            fs.setName(field.getName());
            fs.setFieldType(field.getFieldType());
            fs.setMaxLength(field.getMaximumLength());
            fs.setSearchable(field.isSearchable());
            // A reference to the module itself is sent as 0. For example, a field of module 50
            // referring to 50 gets reference 0.
            fs.setReference(field.getModuleReference() == module.getIndex() ? 0 : field.getModuleReference());
            
            // Only overwritable fields may be removed by the client.
            fs.setCanBeRemoved(field.isOverwritable());
            fs.setRequiredAllowed(!field.isUiOnly() && !field.isReadonly());
            fs.setUniqueAllowed(!field.isUiOnly());
            
            // The referenced module's label is looked up with the same property base fallback as
            // find.
            if (fs.getReference() > 0) {
                DcModule referenced = DcModules.get(fs.getReference()) != null ? 
                                                DcModules.get(fs.getReference()) :
                                                DcModules.getPropertyBaseModule(fs.getReference());
                
                if (referenced != null) 
                    fs.setReferenceName(referenced.getLabel());
            }
            
            // A field can be converted only if the loaded module knows it and the XML field allows
            // conversion; the targets are collected in FIELD_TYPES order.
            boolean known = current != null && current.getField(field.getIndex()) != null;
            fs.setCanBeConverted(known && field.canBeConverted());
            
            if (fs.isCanBeConverted()) {
                for (Object[] ft : FIELD_TYPES) {
                    if (field.canConvertTo((Integer)ft[0], (Integer)ft[1]))
                        fs.getConvertTo().add((Integer)ft[0]);
                }
            }
            
            // Without a stored definition, the flags keep the FieldSpec defaults.
            if (current != null && current.getField(field.getIndex()) != null) {
                DcFieldDefinition definition = current.getFieldDefinitions().get(field.getIndex());
                
                if (definition != null) {
                    fs.setEnabled(definition.isEnabled());
                    fs.setRequired(definition.isRequired());
                    fs.setDescriptive(definition.isDescriptive());
                    fs.setUnique(definition.isUnique());
                    fs.setTab(definition.getTab());
                    fs.setTechnical(definition.isTechnical());
                }
            }
            
            spec.getFields().add(fs);
        }
        
        return spec;
    }
    
    
    
    /**
     * A null or empty value means no icon: create stores none and alter keeps the stored icon.
     */
    private byte[] decode(String base64) throws ModuleChangeException {
        if (base64 == null || base64.isEmpty())
            return null;
                
        try {
            // either raw data or a data URL
            int comma = base64.indexOf(',');
            // Only the text after the first comma is decoded, so a data URL of the form
            // "prefix,payload" works just like raw Base64.
            return Base64.getDecoder().decode(comma >= 0 ? base64.substring(comma + 1) : base64);
        } catch (IllegalArgumentException e) {
            // Invalid Base64 becomes a ModuleChangeException, so the endpoint answers through
            // refused with this message.
            throw new ModuleChangeException("An icon of the module is not valid");
        }
    }
    
    
    
    private SecuredUser checkAdmin(String authorization) {
        SecuredUser su = getAuthorizedUser(authorization);
        
        // Non-administrators get a ForbiddenException, which JAX-RS answers with 403; the
        // endpoints call this outside their try blocks.
        if (!su.isAdmin())
            throw new ForbiddenException("Only administrators can change the modules");
        
        return su;
    }
}
