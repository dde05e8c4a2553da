/*
 * Serves the web API's management of property lists, which are modules whose values other items
 * reference through single or multiple reference fields. Each public operation first checks with
 * isProperty that the module index names such a list. It then works through the shared connector
 * to list values with their usage, delete, merge or create them. Usage is counted with grouped SQL
 * over the referencing tables and over the mapping tables behind multi-reference fields. Both
 * listing and non-cascading deletion depend on those counts, and outcomes go back in a Result or
 * as IllegalArgumentException or InUseException.
 */
package org.renrovo.server.web.api.manager;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.renrovo.core.DcConfig;
import org.renrovo.core.data.DataFilter;
import org.renrovo.core.log.DcLogManager;
import org.renrovo.core.log.DcLogger;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.objects.ValidationException;
import org.renrovo.core.objects.template.Templates;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.Connector;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.server.data.DataManager;
import org.renrovo.server.db.DatabaseManager;
import org.renrovo.server.web.api.model.Reference;

public class PropertyManager {

	private static final transient DcLogger logger = DcLogManager.getInstance().getLogger(PropertyManager.class.getName());

	/**
	 * Eagerly created singleton; the class holds no mutable state, so every caller shares this one
	 * instance.
	 */
	private static final PropertyManager instance = new PropertyManager();

	public static PropertyManager getInstance() {
		return instance;
	}

	private PropertyManager() {}

	/**
	 * JSON shape of one property list module as sent to the web client.
	 */
	public static class PropertyModule {

		@JsonProperty("index")
		public int index;

		@JsonProperty("name")
		public String name;

		@JsonProperty("itemName")
		public String itemName;

		@JsonProperty("itemNamePlural")
		public String itemNamePlural;

		@JsonProperty("canEdit")
		public boolean canEdit;

		@JsonProperty("canDelete")
		public boolean canDelete;

		@JsonProperty("hasAlternativeNames")
		public boolean hasAlternativeNames;
	}

	/**
	 * One value of a property list as returned by getProperties; usage is the total number of
	 * references counted over all referencing fields, or 0 when there are none.
	 */
	public static class Property {
		@JsonProperty("id")
		public String id;

		@JsonProperty("name")
		public String name;

		@JsonProperty("alternativeNames")
		public String alternativeNames;

		@JsonProperty("iconUrl")
		public String iconUrl;

		@JsonProperty("usage")
		public int usage;
	}

	/**
	 * Outcome of a bulk operation: how many values succeeded, per-item error messages, and names
	 * skipped because they already existed (only create fills skipped).
	 */
	public static class Result {

		@JsonProperty("count")
		public int count;

		@JsonProperty("messages")
		public List<String> messages = new ArrayList<>();

		@JsonProperty("skipped")
		public List<String> skipped = new ArrayList<>();
	}

	/**
	 * Returns true when the module is a non-abstract property list module.
	 */
	public static boolean isProperty(DcModule module) {
		// Null-safe, so the result of an unchecked DcModules.get lookup can be passed straight in.
		return module != null && !module.isAbstract() && module.getType() == 1; 
	}

	/**
	 * The property lists a module may reference through its own fields, including
	 * the lists referenced by its child module.
	 */
	public List<DcModule> getPropertyModules(int moduleIdx) {
		// LinkedHashSet keeps the order in which lists are first found and drops a list that is
		// referenced by several fields or by both the module and its child.
		Set<Integer> indices = new LinkedHashSet<>();

		DcModule module = DcModules.get(moduleIdx);
		// An unknown module index yields an empty list rather than an error.
		if (module == null) return new ArrayList<>();

		collect(module, indices);

		if (module.isParentModule() && module.getChild() != null)
			collect(module.getChild(), indices);

		List<DcModule> result = new ArrayList<>();
		for (Integer idx : indices)
			result.add(DcModules.get(idx.intValue()));

		return result;
	}

	private void collect(DcModule module, Set<Integer> indices) {
		for (DcField field : module.getFields()) {
			// Fields without a reference module have an index of zero or less and are skipped.
			if (field.getReferenceIdx() <= 0)
				continue;

			// single (8) or multiple (18) references
			if (field.getValueType() == 8 || field.getValueType() == 18) {
				if (isProperty(DcModules.get(field.getReferenceIdx())))
					indices.add(field.getReferenceIdx());
			}
		}
	}

