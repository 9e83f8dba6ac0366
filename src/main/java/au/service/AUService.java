/*
 * Base class for a foreground service. On each start command, it builds its foreground
 * notification from the config map in the intent, and it runs AUWorker threads that subclasses
 * add. Workers sit in a copy-on-write list, so a worker dying on its own thread can remove itself
 * while onDestroy iterates the list. Binding returns a plain Binder, which is only enough for the
 * activity to learn that it is connected.
 */
package au.service;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import au.lorronia.EMGeneralInfo;
import au.lorronia.EMLocalRequest;
import au.lorronia.EMNotifications;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Foreground service that runs its workers until it is destroyed. The notification config
 * (_CHANNEL, _NAME, _DESCRIPTION, _IMPORTANCE, _DEFAULT_ICON, _DEFAULT_TITLE) comes in the start
 * intent under _EXTRA_NOTIFICATION.
 */
public abstract class AUService extends Service implements AUWorkerEvents {

    public static final String _EXTRA_NOTIFICATION = "_NOTIFICATION";
    /**
     * Every start uses this id, so a repeated start command replaces the same foreground
     * notification.
     */
    private static final int __FOREGROUND_ID = 1001;

    /**
     * OnWorkerDead runs on the dying worker's thread, alongside adds and onDestroy on the main
     * thread.
     */
    private final List<AUWorker> __workers = new CopyOnWriteArrayList<>();
    private final IBinder __binder = new Binder();

    @Override
    public void onCreate() {
        super.onCreate();
        EMGeneralInfo._Setup(this);
        EMLocalRequest._Setup(this);
    }

    @Override
    @SuppressWarnings("unchecked")
    public int onStartCommand(Intent intent, int flags, int startId) {
        // After a sticky restart the system can deliver a null intent; with no config,
        // startForeground is skipped.
        HashMap<String, String> config = intent == null ? null : (HashMap<String, String>) intent.getSerializableExtra(_EXTRA_NOTIFICATION);
        if (config != null) {
            // getIdentifier returns 0 when _DEFAULT_ICON names no mipmap in this package.
            Notification notification = EMNotifications._GetNotificationBuilderV3(this, config)
                    .setSmallIcon(getResources().getIdentifier(config.get("_DEFAULT_ICON"), "mipmap", getPackageName()))
                    .setContentTitle(config.get("_DEFAULT_TITLE"))
                    .build();
            startForeground(__FOREGROUND_ID, notification);
        }
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return __binder;
    }

    /**
     * Creates the worker with this service as its context and events, and starts it. A null
     * identifier takes the worker's class name.
     */
    protected void _AddWorker(Class<? extends AUWorker> workerClass, String identifier) throws Exception {
        // getConstructor throws NoSuchMethodException unless the worker has a public constructor
        // taking (Context, String, String, AUWorkerEvents). power_mode is always passed as null.
        AUWorker worker = workerClass.getConstructor(Context.class, String.class, String.class, AUWorkerEvents.class)
                .newInstance(this, null, identifier != null ? identifier : workerClass.getSimpleName(), this);
        __workers.add(worker);
        // onCreate names the thread, so it must come before start.
        worker.onCreate();
        worker.start();
    }

    @Override
    public void OnWorkerDead(AUWorker worker) {
        __workers.remove(worker);
    }

    @Override
    public void onDestroy() {
        // Each onDestroy only clears __working and interrupts; the threads are not joined.
        for (AUWorker worker : __workers)
            worker.onDestroy();
        __workers.clear();
        super.onDestroy();
    }
}
