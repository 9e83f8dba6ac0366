package ui;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.lorronia.EMGeneralInfo;
import data.GeneralInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.Backend;

/** The backend stand-in started, Main launched and its page's bridge at hand. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    protected static final String USER = "{\"Usuario\":\"ana\",\"Password\":\"pw\",\"IdUsuario\":\"7\",\"IdEmpresa\":\"5\",\"Token\":\"tk\",\"IdSesion\":\"11\"}";
    protected Backend backend;
    protected Application app;
    private final List<ActivityController<Main>> launched = new ArrayList<>();

    @Before
    public void startBackend() throws IOException {
        backend = Backend.start();
        app = RuntimeEnvironment.getApplication();
        GeneralInfo._Clear();
        EMGeneralInfo._LOG_SERVER = null;
        EMGeneralInfo._APP_ID = null;
    }

    protected ActivityController<Main> launch() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        launched.add(controller);
        return controller;
    }

    /** Main's receivers stay registered with the process-wide LocalBroadcastManager until it is destroyed. */
    @After
    public void destroyLaunched() {
        for (ActivityController<Main> controller : launched) controller.destroy();
    }

    protected static WebView webView(Main main) {
        return (WebView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
    }

    protected static JavaScriptReceiver bridge(Main main) {
        return (JavaScriptReceiver) shadowOf(webView(main)).getJavascriptInterface("Android");
    }

    /** Main launched, the page logged in with an open session. */
    protected Main login() {
        Main main = launch().get();
        backend.openSession(11, 7, "tk");
        bridge(main)._SaveUserData(USER);
        return main;
    }

    /** Units 10 (company 5) and 20 (company 6) and alert types 57 and 58, set by the page. */
    protected static void configure(Main main) {
        bridge(main)._SetUnits("[{\"Id\":10,\"Nombre\":\"U10\",\"idEmpresa\":5,\"Empresa\":\"E5\",\"idFlotilla\":2,\"Flotilla\":\"F2\"},"
                + "{\"Id\":20,\"Nombre\":\"U20\",\"idEmpresa\":6,\"Empresa\":\"E6\",\"idFlotilla\":3,\"Flotilla\":\"F3\"}]");
        bridge(main)._SetConfigAlerts(new int[]{57, 58});
    }

    /** A common alert of company 5 as the backend gives it. */
    protected static Map<String, Object> alert(int id, int unit, int type, int status, String modified) {
        return map("Id", id, "IdEmpresa", 5, "UnitID", unit, "AlertID", type, "Status", status, "Date", modified, "LastModification", modified);
    }

    /** The argument of the last Mobile.function(...) call that the app made on the page. */
    protected static String pageGot(Main main, String function) {
        shadowOf(Looper.getMainLooper()).idle();
        String url = shadowOf(webView(main)).getLastLoadedUrl();
        String call = "javascript:Mobile." + function + "(";
        assertTrue(url, url.startsWith(call));
        return url.substring(call.length(), url.length() - 2);
    }

    protected static Map<String, Object> map(Object... keysValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysValues.length; i += 2) map.put((String) keysValues[i], keysValues[i + 1]);
        return map;
    }

    /** The extras of the local broadcasts of the action from now on. */
    protected List<String> broadcasts(String action) {
        List<String> extras = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                extras.add(intent.getStringExtra("extra"));
            }
        }, new IntentFilter(action));
        return extras;
    }

    /** Runs the main looper until done, up to 10 s. */
    protected static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
