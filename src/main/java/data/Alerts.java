/*
 * Downloads alerts per company from two web services and keeps them in one local SQL table keyed
 * by IdRegistro, then reads, marks or deletes single rows of it. _GetAlertsV2 checks the user,
 * units and companies, then for each company calls _GetAlerts (general alerts) and/or
 * _GetSecurityAlerts (security alerts). Each builds a JSON request whose per-item hook filters and
 * reshapes records into nuevos and editados, and a background step saves those lists and persists
 * the company's progress marker through UpdateMaxDate. The two sources share the table, but
 * IdRegistro gets a different prefix per source so their rows never collide.
 */
package data;

import android.content.Context;

import au.lorronia.EMDataRequest;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Alerts {
    /**
     * Endpoint for general alerts; _GetAlerts sends idUsuario, idEmpresa, FechaMax and LastId to
     * it.
     */
    private static final String __WS_ALERTS = "https://services.example/ServiciosMovilJs/svc_Alertas.svc/GetNewAlertsV2_5k";
    /**
     * Endpoint for security alerts; its response is read for Resultado, Datos and Modificacion in
     * _GetSecurityAlerts.
     */
    private static final String __WS_SECURITY_ALERTS = "https://rest.movil.example/AlertasApi/MMovilJS/Alerta/ObtenerAlertas";
    /**
     * Both alert kinds share this one table, named from the class's simple name plus "_2".
     */
    private static final String __ALERTS_TABLE = Alerts.class.getSimpleName() + "_2";

    /**
     * Column name to SQL type. The key set also serves as the column list for every save and
     * update call, so table creation and writes use the same columns.
     */
    private static final HashMap<String, String> __ALERTS_TABLE_COLUMNS;
    static {
        __ALERTS_TABLE_COLUMNS = new HashMap<>();
        // Built as "<Tipo>_<id>": general alert Id 57 becomes "1_57" and security IdAlerta 57
        // becomes "2_57", so equal numeric ids from the two services stay separate rows.
        __ALERTS_TABLE_COLUMNS.put("IdRegistro", "TEXT PRIMARY KEY");
        __ALERTS_TABLE_COLUMNS.put("Tipo", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("IdAlerta", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("IdEmpresa", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("Idlinker", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("Comando", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("IdUnidad", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("IdFlotilla", "INTEGER");
        // Holds 1 or 2; _LoadAlerts filters on it and _UpdateStatusAlert sets it to 2.
        __ALERTS_TABLE_COLUMNS.put("Respuesta", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("Vigencia", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("UsuarioRespondio", "TEXT");
        __ALERTS_TABLE_COLUMNS.put("Estado", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("Categoria", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("Fecha", "TEXT");
        __ALERTS_TABLE_COLUMNS.put("Aplicacion", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("Latitud", "REAL");
        __ALERTS_TABLE_COLUMNS.put("Longitud", "REAL");
        __ALERTS_TABLE_COLUMNS.put("IdSitio", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("DistanciaSitio", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("IdMunicipio", "INTEGER");
        __ALERTS_TABLE_COLUMNS.put("Ubicacion", "TEXT");
        __ALERTS_TABLE_COLUMNS.put("Registro", "TEXT");
        __ALERTS_TABLE_COLUMNS.put("Title", "TEXT");
        __ALERTS_TABLE_COLUMNS.put("Message", "TEXT");
        __ALERTS_TABLE_COLUMNS.put("LastModification", "TEXT");
    }

    /**
     * Tags written into Tipo and used as the IdRegistro prefix: 1 for general alerts, 2 for
     * security alerts.
     */
    public static Integer _TIPO_PRINCIPAL = 1;
    public static Integer _TIPO_DIRECTO = 2;

    /**
     * Returns null when there is no user, the unit map is empty or there is no company map.
     * Without a callback the requests run in the foreground and their lists are merged into the
     * result. With a callback each request reports to it, and the returned list stays empty.
     */
    public static List<Map<String, Object>> _GetAlertsV2(Context context, int requestType, final EMDataRequest.EMIRequestResultHandler<List<Map<String, Object>>> callback) {
        HashMap<String, Object> user = GeneralInfo._GetUserInfo(context);
        if (user == null)
            return null;

        Map<Integer, Object> units = GeneralInfo._GetUnits();
        if (units.size() == 0)
            return null;

        Map<Integer, Object> company = GeneralInfo._GetCompany();
        if (company == null)
            return null;

        // General alerts are fetched only when at least one alert is configured, because
        // _GetAlerts keeps only items whose AlertID is in that configuration; with none, every
        // item would be dropped.
        boolean obtenerComunes = ((requestType == GeneralInfo._ALERTA_TODOS || requestType == GeneralInfo._ALERTA_PRINCIPAL) && GeneralInfo._GetConfigAlert().size() > 0);
        boolean obtenerSeguridad = (requestType == GeneralInfo._ALERTA_TODOS || requestType == GeneralInfo._ALERTA_SEGURIDAD);

        final List<Map<String, Object>> result = new ArrayList<>();
        
        Integer[] keys = company.keySet().toArray(new Integer[0]);
        for (Integer key : keys) {
            Map<String, Object> itemEmpresa = (Map<String, Object>) company.get(key);
            // A null company entry ends the loop at once, returning whatever earlier companies
            // produced.
            if (itemEmpresa == null)
                return result;

            if (obtenerComunes) {
                final List<Map<String, Object>> resultList = _GetAlerts(user, itemEmpresa, callback);
                // With a callback the data goes to the callback, so only foreground results are
                // merged here.
                if (callback == null) {
                    result.addAll(resultList);
                }
            }

            if (obtenerSeguridad) {
                final List<Map<String, Object>> resultList = _GetSecurityAlerts(user, itemEmpresa, callback);
                if (callback == null) {
                    result.addAll(resultList);
                }
            }
        }

        return result;
    }

    public static List<Map<String, Object>> _GetAlerts(HashMap<String, Object> user, final Map<String, Object> itemEmpresa, final EMDataRequest.EMIRequestResultHandler<List<Map<String, Object>>> callback) {
        // A callback switches the request to background mode; _GetAlertsV2 merges the returned
        // list only when there is none.
        boolean backgound = callback != null;

        //Obtiene la fecha maxima que sirve para pedir al webservice solo los registros que sean mayores a esa fecha
        String maxDate = (String) itemEmpresa.get("maxDate");
        // A missing or empty stored maxDate sends FechaMax as null; otherwise the stored string is
        // converted by _ParseServiceDate before sending.
        final String parsedMaxDate = (maxDate == null || maxDate.equals("")) ? null : GeneralInfo._ParseServiceDate(maxDate);

        // PARAMETROS requerido por el web service
        Map<String, Object> params = new HashMap<>();
        params.put("idUsuario", Integer.parseInt((String) user.get("IdUsuario")));
        params.put("idEmpresa",  Integer.parseInt((String) itemEmpresa.get("idEmpresa")));
        params.put("FechaMax", parsedMaxDate);
        params.put("LastId", 0);
        EMDebug._I(Alerts.class.getName(), "***params-_GetAlerts => " + params);

        //Listas:  toda las alertas nuevas, editadas, y todas las obtenidas en general
        final List<Map<String, Object>> nuevos = new ArrayList<>();
        final List<Map<String, Object>> editados = new ArrayList<>();
        final List<Map<String, Object>> listaAlertas = new ArrayList<>();

        // Snapshots of known units and configured alerts, taken once before the request and used
        // to filter every parsed item.
        final Map<Integer, Object> unidades = GeneralInfo._GetUnits();
        final Map<Integer, Object> alertasConfig = GeneralInfo._GetConfigAlert();
        // Starts at the stored date and follows the newest date seen in the response.
        final Date[] fechaMaxima = {(maxDate == null || maxDate.equals("")) ? null : GeneralInfo._ParseDate(maxDate)};
        return new EMNetJsonRequest<List<Map<String, Object>>>(__WS_ALERTS)
            ._OnItemParsed((item, level) -> {
                // Only nodes at parse level 3 are treated as alert records; other levels are
                // ignored.
                if (level == 3) {
                    String date = (String) item.get("LastModification");
                    Date currentDate = GeneralInfo._ParseDate(date);

                    //Obtiene la ultima fecha (fecha maxima) que sirve de filtro para las proximas peticiones
                    if (currentDate != null && (fechaMaxima[0] == null || currentDate.getTime() > fechaMaxima[0].getTime())) {
                        // Only a strictly newer parsable date replaces the maximum. With a stored
                        // 10:00 and items at 09:00 and 11:00, maxDate becomes the 11:00 string.
                        // That raw string is kept on itemEmpresa together with edit=true.
                        fechaMaxima[0] = currentDate;
                        itemEmpresa.put("maxDate", date);
                        itemEmpresa.put("edit", true);
                    }

                    // UnitID, AlertID, Status and Id must be numeric strings; parseInt throws
                    // otherwise.
                    int idUnidad = Integer.parseInt((String) item.get("UnitID"));
                    int idAlerta = Integer.parseInt((String) item.get("AlertID"));

                    //Verifica que exista la unidad y alerta
                    if (unidades.containsKey(idUnidad) && alertasConfig.containsKey(idAlerta)) {
                        // Status 1 gives Respuesta 1 and the item goes to nuevos; any other status
                        // gives Respuesta 2 and the item goes to editados.
                        int idErro = Integer.parseInt((String) item.get("Status"));
                        int id = Integer.parseInt((String) item.get("Id"));
                        item.put("IdRegistro", _TIPO_PRINCIPAL + "_" + id);
                        item.put("Tipo", _TIPO_PRINCIPAL);
                        // Copies service field names onto table columns: AlertID to Comando,
                        // UnitID to IdUnidad, Date to Fecha.
                        item.put("Comando", item.get("AlertID"));
                        item.put("IdUnidad", item.get("UnitID"));
                        item.put("Respuesta", (idErro == 1) ? 1 : 2);
                        item.put("Fecha", item.get("Date"));

                        if (idErro == 1)
                            nuevos.add(item);
                        else
                            editados.add(item);

                        listaAlertas.add(item);
                    } else {
                        // Filtered items are logged and dropped. The max-date step above has
                        // already run for them, so they still advance maxDate.
                        EMDebug._W(Alerts.class.getName(), "***ExisteUnidad: " + unidades.containsKey(idUnidad) + " - ExisteAlerta: " + alertasConfig.containsKey(idAlerta) + " - item => " + item);
                    }
                }
            })
            ._DoInBackground((result, mime, identifier, error) -> {
                // Runs after parsing; a null response returns null and nothing is saved.
                EMDebug._I(Alerts.class.getName(), "***result-_GetAlerts => " + result);
                if (result == null)
                    return null;

                //Guarda los nuevos
                if (nuevos.size() > 0) {
                    // New rows go through _UpdateAndSaveV2 keyed by IdRegistro, while edited rows
                    // only go through _Update. A non-null return lists rows that failed, which are
                    // only logged.
                    List<Map<String, Object>> alertasSinGuardar = EMLocalRequest._UpdateAndSaveV2(__ALERTS_TABLE, "IdRegistro", nuevos, __ALERTS_TABLE_COLUMNS.keySet().toArray(new String[0]));

                    if (alertasSinGuardar != null)
                        EMDebug._W(Alerts.class.getName(), "alertas sin guardar: " + alertasSinGuardar);
                }

                //Actualiza los editados
                if (editados.size() > 0) {
                    List<Map<String, Object>> alertasSinActualizar = EMLocalRequest._Update(__ALERTS_TABLE, "IdRegistro", editados, __ALERTS_TABLE_COLUMNS.keySet().toArray(new String[0]));

                    if (alertasSinActualizar != null)
                        EMDebug._W(Alerts.class.getName(), "alertas sin actualizar: " + alertasSinActualizar);
                }

                //Actualiza nueva fecha maxima si existen alertas nuevas o editadas
                if (nuevos.size() > 0 || editados.size() > 0)
                    UpdateMaxDate(itemEmpresa);

                // Kept items of both states, in parse order.
                return listaAlertas;
            })
            ._SetDefaultResult(new ArrayList<Map<String, Object>>())
            ._SetCallback(callback)
            ._SetBackgound(backgound)
            ._Build(params);
    }

    /**
     * Wraps the one company map, which carries maxDate and maxDateDirect, in a list for
     * ConfigUnitsCompany._UpdateAndSaveConfig.
     */
    private static void UpdateMaxDate(Map<String, Object> itemEmpresa) {
        List<Map<String, Object>> companies = new ArrayList<>();
        companies.add(itemEmpresa);
        ConfigUnitsCompany._UpdateAndSaveConfig(companies);
    }

    /**
     * Same flow as _GetAlerts, with three differences: items are filtered by known command instead
     * of configured alert, title and message text are built here, and the next marker comes from
     * the response's Modificacion instead of item dates.
     */
    public static List<Map<String, Object>> _GetSecurityAlerts(HashMap<String, Object> user, final Map<String, Object> itemEmpresa, final EMDataRequest.EMIRequestResultHandler<List<Map<String, Object>>> callback) {
        boolean backgound = callback != null;
        // Kept apart from maxDate so each service tracks its own progress.
        String maxDate = (String) itemEmpresa.get("maxDateDirect");

        // PARAMETROS requerido por el web service
        Map<String, Object> params = new HashMap<>();
        params.put("IdEmpresa",  Integer.parseInt((String) itemEmpresa.get("idEmpresa")));
        params.put("IdUsuario", Integer.parseInt((String) user.get("IdUsuario")));
        params.put("Token", user.get("Token"));
        // An empty marker is sent as null; unlike FechaMax, the string is passed as stored.
        params.put("Modificacion", maxDate.equals("") ? null : maxDate);

        EMDebug._I(Alerts.class.getName(), "***params-_GetSecurityAlerts => " + params);

        // Listas:  toda las alertas nuevas, editadas, y todas las obtenidas en general
        final List<Map<String, Object>> nuevos = new ArrayList<>();
        final List<Map<String, Object>> editados = new ArrayList<>();
        final List<Map<String, Object>> listaAlertas = new ArrayList<>();
        final Map<Integer, Object> unidades = GeneralInfo._GetUnits();
        final Map<Integer, Object> comandos = GeneralInfo._GetCommands();
        return new EMNetJsonRequest<List<Map<String, Object>>>(__WS_SECURITY_ALERTS)
            ._OnItemParsed((item, level) -> {
                if (level != 3)
                    return;

                int idAlerta = Integer.parseInt((String) item.get("IdAlerta"));
                int idComando = Integer.parseInt((String)item.get("Comando"));
                int idUnidad = Integer.parseInt((String)item.get("IdUnidad"));
                // Kept only when both the unit and the command exist locally.
                if (unidades.containsKey(idUnidad) && comandos.containsKey(idComando)) {
                    String fecha = (String) item.get("Fecha");
                    String ubicacion = (String) item.get("Ubicacion");
                    item.put("IdRegistro", _TIPO_DIRECTO + "_" + idAlerta);
                    item.put("Tipo", _TIPO_DIRECTO);

                    Map<String, Object> mapComando = (Map<String, Object>) comandos.get(idComando);
                    // "Desconocido" covers a key present in the map with a null value.
                    String nombreComando = mapComando != null ? (String)mapComando.get("Nombre") : "Desconocido";

                    Map<String, Object> mapUnidad = (Map<String, Object>) unidades.get(idUnidad);
                    String nombreUnidad = mapUnidad != null ? (String)mapUnidad.get("Nombre") : "Desconocido";

                    String nombreFlotilla = mapUnidad != null ? (String)mapUnidad.get("Flotilla") : "Desconocido";

                    String title = String.format("Unidad %s, Alerta de seguridad: %s", nombreUnidad, nombreComando );
                    // The date is shown converted to local time, followed by the raw Ubicacion
                    // text.
                    String text = String.format("La unidad \"%s\" asignada a la flotilla \"%s\" registró %s desde a la(s) %s, %s", nombreUnidad, nombreFlotilla, nombreComando, GeneralInfo._UniversalDateToLocal(fecha), ubicacion);
                    item.put("Title", title);
                    item.put("Message", text);

                    // Respuesta is kept as the service sent it; "1" goes to nuevos and anything
                    // else to editados.
                    boolean isProcesada = Integer.parseInt((String) item.get("Respuesta")) == 1;
                    if (isProcesada)
                        nuevos.add(item);
                    else
                        editados.add(item);

                    listaAlertas.add(item);
                } else {
                    EMDebug._W(Alerts.class.getName(), "***ExisteUnidad: " + unidades.containsKey(idUnidad) + " - ExisteComando: " + comandos.containsKey(idComando) + " - itemSeguridad => " + item);
                }
            })
            ._DoInBackground((result, mime, identifier, error) -> {
                EMDebug._I(Alerts.class.getName(), "***result-_GetSecurityAlerts => " + result);
                if (result == null)
                    return null;

                // Resultado below 1 or missing Datos returns null, so items parsed above are not
                // saved.
                int resultado = Integer.parseInt((String) result.get("Resultado"));
                if (resultado < 1)
                    return null;

                List<Map<String, Object>> datos = (List<Map<String, Object>>) result.get("Datos");
                if (datos == null)
                    return null;

                String modificacion = (String) result.get("Modificacion");

                //Guarda los nuevos
                if (nuevos.size() > 0) {
                    List<Map<String, Object>> alertasSinGuardar = EMLocalRequest._UpdateAndSaveV2(__ALERTS_TABLE, "IdRegistro", nuevos, __ALERTS_TABLE_COLUMNS.keySet().toArray(new String[0]));

                    if (alertasSinGuardar != null)
                        EMDebug._W(Alerts.class.getName(), "alertas sin guardar: " + alertasSinGuardar);
                }

                //Actualiza los editados
                if (editados.size() > 0) {
                    List<Map<String, Object>> alertasSinActualizar = EMLocalRequest._Update(__ALERTS_TABLE, "IdRegistro", editados, __ALERTS_TABLE_COLUMNS.keySet().toArray(new String[0]));

                    if (alertasSinActualizar != null)
                        EMDebug._W(Alerts.class.getName(), "alertas sin actualizar: " + alertasSinActualizar);
                }

                //Actualiza nueva fecha maxima si el servicio la devolvio
                if (modificacion != null && !modificacion.equals("")) {
                    itemEmpresa.put("maxDateDirect", modificacion);
                    UpdateMaxDate(itemEmpresa);
                }

                return listaAlertas;
            })
            ._SetDefaultResult(new ArrayList<Map<String, Object>>())
            ._SetBackgound(backgound)
            ._SetCallback(callback)
            ._Build(params);
    }

    /**
     * Reads preference "tipo" (default "1") from "configuration". 0 loads every row; any other
     * number keeps rows with that Respuesta, so 2 shows only edited alerts. Returns a new list,
     * empty when the table is missing or the load gives null.
     */
    public static List<Map<String, Object>> _LoadAlerts(Context context) {
        List<Map<String, Object>> list = null;

        if (EMLocalRequest._ExistTable(__ALERTS_TABLE)) {
            String filter = "";
            int tipo = Integer.parseInt(GeneralInfo._LoadPreferencesToString(context, "configuration", "tipo", "1"));

            if (tipo != 0)
                filter = String.format("WHERE Respuesta=%s", tipo);

            list = EMLocalRequest._Load(__ALERTS_TABLE, "*", new String[0], filter);
        }

        return list != null ? new ArrayList<>(list) : new ArrayList<Map<String, Object>>();
    }

    // Duplica las comillas simples para usar el valor dentro de un literal SQL
    private static String __EscapeSql(String value) {
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Takes the full IdRegistro such as "1_57"; a failed delete is only logged.
     */
    public static void _DeleteAlertFromID(String id) {
        boolean success = EMLocalRequest._Perform(String.format("DELETE FROM %s WHERE IdRegistro = '%s'", __ALERTS_TABLE, __EscapeSql(id)));
        if (success == false)
            EMDebug._W(Alerts.class.getName(), String.format("Alerta con ID: %s, NO se elimino ", id));
    }

    /**
     * Returns the first matching row, or null when none matches.
     */
    public static Map<String, Object> _GetAlertFromID(String id) {
        String filter = String.format("WHERE IdRegistro = '%s'", __EscapeSql(id));
        List<Map<String, Object>> list = EMLocalRequest._Load(__ALERTS_TABLE, "*", new String[0], filter);
        return (list != null && list.size() > 0) ? list.get(0) : null;
    }

    /**
     * After this, a row disappears from _LoadAlerts while its "tipo" preference is 1.
     */
    public static void _UpdateStatusAlert(String id) {
        // Respuesta=2 significa que fue editada
        boolean success = EMLocalRequest._Perform(String.format("UPDATE %s SET Respuesta=2 WHERE IdRegistro = '%s'", __ALERTS_TABLE, __EscapeSql(id)));
        if (success == false)
            EMDebug._W(Alerts.class.getName(), String.format("Alerta con ID: %s, NO se actualizo ", id));
    }

    /**
     * Creates the table from the shared column map.
     */
    public static void _CreateTable() {
        EMLocalRequest._CreateTable(__ALERTS_TABLE, __ALERTS_TABLE_COLUMNS);
    }
}
