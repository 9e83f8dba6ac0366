package au.lorronia;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * App-wide settings of the library: the log server, the app id, the version name and the request
 * read timeout, and the install's UUID.
 */
public class EMGeneralInfo {

    /** Host of the log server; EMDebug sends nothing while it is null. */
    public static String _LOG_SERVER = null;
    /** App id sent with every log line; EMDebug sends nothing while it is null. */
    public static String _APP_ID = null;
    public static String _VESION_APP_NAME = null;
    /** Read timeout of requests in ms; 0 keeps the connection's default. */
    public static int _REQUEST_TIMEOUT_READ = 0;

    private static Context __context = null;

    public static void _Setup(Context context) {
        __context = context.getApplicationContext();
        try {
            _VESION_APP_NAME = __context.getPackageManager().getPackageInfo(__context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * The UUID made for this install on first use. A null context takes the one given to _Setup,
     * and gives null when there is none.
     */
    public static String GetUUID(Context context) {
        if (context == null) context = __context;
        if (context == null) return null;

        SharedPreferences preferences = context.getSharedPreferences("EMGeneralInfo", Context.MODE_PRIVATE);
        String uuid = preferences.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            preferences.edit().putString("uuid", uuid).apply();
        }
        return uuid;
    }

    /** The current time in ISO 8601, UTC. */
    public static String _GetISODate() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
