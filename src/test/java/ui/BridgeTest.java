/*
 * Calls the JavaScriptReceiver that Main exposes to its page as Android, the way the page would.
 * Each test then checks the stored preferences, tables, caches and services, and what Main sends
 * back. Answers reach the page as javascript:Mobile.function(...) URLs, which pageGot reads after
 * idling the main looper. withAlerts gives the usual starting point: logged in, units and types
 * set, and two alerts synced into the store. The last test covers Main's local broadcast
 * receivers: ALERT resends the alerts, and SESSION with -1 logs out.
 */
package ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import au.lorronia.EMLocalRequest;

import com.google.gson.Gson;

import data.Alerts;
import data.GeneralInfo;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;

import service.NotificationListener;
import service.ServiceT;

/** The web page's calls on the bridge, and Main's broadcasts. */
public class BridgeTest extends AppCase {

    private SharedPreferences preferences(String tag) {
        // Opens the SharedPreferences file named tag: user2 holds the user, configuration the
        // settings.
        return app.getSharedPreferences(tag, Context.MODE_PRIVATE);
    }

    /** Main logged in and configured, with alerts 1_100 and 1_101 of unit 10 stored by a sync. */
    private Main withAlerts() {
        Main main = login();
        configure(main);
        backend.alerts.add(alert(100, 10, 57, 1, "2026-12-01T10:00:00.000Z"));
        backend.alerts.add(alert(101, 10, 58, 1, "2026-12-01T11:00:00.000Z"));
        // Both alerts match unit 10 and a configured type, so both are stored, as 1_100 and 1_101.
        Alerts._GetAlertsV2(app, 1, null);
        return main;
    }

