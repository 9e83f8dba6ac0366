/*
 * Robolectric checks of the library's pieces, driven through the app's Main activity or a bare
 * Activity. The log tests bind a loopback UDP socket and set EMGeneralInfo's server and app id, so
 * that EMDebug's datagrams are read back as JSON maps. Request tests run against a local
 * HttpServer that echoes each request as JSON. The swipe spinner test replays touch gestures and
 * records every item reported. Statics such as EMGeneralInfo's settings and EMWebChromeClient's
 * callback carry over between tests.
 */
package au;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import au.alrevo.webview.EMWebChromeClient;
import au.lorronia.EMDataRequest;
import au.lorronia.EMGeneralInfo;
import au.lorronia.EMNetJsonRequest;
import au.quatetia.EMDebug;
import au.quatetia.EMException;
import au.ui.AUSwipeSpinner;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import ui.AppCase;
import ui.Main;

/** The app library's own pieces: chrome client, remote log, requests, swipe spinner. */
public class LibraryTest extends AppCase {

    /** Log datagrams sent to this machine while the test reads them. */
    private DatagramSocket logServer() throws IOException {
        // Log datagrams are read on this fixed loopback port. The 1000 ms timeout makes receive
        // throw SocketTimeoutException when nothing arrives. The two statics stay set after the
        // socket closes.
        DatagramSocket socket = new DatagramSocket(7098, InetAddress.getLoopbackAddress());
        socket.setSoTimeout(1000);
        EMGeneralInfo._LOG_SERVER = "127.0.0.1";
        EMGeneralInfo._APP_ID = "alerts";
        return socket;
    }

