/*
 * Checks how Main sets up its WebView, and how it starts and stops ServiceT depending on whether a
 * user is stored. Launching with no user only stops the service. After login, a pause and resume
 * starts it and binds one connection. Started from that very intent, the service runs in the
 * foreground with its own notification.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import au.alrevo.webview.EMWebChromeClient;

import com.quametro.ui.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import service.ServiceT;

public class MainTest extends AppCase {

    @Test
    public void launchShowsTheWebAppWithItsBridge() {
        WebView web = webView(launch().get());
        // The page is the web app under a version path; JavaScript is on, the bridge is named
        // Android and the chrome client is an EMWebChromeClient.
        assertEquals("https://web.alerts.example/alert/v2.0.0", shadowOf(web).getLastLoadedUrl());
        assertTrue(web.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(web).getJavascriptInterface("Android") instanceof JavaScriptReceiver);
        assertTrue(shadowOf(web).getWebChromeClient() instanceof EMWebChromeClient);
    }

    @Test
    public void resumeStartsTheServiceWithAUserAndStopsItWithout() {
        ShadowApplication shadowApp = shadowOf(app);
        ActivityController<Main> controller = launch();
        // With no user stored, launch asks ServiceT to stop and starts nothing.
        assertEquals(ServiceT.class.getName(), shadowApp.getNextStoppedService().getComponent().getClassName());
        assertNull(shadowApp.getNextStartedService());

        backend.openSession(11, 7, "tk");
        bridge(controller.get())._SaveUserData(USER);
        shadowApp.clearStartedServices();
        // Resuming with a stored user starts ServiceT and leaves one bound connection.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowApp.getNextStartedService();
        assertEquals(ServiceT.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowApp.getBoundServiceConnections().size());

        // Built from the intent Main sent, the started service must post its foreground
        // notification on channel FGDefault with the app's icon.
        ServiceController<ServiceT> service = Robolectric.buildService(ServiceT.class, started).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Alarm Monitor", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("FGDefault", notification.getChannelId());
        assertEquals(R.mipmap.ic_app, notification.getSmallIcon().getResId());
        service.destroy();
    }
}