    @Test
    public void saveUserDataStoresTheUserAndStartsTheWorker() {
        // Cleared so that the next started service is the one login starts, not one left from
        // launch.
        shadowOf(app).clearStartedServices();
        login();
        // Login must create the Alerts_2 and ConfigUnitsCompany_2 tables and save IdUsuario 7 in
        // user2.
        assertTrue(EMLocalRequest._ExistTable("Alerts_2"));
        assertTrue(EMLocalRequest._ExistTable("ConfigUnitsCompany_2"));
        assertEquals("7", preferences("user2").getString("IdUsuario", null));
        assertEquals(ServiceT.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void getUserDataAnswersTheStoredUser() {
        Main main = login();
        bridge(main)._GetUserData();
        // Gson reads every JSON number into a Map as a Double, hence 1.0.
        Map<?, ?> user = new Gson().fromJson(pageGot(main, "_CheckUserData"), Map.class);
        assertEquals("ana", user.get("username"));
        assertEquals("pw", user.get("password"));
        assertEquals(1.0, user.get("mobileType"));
        assertEquals(1.0, user.get("statusFilter"));
        // Matches the v2.0.0 in the page URL that MainTest checks.
        assertEquals("2.0.0", user.get("version"));
    }

    @Test
    public void removeUserDataClearsTheStoredUser() {
        bridge(login())._RemoveUserData();
        assertFalse(preferences("user2").contains("IdUsuario"));
    }

    @Test
    public void logoutClearsUserConfigurationTablesAndNotifications() {
        Main main = withAlerts();
        // A filter status and a notification alarm are set first, so logout has settings and
        // notifications to clear.
        bridge(main)._SetFilterStatus(0);
        GeneralInfo._CreateNotificationAlarm(app);
        shadowOf(app).clearStartedServices();

        bridge(main)._Logout();
        assertFalse(preferences("user2").contains("IdUsuario"));
        assertFalse(preferences("configuration").contains("tipo"));
        assertNull(GeneralInfo._GetUserInfo(app));
        assertTrue(GeneralInfo._GetUnits().isEmpty());
        assertFalse(EMLocalRequest._ExistTable("Alerts_2"));
        // ServiceT must be stopped, and no notification may stay active.
        assertEquals(ServiceT.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(0, app.getSystemService(NotificationManager.class).getActiveNotifications().length);
    }

    @Test
    public void getAlertsSendsTheStoredAlertsToThePage() {
        Main main = withAlerts();
        bridge(main)._GetAlerts(1);
        String alerts = pageGot(main, "_RequestAlerts");
        // Both stored alerts must reach the page with their prefixed IdRegistro.
        assertTrue(alerts, alerts.contains("\"IdRegistro\":\"1_100\"") && alerts.contains("\"IdRegistro\":\"1_101\""));
    }

    @Test
    public void removeAlertDeletesOrAnswersItAndTellsTheWorker() {
        Main main = withAlerts();
        List<String> updates = broadcasts("UPDATE_ALERT");
        // eliminar true deletes 1_100; false keeps 1_101 but sets its Respuesta to 2. No alert is
        // left pending, and each call sends one UPDATE_ALERT broadcast.
        bridge(main)._RemoveAlert("{\"id\":\"1_100\",\"eliminar\":true}");
        bridge(main)._RemoveAlert("{\"id\":\"1_101\",\"eliminar\":false}");
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertNull(Alerts._GetAlertFromID("1_100"));
        assertEquals("2", Alerts._GetAlertFromID("1_101").get("Respuesta"));
        assertTrue(Alerts._LoadAlerts(app).isEmpty());
        assertEquals(2, updates.size());
    }

    @Test
    public void setFilterStatusZeroShowsAllAlerts() {
        Main main = withAlerts();
        // 1_101 is answered before the listener is registered, so the only UPDATE_ALERT seen comes
        // from the filter change, with extra 0; with filter 0, the answered alert is still sent.
        bridge(main)._RemoveAlert("{\"id\":\"1_101\",\"eliminar\":false}");
        List<String> updates = broadcasts("UPDATE_ALERT");
        bridge(main)._SetFilterStatus(0);
        bridge(main)._GetAlerts(0);
        assertTrue(pageGot(main, "_RequestAlerts").contains("\"IdRegistro\":\"1_101\""));
        assertEquals(List.of("0"), updates);
    }

    @Test
    public void setUnitsStoresUnitsAndActiveCompanies() {
        Main main = login();
        configure(main);
        bridge(main)._GetUnits();
        // The page gets the unit ids in the order 20, 10, and companies 5 and 6 are active. An
        // empty unit list clears both.
        assertEquals("[20, 10]", pageGot(main, "_RequestUnits"));
        assertEquals(2, GeneralInfo._GetCompany().size());

        bridge(main)._SetUnits("[]");
        bridge(main)._GetUnits();
        assertEquals("[]", pageGot(main, "_RequestUnits"));
        assertTrue(GeneralInfo._GetCompany().isEmpty());
    }

    @Test
    public void setConfigAlertsStoresTheAlertTypes() {
        Main main = login();
        bridge(main)._SetConfigAlerts(new int[]{57, 58});
        bridge(main)._GetConfigAlerts();
        assertEquals("[57, 58]", pageGot(main, "_RequestConfigAlerts"));
    }

    @Test
    public void openUrlAsksABrowserToViewIt() {
        Main main = launch().get();
        // A URL from the page is started as an ACTION_VIEW intent with the same Uri.
        bridge(main)._OpenURL("https://maps.example/?q=1");
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://maps.example/?q=1"), view.getData());
    }

    @Test
    public void getFcmTokenAnswersTheTokenThatFirebaseGave() {
        Main main = launch().get();
        // The token reaches Main without any login, and the page gets it in single quotes.
        Robolectric.buildService(NotificationListener.class).create().get().onNewToken("fcm-1");
        bridge(main)._GetFCMToken();
        assertEquals("'fcm-1'", pageGot(main, "_RequestFCMToken"));
    }

    @Test
    public void alertBroadcastSendsAlertsAndSessionBroadcastLogsOut() {
        Main main = withAlerts();
        bridge(main)._GetAlerts(1);
        // After 1_100 is deleted, an ALERT broadcast with 1 makes Main send the page the alerts
        // again, without 1_100.
        bridge(main)._RemoveAlert("{\"id\":\"1_100\",\"eliminar\":true}");
        GeneralInfo._SendMenssage(app, "ALERT", 1);
        String alerts = pageGot(main, "_RequestAlerts");
        assertFalse(alerts.contains("1_100"));
        assertTrue(alerts.contains("1_101"));

        // A SESSION broadcast with -1 must remove the stored user and reload the page exactly
        // once.
        GeneralInfo._SendMenssage(app, "SESSION", -1);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(preferences("user2").contains("IdUsuario"));
        assertEquals(1, shadowOf(webView(main)).getReloadInvocations());
    }
}
