/*
 * Activity that hosts the alerts page in its WebView. It adds JavaScriptReceiver as the page's
 * bridge, with OnCallback as its callback, and listens for session and alert broadcasts. The
 * background service runs only while stored user info exists: it is started on resume and after
 * login and stopped otherwise. Logout clears stored user data, configuration, cached info and
 * token upload state, stops the service and clears the alert. It also supplies token registration
 * parameters and notification configuration.
 */
package ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.alrevo.EMIFirebase;
import au.alrevo.EMILauncherController;
import au.alrevo.EMWebView;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;
import au.galdavo.EMTokenManager;

import com.quametro.ui.BuildConfig;

import data.Alerts;
import data.GeneralInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import service.ServiceT;

public class Main extends EMWebView implements EMIFirebase, EMILauncherController<ServiceT> {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        JavaScriptReceiver android = new JavaScriptReceiver(this, _webView, this::OnCallback);
        _webView.addJavascriptInterface(android, objAPPName);
        _webView.loadUrl("https://web.alerts.example/alert/v2.0.0");

        // _TAG_SESSION comes from AppWorker on a session error; _TAG_ALERT comes from AppWorker or
        // NotificationListener when alerts exist.
        LocalBroadcastManager.getInstance(this).registerReceiver(__dataReceiver, new IntentFilter(GeneralInfo._TAG_SESSION));
        LocalBroadcastManager.getInstance(this).registerReceiver(__dataReceiver, new IntentFilter(GeneralInfo._TAG_ALERT));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Ties the service to login state each time the activity returns to the foreground.
        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo(getApplicationContext());
        if (userInfo != null) StartWorker();
        else StopWorker();
    }

    private void Login() {
        CheckFirebase();

        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo(getApplicationContext());
        if (userInfo != null) {
            StartWorker();
            // Needs "IdUsuario" in the stored user info.
            EMDebug._W(getClass().getName(), "UserID => " + userInfo.get("IdUsuario").toString(), "[User Info]", "I", EMGeneralInfo.GetUUID(this), "Android Login");
        }
    }

    public void OnCallback(Object from, List<Map<String, Object>> result, Object error) {
        // The key comes from JavaScriptReceiver; other keys are ignored.
        switch ((String) from) {
            case "login":
                Login();
                break;
            case "logout":
                Logout(false);
                break;
            case "clearUserData":
                RemoveUserData();
                break;
        }
    }

    private final BroadcastReceiver __dataReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            intent.getExtras().getString("extra");

            switch (action) {
                case GeneralInfo._TAG_ALERT:
                    // Reloads the stored alerts and pushes them into the page.
                    List<Map<String, Object>> result = Alerts._LoadAlerts(context);
                    GeneralInfo._SendAlerts(_webView, result);
                    break;
                case GeneralInfo._TAG_SESSION:
                    // A session error logs out and reloads the page so it starts from the
                    // beginning.
                    Logout(true);
                    break;
            }
        }
    };

    @Override
    public HashMap<String, Object> _GetTokenParams() {
        HashMap<String, Object> user = GeneralInfo._GetUserInfo(getApplicationContext());
        // With no stored user no token parameters are returned.
        if (user == null) return null;

        // The user id is stored as a string and parsed to an int for the request.
        int idUser = Integer.parseInt((String) user.get("IdUsuario"));

        HashMap<String, Object> request = new HashMap<>();
        request.put("TipoMovil", GeneralInfo._TIPO_APP);
        request.put("IdUsuario", idUser);
        request.put("Token", user.get("Token"));

        return request;
    }


    @Override
    public HashMap<String, HashMap<String, String>> _GetNotificationsConfig() {
        return BuildConfig._NOTIFICATIONS;
    }

    @Override
    protected void OnAppServiceConnected() {
        super.OnAppServiceConnected();
    }

    private void StartWorker() {
        EMDebug._W(getClass().getName(), "***StartWorker...");
        // The foreground notification is picked from the configuration by its default key.
        StartAppService(BuildConfig._NOTIFICATIONS_FG.get(BuildConfig._NOTIFICATIONS_FG_KEY_FGDEFAULT));
    }

    private void StopWorker() {
        EMDebug._W(getClass().getName(), "***StopWorker...");
        StopAppService();
    }

    private void Logout(boolean reload) {

        RemoveUserData();
        GeneralInfo._Clear();
        GeneralInfo._ClearPreferencesFromTag(getApplicationContext(), "configuration");
        EMLocalRequest._Clear(null);

        EMTokenManager._ResetTokenUploaded(getApplicationContext());
        StopWorker();

        GeneralInfo._ClearAlert(getApplicationContext());

        if (reload) _webView.reload();
    }

    private void RemoveUserData() {
        GeneralInfo._ClearPreferencesFromTag(getApplicationContext(), "user2");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregisters the receiver added in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(__dataReceiver);
    }
}
