/*
 * The settings of a module's tools: the numbering of its number fields, the fields to sort on
 * when numbering, and the title or name rewriter.
 */
package org.renrovo.server.web.api.model;

import java.util.ArrayList;
import java.util.List;

public class ToolSettings {

    public List<Numbering> numbering = new ArrayList<>();
    public List<SortField> sortFields = new ArrayList<>();
    public Rewriter rewriter;

    public static class Numbering {
        public int fieldIdx;
        public String label;
        public boolean enabled;
        public boolean fillGaps;
        public int step;

        public Numbering() {}

        public Numbering(int fieldIdx, String label, boolean enabled, boolean fillGaps, int step) {
            this.fieldIdx = fieldIdx;
            this.label = label;
            this.enabled = enabled;
            this.fillGaps = fillGaps;
            this.step = step;
        }
    }

    public static class SortField {
        public int fieldIdx;
        public String label;

        public SortField(int fieldIdx, String label) {
            this.fieldIdx = fieldIdx;
            this.label = label;
        }
    }

    /**
     * type is "title" or "name".
     */
    public static class Rewriter {
        public String type;
        public boolean enabled;
        public int nameOrder;
        public String wordList;
    }
}
