/*
 * A book web site that the clients search for the books module (51), at the address of its
 * setting, for at most the number of books of its other setting.
 */
package org.renrovo.core.services.servers;

import java.util.Collection;
import java.util.List;

import org.renrovo.core.services.plugin.IServer;
import org.renrovo.core.settings.DcSettings;
import org.renrovo.core.settings.Setting;

public class BookSearchServer implements IServer {

    public static final String ADDRESS = "online_search_book_address";
    public static final String MAXIMUM = "online_search_book_maximum";

    @Override
    public String getName() {
        return "Book search";
    }

    @Override
    public Collection<Setting> getSettings() {
        return List.of(
            new Setting(DcSettings.getSettings(), 0, ADDRESS, 1, "lblBookSearchAddress", "tpBookSearchAddress", true, true, 0, 0),
            new Setting(DcSettings.getSettings(), 1, MAXIMUM, 4, "lblBookSearchMaximum", "tpBookSearchMaximum", true, true, 1, 100));
    }
}
