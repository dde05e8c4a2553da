/*
 * The browse tree and the numbering tool on the started server's modules and database, called as
 * their caller would with the logged-in administrator: nothing serves them over HTTP.
 */
package org.renrovo.server.items;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.renrovo.server.items.Books.book;
import static org.renrovo.server.items.Books.property;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.server.TestServer;
import org.renrovo.server.security.SecurityCenter;
import org.renrovo.server.web.api.manager.ToolsManager;
import org.renrovo.server.web.api.manager.TreeManager;
import org.renrovo.server.web.api.model.AdvancedFilter;
import org.renrovo.server.web.api.model.SearchFilter;
import org.renrovo.server.web.api.model.ToolSettings;

/**
 * The four "Tre" books give the worked counts: A and B have the genre, both were made in 2019 and
 * both carry T1; B and D carry T2; C has only a 2021 date; and D has no year, date, genre or
 * parent.
 */
class TreeAndToolsTest {

    /**
     * The administrator behind the test token, which every call below passes as the acting user.
     */
    static SecuredUser su;
    /**
     * The second tag, which the paths and quick filters select by its ID.
     */
    static DcObject t2;
    /**
     * Book B, which the numbering test clears and then renumbers.
     */
    static DcObject b;

    @BeforeAll
    static void books() throws Exception {
        su = SecurityCenter.getInstance().getUser(TestServer.adminToken());
        DcObject genre = property(16000, "Tre Genre");
        DcObject t1 = property(16001, "Tre T1");
        t2 = property(16001, "Tre T2");
        book("Tre A", 1965L, "2019-03-01", genre, List.of(t1), null);
        b = book("Tre B", 1969L, "2019-05-02", genre, List.of(t1, t2), null);
        book("Tre C", 1976L, "2021-01-01", null, List.of(), null);
        book("Tre D", null, null, null, List.of(t2), null);
    }

    /**
     * A path step picks one value of a field; a null value sets the step to the empty node, the
     * one for items without a value in that field.
     */
    static TreeManager.Step step(int fieldIdx, String value) {
        TreeManager.Step step = new TreeManager.Step();
        step.fieldIdx = fieldIdx;
        step.value = value;
        step.empty = value == null;
        return step;
    }

    /** The nodes of the level below the path, of this class's books, as "label:count" ("-" the empty node). */
    static List<String> tree(int[] fields, List<TreeManager.Step> path, List<SearchFilter> quickFilters) {
        // A title condition on "tre " keeps the tree to the books of this class, so books made by
        // other test classes do not change the counts.
        AdvancedFilter books = new AdvancedFilter();
        AdvancedFilter.Condition condition = new AdvancedFilter.Condition();
        condition.fieldIdx = 150;
        condition.operator = 3;
        condition.value = "tre ";
        books.conditions.add(condition);

        List<String> nodes = new ArrayList<>();
        // The array holds one field per level and the path holds one step per level already
        // chosen, so the returned nodes belong to the level right after the path.
        for (TreeManager.Node node : TreeManager.getChildren(su, 51, fields, path, books, quickFilters))
            nodes.add((node.empty ? "-" : node.label) + ":" + node.count);
        return nodes;
    }

    @Test
    void theTreeCountsTheItemsPerValue() {
        // Genre: A and B have it, giving 2, and C and D have none, giving "-:2".
        assertEquals(List.of("Tre Genre:2", "-:2"), tree(new int[] {5}, List.of(), null));
        // Tags are counted per tag, so B is counted under both T1 and T2, while C, with no tag, is
        // the only empty one.
        assertEquals(List.of("Tre T1:2", "Tre T2:2", "-:1"), tree(new int[] {6}, List.of(), null));
        // Field 4 holds a date, and the tree groups it by year: two books in 2019, one in 2021,
        // and D without one.
        assertEquals(List.of("2019:2", "2021:1", "-:1"), tree(new int[] {4}, List.of(), null));
        assertEquals(List.of("Tre A:1", "Tre B:1"), tree(new int[] {4, 150}, List.of(step(4, "2019")), null));
        // A step with a null value follows the empty node, which here reaches only D.
        assertEquals(List.of("Tre D:1"), tree(new int[] {4, 150}, List.of(step(4, null)), null));
        // Following T2 lists its books by title, B and D.
        assertEquals(List.of("Tre B:1", "Tre D:1"), tree(new int[] {6, 150}, List.of(step(6, t2.getID())), null));
    }

