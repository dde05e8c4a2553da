/*
 * Builds paged, filterable lists of the items of a module whose field 300 equals a given ID, and
 * manages which fields those lists show. The field layout is stored in the module settings under
 * one key. getSettings reads it for editing, saveSettings replaces and persists it, and getPage
 * applies it, limited to the fields the user is authorized to see. getPage loads the plain fields
 * in one query and initializes multi-reference fields per item only where their text is needed. It
 * then filters on the rendered lines and cuts out the requested page.
 */
package org.renrovo.server.web.api.manager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.renrovo.core.DcConfig;
import org.renrovo.core.data.DataFilter;
import org.renrovo.core.data.DataFilterEntry;
import org.renrovo.core.data.Operator;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcField;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.server.Connector;
import org.renrovo.core.utilities.definitions.ListFieldDefinition;
import org.renrovo.core.utilities.definitions.ListFieldDefinitions;
import org.renrovo.server.web.api.model.ListFieldSetting;
import org.renrovo.server.web.api.model.ListItem;
import org.renrovo.server.web.api.model.ListPage;

public class SelfReferenceManager {

	private static final SelfReferenceManager instance = new SelfReferenceManager();

	public static SelfReferenceManager getInstance() {
		return instance;
	}

	private SelfReferenceManager() {}

	/**
	 * Returns the stored layout for the module, not filtered by user rights.
	 */
	private ListFieldDefinitions getDefinitions(DcModule module) {
		return (ListFieldDefinitions) module.getSettings().getDefinitions("web_self_reference_list_fields");
	}

    /**
     * Copies the stored layout without the fields the user is not authorized to see, so getPage
     * never shows or searches them.
     */
    private ListFieldDefinitions getDefinitions(SecuredUser su, DcModule module) {
    	ListFieldDefinitions definitions = new ListFieldDefinitions(module.getIndex());
        for (ListFieldDefinition definition : getDefinitions(module).getDefinitions()) {
        	if (su.isAuthorized(module.getIndex(), definition.getFieldIdx()))
        		definitions.add(definition);
        }
        return definitions;
    }

    public ListPage getPage(SecuredUser su, int moduleIdx, String id, int start, int count, String filter) {
		DcModule module = DcModules.get(moduleIdx);
		Connector conn = DcConfig.getInstance().getConnector();

		ListFieldDefinitions definitions = getDefinitions(su, module);

		List<Integer> fields = new ArrayList<>();
		for (int field : definitions.getFields())
			fields.add(field);

		// multi-reference fields are initialized per item, the rest is loaded directly
		List<Integer> simple = new ArrayList<>();
		List<Integer> references = new ArrayList<>();
		for (int field : module.getMinimalFields(fields)) {
			DcField fld = module.getField(field);
			// Value type 18 marks a multiple-reference field, which is kept out of the bulk load.
			if (fld != null && fld.getValueType() == 18)
				references.add(field);
			else
				simple.add(field);
		}

		DataFilter df = new DataFilter(moduleIdx);
		// Only items whose field 300 equals the given ID are listed.
		df.addEntry(new DataFilterEntry(moduleIdx, 300, Operator.EQUAL_TO, id));

		int[] load = new int[simple.size()];
		for (int i = 0; i < load.length; i++)
			load[i] = simple.get(i);

		List<DcObject> items = new ArrayList<>(conn.getItems(df, load));
		// Sorted by the items' natural ordering so that filtering and paging run over a fixed
		// order.
		Collections.sort(items);

		String text = filter == null ? "" : filter.trim().toLowerCase();

		List<DcObject> matching = new ArrayList<>();
		for (DcObject item : items) {
			if (text.length() == 0) {
				matching.add(item);
				continue;
			}

			// With a filter, references are initialized for every item before matching, so text
			// from multi-reference fields can be searched.
			initializeReferences(item, references);
			// The match is a case-insensitive substring test over all display lines joined with
			// spaces.
			String haystack = String.join(" ", definitions.getLines(item));
			if (haystack.toLowerCase().contains(text))
				matching.add(item);
		}

		// Clamps the page to the matches: with 10 matches, start -5 begins at 0, start 50 gives an
		// empty page, and a negative count gives no items.
		int from = Math.max(0, Math.min(start, matching.size()));
		int to = Math.min(matching.size(), from + Math.max(0, count));

		List<ListItem> result = new ArrayList<>();
		for (DcObject item : matching.subList(from, to)) {
			// Without a filter, references are initialized only for the items on this page, since
			// none were initialized above.
			if (text.length() == 0)
				initializeReferences(item, references);

			result.add(new ListItem(item, definitions.getLines(item)));
		}

		// The total is the number of matches, not of loaded items, so the client pages over the
		// filtered list.
		return new ListPage(matching.size(), result);
    }

    private void initializeReferences(DcObject item, List<Integer> references) {
		for (Integer field : references)
			item.initializeReferences(field, false);
	}

    public List<ListFieldSetting> getSettings(int moduleIdx) {
    	DcModule module = DcModules.get(moduleIdx);

    	List<ListFieldSetting> settings = new ArrayList<>();
    	List<Integer> added = new ArrayList<>();

    	// Stored fields come first, in stored order; a field listed twice or no longer allowed is
    	// dropped.
    	for (ListFieldDefinition definition : getDefinitions(module).getDefinitions()) {
    		DcField field = module.getField(definition.getFieldIdx());
    		if (ListFieldDefinitions.isAllowed(field) && !added.contains(field.getIndex())) {
    			settings.add(new ListFieldSetting(field.getIndex(), field.getResourceKey(), definition.getLine()));
    			added.add(field.getIndex());
    		}
    	}

    	for (DcField field : module.getFields()) {
    		if (ListFieldDefinitions.isAllowed(field) && !added.contains(field.getIndex()))
    			settings.add(new ListFieldSetting(field.getIndex(), field.getResourceKey(), 0));
    	}

    	return settings;
    }

    public void saveSettings(int moduleIdx, List<ListFieldSetting> settings) {
    	DcModule module = DcModules.get(moduleIdx);

    	// The new layout replaces the old one entirely; settings for fields that are not allowed
    	// are dropped without an error.
    	ListFieldDefinitions definitions = new ListFieldDefinitions(moduleIdx);
    	for (ListFieldSetting setting : settings) {
    		if (ListFieldDefinitions.isAllowed(module.getField(setting.getFieldIdx())))
    			definitions.add(new ListFieldDefinition(moduleIdx, setting.getFieldIdx(), setting.getLine()));
    	}

    	module.getSettings().set("web_self_reference_list_fields", definitions);
		module.getSettings().save();
    }
}