    private static Map<?, ?> receive(DatagramSocket socket) throws IOException {
        // A datagram longer than 8192 bytes would be cut to the buffer size.
        DatagramPacket packet = new DatagramPacket(new byte[8192], 8192);
        socket.receive(packet);
        // Gson reads a JSON object into a Map, turning numbers into Double.
        return new Gson().fromJson(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8), Map.class);
    }

    /**
     * Counts a timeout as success; any datagram that arrives fails the test with its content.
     */
    private static void assertNothingSent(DatagramSocket socket) throws IOException {
        try {
            fail("sent " + receive(socket));
        } catch (SocketTimeoutException expected) {
            // nothing sent
        }
    }

    @Test
    public void chromeClientGrantsGeolocationWhenTheUserAllowsAndLogsTheConsole() throws IOException {
        EMWebChromeClient client = (EMWebChromeClient) shadowOf(webView(launch().get())).getWebChromeClient();
        List<Object> granted = new ArrayList<>();
        // Records origin and allow flag. Nothing is granted until the dialog's positive button is
        // clicked.
        client.onGeolocationPermissionsShowPrompt("https://web.alerts.example", (origin, allow, retain) -> granted.add(origin + " " + allow));
        assertEquals(List.of(), granted);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work posted by the click so the grant callback has fired before the assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("https://web.alerts.example true"), granted);

        try (DatagramSocket socket = logServer()) {
            // The line number 12 and the ERROR level feed the expected "l", "m", "ms" and "uuid"
            // fields.
            client.onConsoleMessage(new ConsoleMessage("boom", "app.js", 12, ConsoleMessage.MessageLevel.ERROR));
            Map<?, ?> line = receive(socket);
            assertEquals("E", line.get("l"));
            assertEquals("boom", line.get("m"));
            assertEquals("Android W E B - (12)", line.get("ms"));
            // The log carries the install UUID kept in the app's preferences.
            assertEquals(EMGeneralInfo.GetUUID(app), line.get("uuid"));
        }
    }

    /**
     * Only the mode, the accepted types and the capture flag are given values; the rest return
     * null.
     */
    private static WebChromeClient.FileChooserParams chooser(boolean capture) {
        return new WebChromeClient.FileChooserParams() {
            public int getMode() { return MODE_OPEN; }
            public String[] getAcceptTypes() { return new String[]{"image/*"}; }
            public boolean isCaptureEnabled() { return capture; }
            public CharSequence getTitle() { return null; }
            public String getFilenameHint() { return null; }
            public Intent createIntent() { return null; }
        };
    }

    @Test
    public void fileChooserNeedsTheCameraAndHandsTheImageToThePage() {
        Main main = launch().get();
        WebView web = webView(main);
        EMWebChromeClient client = (EMWebChromeClient) shadowOf(web).getWebChromeClient();
        List<Uri[]> page = new ArrayList<>();

        // Without CAMERA permission there is a toast, no activity starts and the page gets null at
        // once.
        client.onShowFileChooser(web, page::add, chooser(false));
        assertEquals("No tienes permisos de cámara", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertNull(page.remove(0));

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // With permission, a chooser intent is started for result, and receiveResult routes the
        // picked Uri through the activity's onActivityResult.
        assertTrue(client.onShowFileChooser(web, page::add, chooser(false)));
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Uri chosen = Uri.parse("content://media/external/images/1");
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(chosen));

        // When capture is enabled, the camera intent is started directly. A result with null data
        // makes the page receive mCapturedImageURI.
        client.onShowFileChooser(web, page::add, chooser(true));
        ShadowActivity.IntentForResult camera = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);

        // Each chooser gives the page one array, in call order.
        assertArrayEquals(new Uri[]{chosen}, page.get(0));
        assertArrayEquals(new Uri[]{EMWebChromeClient.mCapturedImageURI}, page.get(1));
    }

    @Test
    public void debugSendsOneDatagramPerLogOnceTheServerIsSetButNotForAssert() throws IOException {
        // Logged before the socket exists, so it must not be among the datagrams read.
        EMDebug._D("before");
        try (DatagramSocket socket = logServer()) {
            EMDebug._E(new Exception(), "e");
            EMDebug._W("w");
            EMDebug._I("i");
            EMDebug._D("d");
            // Four receives follow, so _A is expected to send nothing, and assertNothingSent then
            // checks that no fifth datagram arrives.
            EMDebug._A("id", "a");
            Map<Object, Object> sent = new HashMap<>();
            // Arrival order is not assumed; lines are keyed by their level.
            for (int i = 0; i < 4; i++) {
                Map<?, ?> line = receive(socket);
                sent.put(line.get("l"), line.get("m"));
            }
            assertEquals(Map.of("E", "e", "W", "w", "I", "i", "D", "d"), sent);
            assertNothingSent(socket);
        }
    }

    /** A loopback server that answers each request with its method, query, content type and body. */
    private static String echoServer() throws IOException {
        // Port 0 lets the system pick a free port. The server is never stopped.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The query is null when the URL has no query string.
            byte[] answer = new Gson().toJson(map("method", exchange.getRequestMethod(), "query", exchange.getRequestURI().getQuery(),
                    "type", exchange.getRequestHeaders().getFirst("Content-Type"), "body", body)).getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        // The "/" context matches every path, /echo included.
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/echo";
    }

    private static EMDataRequest<Map<String, Object>, Map<String, Object>> request(String url) {
        // Returns the parsed root map unchanged, so each result is the echo itself.
        return new EMNetJsonRequest<Map<String, Object>>(url)._DoInBackground((data, mime, identifier, error) -> data);
    }

    @Test
    public void requestsPostJsonGetQueriesUploadWithProgressAndFailToTheDefault() throws Exception {
        String url = echoServer();
        // With background off, _Build returns the result directly; the params go out as a JSON
        // body.
        Map<String, Object> post = request(url)._SetBackgound(false)._Build(map("IdUsuario", 7));
        assertEquals("POST", post.get("method"));
        assertEquals("{\"IdUsuario\":7}", post.get("body"));
        // A URL ending in "?" is expected to switch to GET, with the params encoded in the query.
        Map<String, Object> get = request(url + "?")._SetBackgound(false)._Build(map("IdUsuario", 7));
        assertEquals("GET", get.get("method"));
        assertEquals("IdUsuario=7", get.get("query"));

        List<Integer> progress = new ArrayList<>();
        List<Object> uploaded = new ArrayList<>();
        // Two 5120-byte halves make the declared 10240 bytes, so the upload must read across the
        // SequenceInputStream's boundary.
        byte[] half = "f".repeat(5120).getBytes(StandardCharsets.UTF_8);
        request(url)._AddStream(new SequenceInputStream(new ByteArrayInputStream(half), new ByteArrayInputStream(half)), "foto.jpg", "imagen", 10240)
                ._OnProgress((from, percent, error) -> progress.add(percent))
                ._SetCallback((from, result, error) -> uploaded.add(result.get("body")))
                ._Build(map("IdAlerta", "57"));
        // The upload runs in the background; await polls until the callback has fired.
        await(() -> uploaded.size() == 1);
        // The file part must carry its name, its filename, the octet-stream type and every byte
        // before the next boundary.
        assertTrue(uploaded.get(0).toString().contains("name=\"imagen\"; filename=\"foto.jpg\"\r\nContent-Type: application/octet-stream\r\n"
                + "Content-Transfer-Encoding: binary\r\n\r\n" + "f".repeat(10240) + "\r\n--"));
        assertTrue(uploaded.get(0).toString().contains("name=\"IdAlerta\"\r\n\r\n57"));
        // More than one progress report is expected for the 10240-byte stream.
        assertTrue(progress.size() > 1);

        Map<String, Object> fallback = new HashMap<>();
        List<Object> failed = new ArrayList<>();
        // Nothing is expected to listen on loopback port 1. The callback must get the very default
        // object (checked by identity) together with an EMException.
        request("http://127.0.0.1:1/closed")._SetDefaultResult(fallback)
                ._SetCallback((from, result, error) -> failed.add(result == fallback && error instanceof EMException))
                ._Build();
        await(() -> failed.size() == 1);
        assertEquals(List.of(true), failed);
    }

    /**
     * There are no move events, so the label's translation is not exercised. A dx of -100 exceeds
     * the slop and reports +1 (next), while +100 reports -1 (previous).
     */
    private static void swipe(FrameLayout container, float dx) {
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 10, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200 + dx, 10, 0));
    }

    @Test
    public void swipeSpinnerStepsWrappingAndKeepsTheSelection() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout container = new FrameLayout(activity);
        AUSwipeSpinner<String> spinner = new AUSwipeSpinner<>(activity, container, new TextView(activity), String::compareTo);
        List<String> shown = new ArrayList<>();
        spinner._SetOnSelectedListener(shown::add);

        // Loading shows "a". Then -100 steps to "b", +100 steps back to "a", another +100 wraps to
        // "c", and -100 wraps forward to "a".
        spinner._LoadData(List.of("a", "b", "c"));
        swipe(container, -100);
        swipe(container, 100);
        swipe(container, 100);
        swipe(container, -100);
        assertEquals(List.of("a", "b", "a", "c", "a"), shown);

        // _SetSelected adds nothing to the list. Reloading keeps "c" shown, and the next swipe
        // wraps from "c" to "x".
        spinner._SetSelected("c");
        spinner._LoadData(List.of("x", "c"));
        swipe(container, -100);
        assertEquals(List.of("a", "b", "a", "c", "a", "c", "x"), shown);

        // From "x" the swipe steps to "c". Loading the one-item list and swiping then add only
        // "y".
        swipe(container, -100);
        spinner._LoadData(List.of("y"));
        swipe(container, -100);
        assertEquals(List.of("a", "b", "a", "c", "a", "c", "x", "c", "y"), shown);
    }
}
