/*
 * Runs ServiceT's worker and Firebase pushes under Robolectric and checks the notifications and
 * sounds they produce, with Backend holding the alerts. ShadowMediaPlayer hooks keep every
 * MediaPlayer the app creates, so tests can check looping, source and state. await polls the main
 * looper because the worker runs on a thread of its own. The tests cover four cases: the alarm
 * plays while stored alerts are pending and ends when none are, a sound broadcast restarts it, a
 * closed session logs out and destroy ends the worker thread, and a push notifies only for a
 * configured unit.
 */
package service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.quametro.ui.R;
import com.google.firebase.messaging.RemoteMessage;

import data.Alerts;
import data.GeneralInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import ui.AppCase;
import ui.Main;

/** The worker cycle with its alarm, and Firebase pushes. */
public class BackgroundTest extends AppCase {

    private static final String T1 = "2026-12-01T10:00:00.000Z";
    /**
     * Filled by the create listener from whatever thread builds a player; index 0 is the first
     * alarm, 1 the restarted one.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private StatusBarNotification[] notifications() {
        return app.getSystemService(NotificationManager.class).getActiveNotifications();
    }

    /** The device knows every sound; players created are kept. */
    private void recordPlayers() {
        // Every source reports a length of 120000 ms and no preparation delay, so players can be
        // prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    /** ServiceT started while the backend holds two pending alerts, its first cycle done. */
    private ServiceController<ServiceT> workerWithPendingAlerts(Main main) throws InterruptedException {
        recordPlayers();
        configure(main);
        backend.alerts.add(alert(100, 10, 57, 1, T1));
        backend.alerts.add(alert(101, 10, 58, 1, T1));
        ServiceController<ServiceT> service = Robolectric.buildService(ServiceT.class).create();
        // Two alerts of unit 10, types 57 and 58, must give one notification and one playing alarm
        // before a test acts.
        await(() -> notifications().length == 1 && players.size() == 1 && players.get(0).isPlaying());
        return service;
    }

    @Test
    public void workerRingsWhileAlertsArePendingAndStopsWhenNoneAre() throws InterruptedException {
        Main main = login();
        ServiceController<ServiceT> service = workerWithPendingAlerts(main);
        // After the first cycle, both alerts count as pending.
        assertEquals(2, Alerts._LoadAlerts(app).size());
        assertEquals("¡Alertas pendientes!", notifications()[0].getNotification().extras.getString(Notification.EXTRA_TITLE));
        // The alarm loops on the alarm80 raw resource until it is stopped.
        assertTrue(players.get(0).isLooping());
        assertEquals(R.raw.alarm80, shadowOf(players.get(0)).getSourceResId());

        // Deleting 1_100 and answering 1_101 leaves nothing pending. A later cycle must cancel the
        // notification and release the player, whose shadow state is then END.
        bridge(main)._RemoveAlert("{\"id\":\"1_100\",\"eliminar\":true}");
        bridge(main)._RemoveAlert("{\"id\":\"1_101\",\"eliminar\":false}");
        await(() -> notifications().length == 0 && shadowOf(players.get(0)).getState() == ShadowMediaPlayer.State.END);
        service.destroy();
    }

    @Test
    public void activateSoundAlertRestartsTheSound() throws InterruptedException {
        ServiceController<ServiceT> service = workerWithPendingAlerts(login());
        // After the first player completes, the sound broadcast with extra 0 must create a second
        // player that plays.
        shadowOf(players.get(0)).invokeCompletionListener();
        GeneralInfo._SendMenssage(app, "ACTIVATE_SOUND_ALERT", 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, players.size());
        assertTrue(players.get(1).isPlaying());
        service.destroy();
    }

    private static Set<Thread> workers() {
        // Live threads of the JVM named AppWorker.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("AppWorker")).collect(Collectors.toSet());
    }

    @Test
    public void closedSessionLogsOutAndDestroyEndsTheWorker() throws InterruptedException {
        Main main = login();
        backend.closeSession(11);
        // Taken before the service starts, so the new worker can be told apart from any AppWorker
        // left by earlier tests.
        Set<Thread> before = workers();
        ServiceController<ServiceT> service = Robolectric.buildService(ServiceT.class).create();
        // With session 11 closed, the worker's session check fails, the stored user is removed and
        // Main reloads its page exactly once.
        await(() -> GeneralInfo._GetUserInfo(app) == null);
        assertEquals(1, shadowOf(AppCase.webView(main)).getReloadInvocations());

        Thread worker = workers().stream().filter(thread -> !before.contains(thread)).findFirst().get();
        service.destroy();
        // join waits at most 5 s; after destroy, the worker must have ended by then.
        worker.join(5000);
        assertFalse(worker.isAlive());
    }

    private RemoteMessage push(String info) {
        // A push whose data holds only the info string, a JSON array.
        Bundle data = new Bundle();
        data.putString("info", info);
        return new RemoteMessage(data);
    }

    @Test
    public void pushFetchesItsAlertsAndNotifiesOnlyForConfiguredUnits() throws InterruptedException {
        configure(login());
        backend.alerts.add(alert(100, 10, 57, 1, T1));
        List<String> alerts = broadcasts("ALERT");
        List<String> sounds = broadcasts("ACTIVATE_SOUND_ALERT");
        NotificationListener listener = Robolectric.buildService(NotificationListener.class).create().get();

        // The empty array and the unit 99 push must show nothing. For the unit 10 push, positions
        // 1 and 2 become the title and text, with the b tags stripped.
        listener.onMessageReceived(push("[]"));
        listener.onMessageReceived(push("[\"\",\"Unidad U99\",\"Exceso\",\"\",\"99\",\"57\",\"\",\"1\"]"));
        listener.onMessageReceived(push("[\"\",\"Unidad U10\",\"<b>Exceso</b> de velocidad\",\"\",\"10\",\"57\",\"\",\"1\"]"));
        await(() -> notifications().length == 1);
        Bundle shown = notifications()[0].getNotification().extras;
        assertEquals("Unidad U10", shown.getString(Notification.EXTRA_TITLE));
        assertEquals("Exceso de velocidad", shown.getString(Notification.EXTRA_TEXT));
        // One ALERT broadcast with extra 1 and one sound broadcast with extra 0 must be sent, and
        // the fetched alert 1_100 must be stored with Respuesta 1.
        assertEquals(List.of("1"), alerts);
        assertEquals(List.of("0"), sounds);
        assertEquals("1", Alerts._GetAlertFromID("1_100").get("Respuesta"));
    }
}
