/*
 * The fields of a generic report: those that can be chosen, the chosen ones, the defaults, the
 * most that can be chosen (0: no limit), the further field sets of the report, its color and
 * number of pictures.
 */
package org.renrovo.server.web.api.model;

import java.util.List;

/**
 * Fixed once built: every field is final and set only by the constructor, and the lists are kept
 * as passed in, not copied.
 */
public class ReportFields {

    public static class Field {

        private final int index;
        private final String label;
        private final boolean longText;

        public Field(int index, String label, boolean longText) {
            this.index = index;
            this.label = label;
            this.longText = longText;
        }

        public int getIndex() { return index; }
        public String getLabel() { return label; }
        public boolean isLongText() { return longText; }
    }

    /**
     * Inside ReportFields the simple name Set means this class, so code here that wants
     * java.util.Set has to write the full name.
     */
    public static class Set {

        private final String name;
        private final String label;

        public Set(String name, String label) {
            this.name = name;
            this.label = label;
        }

        public String getName() { return name; }
        public String getLabel() { return label; }
    }

    private final List<Field> available;
    /**
     * The chosen fields and the defaults are plain integers rather than Field objects, and neither
     * list is checked against available or against max.
     */
    private final List<Integer> selected;
    private final List<Integer> defaults;
    private final int max;
    private final List<Set> sets;
    private final String color;
    private final int pictures;

    public ReportFields(List<Field> available, List<Integer> selected, List<Integer> defaults, int max, List<Set> sets,
                        String color, int pictures) {
        this.available = available;
        this.selected = selected;
        this.defaults = defaults;
        this.max = max;
        this.sets = sets;
        this.color = color;
        this.pictures = pictures;
    }

    /**
     * The getters hand out the held lists, so a change made through one of them shows in this
     * object too.
     */
    public List<Field> getAvailable() { return available; }
    public List<Integer> getSelected() { return selected; }
    public List<Integer> getDefaults() { return defaults; }
    public int getMax() { return max; }
    public List<Set> getSets() { return sets; }
    public String getColor() { return color; }
    public int getPictures() { return pictures; }
}
