/*
 * The secured modules in groups, as rights are given on them: each module that no other secured
 * module holds as its child or property list, followed by its child module and the property lists
 * its fields reference.
 */
package org.renrovo.core.security;

import java.util.ArrayList;
import java.util.List;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;

/**
 * Builds the groups in two passes. First each secured module gets a group of its secured child and
 * referenced modules. Then every group whose head appears as a sub-module of another group is
 * dropped. The groups keep the order of DcModules.getSecuredModules.
 */
public class SecuredModuleGroups {

    public static class Group {

        private final DcModule module;
        private final List<DcModule> subModules = new ArrayList<>();

        public Group(DcModule module) {
            this.module = module;
        }

        public DcModule getModule() {
            return module;
        }

        public List<DcModule> getSubModules() {
            return subModules;
        }
    }

    public static List<Group> get() {
        List<DcModule> secured = DcModules.getSecuredModules();
        List<Group> groups = new ArrayList<>();
        List<DcModule> grouped = new ArrayList<>();
        for (DcModule module : secured) {
            Group group = new Group(module);
            // Only secured sub-modules join, each once, even when several fields reference the
            // same module.
            for (DcModule sub : getSubModules(module))
                if (secured.contains(sub) && !group.subModules.contains(sub))
                    group.subModules.add(sub);
            groups.add(group);
            grouped.addAll(group.subModules);
        }
        // Removal waits until all groups exist, because a module may be named as a sub-module by a
        // group built after its own.
        groups.removeIf(group -> grouped.contains(group.getModule()));
        return groups;
    }

    private static List<DcModule> getSubModules(DcModule module) {
        List<DcModule> result = new ArrayList<>();
        if (module.getChild() != null)
            result.add(module.getChild());
        for (DcField field : module.getFields()) {
            DcModule reference = DcModules.get(field.getReferenceIdx());
            // Only fields of value type 8 or 18 whose referenced module has type 1 count, and a
            // reference to the module itself is skipped.
            if ((field.getValueType() == 8 || field.getValueType() == 18) && reference != null && reference != module && reference.getType() == 1)
                result.add(reference);
        }
        return result;
    }
}
