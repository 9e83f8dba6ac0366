/*
 * Holds app-wide state and helpers: lookup maps cached in static fields, the stored user read from
 * SharedPreferences, conversion of server timestamps, pushing alerts into a WebView, posting and
 * cancelling notifications, and local broadcasts. Each cache is null until its getter first loads
 * it from local storage; _Clear sets them all back to null so the next getter call reloads.
 * Notifications are identified by a tag plus id pair, and _ClearNotification must be given the
 * same pair that _CreateNotificationCustom posted with.
 */
package data;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.webkit.WebView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import au.lorronia.EMNotifications;

import com.quametro.ui.BuildConfig;
import com.quametro.ui.R;
import com.google.gson.Gson;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ui.Main;

public class GeneralInfo
{
	public static final String URLMain = "https://web20.alerts.example/alert/v2.0.0";
	
    public static final int _ALERTA_PRINCIPAL =  1;
    public static final int _ALERTA_SEGURIDAD =  2;
    public static final int _ALERTA_RUTAS =  3;
    /**
     * Has the same value as _ALERTA_RUTAS, so the two types cannot be told apart by number.
     */
    public static final int _ALERTA_DIRECTO =  3;

    public static final int _ALERTA_TODOS =  0;
    public static final int _ALERTA_GENERAL =  _ALERTA_PRINCIPAL;
    public static final int _ALERTA_CONDICIONAL =  _ALERTA_SEGURIDAD;


    /**
     * Returned by Sesion._ActualizarSesion when no user is stored or the server reports a result
     * of -2 or lower.
     */
    public static final int _ERROR_SESION = -1;
    private static final String _TAG_NOTIFICATION_ALARM = "NOTIFICATION_ALARM";
    /**
     * Used both as the PendingIntent request code and as the notification id, so repeated alarms
     * replace one another.
     */
    private static final int _NOTIFICATION_ALARM_ID = 3;
    public static final String _TAG_SESSION = "SESSION";
    public static final String _TAG_ALERT = "ALERT";
    public static final String _TAG_UPDATE_ALERT = "UPDATE_ALERT";
    public static final String _TAG_NOTIFICATION_ALERT = "NOTIFICATION_ALERT";
    public static final String _TAG_ACTIVATE_SOUND_ALERT = "ACTIVATE_SOUND_ALERT";
    public static Integer _TIPO_APP = 1;
    public static final String _BASE_URL = "https://rest1.movil.alerts.example/Alertas/MMovilJS";

    /**
     * Null means not loaded yet; filled lazily by the matching getter and reset by _Clear.
     */
    public static HashMap<String, Object> _USER_INFO = null;
    public static Map<Integer, Object> _UNITS = null;
    public static Map<Integer, Object> _TYPE_ALERTS = null;
    public static Map<Integer, Object> _COMMANDS = null;
    public static Map<Integer, Object> _COMPANY = null;
    /**
     * While false, _SendAlerts drops its alerts instead of sending them to the page.
     */
    public static boolean isLoadedWebApp = false;

    /**
     * Parsing requires the milliseconds part: a timestamp without ".SSS" fails and _ParseDate
     * returns null.
     */
    private static final SimpleDateFormat __FMT_UTC = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSZ");
    /**
     * One id is shared by all alert notifications, so a new alert replaces the previous one under
     * the same tag.
     */
    public static int __NOTIFICATION_ALERT_ID = 1;
    private static final SimpleDateFormat __FMT_LOCAL = new SimpleDateFormat("dd/MM/yyyy hh:mm a");

    public static HashMap<String, Object> _GetUserInfo(final Context context) {
        // If the stored IdUsuario is empty the cache stays null, so null is returned and the
        // preferences are read again on the next call.
        if (_USER_INFO == null) {
            final String[] columns = new String[]{"Usuario","Password", "IdUsuario", "IdEmpresa",  "Token", "IdSesion"};
            final HashMap<String, Object> preferences = GeneralInfo._LoadPreferences(context, "user2", columns);
            // _LoadPreferences puts every requested key with a default of "", so this get never
            // yields null.
            if (!preferences.get("IdUsuario").equals("")) {
                _USER_INFO = preferences;
                // Adds a "username" alias holding the same value as Usuario.
                _USER_INFO.put("username", preferences.get("Usuario"));
            }
        }//end if

        return _USER_INFO;
    }



    /**
     * If loading yields null the cache stays null and the next call retries; the caller then gets
     * a new empty map that is not cached, so changes to it are lost.
     */
    public static Map<Integer, Object> _GetUnits() {
        if (_UNITS == null) _UNITS = ConfigUnits._LoadConfigV2();
        return  _UNITS != null ? _UNITS : new HashMap<Integer, Object>() ;
    }

