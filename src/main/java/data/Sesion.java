/*
 * Refreshes the current server session with the stored session id, user id and token. Returns 1 on
 * success and _ERROR_SESION when no user is stored or the server reports -2 or lower.
 */
package data;

import android.content.Context;

import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;

import java.util.HashMap;

public class Sesion {

    public static int _ActualizarSesion(final Context context) {
        HashMap<String, Object> user = GeneralInfo._GetUserInfo(context);
        if (user == null) return GeneralInfo._ERROR_SESION;
        final HashMap<String, Object> params = new HashMap<>();

        // The ids are stored as strings in preferences; an empty or non-numeric value makes
        // parseInt throw.
        params.put("IdSesion", Integer.parseInt((String) user.get("IdSesion")));
        params.put("IdUsuario",  Integer.parseInt((String)user.get("IdUsuario")));
        params.put("Token", user.get("Token"));
        EMDebug._I(Sesion.class.getName(), "***params-ActualizarSesion: " + params);
        return new EMNetJsonRequest<Integer>(GeneralInfo._BASE_URL + "/Sesion/ActualizarSesionActual")
             ._SetDefaultResult(0)
             ._DoInBackground((result, mime, identifier, error) -> {
                  EMDebug._I(Sesion.class.getName(), "***result-ActualizarSesion: " + result);
                  if (result == null) return null;
                  // A Resultado of "-2" or lower maps to -1, while "-1" or "0" maps to 1.
                  return (Integer.parseInt((String) result.get("Resultado")) <= -2) ? GeneralInfo._ERROR_SESION : 1;
              })
              ._SetBackgound(false)
             ._Build(params);
    }
}