	/**
	 * All values of a property list, with how often each is referenced.
	 */
	public List<Property> getProperties(SecuredUser su, int moduleIdx) {
		DcModule module = DcModules.get(moduleIdx);
		if (!isProperty(module))
			throw new IllegalArgumentException("Not a property module");

		DataFilter df = new DataFilter(moduleIdx);
		df.setOrder(module.getDescriptiveFields());
		// Only these four fields are loaded; 152 is read below as the alternative names.
		int[] fields = new int[] {0, 150, 151, 152};

		List<DcObject> items = DcConfig.getInstance().getConnector().getItems(df, fields);
		// Counts are computed once for the whole list and looked up per value, so a value nobody
		// references gets 0.
		Map<String, Integer> usage = getUsage(su, moduleIdx);

		List<Property> properties = new ArrayList<>();
		for (DcObject dco : items) {
			Property property = new Property();
			property.id = dco.getID();
			property.name = dco.toString();
			property.alternativeNames = (String) dco.getValue(152);
			property.iconUrl = new Reference(dco).getIconUrl();
			property.usage = usage.getOrDefault(property.id, 0);
			properties.add(property);
		}
		return properties;
	}

	/**
	 * Counts, for every item of the given property list, how often it is
	 * referenced by other objects, per referencing field.
	 */
	private Map<String, Integer> getUsage(SecuredUser su, int moduleIdx) {
		// Keyed by the referenced value's ID from the first SQL column. Counts from different
		// fields and modules are summed into one total per value. For example, a value used by 3
		// items through a single reference field and by 2 items through a multi-reference mapping
		// ends at 5.
		Map<String, Integer> usage = new HashMap<>();

		for (DcModule module : DcModules.getActualReferencingModules(moduleIdx)) {
			// Abstract modules and modules of type 5 or 6 are not counted.
			if (module.isAbstract() || module.getType() == 5 || module.getType() == 6)
				continue;

			for (DcField field : module.getFields()) {
				if (field.getReferenceIdx() != moduleIdx)
					continue;

				String sql;
				if (field.getValueType() == 8) {
					String column = field.getDatabaseFieldName();
					// Single references store the value ID in a column of the referencing table,
					// so grouping on that column counts the items pointing at each value; NULL
					// means no value is set.
					sql = "SELECT " + column + ", COUNT(*) FROM " + module.getTableName() + " WHERE " + column + " IS NOT NULL GROUP BY " + column;
				} else if (field.getValueType() == 18) {
					// Multiple references live in a separate mapping module; its field 2 holds the
					// referenced value ID, and each mapping row counts as one reference.
					DcModule mapping = DcModules.get(DcModules.getMappingModIdx(module.getIndex(), field.getReferenceIdx(), field.getIndex()));
					String column = mapping.getField(2).getDatabaseFieldName();
					sql = "SELECT " + column + ", COUNT(*) FROM " + mapping.getTableName() + " GROUP BY " + column;
				} else {
					continue;
				}

				try {
					// The statement is taken from the result set so that both can be closed in the
					// finally block, even when reading fails.
					ResultSet rs = DatabaseManager.getInstance().executeSQL(su, sql);
					Statement statement = rs.getStatement();

					try {
						while (rs.next())
							usage.merge(rs.getString(1), rs.getInt(2), Integer::sum);
					} finally {
						rs.close();
						statement.close();
					}
				} catch (SQLException e) {
					// A failing query is only logged, and the counts from the other fields are
					// kept, so the returned totals can be lower than the real usage.
					logger.error("The usage of the values could not be counted: " + sql, e);
				}
			}
		}
		return usage;
	}

	/**
	 * Deletes the given values. When not cascading, nothing is deleted if any of
	 * them is in use. When cascading, all references are removed first.
	 */
	public Result delete(SecuredUser su, int moduleIdx, List<String> ids, boolean cascade) {
		DcModule module = DcModules.get(moduleIdx);
		if (!isProperty(module))
			throw new IllegalArgumentException("Not a property module");

		Result result = new Result();
		Connector connector = DcConfig.getInstance().getConnector();

		// Without cascade, the usage of all requested values is summed first, and one
		// InUseException stops the call before anything is deleted; for example, IDs used 2 and 0
		// times throw with 2.
		if (!cascade) {
			Map<String, Integer> usage = getUsage(su, moduleIdx);

			int used = 0;
			for (String id : ids)
				used += usage.getOrDefault(id, 0);

			if (used > 0)
				throw new InUseException(used);
		}

		for (String id : ids) {
			DcObject dco = connector.getItem(moduleIdx, id);
			// IDs that no longer load are skipped without a message and do not raise the count.
			if (dco == null)
				continue;

			try {
				// With cascade, references to the value are removed before the value itself is
				// deleted, so no item keeps pointing at it.
				if (cascade)
					connector.removeReferencesTo(moduleIdx, id);

				connector.deleteItem(dco);
				result.count++;
			} catch (ValidationException e) {
				result.messages.add(dco + ": " + e.getMessage());
			}
		}
		return result;
	}

	/**
	 * Thrown when a property value is still used and would be lost on deletion.
	 */
	public static class InUseException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		
		private final int used;