    @Test
    void quickFiltersAndBadStepsOfTheTree() {
        SearchFilter tag = new SearchFilter();
        tag.setFieldIdx(6);
        tag.setValue(t2.getID());
        // The quick filter on T2 leaves B and D, and of these only B has the genre.
        assertEquals(List.of("Tre Genre:1", "-:1"), tree(new int[] {5}, List.of(), List.of(tag)));

        // A year step whose value is not a number is refused with an IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> tree(new int[] {4, 150}, List.of(step(4, "then")), null));
        // Field 0 cannot be used as a level.
        assertThrows(IllegalArgumentException.class, () -> tree(new int[] {0}, List.of(), null));
    }

    /** The numbers of the books by title. */
    static Map<String, Long> numbers() {
        Map<String, Long> numbers = new TreeMap<>();
        // Reads fields 0, 150 and 1 of every book, across all test classes; a title seen twice
        // keeps the last number read.
        for (DcObject dco : DcConfig.getInstance().getConnector().getItems(51, new int[] {0, 150, 1}))
            numbers.put((String) dco.getValue(150), (Long) dco.getValue(1));
        return numbers;
    }

    @Test
    void theBooksAreRenumbered() throws Exception {
        ToolsManager tools = ToolsManager.getInstance();
        DcModule books = DcModules.get(51);
        // With no numbering settings saved, renumbering throws the message key as its text.
        assertEquals("msgNoRenumbersFound", assertThrows(ToolsManager.ToolException.class,
                () -> tools.renumber(su, books, false, List.of(150))).getMessage());
        // A numbering whose last argument is 0 is refused; the value 10 used next spaces the
        // numbers 10 apart, as the checks below show.
        assertThrows(IllegalArgumentException.class,
                () -> tools.saveNumbering(su, books, List.of(new ToolSettings.Numbering(1, "Number", true, false, 0))));

        tools.saveNumbering(su, books, List.of(new ToolSettings.Numbering(1, "Number", true, false, 10)));
        // The finally block clears the numbering again, so later tests and new books get no
        // numbers.
        try {
            int count = DcConfig.getInstance().getConnector().getItems(51, new int[] {0}).size();
            // The first run numbers every book, so it returns their count; the second run changes
            // nothing and returns 0.
            assertEquals(count, tools.renumber(su, books, false, List.of(150)));
            assertEquals(0, tools.renumber(su, books, false, List.of(150)));
            Map<String, Long> numbers = numbers();
            TreeSet<Long> all = new TreeSet<>(numbers.values());
            // Numbers run from 10 to count times 10, one per book; with 12 books that is 10 up to
            // 120.
            assertEquals(List.of(10L, count * 10L), List.of(all.first(), all.last()));
            assertEquals(count, all.size());
            long a = numbers.get("Tre A");
            // Ordered by title, the Tre books follow one another, so each gets the next step of
            // 10.
            assertEquals(List.of(a + 10, a + 20, a + 30), List.of(numbers.get("Tre B"), numbers.get("Tre C"), numbers.get("Tre D")));

            // filling the gaps gives a book without a number the lowest free one
            DcObject dco = DcConfig.getInstance().getConnector().getItem(51, b.getID());
            dco.setValue(1, null);
            DcConfig.getInstance().getConnector().saveItem(dco);
            // With gap filling on, only the book without a number is numbered, and it takes the
            // lowest free number, which is its old one, A's number plus 10.
            assertEquals(1, tools.renumber(su, books, true, List.of(150)));
            assertEquals(Long.valueOf(a + 10), numbers().get("Tre B"));

            // and a new book takes the next number
            assertEquals(Long.valueOf(count * 10L + 10), book("Tre E", null, null, null, List.of(), null).getValue(1));
        } finally {
            tools.saveNumbering(su, books, List.of());
        }
    }
}
