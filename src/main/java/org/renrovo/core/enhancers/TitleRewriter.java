/*
 * Moves a leading article of a title to its end: with the word "the" in the list,
 * "The Matrix" becomes "Matrix, The".
 */
package org.renrovo.core.enhancers;

import org.renrovo.core.modules.DcModule;
import org.renrovo.core.objects.DcField;

public class TitleRewriter implements IValueEnhancer {

    private final boolean enabled;
    private final String wordList;

    public TitleRewriter(boolean enabled, String wordList) {
        this.enabled = enabled;
        this.wordList = wordList;
    }

    /**
     * The title field of a module: its name field.
     */
    public static int getField(DcModule module) {
        return module.getNameFieldIdx();
    }

    public String getWordList() { return wordList; }

    @Override
    public int getIndex() { return 1; }

    @Override
    public boolean isEnabled() { return enabled; }

    @Override
    public Object apply(DcField field, Object value) {
        if (value == null)
            return null;

        String title = value.toString().trim();
        for (String word : wordList.split(",")) {
            word = word.trim();
            if (!word.isEmpty() && title.length() > word.length() + 1 && title.substring(0, word.length() + 1).equalsIgnoreCase(word + " "))
                return title.substring(word.length() + 1).trim() + ", " + title.substring(0, word.length());
        }
        return title;
    }

    @Override
    public String toSetting() {
        return enabled + "," + wordList;
    }
}
