/*
 * Drives the data layer's syncs against Backend: each test fills Backend's lists, calls a sync,
 * then reads what the local store or the GeneralInfo caches hold. Every test logs in first through
 * AppCase, since the syncs use the stored user and session. The alert test also sets units and
 * types, and syncs commands first, because a security alert's title carries its command's name.
 * Each sync is called twice in a row, to check that the cursor kept from the first call makes the
 * second return only what changed after it.
 */
package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import service.NotificationListener;
import ui.AppCase;
import ui.Main;

/** The syncs with the backend: session, commands, both kinds of alerts, the FCM token. */
public class SyncTest extends AppCase {

    /**
     * Modification times one hour apart, in the form Backend.time parses; changedAfter compares
     * them as instants, so T1 < T2 < T3.
     */
    private static final String T1 = "2026-12-01T10:00:00.000Z";
    private static final String T2 = "2026-12-01T11:00:00.000Z";
    private static final String T3 = "2026-12-01T12:00:00.000Z";

    /**
     * IdRegistro and IdComando are both id; EnUso 0 marks the command out of use, and modified is
     * the Modificacion that changedAfter compares with the cursor.
     */
    private static Map<String, Object> command(int id, int enUso, String modified) {
        return map("IdRegistro", id, "IdComando", id, "Nombre", "Panico", "Categoria", "S", "EnUso", enUso, "Modificacion", modified);
    }

    /**
     * A security alert of company 5 for command 31 whose Fecha and Modificacion both equal
     * modified; Modificacion drives the cursor, while Fecha and Ubicacion end up in the message.
     */
    private static Map<String, Object> securityAlert(int id, int unit, String modified) {
        return map("IdAlerta", id, "IdEmpresa", 5, "Comando", 31, "IdUnidad", unit, "Fecha", modified,
                "Ubicacion", "Centro", "Respuesta", 1, "Modificacion", modified);
    }

    @Test
    public void sessionIsOpenUntilTheBackendClosesItOrNoUserIsStored() {
        Main main = login();
        // Backend answers Resultado 1 because login opened session 11 for user 7 with token tk.
        assertEquals(1, Sesion._ActualizarSesion(app));
        backend.closeSession(11);
        // Once the session is closed, Backend answers -2, and the sync reports it as -1.
        assertEquals(-1, Sesion._ActualizarSesion(app));
        // Reopening the session first means the -1 below can only come from the user that logout
        // removed.
        backend.openSession(11, 7, "tk");
        bridge(main)._Logout();
        assertEquals(-1, Sesion._ActualizarSesion(app));
    }

    @Test
    public void commandsAreStoredDroppedWhenNotInUseAndAskedFromTheCursor() {
        login();
        backend.commands.add(command(31, 1, T1));
        backend.commands.add(command(32, 1, T2));
        // The first call has no cursor, so both commands come back, and GeneralInfo's command map
        // is keyed by IdComando.
        assertEquals(2, Comando._ObtenerComandos(app).size());
        assertEquals(Set.of(31, 32), GeneralInfo._GetCommands().keySet());

        // Command 32 now has a later Modificacion and EnUso 0. The next call, with cursor T2, gets
        // only this item; it returns an empty list and drops 32 from the store, so _LoadCommands
        // reads back only 31.
        backend.commands.set(1, command(32, 0, T3));
        assertEquals(0, Comando._ObtenerComandos(app).size());
        assertEquals(Set.of(31), Comando._LoadCommands().keySet());
    }

    @Test
    public void alertsOfConfiguredUnitsAndTypesAreStoredAndCursorsAdvance() {
        configure(login());
        backend.commands.add(command(31, 1, T1));
        Comando._ObtenerComandos(app);
        backend.alerts.add(alert(100, 10, 57, 1, T1));
        backend.alerts.add(alert(101, 99, 57, 1, T1));
        backend.alerts.add(alert(102, 10, 60, 1, T1));
        backend.securityAlerts.add(securityAlert(300, 10, T1));
        backend.securityAlerts.add(securityAlert(301, 99, T1));

        // Only common alert 100 matches both a configured unit (10) and a type (57 or 58): 101 has
        // unit 99 and 102 has type 60. Only security alert 300 is of unit 10, so two alerts are
        // stored.
        assertEquals(2, Alerts._GetAlertsV2(app, 0, null).size());
        // Stored ids join a kind prefix, 1 for common and 2 for security, to the backend id with
        // an underscore.
        assertEquals("1", Alerts._GetAlertFromID("1_100").get("Tipo"));
        assertEquals("Unidad U10, Alerta de seguridad: Panico", Alerts._GetAlertFromID("2_300").get("Title"));
        assertNull(Alerts._GetAlertFromID("1_101"));
        assertNull(Alerts._GetAlertFromID("1_102"));
        assertNull(Alerts._GetAlertFromID("2_301"));
        // Clearing the cached company map makes _GetCompany load company 5 afresh, so both dates
        // checked are cursors the sync stored, each equal to T1 of the alerts it got.
        GeneralInfo._COMPANY = null;
        Map<?, ?> company = (Map<?, ?>) GeneralInfo._GetCompany().get(5);
        assertEquals(T1, company.get("maxDate"));
        assertEquals(T1, company.get("maxDateDirect"));

        // The stored cursors make Backend return only the T2 items, so the second sync yields 103
        // (type 58) and 302, with the common alert first.
        backend.alerts.add(alert(103, 10, 58, 1, T2));
        Map<String, Object> undated = securityAlert(302, 10, T2);
        // Fecha is not in the ISO form, yet the message shows it as given; Modificacion, which the
        // cursor uses, stays T2.
        undated.put("Fecha", "2026-12-01 11:00");
        backend.securityAlerts.add(undated);
        List<Map<String, Object>> next = Alerts._GetAlertsV2(app, 0, null);
        assertEquals(2, next.size());
        assertEquals("1_103", next.get(0).get("IdRegistro"));
        assertEquals("2_302", next.get(1).get("IdRegistro"));
        assertTrue(((String) next.get(1).get("Message")).endsWith("desde a la(s) 2026-12-01 11:00, Centro"));
    }

    @Test
    public void newTokenIsRegisteredAtLoginAndAgainAfterLogout() throws InterruptedException {
        // Makes AsyncTasks run their background work on the calling thread rather than on an
        // executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Main main = launch().get();
        // The token arrives before login, with no user stored; the test expects it to be
        // registered only at the login below.
        Robolectric.buildService(NotificationListener.class).create().get().onNewToken("fcm-1");
        backend.openSession(11, 7, "tk");
        bridge(main)._SaveUserData(USER);
        shadowOf(Looper.getMainLooper()).idle();
        // remove empties the entry, so the checks below see whether another request arrives. Whole
        // numbers come back as Long because Backend's Gson uses LONG_OR_DOUBLE.
        Map<String, Object> registered = backend.tokens.remove("7");
        assertEquals("fcm-1", registered.get("FCMToken"));
        assertEquals(map("TipoMovil", 1L, "IdUsuario", 7L, "Token", "tk", "FCMToken", "fcm-1"), registered);

        // A second save of the same user registers nothing; after logout, saving the user
        // registers the same FCM token again.
        bridge(main)._SaveUserData(USER);
        assertNull(backend.tokens.get("7"));
        bridge(main)._Logout();
        bridge(main)._SaveUserData(USER);
        assertEquals("fcm-1", backend.tokens.get("7").get("FCMToken"));
    }
}
