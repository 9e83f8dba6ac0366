/*
 * Runs a background loop that, every 60000 ms, refreshes the session, fetches commands and reloads
 * alerts. While stored alerts exist it keeps a looping alarm sound playing and raises an alarm
 * notification; once none remain it clears the alert and releases the player. __infoReceiver is
 * registered in onCreate and unregistered in onDestroy, and it reacts to local alert-update and
 * sound-activation broadcasts. The loop thread and the receiver both touch the player, so player
 * work runs while holding the lock on this worker.
 */
package service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.lorronia.EMDataRequest;
import au.quatetia.EMDebug;
import au.service.AUWorker;
import au.service.AUWorkerEvents;

import com.quametro.ui.R;

import data.Alerts;
import data.Comando;
import data.GeneralInfo;
import data.Sesion;

import java.util.List;
import java.util.Map;

public class AppWorker extends AUWorker {

    /**
     * Created by _StartPlayer and set back to null by _StopPlayer, so a null value means no sound
     * is held.
     */
    private MediaPlayer __mediaPlayer;
    private Context __context;

    /**
     * Serves both as the loop pause in milliseconds and as the playback position in the track at
     * which the sound is rewound.
     */
    private int __sleep = 60000;

    /**
     * Counts evaluation passes that find the sound playing below the threshold; when it reaches
     * __totalCounter (1) the next pass rewinds, so with positions 20000 then 40000 the sound
     * restarts on the second pass.
     */
    private int __resetCounter = 0;
    private int __totalCounter = 1;

    public AppWorker(Context context, String power_mode, String identifier, AUWorkerEvents events) {
        super(context, power_mode, identifier, events);
        this.__context = context;
    }

    @Override
    protected void onCreate() {
        super.onCreate();

        LocalBroadcastManager.getInstance(__context).registerReceiver(__infoReceiver, new IntentFilter(GeneralInfo._TAG_UPDATE_ALERT));
        LocalBroadcastManager.getInstance(__context).registerReceiver(__infoReceiver, new IntentFilter(GeneralInfo._TAG_ACTIVATE_SOUND_ALERT));
    }

