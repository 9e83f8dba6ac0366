/*
 * Stores per-company settings in a local table keyed by idEmpresa and reads back only the rows
 * whose activo flag is 1. The column map is the single definition used both to create the table
 * and to name the columns passed when saving. Loading returns null, not an empty map, when the
 * table does not exist or holds no active rows. _UpdateActiveCompany marks every row inactive, so
 * _LoadConfig returns null until rows are saved again with activo set.
 */
package data;

import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigUnitsCompany
{
    private static final String __UNITS_COMPANY_TABLE = ConfigUnitsCompany.class.getSimpleName() + "_2";
    /**
     * Maps each column name to its SQL type and default; being a HashMap, the column order is not
     * fixed.
     */
    private static final HashMap<String, String> __UNITS_COMPANY_TABLE_COLUMNS = new HashMap<String, String>();

    static
    {
        __UNITS_COMPANY_TABLE_COLUMNS.put("idEmpresa", "INTEGER PRIMARY KEY");
        __UNITS_COMPANY_TABLE_COLUMNS.put("maxDate", "TEXT DEFAULT ''");
        __UNITS_COMPANY_TABLE_COLUMNS.put("maxDateDirect", "TEXT DEFAULT ''");
        __UNITS_COMPANY_TABLE_COLUMNS.put("idMax", "INTEGER DEFAULT 0");
        __UNITS_COMPANY_TABLE_COLUMNS.put("idMin", "INTEGER DEFAULT 0");
        __UNITS_COMPANY_TABLE_COLUMNS.put("activo", "BOOLEAN DEFAULT 1");
    }


    public static void _UpdateAndSaveConfig(final List<Map<String, Object>> unities) {
        final List<?> nonSaved = EMLocalRequest._UpdateAndSaveV2(__UNITS_COMPANY_TABLE, "idEmpresa", unities,
                __UNITS_COMPANY_TABLE_COLUMNS.keySet().toArray(new String[0]));

        // Rows the save reports as not stored are only logged, not retried or thrown.
        if (nonSaved != null) EMDebug._W(ConfigUnits.class.getName(), "registro sin guardar: " + nonSaved);
    }


    public static Map<Integer, Object> _LoadConfig() {
        String       where = String.format("WHERE activo=%s",  1);
        List<HashMap<String, Object>> datos = null;

        if (EMLocalRequest._ExistTable(__UNITS_COMPANY_TABLE))
            datos = EMLocalRequest._Load(__UNITS_COMPANY_TABLE,"*",  new String[0], where);

        return GeneralInfo._ListToMap(datos, "idEmpresa");
    }


    public static void _UpdateActiveCompany() {
        // No WHERE clause, so every company row is deactivated.
        final String sql = String.format("UPDATE %s SET activo=0", __UNITS_COMPANY_TABLE);
        EMLocalRequest._Perform(sql);
    }


    public static void _CreateTable() {
        EMLocalRequest._CreateTable(__UNITS_COMPANY_TABLE, __UNITS_COMPANY_TABLE_COLUMNS);
    }
}
