/*
 * Bridge methods that the page in the WebView calls. They save and read login data, alerts, unit
 * and alert configuration, the filter status and the push token. Replies go back as javascript:
 * URLs posted to the WebView's thread, because bridge calls arrive on another thread. Changes that
 * affect alerts broadcast _TAG_UPDATE_ALERT so AppWorker reloads them. Login, logout and clearing
 * user data are forwarded to the callback as a string key that Main switches on.
 */
package ui;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import au.alrevo.webview.EMJScriptInterface;
import au.lorronia.EMDataRequest;
import au.galdavo.EMTokenManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quametro.ui.BuildConfig;

import data.Alerts;
import data.Comando;
import data.ConfigAlerts;
import data.ConfigUnits;
import data.ConfigUnitsCompany;
import data.GeneralInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JavaScriptReceiver extends EMJScriptInterface {

    private final EMDataRequest.EMIRequestResultHandler<List<Map<String, Object>>> _callback;

    JavaScriptReceiver(Context context, WebView wv, EMDataRequest.EMIRequestResultHandler<List<Map<String, Object>>> callback) {
        super(context, wv);

        this._callback = callback;
    }

    @JavascriptInterface
    public void _SaveUserData(String data) {
        // The tables are created before any data is stored for the new user.
        Alerts._CreateTable();
        ConfigAlerts._CreateTable();
        ConfigUnits._CreateTable();
        ConfigUnitsCompany._CreateTable();
        Comando._CreateTable();

        Type type = new TypeToken<HashMap<String, String>>() {
        }.getType();

        HashMap<String, String> userInfo = new Gson().fromJson(data, type);
        // When Gson yields null, nothing is saved and the login callback is not run.
        if (userInfo == null) return;

        GeneralInfo._SaveInPreferences(context, "user2", userInfo);
        _callback.RequestEnd("login", null, null);
    }


    @JavascriptInterface
    public void _GetUserData() {

        // Reads the saved credentials; a missing filter setting defaults to "1".
        HashMap userInfo = GeneralInfo._LoadPreferences(context, "user2", new String[]{"Usuario", "Password"});
        int status_filter = Integer.parseInt(GeneralInfo._LoadPreferencesToString(context, "configuration", "tipo", "1"));

        // The credentials are copied under the key names the page's _CheckUserData reads.
        userInfo.put("username", userInfo.get("Usuario"));
        userInfo.put("password", userInfo.get("Password"));
        userInfo.put("mobileType", GeneralInfo._TIPO_APP);
        userInfo.put("statusFilter", status_filter);
        userInfo.put("version", BuildConfig.VERSION_NAME);

        webView.post(() -> {
            String request_data = new Gson().toJson(userInfo);
            // The map is embedded as a JSON object literal, so it reaches the script as an object
            // rather than a string.
            String script = String.format("javascript:Mobile._CheckUserData(%s);", request_data);
            webView.loadUrl(script);
        });
    }

    @JavascriptInterface
    public void _RemoveUserData() {
        _callback.RequestEnd("clearUserData", null, null);
    }


    @JavascriptInterface
    public void _Logout() {
        _callback.RequestEnd("logout", null, null);
    }

    @JavascriptInterface
    public void _GetAlerts(int filter) {
        Alerts._CreateTable();
        GeneralInfo.isLoadedWebApp = true;

        List<Map<String, Object>> result = Alerts._LoadAlerts(context);
        GeneralInfo._SendAlerts(webView, result);
    }

    @JavascriptInterface
    public void _RemoveAlert(String info) {
        Type type = new TypeToken<HashMap<String, Object>>() {
        }.getType();

        HashMap<String, Object> alertInfo = new Gson().fromJson(info, type);
        // Expects a JSON object with string "id" and boolean "eliminar".
        String keyAlert = (String) alertInfo.get("id");

        boolean deleted = (boolean) alertInfo.get("eliminar");

        // true deletes the alert; false only updates its status.
        if (deleted) Alerts._DeleteAlertFromID(keyAlert);
        else Alerts._UpdateStatusAlert(keyAlert);

        GeneralInfo._SendMenssage(context, GeneralInfo._TAG_UPDATE_ALERT, 0);
    }

    @JavascriptInterface
    public void _GetUnits() {
        Integer[] unitIds = GeneralInfo._GetUnits().keySet().toArray(new Integer[0]);

        webView.post(() -> {
            // Arrays.toString yields "[3, 7]", which is also a valid JavaScript array literal.
            String script = String.format("javascript:Mobile._RequestUnits(%s);", Arrays.toString(unitIds));
            webView.loadUrl(script);
        });

    }

    @JavascriptInterface
    public void _SetUnits(String info) {

        // The old unit table is cleared first, so an empty or null list leaves no units saved.
        ConfigUnits._DeleteTable();
        ConfigUnitsCompany._UpdateActiveCompany();

        Type type = new TypeToken<List<HashMap<String, Object>>>() {
        }.getType();

        List<HashMap<String, Object>> units = new Gson().fromJson(info, type);
        // For an empty list the cached unit and company data are cleared and no update broadcast
        // is sent.
        if (units == null || units.size() == 0) {
            GeneralInfo._UNITS = null;
            GeneralInfo._COMPANY = null;
            return;
        }

        ConfigUnits._SaveConfigUnit(units);
        HashMap<Integer, HashMap<String, Object>> companyConfig = new HashMap<>();
        for (HashMap<String, Object> item : units) {
            // Gson reads JSON numbers in Object maps as Double, so 12.0 becomes 12.
            int company_id = ((Double) item.get("idEmpresa")).intValue();
            // One company entry is kept per id; units of companies 3, 3 and 5 give two active
            // companies.
            if (companyConfig.containsKey(company_id)) continue;

            HashMap<String, Object> company = new HashMap<>();
            company.put("idEmpresa", company_id);
            company.put("activo", true);

            companyConfig.put(company_id, company);
        }

        if (companyConfig.size() > 0)
            ConfigUnitsCompany._UpdateAndSaveConfig(new ArrayList<>(companyConfig.values()));

        // Cleared after saving so GeneralInfo keeps no earlier unit or company maps.
        GeneralInfo._UNITS = null;
        GeneralInfo._COMPANY = null;

        GeneralInfo._SendMenssage(context, GeneralInfo._TAG_UPDATE_ALERT, 0);
    }

    @JavascriptInterface
    public void _GetConfigAlerts() {
        Integer[] configIds = GeneralInfo._GetConfigAlert().keySet().toArray(new Integer[0]);

        webView.post(() -> {
            String script = String.format("javascript:Mobile._RequestConfigAlerts(%s);", Arrays.toString(configIds));
            webView.loadUrl(script);
        });
    }

    @JavascriptInterface
    public void _SetConfigAlerts(int[] configIDS) {
        ConfigAlerts._DeleteTable();

        List<HashMap<String, Object>> configIDList = new ArrayList<>();
        for (int id : configIDS) {
            HashMap<String, Object> configItem = new HashMap<>();
            // Each id is stored as {"Id": id}; an empty array leaves the table empty.
            configItem.put("Id", id);
            configIDList.add(configItem);
        }

        if (configIDList.size() > 0) ConfigAlerts._SaveConfigAlert(configIDList);

        // Cleared so the alert configuration cached in GeneralInfo is not reused after the change.
        GeneralInfo._TYPE_ALERTS = null;
        GeneralInfo._SendMenssage(context, GeneralInfo._TAG_UPDATE_ALERT, 0);
    }

    @JavascriptInterface
    public void _OpenURL(String info) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(info));
        context.startActivity(browserIntent);
    }

    @JavascriptInterface
    public void _GetFCMToken() {
        String token = EMTokenManager._GetSavedToken(context);
        webView.post(() -> {
            // The token is inserted inside single quotes, so the script receives it as a string.
            String script = String.format("javascript:Mobile._RequestFCMToken('%s');", token);
            webView.loadUrl(script);
        });
    }
    
    @JavascriptInterface
    public void _SetFilterStatus(int status) {
        HashMap<String, String> data = new HashMap<>();
        // Stored as a string under "tipo" and read back by _GetUserData with "1" as the default.
        data.put("tipo", status + "");
        GeneralInfo._SaveInPreferences(context, "configuration", data);
        GeneralInfo._SendMenssage(context, GeneralInfo._TAG_UPDATE_ALERT, 0);
    }
}
