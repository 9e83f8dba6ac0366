package au.lorronia;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import au.quatetia.EMDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's local SQLite store. Rows are read back with every value as a String.
 */
public class EMLocalRequest {

    private static final String __DATABASE = "EMLocalRequest.db";
    private static SQLiteDatabase __db;

    public static synchronized void _Setup(Context context) {
        String path = context.getDatabasePath(__DATABASE).getPath();
        if (__db != null && __db.isOpen() && path.equals(__db.getPath())) return;
        if (__db != null) __db.close();
        __db = context.openOrCreateDatabase(__DATABASE, Context.MODE_PRIVATE, null);
    }

    /**
     * Drops the given tables, every table when tables is null.
     */
    public static void _Clear(String[] tables) {
        if (tables == null) {
            List<Map<String, Object>> rows = _Load("sqlite_master", "name", new String[0], "WHERE type='table' AND name NOT IN ('android_metadata', 'sqlite_sequence')");
            tables = new String[rows == null ? 0 : rows.size()];
            for (int i = 0; i < tables.length; i++)
                tables[i] = (String) rows.get(i).get("name");
        }
        for (String table : tables)
            _Perform("DROP TABLE IF EXISTS " + table);
    }

    public static boolean _CreateTable(String table, Map<String, String> columns) {
        List<String> definitions = new ArrayList<>();
        for (Map.Entry<String, String> column : columns.entrySet())
            definitions.add(column.getKey() + " " + column.getValue());
        return _Perform("CREATE TABLE IF NOT EXISTS " + table + " (" + TextUtils.join(", ", definitions) + ")");
    }

    public static boolean _ExistTable(String table) {
        try (Cursor cursor = __db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return cursor.getCount() > 0;
        }
    }

    public static boolean _Perform(String sql) {
        try {
            __db.execSQL(sql);
            return true;
        } catch (Exception e) {
            EMDebug._W(EMLocalRequest.class.getName(), sql + " => " + e.getMessage());
            return false;
        }
    }

    public static <T extends Map<String, Object>> List<T> _Load(String table, String columns, String[] extraColumns) {
        return _Load(table, columns, extraColumns, "");
    }

    /**
     * Selects the columns and the extra columns (expressions with their alias) of the table, with
     * the where clause as given. Null when there are no rows or no such table.
     */
    @SuppressWarnings("unchecked")
    public static <T extends Map<String, Object>> List<T> _Load(String table, String columns, String[] extraColumns, String where) {
        List<String> select = new ArrayList<>();
        if (columns != null && !columns.equals("")) select.add(columns);
        for (String extra : extraColumns) select.add(extra);

        List<HashMap<String, Object>> rows = new ArrayList<>();
        try (Cursor cursor = __db.rawQuery("SELECT " + TextUtils.join(", ", select) + " FROM " + table + " " + where, null)) {
            while (cursor.moveToNext()) {
                HashMap<String, Object> row = new HashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++)
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                rows.add(row);
            }
        } catch (Exception e) {
            EMDebug._W(EMLocalRequest.class.getName(), "_Load " + table + " => " + e.getMessage());
            return null;
        }
        return rows.size() > 0 ? (List<T>) (List<?>) rows : null;
    }

    /**
     * Inserts each item; the items not stored, or null when all were.
     */
    public static List<Map<String, Object>> _SaveV2(String table, List<? extends Map<String, Object>> items, String[] columns) {
        List<Map<String, Object>> notSaved = new ArrayList<>();
        for (Map<String, Object> item : items)
            if (__db.insert(table, null, ToValues(item, columns)) == -1) notSaved.add(item);
        return notSaved.size() > 0 ? notSaved : null;
    }

    /**
     * Updates the row of each item by its key; the items that match no row, or null when all did.
     */
    public static List<Map<String, Object>> _Update(String table, String key, List<? extends Map<String, Object>> items, String[] columns) {
        List<Map<String, Object>> notUpdated = new ArrayList<>();
        for (Map<String, Object> item : items)
            if (!Update(table, key, item, columns)) notUpdated.add(item);
        return notUpdated.size() > 0 ? notUpdated : null;
    }

    /**
     * Updates the row of each item by its key, or inserts it when there is none; the items not
     * stored, or null when all were.
     */
    public static List<Map<String, Object>> _UpdateAndSaveV2(String table, String key, List<? extends Map<String, Object>> items, String[] columns) {
        List<Map<String, Object>> notSaved = new ArrayList<>();
        for (Map<String, Object> item : items)
            if (!Update(table, key, item, columns) && __db.insert(table, null, ToValues(item, columns)) == -1)
                notSaved.add(item);
        return notSaved.size() > 0 ? notSaved : null;
    }

    private static boolean Update(String table, String key, Map<String, Object> item, String[] columns) {
        try {
            return __db.update(table, ToValues(item, columns), key + "=?", new String[]{String.valueOf(item.get(key))}) > 0;
        } catch (Exception e) {
            EMDebug._W(EMLocalRequest.class.getName(), "update " + table + " => " + e.getMessage());
            return false;
        }
    }

    /** Only the item's keys among the columns are written. */
    private static ContentValues ToValues(Map<String, Object> item, String[] columns) {
        ContentValues values = new ContentValues();
        for (String column : columns) {
            if (!item.containsKey(column)) continue;
            Object value = item.get(column);
            if (value instanceof Boolean) values.put(column, (Boolean) value);
            else values.put(column, value == null ? null : String.valueOf(value));
        }
        return values;
    }
}