		public InUseException(int used) {
			super(String.valueOf(used));
			this.used = used;
		}

		public int getUsed() {
			return used;
		}
	}

	/**
	 * Merges a set of values into one target: every reference is repointed to the
	 * target, the names of the merged values are added as alternative names, and
	 * the merged values are deleted.
	 */
	public Result merge(SecuredUser su, int moduleIdx, List<String> ids, String targetId) {
		DcModule module = DcModules.get(moduleIdx);
		if (!isProperty(module))
			throw new IllegalArgumentException("Not a property module");

		// Duplicates are removed while the order is kept; this same set goes to mergeReferences,
		// so IDs that no longer load still have their references repointed.
		Set<String> sourceIds = new LinkedHashSet<>(ids);
		// An empty selection, a missing target and a target that is also a source are all rejected
		// with the same message key.
		if (sourceIds.isEmpty() || CoreUtilities.isEmpty(targetId) || sourceIds.contains(targetId))
			throw new IllegalArgumentException("msgMergeTargetSameAsSource");

		Connector connector = DcConfig.getInstance().getConnector();

		DcObject target = connector.getItem(moduleIdx, targetId);
		if (target == null)
			throw new IllegalArgumentException("The target does not exist");

		List<DcObject> sources = new ArrayList<>();
		for (String id : sourceIds) {
			DcObject source = connector.getItem(moduleIdx, id);
			if (source != null)
				sources.add(source);
		}

		Result result = new Result();
		try {
			// If repointing fails, the method returns before any alternative names are saved or
			// any sources are deleted.
			connector.mergeReferences(moduleIdx, sourceIds, targetId);
		} catch (Exception e) {
			logger.error("Could not replace the references", e);
			result.messages.add(e.getMessage());
			return result;
		}
		
		Templates.refresh();

		// Alternative names are kept as a semicolon-separated list with a semicolon at both ends,
		// so each name can be matched whole as ";name;"; for example, null becomes ";" and
		// "Sci-Fi" becomes ";Sci-Fi;".
		String alternatives = (String) target.getValue(152);
		alternatives = alternatives == null ? "" : alternatives;
		if (!alternatives.startsWith(";")) alternatives = ";" + alternatives;
		if (!alternatives.endsWith(";")) alternatives += ";";

		for (DcObject source : sources) {
			String name = (String) source.getValue(150);
			if (CoreUtilities.isEmpty(name))
				continue;

			// The check is case-insensitive and on the whole name: merging "Science Fiction" into
			// ";Sci-Fi;" gives ";Sci-Fi;Science Fiction;", while "sci-fi" would be dropped as
			// already present.
			if (!alternatives.toLowerCase().contains(";" + name.toLowerCase() + ";"))
				alternatives += name + ";";
		}

		try {
			// The target is loaded again after the references were repointed, and only the
			// alternative names are set on that copy before it is saved.
			DcObject current = connector.getItem(moduleIdx, targetId);
			current.setValue(152, alternatives);
			connector.saveItem(current);
		} catch (Exception e) {
			logger.error("Could not save the alternative names", e);
			result.messages.add(e.getMessage());
		}

		// Sources are deleted last, after their references point to the target; a failure while
		// saving the names above does not stop the deletion.
		for (DcObject source : sources) {
			try {
				connector.deleteItem(source);
			} catch (ValidationException e) {
				result.messages.add(source + ": " + e.getMessage());
			}
		}

		return result;
	}

	/**
	 * Creates a list of values, skipping names that already exist or are
	 * listed twice (case-insensitive).
	 */
	public Result create(SecuredUser su, int moduleIdx, List<String> names) {
		DcModule module = DcModules.get(moduleIdx);
		if (!isProperty(module))
			throw new IllegalArgumentException("Not a property module");

		Result result = new Result();
		Connector connector = DcConfig.getInstance().getConnector();

		// Holds the lower-cased names already seen in this request, so "Rock" and " rock " give
		// one value; a repeat is dropped silently and never appears in skipped.
		Set<String> handled = new HashSet<>();
		for (String name : names) {
			String trimmed = name == null ? "" : name.trim();
			if (trimmed.isEmpty() || !handled.add(trimmed.toLowerCase()))
				continue;

			// Names that already exist in the list are reported in skipped instead of being
			// created again.
			if (DataManager.getInstance().getItemByDisplayValue(su, moduleIdx, trimmed) != null) {
				result.skipped.add(trimmed);
				continue;
			}

			DcObject dco = module.getItem();
			dco.setValue(150, trimmed);
			dco.setNew(true);
			try {
				connector.saveItem(dco);
				result.count++;
			} catch (Exception e) {
				logger.error("Could not create " + trimmed, e);
				result.messages.add(trimmed + ": " + e.getMessage());
			}
		}
		return result;
	}
}
