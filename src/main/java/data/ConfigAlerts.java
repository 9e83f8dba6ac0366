/*
 * Keeps the user's alert configuration in a local ConfigAlerts table and reads it back as a map
 * keyed by Id; _DeleteTable empties the rows while keeping the table.
 */
package data;

import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigAlerts {
    private final static String __CONFIG_ALERTS_TABLE = "ConfigAlerts";

    private static final HashMap<String, String> __CONFIG_ALERTS_TABLE_COLUMNS;
    static {
        __CONFIG_ALERTS_TABLE_COLUMNS = new HashMap<>();
        __CONFIG_ALERTS_TABLE_COLUMNS.put("Id", "INTEGER PRIMARY KEY");
        __CONFIG_ALERTS_TABLE_COLUMNS.put("Nombre", "TEXT");
        __CONFIG_ALERTS_TABLE_COLUMNS.put("Empresa", "TEXT");
    }

    /**
     * Rows that fail to save are only logged.
     */
    public static void _SaveConfigAlert(List<HashMap<String, Object>> itemsConfig) {
        List<Map<String, Object>> listaSinGuardar = EMLocalRequest._SaveV2(__CONFIG_ALERTS_TABLE, itemsConfig,  __CONFIG_ALERTS_TABLE_COLUMNS.keySet().toArray(new String[0]));
        if (listaSinGuardar != null)
            EMDebug._W(ConfigAlerts.class.getName(),"configuración sin guardar: " + listaSinGuardar);
    }

    /**
     * Loads only the Id column, so each map value carries just its Id. A missing table passes null
     * to _ListToMap.
     */
    public static Map<Integer, Object> _LoadConfigV2() {
        List<Map<String, Object>> userConfig = null;
        if (EMLocalRequest._ExistTable(__CONFIG_ALERTS_TABLE))
            userConfig = EMLocalRequest._Load(__CONFIG_ALERTS_TABLE, "Id", new String[0]);

        return GeneralInfo._ListToMap(userConfig, "Id");
    }

    /**
     * Removes all rows but keeps the table, so later saves need no _CreateTable.
     */
    public static void _DeleteTable() {
        if (EMLocalRequest._ExistTable(__CONFIG_ALERTS_TABLE))
            EMLocalRequest._Perform("DELETE FROM " + __CONFIG_ALERTS_TABLE);
    }

    public static void _CreateTable() {
        EMLocalRequest._CreateTable(__CONFIG_ALERTS_TABLE, __CONFIG_ALERTS_TABLE_COLUMNS);
    }
}
