package au.galdavo;

import android.content.Context;
import android.content.SharedPreferences;

import au.lorronia.EMNetJsonRequest;

import com.quametro.ui.BuildConfig;

import java.util.HashMap;

/**
 * Keeps the Firebase token and whether the backend has it.
 */
public class EMTokenManager {

    private static final String __URL = BuildConfig._BASE_URL + "/Token/RegistrarToken";
    private static final String __PREFERENCES = "EMTokenManager";
    private static final String __TOKEN = "token";
    private static final String __UPLOADED = "uploaded";

    /**
     * Saves a new token; the backend is to get it at the next registration.
     */
    public static void TokenInit(Context context, String token) {
        SharedPreferences preferences = GetPreferences(context);
        if (token != null && !token.equals(preferences.getString(__TOKEN, null)))
            preferences.edit().putString(__TOKEN, token).putBoolean(__UPLOADED, false).apply();
    }

    public static String _GetSavedToken(Context context) {
        return GetPreferences(context).getString(__TOKEN, null);
    }

    public static void _ResetTokenUploaded(Context context) {
        GetPreferences(context).edit().putBoolean(__UPLOADED, false).apply();
    }

    /**
     * Sends the saved token under FCMToken with the params, in the background, unless the backend
     * has it already or there is no token or no params.
     */
    public static void _RegisterToken(Context context, HashMap<String, Object> params) {
        SharedPreferences preferences = GetPreferences(context);
        String token = preferences.getString(__TOKEN, null);
        if (token == null || params == null || preferences.getBoolean(__UPLOADED, false)) return;

        params.put("FCMToken", token);
        new EMNetJsonRequest<Boolean>(__URL)
                ._SetDefaultResult(false)
                ._DoInBackground((data, mime, identifier, error) -> data != null && Integer.parseInt((String) data.get("Resultado")) > 0)
                ._SetCallback((from, uploaded, error) -> {
                    if (uploaded) preferences.edit().putBoolean(__UPLOADED, true).apply();
                })
                ._Build(params);
    }

    private static SharedPreferences GetPreferences(Context context) {
        return context.getSharedPreferences(__PREFERENCES, Context.MODE_PRIVATE);
    }
}