    public static Map<Integer, Object> _GetCommands() {
        if (_COMMANDS == null) _COMMANDS = Comando._LoadCommands();
        return _COMMANDS != null ? _COMMANDS : new HashMap<Integer, Object>();
    }


    public static Map<Integer, Object> _GetConfigAlert() {
        if (_TYPE_ALERTS == null) _TYPE_ALERTS = ConfigAlerts._LoadConfigV2();
        return _TYPE_ALERTS != null ? _TYPE_ALERTS : new HashMap<Integer, Object>();
    }
    public static Map<Integer, Object> _GetCompany() {
        if (_COMPANY == null) _COMPANY = ConfigUnitsCompany._LoadConfig();
        return _COMPANY != null ? _COMPANY : new HashMap<Integer, Object>();
    }




    /**
     * Keys each row by the integer parsed from its key column; rows with equal keys keep only the
     * last. For example, rows with idEmpresa "5" and "7" give {5: row, 7: row}.
     */
    public static Map<Integer, Object> _ListToMap( List<? extends Map<String, Object>> lst, final String key) {
        if (lst == null || key.equals("")) return null;

        Map<Integer, Object> map = new HashMap<>();

        for (Map<String, Object> element: lst) {
            // The value must be a String holding an integer, otherwise the cast or parseInt
            // throws.
            int val = Integer.parseInt((String)element.get(key));
            map.put(val, element);
        }

        // An empty list also yields null, matching the null-input case, so the getters above fall
        // back to an empty map.
        if (map.size() <= 0) map = null;
        return map;
    }

	public static void _ClearPreferencesFromTag(final Context context, final String _TAG) {
        SharedPreferences preferences = context.getSharedPreferences(_TAG, Context.MODE_PRIVATE);
        // Removes every key under this tag; apply updates memory at once and writes to disk in the
        // background.
        preferences.edit().clear().apply();
	}