    @Override
    public void run() {
        OnWorking();

        // __working is inherited and is checked only after each sleep, so a stop takes effect at
        // most one pause later.
        while (__working) {
            ValidSessionData();

            try {
                Thread.sleep(__sleep);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void ValidSessionData() {
        int result = Sesion._ActualizarSesion(__context);

        // On a session error the error code is broadcast on _TAG_SESSION, which makes Main log
        // out, and commands and alerts are skipped for this pass.
        if (result == GeneralInfo._ERROR_SESION) {
            GeneralInfo._SendMenssage(__context, GeneralInfo._TAG_SESSION, result);
            return;
        }
        Comando._ObtenerComandos(__context);
        LoadAlerts(GeneralInfo._ALERTA_TODOS, false);
    }

    private void LoadAlerts(int webserviceStatus, boolean useWS) {
        EMDataRequest.EMIRequestResultHandler<List<Map<String, Object>>> callback = null;
        // With the web service, evaluation is left to the callback; without it, the list returned
        // at once is handed straight to OnResult.
        if (useWS) callback = this::OnResult;

        List<Map<String, Object>> result = Alerts._GetAlertsV2(__context, webserviceStatus, callback);
        if (!useWS) OnResult(null, result, null);
    }

    private void OnResult(Object from, List<Map<String, Object>> result, Object error) {
        // Stored alerts are re-evaluated before the null check, so the sound state is updated even
        // when the request returned nothing.
        EvaluateAlerts();
        if (result == null) return;

        // Sends _TAG_ALERT with 1 only for a non-empty list, so the page reloads its alerts.
        if (result.size() > 0) GeneralInfo._SendMenssage(__context, GeneralInfo._TAG_ALERT, 1);
    }

    private synchronized void EvaluateAlerts() {
        // Decides from the stored alerts, not from the list passed to OnResult.
        List<Map<String, Object>> result = Alerts._LoadAlerts(__context);
        EMDebug._I(AppWorker.class.getName(), "***EvaluateAlerts-Size: " + result.size() + " - resetCounter: " + __resetCounter);

        if (result.size() > 0) {
            if (__mediaPlayer != null && __mediaPlayer.isPlaying()) {
                int position = __mediaPlayer.getCurrentPosition();
                EMDebug._I(AppWorker.class.getName(), "***getCurrentPosition: " + position);

                // Once the track has played past the threshold it is rewound, the counter is reset
                // and the notification is raised again.
                if (position >= __sleep) {
                    __resetCounter = 0;
                    __mediaPlayer.seekTo(0);
                    GeneralInfo._CreateNotificationAlarm(__context);
                } else if (__resetCounter == __totalCounter) {
                    EMDebug._W(AppWorker.class.getName(), "***Force sound restart ");
                    __mediaPlayer.seekTo(0);
                    __resetCounter = 0;
                } else {
                    __resetCounter++;
                }
            } else {
                // No sound is playing, so this is treated as a new alert: notify and start the
                // looping player.
                GeneralInfo._CreateNotificationAlarm(__context);
                _StartPlayer();
            }
            SetVolumen();
        } else {
            GeneralInfo._ClearAlert(__context);
            _StopPlayer();
        }
    }

    public synchronized void _StartPlayer() {
        // Returns early so that a second call does not create another player while one is playing.
        if (__mediaPlayer != null && __mediaPlayer.isPlaying()) return;
        EMDebug._I(AppWorker.class.getName(), "***_StartPlayer " );

        // This only has an effect when a stopped player object is still held; on a first start it
        // returns at once, and EvaluateAlerts sets the volume after starting.
        SetVolumen();
        __mediaPlayer = MediaPlayer.create(__context, R.raw.alarm80);
        __mediaPlayer.setLooping(true);

        __mediaPlayer.setOnErrorListener((mp, what, extra) -> {
            EMDebug._W(AppWorker.class.getName(), "############setOnErrorListener => what: " + what + " - extra: " + extra);
            // Returning false lets MediaPlayer go on to call the completion listener, which stops
            // and releases the player.
            return false;
        });

        __mediaPlayer.setOnCompletionListener(mp -> {
            EMDebug._W(AppWorker.class.getName(), "#############setOnCompletionListener...");
            _StopPlayer();
        });

        __mediaPlayer.setOnPreparedListener(mp -> {
            EMDebug._W(AppWorker.class.getName(), "#############setOnPreparedListener...");
        });

        // A partial wake lock keeps the CPU running while the alarm plays.
        __mediaPlayer.setWakeMode(__context, PowerManager.PARTIAL_WAKE_LOCK);

        __mediaPlayer.start();
    }

    private void SetVolumen() {
        if (__mediaPlayer == null) return;

        // Keep the music stream two steps below its maximum
        AudioManager audioManager = (AudioManager) __context.getSystemService(Context.AUDIO_SERVICE);
        // With a maximum of 15 this sets 13; flag 0 shows no volume UI.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, (audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) - 2), 0);
    }

    public synchronized void _StopPlayer() {
        if (__mediaPlayer == null) return;

        EMDebug._I(AppWorker.class.getName(), "###_StopPlayer => " + (__mediaPlayer != null));
        // The player is stopped and released before the field is cleared, so the next start builds
        // a new player.
        __mediaPlayer.stop();
        __mediaPlayer.release();
        __mediaPlayer = null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        _StopPlayer();
        LocalBroadcastManager.getInstance(__context).unregisterReceiver(__infoReceiver);
    }

    private final BroadcastReceiver __infoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action == null) return;
            // The "extra" string holds the web service status as an integer and is used only by
            // the update branch.
            int webServiceStatus = Integer.parseInt(intent.getExtras().getString("extra"));
            EMDebug._I(getClass().getName(), "########" + action + " -> " + webServiceStatus);

            switch (action) {
                case GeneralInfo._TAG_UPDATE_ALERT:
                    LoadAlerts(webServiceStatus, true);
                    break;
                case GeneralInfo._TAG_ACTIVATE_SOUND_ALERT:

                    // Locks on the worker so this block does not interleave with the synchronized
                    // player methods. It uses the same rewind rule as EvaluateAlerts but without
                    // the counter.
                    synchronized (AppWorker.this) {
                        if (__mediaPlayer != null && __mediaPlayer.isPlaying()) {
                            int position = __mediaPlayer.getCurrentPosition();
                            EMDebug._I(AppWorker.class.getName(), "***getCurrentPosition-ACTIVATE_SOUND => " + position);
                            if (position >= __sleep) __mediaPlayer.seekTo(0);
                        } else {
                            _StartPlayer();
                        }
                        SetVolumen();
                    }
                    break;
            }
        }
    };

    @Override
    protected void PrintDeadStatus(String message) {
        // Logs the stored failure, or a new Exception when there is none, so a stack trace is
        // always logged.
        EMDebug._E((__failure != null) ? __failure : new Exception(), "Error on worker: " + _identifier);
    }
}
