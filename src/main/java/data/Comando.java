/*
 * Syncs the command catalogue from a web service into the local Comando table, fetching only
 * changes after a cached modification marker. Commands not in use are deleted locally and left out
 * of the save. _LoadCommands returns the stored rows keyed by IdRegistro, and _Clear drops the
 * cached marker so the next sync reads it again from the table.
 */
package data;

import android.content.Context;
import android.text.TextUtils;

import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Comando {
    /**
     * Cached modification marker; null means the next sync reads max(Modificacion) from the table.
     */
    private static String __MaxDate;
    private final static String __TABLE_NAME = "Comando";
    private static final HashMap<String, String> __TABLE_FIELDS;
    static {
        __TABLE_FIELDS = new HashMap<>();
        __TABLE_FIELDS.put("IdRegistro", "INTEGER PRIMARY KEY");
        __TABLE_FIELDS.put("IdComando", "INTEGER");
        __TABLE_FIELDS.put("Nombre",    "TEXT DEFAULT NULL");
        __TABLE_FIELDS.put("Categoria", "TEXT DEFAULT NULL");
        __TABLE_FIELDS.put("Modificacion", "TEXT DEFAULT NULL");
        __TABLE_FIELDS.put("EnUso", "INTEGER");
    }

    public static List<Map<String, Object>> _ObtenerComandos(Context context) {
        HashMap<String, Object> user = GeneralInfo._GetUserInfo(context);
        if (user == null)
            return null;
        
        if (__MaxDate == null) {
            // The table's latest Modificacion becomes the marker; it stays null when the load
            // returns null.
            List<Map<String, Object>> result = EMLocalRequest._Load(__TABLE_NAME, "", new String[] { "max(Modificacion) as fecha" });
            if (result != null)
                __MaxDate = (String)result.get(0).get("fecha");
        }

        // PARAMETROS
        Map<String, Object> params = new HashMap<>();
        params.put("Modificacion", __MaxDate);
        params.put("IdUsuario",  Integer.parseInt((String) user.get("IdUsuario")));
        params.put("Token", user.get("Token"));

        EMDebug._I(Comando.class.getName(), "***params-ObtenerComandos -> " + params);

        final List<String> ids = new ArrayList<>();
        final List<Map<String, Object>> itemsInvalid = new ArrayList<>();
        return (List<Map<String, Object>>) new EMNetJsonRequest<>("https://rest.movil.example/AlertasApi/MMovilJS/Comando/ObtenerComandos")
            ._OnItemParsed((item, level) -> {
                // Level-3 records whose EnUso is not "1" are queued both for deletion and for
                // removal from the save list.
                if (level == 3) {
                    String enUso = (String)item.get("EnUso");
                    if (!enUso.equals("1")) {
                        ids.add((String)item.get("IdRegistro"));
                        itemsInvalid.add(item);
                    }
                }
            })
            ._DoInBackground((result, mime, identifier, error) -> {
                EMDebug._I(Comando.class.getName(), "***result-ObtenerComandos -> " + result);
                if (result == null)
                    return null;

                // Resultado below 1 or missing Datos returns null before anything is deleted or
                // saved.
                int resultado = Integer.parseInt((String) result.get("Resultado"));
                if (resultado < 1)
                    return null;

                List<Map<String, Object>> listaEventos = (List<Map<String, Object>>) result.get("Datos");
                if (listaEventos == null)
                    return null;

                // Ids are quoted with single quotes doubled, so ids 4 and 9 give "IN ('4','9')". A
                // failed delete returns null before saving and leaves __MaxDate unchanged.
                if (ids.size() > 0) {
                    List<String> quotedIds = new ArrayList<>();
                    for (String id : ids)
                        quotedIds.add(id == null ? "NULL" : "'" + id.replace("'", "''") + "'");
                    String sIds = TextUtils.join(",", quotedIds);
                    String deleteQuery = "DELETE FROM " + __TABLE_NAME + " WHERE IdRegistro IN (" + sIds + ")";
                    boolean success = EMLocalRequest._Perform(deleteQuery);
                    if (!success)
                        return null;
                }

                // Eliminar items que no estan en uso
                listaEventos.removeAll(itemsInvalid);
                String newDate = (String) result.get("Modificacion");
                if (listaEventos.size() > 0) {
                    // Only the first row gets the new Modificacion; that is enough for
                    // max(Modificacion) to yield it when the marker is later reloaded from the
                    // table.
                    Map<String, Object> item = listaEventos.get(0);
                    item.put("Modificacion", newDate);

                    List<Map<String, Object>> listaSinGuardar = EMLocalRequest._UpdateAndSaveV2(__TABLE_NAME, "IdRegistro", listaEventos, __TABLE_FIELDS.keySet().toArray(new String[0]));

                    // The marker advances only when every row saved.
                    if (listaSinGuardar == null)
                        __MaxDate = newDate;
                    else
                        EMDebug._W(Comando.class.getName(), String.format("Error al insertar/actualizar datos -> %s", listaSinGuardar));
                } else if (ids.size() > 0){
                    String escapedDate = newDate == null ? "NULL" : "'" + newDate.replace("'", "''") + "'";
                    EMLocalRequest._Perform(String.format("UPDATE %s SET Modificacion=%s", __TABLE_NAME, escapedDate));
                    __MaxDate = newDate;
                }

                // Clears the shared commands cache in GeneralInfo after a non-empty save attempt.
                if (listaEventos.size() > 0)
                    GeneralInfo._COMMANDS = null;

                return listaEventos;
            })
            ._SetDefaultResult(new ArrayList<Map<String, Object>>())
            ._SetBackgound(false)
            ._Build(params);
    }

    /**
     * All rows keyed by IdRegistro; a missing table passes null to _ListToMap.
     */
    public static Map<Integer, Object> _LoadCommands() {
        List<Map<String, Object>> lista = null;

        if (EMLocalRequest._ExistTable(__TABLE_NAME))
            lista = EMLocalRequest._Load(__TABLE_NAME, "*", new String[0]);

        return GeneralInfo._ListToMap(lista, "IdRegistro");
    }

    public static void _CreateTable() {
        EMLocalRequest._CreateTable(__TABLE_NAME, __TABLE_FIELDS);
    }

    public static void _Clear() {
        __MaxDate = null;
    }
}
