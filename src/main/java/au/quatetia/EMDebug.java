/*
 * Logs messages to Android's Log and, for every level but WTF, also sends each one as a JSON
 * datagram to a log server. Each level method builds a tag of the form class::method:line from a
 * stack frame, writes it to logcat and calls SendUDP. SendUDP reads the server host, app ID and
 * app version from EMGeneralInfo's static fields and sends nothing until both the server and app
 * ID are set. _SendLog forwards a ready-made entry with its own UUID and date.
 */
package au.quatetia;

import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import au.lorronia.EMGeneralInfo;

import com.google.gson.Gson;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class EMDebug {

    public static void _A(String id, String msg) {
        Log.wtf(id, msg);
    }

    @Deprecated
    public static void _E(String id, String... msg) {
        // Passes a freshly created Exception, so the tag and the sent stack trace come from the
        // point where it is created here.
        _E(id, new Exception(), msg);
    }

    @Deprecated
    public static void _E(String id, Throwable e, String... msg) {
        // The tag uses the throwable's top frame, the one where it was constructed, e.g.
        // com.x.Foo::load:42.
        StackTraceElement traceElement = e.getStackTrace()[0];
        String eClass = traceElement.getClassName();
        String eMethod = traceElement.getMethodName();
        int eLine = traceElement.getLineNumber();

        String error = eClass + "::" + eMethod + ":" + eLine;

        String message = TextUtils.join("", Arrays.asList(msg));

        Log.e(error, message, e);
        // When the joined message is empty, the throwable's toString text is sent instead; this
        // overload puts the tag in the xp field and leaves the location empty, whereas the newer
        // overload sends it as the location.
        SendUDP(null, (e != null && message.length() < 1) ? e.toString() : message, "E", e, null, null, null, error);
    }

    public static void _E(Throwable e, @NonNull String msg) {
        StackTraceElement traceElement = e.getStackTrace()[0];
        String eClass = traceElement.getClassName();
        String eMethod = traceElement.getMethodName();
        int eLine = traceElement.getLineNumber();

        String error = eClass + "::" + eMethod + ":" + eLine;

        // msg is marked @NonNull but is still checked, falling back to the throwable's text and
        // then to the literal "null".
        String message = (msg != null) ? msg : ((e != null) ? e.toString() : "null");

        Log.e(error, message, e);
        SendUDP(error, message, "E", e, null, null, null, null);
    }

    @Deprecated
    public static void _W(String id, String... msg) {
        String message = TextUtils.join("", Arrays.asList(msg));

        // On Android's runtime the first entries belong to the stack-trace calls and index 2 to
        // this method, so index 3 is the caller that names the tag.
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
        String eClass = traceElement.getClassName();
        String eMethod = traceElement.getMethodName();
        int eLine = traceElement.getLineNumber();

        String error = eClass + "::" + eMethod + ":" + eLine;

        Log.w(error, message);
        SendUDP(null, message, "W", null, null, null, null, error);
    }

    public static void _W(String msg) {
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
        String eClass = traceElement.getClassName();
        String eMethod = traceElement.getMethodName();
        int eLine = traceElement.getLineNumber();

        String error = eClass + "::" + eMethod + ":" + eLine;

        Log.w(error, msg);
        SendUDP(null, msg, "W", null, null, null, null, error);
    }

    @Deprecated
    public static void _I(String id, String... msg) {
        String message = TextUtils.join("", Arrays.asList(msg));

        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
        String eClass = traceElement.getClassName();
        String eMethod = traceElement.getMethodName();
        int eLine = traceElement.getLineNumber();

        String error = eClass + "::" + eMethod + ":" + eLine;

        Log.i(error, message);
        // Unlike the other level methods, this one sends the tag both as the location and in the
        // xp field.
        SendUDP(error, message, "I", null, null, null, null, error);
    }

    public static void _I(String msg) {
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
        String eClass = traceElement.getClassName();
        String eMethod = traceElement.getMethodName();
        int eLine = traceElement.getLineNumber();

        String error = eClass + "::" + eMethod + ":" + eLine;

        Log.i(error, msg);
        SendUDP(null, msg, "I", null, null, null, null, error);
    }

    @Deprecated
    public static void _D(String id, String... msg) {
        String message = TextUtils.join("", Arrays.asList(msg));

        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
        String eClass = traceElement.getClassName();
        String eMethod = traceElement.getMethodName();
        int eLine = traceElement.getLineNumber();

        String error = eClass + "::" + eMethod + ":" + eLine;

        Log.d(error, message);
        SendUDP(null, message, "D", null, null, null, null, error);
    }

    public static void _D(String msg) {
        StackTraceElement traceElement = Thread.currentThread().getStackTrace()[3];
        String eClass = traceElement.getClassName();
        String eMethod = traceElement.getMethodName();
        int eLine = traceElement.getLineNumber();

        String error = eClass + "::" + eMethod + ":" + eLine;

        Log.d(error, msg);
        SendUDP(null, msg, "D", null, null, null, null, error);
    }

    /**
     * Sends straight to SendUDP without writing to logcat; loc becomes the location and extra the
     * xp field.
     */
    public static void _SendLog(String msg, String loc, String level, String uuid, String extra, String date) {
        SendUDP(loc, msg, level, null, date, uuid, null, extra);
    }

    private static void SendUDP(String location, Object msg, String level, Throwable e, String date, String uuid, String offLine, String error) {
        if (EMGeneralInfo._LOG_SERVER != null) {
            if (EMGeneralInfo._APP_ID != null) {
                // A missing UUID falls back to EMGeneralInfo.GetUUID(null), then to an empty
                // string; offLine and location default to empty the same way.
                uuid = (uuid != null) ? uuid : EMGeneralInfo.GetUUID(null);
                String sErr = "";
                uuid = (uuid != null) ? uuid : "";
                offLine = (offLine != null) ? offLine : "";
                location = (location != null) ? location : "";

                int port = 7098;

                Map<String, Object> mapLine = new HashMap<>();
                // The ats timestamp is added only when date is null.
                if (date == null) mapLine.put("ats", EMGeneralInfo._GetISODate());
                mapLine.put("a", EMGeneralInfo._APP_ID + "");
                mapLine.put("mt", "1");
                mapLine.put("ms", "Android " + location);
                mapLine.put("l", level);
                mapLine.put("m", msg);
                mapLine.put("uuid", uuid);
                mapLine.put("w", offLine);

                if (e != null) {
                    StringWriter sw = new StringWriter();
                    PrintWriter pw = new PrintWriter(sw);
                    e.printStackTrace(pw);
                    sErr = sw.toString(); // stack trace as a string
                    // Newlines in the printed trace become NUL characters, so the trace is sent as
                    // one line-free string; xst stays empty without a throwable.
                    sErr = sErr.replace("\n", "\0");
                }
                mapLine.put("xst", sErr);

                mapLine.put("av", EMGeneralInfo._VESION_APP_NAME + "");
                mapLine.put("xp", error);

                String json = new Gson().toJson(mapLine);
                // getBytes uses the platform default charset, UTF-8 on Android, and the whole JSON
                // goes in a single datagram.
                byte[] sendData = json.getBytes();

                // Host lookup and sending run on a new thread because Android rejects network
                // calls on the main thread; the caller never waits, and failures are only printed.
                new Thread(() -> {
                    // Port 0 binds to any free local port; try-with-resources closes the socket
                    // after the send.
                    try (DatagramSocket socket = new DatagramSocket(0)) {
                        InetAddress address = InetAddress.getByName(EMGeneralInfo._LOG_SERVER);
                        DatagramPacket packet = new DatagramPacket(sendData, sendData.length, address, port);
                        socket.send(packet);
                    } catch (IOException ex) {
                        ex.printStackTrace();
                    }
                }).start();
            }
        }
    }
}
