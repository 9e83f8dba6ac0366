/*
 * Creates a notification channel from a string config map and returns a builder bound to it, or
 * posts a built notification through NotificationManager.
 */
package au.lorronia;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioAttributes;
import android.net.Uri;

import java.util.Map;

/**
 * Notifications on the channels that a config names (_CHANNEL, _NAME, _DESCRIPTION, _IMPORTANCE
 * and _SOUND, a raw resource).
 */
public class EMNotifications {

    /**
     * A builder on the config's channel, which is created first.
     */
    public static Notification.Builder _GetNotificationBuilderV3(Context context, Map<String, String> config) {
        // Integer.parseInt throws NumberFormatException when _IMPORTANCE is missing or not a
        // number.
        NotificationChannel channel = new NotificationChannel(config.get("_CHANNEL"), config.get("_NAME"), Integer.parseInt(config.get("_IMPORTANCE")));
        channel.setDescription(config.get("_DESCRIPTION"));
        String sound = config.get("_SOUND");
        if (sound != null) {
            Uri uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + context.getPackageName() + "/raw/" + sound);
            channel.setSound(uri, new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        // Recreating an existing channel id does not change its sound or importance.
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        return new Notification.Builder(context, channel.getId());
    }

    public static void _LaunchNotification(int id, String tag, Context context, Notification notification) {
        // A notification with the same tag and id replaces the one already shown.
        context.getSystemService(NotificationManager.class).notify(tag, id, notification);
    }
}
