/*
 * Keeps the configured units, each with its company and fleet names, in a local ConfigUnits table
 * and reads them back as a map keyed by Id. A full save clears the units cache in GeneralInfo.
 */
package data;

import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigUnits {
    private final static String __UNITS_TABLE = "ConfigUnits";

    private static final HashMap<String, String> __UNITS_TABLE_COLUMNS;
    static {
        __UNITS_TABLE_COLUMNS = new HashMap<>();
        __UNITS_TABLE_COLUMNS.put("Id", "INTEGER PRIMARY KEY");
        __UNITS_TABLE_COLUMNS.put("Nombre", "TEXT");
        __UNITS_TABLE_COLUMNS.put("idEmpresa", "INTEGER");
        __UNITS_TABLE_COLUMNS.put("Empresa", "TEXT");
        __UNITS_TABLE_COLUMNS.put("idFlotilla", "INTEGER");
        __UNITS_TABLE_COLUMNS.put("Flotilla", "TEXT");
    }

    /**
     * Clears GeneralInfo._UNITS only when every row saved; otherwise the cache is kept and the
     * failed rows are logged.
     */
    public static void _SaveConfigUnit(List<HashMap<String, Object>> itemsConfig) {
        List<Map<String, Object>> listaSinGuardar = EMLocalRequest._SaveV2(__UNITS_TABLE, itemsConfig,  __UNITS_TABLE_COLUMNS.keySet().toArray(new String[0]));
        if (listaSinGuardar == null)
            GeneralInfo._UNITS = null;
        else
            EMDebug._W(ConfigUnits.class.getName(),"unidades sin guardar: " + listaSinGuardar);
    }

    /**
     * Loads all columns, so each value holds the unit's name, company and fleet fields.
     */
    public static Map<Integer, Object> _LoadConfigV2() {
        List<Map<String, Object>> userConfig = null;
        if (EMLocalRequest._ExistTable(__UNITS_TABLE))
            userConfig = EMLocalRequest._Load(__UNITS_TABLE, "*", new String[0]);

        return GeneralInfo._ListToMap(userConfig, "Id");
    }

    /**
     * Removes all rows but keeps the table.
     */
    public static void _DeleteTable() {
        if (EMLocalRequest._ExistTable(__UNITS_TABLE))
            EMLocalRequest._Perform("DELETE FROM " + __UNITS_TABLE);
    }

    public static void _CreateTable() {
        EMLocalRequest._CreateTable(__UNITS_TABLE, __UNITS_TABLE_COLUMNS);
    }
}
