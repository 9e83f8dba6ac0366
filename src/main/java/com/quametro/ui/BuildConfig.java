package com.quametro.ui;

import java.util.HashMap;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = Boolean.parseBoolean("false");
  public static final String APPLICATION_ID = "com.innovalinks.apps.alerts_monitor";
  public static final String BUILD_TYPE = "release";
  public static final String FLAVOR = "fcmMapNoLocationLinkerAlerts";
  public static final int VERSION_CODE = 16;
  public static final String VERSION_NAME = "2.0.0";
  // Field from the product flavor: fcmMap
  public static final String FLAVOR_fcmMap = "fcmMap";
  // Field from the product flavor: noLocation
  public static final String FLAVOR_location = "noLocation";
  // Field from the product flavor: linkerAlerts
  public static final String FLAVOR_app = "linkerAlerts";
  public static final HashMap<String, HashMap<String, String>> _NOTIFICATIONS_FG = new HashMap<String, HashMap<String, String>>() {{put("FGDefault", new HashMap<String, String>() {{put("_DEFAULT_ICON", "ic_app"); put("_CHANNEL", "FGDefault"); put("_DESCRIPTION", "Notificaciones no importantes"); put("_IMPORTANCE", "3"); put("_DEFAULT_TITLE", "Alarm Monitor"); put("_NAME", "Prioridad baja"); }});}};
  public static final HashMap<String, HashMap<String, String>> _NOTIFICATIONS = new HashMap<String, HashMap<String, String>>() {{put("Default", new HashMap<String, String>() {{put("_DESCRIPTION", "Notificaciones generales"); put("_IMPORTANCE", "4"); put("_CHANNEL", "Default"); put("_NAME", "General"); }}); put("Notice", new HashMap<String, String>() {{put("_PRIORITY", "1"); put("_DESCRIPTION", "Notificaciones de avisos"); put("_IMPORTANCE", "4"); put("_CHANNEL", "Notice"); put("_SOUND", "notification"); put("_NAME", "Avisos"); }}); put("Alerts", new HashMap<String, String>() {{put("_PRIORITY", "1"); put("_DESCRIPTION", "Notificaciones de alertas"); put("_IMPORTANCE", "4"); put("_CHANNEL", "Alerts"); put("_SOUND", "notsound"); put("_NAME", "Alertas"); }});}};
  public static final String _WEB_VERSION_CODE = "/alert/v2.0.0";
  public static final String _WEB_APP_URL = "https://web.app.example";
  public static final String _NOTIFICATIONS_KEY_DEFAULT = "Default";
  public static final String _NOTIFICATIONS_FG_ID_FGDEFAULT = "FGDefault";
  public static final String _BASE_URL = "https://rest1.app.example/AppAlertas/MMovilJS";
  public static final String _NOTIFICATIONS_KEY_ALERTS = "Alerts";
  public static final String _NOTIFICATIONS_KEY_NOTICE = "Notice";
  public static final String _NOTIFICATIONS_FG_KEY_FGDEFAULT = "FGDefault";
  public static final String _NOTIFICATIONS_ID_DEFAULT = "Default";
  public static final String _NOTIFICATIONS_ID_ALERTS = "Alerts";
  public static final String _NOTIFICATIONS_ID_NOTICE = "Notice";
}