	public static void _SaveInPreferences(final Context context, final  String _TAG,
                                          final HashMap<String, String> keysValues) {
		SharedPreferences preferences = context.getSharedPreferences(_TAG,Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor= preferences.edit();
        // Every value is stored as a string, which is why readers parse numbers back out.
        final String[] keys = keysValues.keySet().toArray(new String[0]);
        for (int i = 0; i < keys.length; i++) {
            final String key = keys[i];
			editor.putString(key, keysValues.get(key));
		}//end for
        editor.apply();
	}


	/**
	 * Lee las claves de una lista en sharedpreferences.
	 */
    public static HashMap<String, Object> _LoadPreferences(final Context context,
                                                           final  String _TAG, final String[] keys) {
        SharedPreferences preferences = context.getSharedPreferences(_TAG,Context.MODE_PRIVATE);
        final HashMap<String, Object> values = new HashMap<>();

        for (String key: keys) {
            values.put(key, preferences.getString(key, ""));
        }//end for

        return values;
	}




    /**
     * Lee una clave en sharedpreferences, con valor por defecto.
     */
    public static String _LoadPreferencesToString(final Context context,
                                                           final String _TAG,
                                                           final String key,
                                                           final String defaultValue) {
        SharedPreferences preferences = context.getSharedPreferences(_TAG,Context.MODE_PRIVATE);
        return  preferences.getString(key, defaultValue);
    }

	public static Date _ParseDate(final String date) {
		try {
            // Turns the ISO "T" separator into a space and the trailing "Z" into the zone text UTC
            // before parsing; the date must not be null.
            return __FMT_UTC.parse(date.replace("T", " ").replace("Z", "UTC"));
		}
		catch (ParseException e) {
			e.printStackTrace();
		}

        return null;
	}

	public static String _ParseServiceDate(final String date) {
		final Date dateParsed = _ParseDate(date);
		final long timestamp = dateParsed != null ? dateParsed.getTime() : 0;
        // Wraps epoch milliseconds in the service's /Date(ms)/ form; a timestamp that does not
        // parse becomes /Date(0)/, and epoch 1500 ms gives "/Date(1500)/".
        return String.format("/Date(%s)/", timestamp);
	}


    public static void _SendAlerts(final WebView view, List<Map<String, Object>> alerts) {
        if (!isLoadedWebApp) return;

        // A null list is sent as an empty JSON array, so the page always receives an array.
        final String json = alerts != null ? new Gson().toJson(alerts) : "[]";
        // The JSON is inlined as the argument of a javascript: URL, and post runs the load on the
        // view's UI thread, so this may be called from a background thread.
        view.post(() -> view.loadUrl(String.format("javascript:Mobile._RequestAlerts(%s);", json)));
    }



    public static void _CreateNotificationAlarm(final Context context) {
        Intent notificationIntent = new Intent(context, Main.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing Main to the front instead of stacking a new
        // one.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context,
                _NOTIFICATION_ALARM_ID,
                notificationIntent,
               PendingIntent.FLAG_UPDATE_CURRENT);



        _CreateNotificationCustom(
                    context, pendingNotificationIntent,
                    _NOTIFICATION_ALARM_ID,
                    _TAG_NOTIFICATION_ALARM,
                    "¡Alertas pendientes!",
                    "Revisar alertas pendientes",
                BuildConfig._NOTIFICATIONS.get(BuildConfig._NOTIFICATIONS_KEY_ALERTS)
        );
    }

	public static void _ClearNotificationAlarm(final Context context) {
        _ClearNotification(context, _TAG_NOTIFICATION_ALARM, _NOTIFICATION_ALARM_ID);
	}



    public static void _CreateNotificacionAlert(final Context context,
                                                final String title, final String body) {
        // Same launch setup as the alarm, but with the shared alert id and the caller's title and
        // body.
        Intent notificationIntent = new Intent(context, Main.class);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingNotificationIntent = PendingIntent.getActivity(context,
                __NOTIFICATION_ALERT_ID,
                notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);

        _CreateNotificationCustom(
                context, pendingNotificationIntent,
                __NOTIFICATION_ALERT_ID,
                _TAG_NOTIFICATION_ALERT,
                title,
                body,
                    BuildConfig._NOTIFICATIONS.get(BuildConfig._NOTIFICATIONS_KEY_NOTICE)
        );
    }

    public static void _ClearNotificationAlert(final Context context) {
        _ClearNotification(context, _TAG_NOTIFICATION_ALERT, __NOTIFICATION_ALERT_ID);
    }

    public static void _ClearNotification(final Context context, final String tag, final int notifyId) {
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // getSystemService can return null, in which case nothing is cancelled.
        if(notificationManager != null){
            notificationManager.cancel(tag, notifyId);
        }
    }


    /**
     * Cancels both the alert and the alarm notifications.
     */
    public static void _ClearAlert(final Context context) {
        _ClearNotificationAlert(context);
        _ClearNotificationAlarm(context);
    }


    public static void _CreateNotificationCustom(final  Context context,
                                                 final PendingIntent pendingNotificationIntent,
                                                 final int notifyId, final String tag,
                                                 final String title, final String body,
                                                 final Map<String, String> config) {
        // Vibration waits 500 ms, vibrates 500 ms, then pauses 500 ms.
        final long[] pattern = {500,500,500};

        int typePriority = Notification.PRIORITY_HIGH;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) typePriority = NotificationManager.IMPORTANCE_HIGH;

        // The builder comes from the given settings map, taken from BuildConfig by the two callers
        // above.
        Notification.Builder builder =  EMNotifications._GetNotificationBuilderV3(context, config);
        builder.setSmallIcon(R.mipmap.ic_app)
                .setLargeIcon(GetImageDrawable(context))
                .setContentTitle(title)
                .setContentText(body)
                .setAutoCancel(true)
                .setVibrate(pattern)
                .setLights(Color.RED, 3000, 3000)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setPriority(typePriority)
                .setContentIntent(pendingNotificationIntent);
        final Notification notification = builder.build();
        // The tag and id passed here are the pair _ClearNotification must use to cancel it.
        EMNotifications._LaunchNotification(notifyId, tag, context, notification);
    }



    private static Bitmap GetImageDrawable(final Context context) {
       // The bitmap is decoded again on every notification.
       return BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher_foreground);
    }


	public static void _SendMenssage(final Context context, final String tag, final Object value) {
		Intent intent=new Intent(tag);
		// Receivers registered for the tag as action read the value as JSON under "extra"; a null
		// value sends the intent without an extra.
		if (value != null) intent.putExtra("extra", new Gson().toJson(value));
		// The broadcast stays inside this app's process.
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);	
	}



    public static String _UniversalDateToLocal(final String date) {
        // The output uses a 12-hour clock with an AM/PM marker, in the device's default time zone.
        // A date that does not parse is shown as the server sent it.
        final Date dateParsed = _ParseDate(date);
        return dateParsed != null ? __FMT_LOCAL.format(dateParsed) : date;
    }


    /**
     * After this, every getter reloads from storage on its next call, and alerts are held back
     * until isLoadedWebApp is set again.
     */
    public static void _Clear() {
        _USER_INFO = null;
        _UNITS = null;
        _TYPE_ALERTS = null;
        _COMMANDS = null;
        _COMPANY = null;

        isLoadedWebApp = false;
        Comando._Clear();
    }
}
