package au.service;

import android.content.Context;

/**
 * A service's background loop on its own thread: run() keeps going while __working; onDestroy ends
 * it. A worker that throws keeps the failure in __failure, prints its dead status and tells its
 * events.
 */
public abstract class AUWorker extends Thread {

    protected final String _identifier;
    protected volatile boolean __working = false;
    protected Throwable __failure;
    private final AUWorkerEvents __events;

    /**
     * power_mode is the subclass's own setting; the base worker keeps no power state.
     */
    public AUWorker(Context context, String power_mode, String identifier, AUWorkerEvents events) {
        _identifier = identifier;
        __events = events;
        setUncaughtExceptionHandler((thread, failure) -> {
            __failure = failure;
            __working = false;
            PrintDeadStatus(failure.getMessage());
            if (__events != null) __events.OnWorkerDead(this);
        });
    }

    protected void onCreate() {
        setName(_identifier);
    }

    protected void OnWorking() {
        __working = true;
    }

    protected void onDestroy() {
        __working = false;
        interrupt();
    }

    protected abstract void PrintDeadStatus(String message);
}
