/*
 * Handles incoming push messages whose "info" field holds a JSON array of strings. When a user is
 * stored, it parses the array and checks the alert type, the unit and the company against the
 * saved configuration. It then fetches the matching alert list. Finally it broadcasts to the page
 * and the worker and shows a notification.
 */
package service;

import au.lorronia.EMJsonParser;
import au.lorronia.EMLocalRequest;
import au.quatetia.EMDebug;
import au.galdavo.EMNotificationListener;

import data.Alerts;
import data.GeneralInfo;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class NotificationListener extends EMNotificationListener {

    @Override
    protected void OnNotificationReceived(Map<String, String> data) {
        EMDebug._I(getClass().getName(), "New message:" + data);

        // The local request layer is set up with this service before stored user info is read.
        EMLocalRequest._Setup(this);
        HashMap<String, Object> userInfo = GeneralInfo._GetUserInfo(this);
        // With no stored user the message is dropped.
        if (userInfo == null) return;

        InputStream in_s = new ByteArrayInputStream(data.get("info").getBytes());
        EMJsonParser parse = new EMJsonParser(null);

        // Fields used: 0 holds the direct alert id, 1 the title, 2 the message, 4 the device id
        // and 5 the alert configuration id.
        List<String> messageInfo = (List<String>) parse.ParseStream(in_s);

        if (messageInfo.size() == 0) {
            EMDebug._W(getClass().getName(), "Empty notification");
            return;
        }

        EMDebug._W(getClass().getName(), "***messageInfo => " + messageInfo);

        BuildNewMessage(messageInfo, userInfo);
    }

    private void BuildNewMessage(List<String> messageInfo, HashMap<String, Object> userInfo) {
        // The alert type is at index 7 in 8-field messages, otherwise at index 5
        int type = Integer.parseInt(messageInfo.get((messageInfo.size() == 8) ? 7 : 5));
        // Direct alerts skip the configuration check; any other type needs a configuration entry
        // keyed by field 5. In a 6-field message, field 5 serves as both type and id.
        if (type != GeneralInfo._ALERTA_DIRECTO) {
            int idAlerta = Integer.parseInt(messageInfo.get(5));

            if (GeneralInfo._GetConfigAlert().get(idAlerta) == null) {
                EMDebug._W(getClass().getName(), "NO hay configuración para alerta: " + messageInfo);
                return;
            }
        }

        int idInstDispositivo = Integer.parseInt(messageInfo.get(4));
        // The unit found for the device must carry "idEmpresa", which selects the company used for
        // the alert request.
        Map<String, String> user_unit = (Map<String, String>) GeneralInfo._GetUnits().get(idInstDispositivo);

        if (user_unit == null || user_unit.size() == 0) {
            EMDebug._W(getClass().getName(), "NO hay configuración unidad para alerta: " + messageInfo);
            return;
        }

        int id_company = Integer.parseInt(user_unit.get("idEmpresa"));
        Map<String, Object> company = (Map<String, Object>) GeneralInfo._GetCompany().get(id_company);
        if (company == null) {
            EMDebug._W(getClass().getName(), "NO existe comando para alerta: " + messageInfo);
            return;
        }

        switch (type) {
            case GeneralInfo._ALERTA_GENERAL:
            case GeneralInfo._ALERTA_CONDICIONAL:
                Alerts._GetAlerts(userInfo, company, (Object from, List<Map<String, Object>> result, Object error) -> {
                    String title = messageInfo.get(1);
                    // The non-greedy pattern strips each tag separately, so "<b>Hi</b> there"
                    // becomes "Hi there".
                    String message = messageInfo.get(2).replaceAll("(\\<.*?\\>)", "");

                    BuildMessageNotification(title, message, result.size());
                });
                break;
            case GeneralInfo._ALERTA_DIRECTO:
                Alerts._GetSecurityAlerts(userInfo, company, (Object from, List<Map<String, Object>> result, Object error) -> {
                    int idAlerta = Integer.parseInt(messageInfo.get(0));
                    // Direct alert details are looked up by the key "<_TIPO_DIRECTO>_<id>"; with
                    // no match, no notification is shown.
                    Map<String, Object> alert_info = Alerts._GetAlertFromID(Alerts._TIPO_DIRECTO + "_" + idAlerta);
                    if (alert_info == null) return;

                    String title = (String) alert_info.get("Title");
                    String message = (String) alert_info.get("Message");

                    BuildMessageNotification(title, message, result.size());
                });
                break;
        }
    }

    private void BuildMessageNotification(String title, String message, int size) {
        // A non-empty list tells Main to reload the page's alerts.
        if (size > 0)
            GeneralInfo._SendMenssage(getApplicationContext(), GeneralInfo._TAG_ALERT, 1);

        // Always sends the sound broadcast, so AppWorker starts the alarm or rewinds it past the
        // threshold, before the notification is shown.
        GeneralInfo._SendMenssage(getApplicationContext(), GeneralInfo._TAG_ACTIVATE_SOUND_ALERT, 0);
        GeneralInfo._CreateNotificacionAlert(this, title, message);
    }
}
