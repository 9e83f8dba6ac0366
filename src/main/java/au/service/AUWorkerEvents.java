package au.service;

/**
 * Told by a worker that it has died.
 */
public interface AUWorkerEvents {

    void OnWorkerDead(AUWorker worker);
}
