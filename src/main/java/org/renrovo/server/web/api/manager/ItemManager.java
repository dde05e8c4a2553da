/*
 * Searches the items of a module for the web API. The search text, the quick filters and the
 * advanced filter all become conditions of one advanced filter, so they are checked by
 * AdvancedFilters like any filter the client builds.
 */
package org.renrovo.server.web.api.manager;

import jakarta.ws.rs.BadRequestException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.renrovo.core.DcConfig;
import org.renrovo.core.data.DataFilter;
import org.renrovo.core.data.DataFilterConverter;
import org.renrovo.core.data.DataFilterEntry;
import org.renrovo.core.data.Operator;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.core.utilities.CoreUtilities;
import org.renrovo.server.db.DatabaseManager;
import org.renrovo.server.web.api.model.AdvancedFilter;
import org.renrovo.server.web.api.model.Item;
import org.renrovo.server.web.api.model.ItemsPage;
import org.renrovo.server.web.api.model.SearchFilter;
import org.renrovo.server.web.api.model.SearchRequest;

/**
 * Turns a search request into one advanced filter and fetches the matching items of a module, then
 * cuts out the page the client asked for. The search text becomes a CONTAINS condition on the
 * module's name field, and each quick filter becomes CONTAINS or EQUAL_TO depending on its field's
 * value type. AdvancedFilters then converts the whole filter, so every part is checked the same
 * way. Sync reads and the count work differently: they build their own filter on field 206,
 * ordered by it and then by field 0, and do not use the search path.
 */
public class ItemManager {

    private static final ItemManager instance = new ItemManager();

    public static ItemManager getInstance() {
        return instance;
    }

    private ItemManager() {}

    private DataFilter toDataFilter(SecuredUser su, int moduleIdx, SearchRequest request) {
        DcModule module = DcModules.get(moduleIdx);
        AdvancedFilter filter = new AdvancedFilter();
        // When the request carries an advanced filter, that object itself is used, so the
        // conditions added below go into the request's own list.
        if (request != null && request.getAdvanced() != null) {
            filter = request.getAdvanced();
        }

        if (request != null && !CoreUtilities.isEmpty(request.getQuery()))
            filter.conditions.add(condition(module.getNameFieldIdx(), Operator.CONTAINS, request.getQuery()));

        if (request != null && request.getFilters() != null) {
            for (SearchFilter sf : request.getFilters()) {
                // texts and multiple references (18) contain the value, other fields equal it
                boolean contains = module.getField(sf.getFieldIdx()) != null
                        && (module.getField(sf.getFieldIdx()).getValueType() == 0 || module.getField(sf.getFieldIdx()).getValueType() == 18);
                // A field index the module does not know gets EQUAL_TO, because contains is then
                // false.
                filter.conditions.add(condition(sf.getFieldIdx(), contains ? Operator.CONTAINS : Operator.EQUAL_TO, sf.getValue()));
            }
        }

        try {
            return AdvancedFilters.toDataFilter(su, moduleIdx, filter, true);
        } catch (IllegalArgumentException e) {
            throw new BadRequestException(e.getMessage());
        }
    }

    private static AdvancedFilter.Condition condition(int fieldIdx, Operator operator, String value) {
        AdvancedFilter.Condition condition = new AdvancedFilter.Condition();
        condition.fieldIdx = fieldIdx;
        condition.operator = operator.getIndex();
        condition.value = value;
        return condition;
    }

    private List<DcObject> find(SecuredUser su, int moduleIdx, SearchRequest request) {
        return DcConfig.getInstance().getConnector().getItems(toDataFilter(su, moduleIdx, request), null);
    }

    private static List<Item> toItems(SecuredUser su, List<DcObject> items, int start, int limit) {
        List<Item> result = new ArrayList<>();
        // Clamping keeps subList in range: with 12 items, start 5 and limit 10 gives from 5 to
        // min(12, 15) = 12, so 7 items. A start past the end or a negative limit gives an empty
        // list.
        int from = Math.max(0, Math.min(start, items.size()));
        for (DcObject dco : items.subList(from, Math.min(items.size(), from + Math.max(0, limit))))
            result.add(new Item(dco, su));
        return result;
    }

    public List<Item> getItems(SecuredUser su, int moduleIdx, SearchRequest request) {
        // A default request stands in for null so that its start and limit can be read;
        // toDataFilter also accepts a null request, as getItemIDs relies on.
        SearchRequest sr = request == null ? new SearchRequest() : request;
        return toItems(su, find(su, moduleIdx, sr), sr.getStart(), sr.getLimit());
    }

    public ItemsPage getItemsPage(SecuredUser su, int moduleIdx, SearchRequest request) {
        SearchRequest sr = request == null ? new SearchRequest() : request;
        List<DcObject> items = find(su, moduleIdx, sr);
        // The total is the size of the whole match before windowing, so a client can page through
        // it.
        return new ItemsPage(items.size(), toItems(su, items, sr.getStart(), sr.getLimit()));
    }

    public List<String> getItemIDs(SecuredUser su, int moduleIdx, SearchRequest request) {
        List<String> ids = new ArrayList<>();
        for (DcObject dco : find(su, moduleIdx, request))
            ids.add(dco.getID());
        return ids;
    }

    private DataFilter getModifiedFilter(int moduleIdx, Date modifiedAfter) {
        DataFilter df = new DataFilter(moduleIdx);
        if (modifiedAfter != null)
            df.addEntry(new DataFilterEntry(moduleIdx, 206, Operator.AFTER, modifiedAfter));
        // Field 0 breaks ties in field 206, which gives the rows a fixed order across calls with
        // different offsets.
        df.setOrder(DcModules.get(moduleIdx).getField(206), DcModules.get(moduleIdx).getField(0));
        return df;
    }

    /**
     * A window of the items changed after the given time (all items for null), oldest change
     * first.
     */
    public List<Item> getSyncItems(SecuredUser su, int moduleIdx, int offset, int limit, Long modifiedAfter) {
        DataFilter df = getModifiedFilter(moduleIdx, modifiedAfter == null ? null : new Date(modifiedAfter));
        return toItems(su, DcConfig.getInstance().getConnector().getItems(df, null), offset, limit);
    }

    public int getCount(SecuredUser su, int moduleIdx, Date modifiedAfter) {
        // The count is built from the same filter as getSyncItems, so the count and the sync
        // windows cover the same items.
        String sql = new DataFilterConverter(getModifiedFilter(moduleIdx, modifiedAfter)).toSQL(new int[] {0}, false, true);
        // Both the result set and its statement are closed. A missing row counts as 0, and any
        // failure surfaces as an IllegalStateException.
        try (var rs = DatabaseManager.getInstance().executeSQL(su, sql); var statement = rs.getStatement()) {
            return rs.next() ? rs.getInt(1) : 0;
        } catch (Exception e) {
            throw new IllegalStateException("The items could not be counted", e);
        }
    }
}
