/*
 * Receives Firebase Cloud Messaging callbacks for a subclass to finish. A new token runs
 * EMGeneralInfo setup, logs, then goes to EMTokenManager.TokenInit; a message with a non-empty
 * data payload takes a wake lock and passes its key/value map to the abstract
 * OnNotificationReceived.
 */
package au.galdavo;

import android.content.Context;
import android.os.PowerManager;

import androidx.annotation.NonNull;

import au.lorronia.EMGeneralInfo;
import au.quatetia.EMDebug;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public abstract class EMNotificationListener extends FirebaseMessagingService {

    public EMNotificationListener() {
        super();
    }

    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        EMGeneralInfo._Setup(getApplicationContext());
        EMDebug._D("onNewToken");
        EMTokenManager.TokenInit(getApplicationContext(), token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if(remoteMessage.getData().size() > 0) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE, "MH24_SCREENLOCK:");
            // The 10000 ms timeout releases the lock by itself after ten seconds, as nothing here
            // calls release.
            wl.acquire(10000);
            OnNotificationReceived(remoteMessage.getData());
        }
    }

    protected abstract void OnNotificationReceived(Map<String, String> data);
}
