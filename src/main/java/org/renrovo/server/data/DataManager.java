/*
 * Looks up items in the database for the web API.
 */
package org.renrovo.server.data;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.renrovo.core.DcConfig;
import org.renrovo.core.modules.DcModule;
import org.renrovo.core.modules.DcModules;
import org.renrovo.core.objects.DcObject;
import org.renrovo.core.security.SecuredUser;
import org.renrovo.server.db.DatabaseManager;

public class DataManager {

    private static final DataManager instance = new DataManager();

    private DataManager() {}

    public static DataManager getInstance() {
        return instance;
    }

    /**
     * The item of the module whose name is the given text, in any case; null when there is none.
     */
    public DcObject getItemByDisplayValue(SecuredUser su, int moduleIdx, String value) {
        DcModule module = DcModules.get(moduleIdx);
        String column = module.getField(module.getNameFieldIdx()).getDatabaseFieldName();
        String sql = "SELECT ID FROM " + module.getTableName() + " WHERE UPPER(" + column + ") = UPPER(?)";
        try (PreparedStatement ps = DatabaseManager.getInstance().prepareStatement(sql)) {
            ps.setString(1, value);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? DcConfig.getInstance().getConnector().getItem(moduleIdx, rs.getString(1)) : null;
            }
        } catch (SQLException e) {
            throw new IllegalStateException("The item could not be looked up", e);
        }
    }
}
