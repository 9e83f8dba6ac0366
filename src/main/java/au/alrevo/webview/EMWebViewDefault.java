/*
 * Hosts the web app in a JavaScript-enabled WebView and manages one app service, whose class is
 * read by reflection from the subclass's EMILauncherController<T> declaration. onCreate sets up
 * EMGeneralInfo and EMLocalRequest before it builds the view. StartAppService starts the service
 * in the foreground and binds it at most once, tracked by __bound, and StopAppService relies on
 * that flag to unbind before stopping. CheckFirebase acts only when the subclass implements
 * EMIFirebase, and onActivityResult delivers file chooser results to EMWebChromeClient's static
 * pending callback.
 */
package au.alrevo.webview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.WebView;

import au.alrevo.EMIFirebase;
import au.alrevo.EMILauncherController;
import au.galdavo.EMTokenManager;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNotifications;
import au.quatetia.EMDebug;
import au.service.AUService;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.HashMap;

/**
 * Activity that shows the web app in a WebView with JavaScript on and EMWebChromeClient, and starts
 * the service named by its EMILauncherController declaration.
 */
public class EMWebViewDefault extends Activity {

    protected WebView _webView;
    /** Name under which the page reaches the app's bridge object. */
    protected String objAPPName = "Android";
    /**
     * Taken from bindService's return value, so it stays false when binding fails; unbindService
     * throws on a connection that is not bound.
     */
    private boolean __bound = false;

    /**
     * The same instance must go to both bindService and unbindService.
     */
    private final ServiceConnection __connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Subclasses override OnAppServiceConnected to act once bound; the binder itself is
            // not passed on.
            OnAppServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            EMDebug._W("App service disconnected: " + name);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // AUService repeats both setups in its own onCreate.
        EMGeneralInfo._Setup(this);
        EMLocalRequest._Setup(this);

        _webView = new WebView(this);
        _webView.getSettings().setJavaScriptEnabled(true);
        _webView.setWebChromeClient(new EMWebChromeClient(this));
        setContentView(_webView);
    }

    /**
     * Starts the service in the foreground with the notification config, and binds it.
     */
    protected void StartAppService(HashMap<String, String> notificationConfig) {
        // GetServiceClass throws IllegalStateException when the subclass lacks the declaration, so
        // both starting and stopping need it.
        Intent intent = new Intent(this, GetServiceClass());
        intent.putExtra(AUService._EXTRA_NOTIFICATION, notificationConfig);
        // A service started this way must call startForeground in time, and AUService does so only
        // when this extra holds a config.
        startForegroundService(intent);
        // Every call reaches onStartCommand again, but the bind happens only once.
        if (!__bound) __bound = bindService(intent, __connection, BIND_AUTO_CREATE);
    }

    protected void StopAppService() {
        if (__bound) {
            unbindService(__connection);
            __bound = false;
        }
        // Unbinding first matters because a service with a BIND_AUTO_CREATE binding keeps running
        // after stopService.
        stopService(new Intent(this, GetServiceClass()));
    }

    protected void OnAppServiceConnected() {
        EMDebug._I("App service connected");
    }

    /**
     * Creates the notification channels and registers the saved token with the backend.
     */
    protected void CheckFirebase() {
        if (!(this instanceof EMIFirebase)) return;
        EMIFirebase firebase = (EMIFirebase) this;

        // Only the channel creation matters here; the returned builders are dropped.
        for (HashMap<String, String> config : firebase._GetNotificationsConfig().values())
            EMNotifications._GetNotificationBuilderV3(this, config);
        EMTokenManager._RegisterToken(this, firebase._GetTokenParams());
    }

    /**
     * Hands the chosen or captured image, or none, to the page's file chooser callback.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results for other request codes, or with no page callback waiting, are left alone.
        if (requestCode != EMWebChromeClient.FILECHOOSER_RESULTCODE || EMWebChromeClient.mUploadMessages == null)
            return;

        Uri[] result = null;
        // A gallery pick carries its Uri in data, while a camera capture returns no data and falls
        // back to the prepared mCapturedImageURI; any other result code hands the page null.
        if (resultCode == RESULT_OK)
            result = new Uri[]{(data != null && data.getData() != null) ? data.getData() : EMWebChromeClient.mCapturedImageURI};
        EMWebChromeClient.mUploadMessages.onReceiveValue(result);
        // Clearing the callback stops a result from being delivered twice and leaves room for the
        // next chooser.
        EMWebChromeClient.mUploadMessages = null;
    }

    private Class<?> GetServiceClass() {
        // Only interfaces declared directly on the runtime class are searched. For example, Main
        // extends EMWebViewDefault implements EMILauncherController<MyService> yields
        // MyService.class, but the same declaration on a superclass is not found.
        for (Type type : getClass().getGenericInterfaces())
            if (type instanceof ParameterizedType && ((ParameterizedType) type).getRawType() == EMILauncherController.class)
                return (Class<?>) ((ParameterizedType) type).getActualTypeArguments()[0];
        throw new IllegalStateException(getClass().getName() + " does not declare EMILauncherController<service>");
    }
}
