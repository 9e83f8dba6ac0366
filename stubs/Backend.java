/*
 * Stand-in for the app's backend, which can't be had here: an HTTP server on 127.0.0.1 that keeps
 * the sessions, commands, alerts, security alerts and FCM tokens a test gives it and answers the
 * app's endpoints from that state and the request. install() points the app's https hosts at it;
 * only tests call it, the app keeps its URLs.
 */
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.ToNumberPolicy;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class Backend {

    private static final String PORT = "stubs.backend.port";
    private static Backend instance;

    private final Gson gson = new GsonBuilder().setObjectToNumberStrategy(ToNumberPolicy.LONG_OR_DOUBLE).create();
    /** IdSesion to {IdUsuario, Token, open}. */
    public final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<>();
    /** Items with IdRegistro, EnUso and Modificacion. */
    public final List<Map<String, Object>> commands = new CopyOnWriteArrayList<>();
    /** Common alerts with IdEmpresa and LastModification. */
    public final List<Map<String, Object>> alerts = new CopyOnWriteArrayList<>();
    /** Security alerts with IdEmpresa and Modificacion. */
    public final List<Map<String, Object>> securityAlerts = new CopyOnWriteArrayList<>();
    /** IdUsuario to the last RegistrarToken request. */
    public final Map<String, Map<String, Object>> tokens = new ConcurrentHashMap<>();

    /** The running stand-in with its state emptied, its hosts installed. */
    public static synchronized Backend start() throws IOException {
        if (instance == null) {
            instance = new Backend();
            HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", instance::handle);
            server.start();
            System.setProperty(PORT, String.valueOf(server.getAddress().getPort()));
            install();
        }
        instance.sessions.clear();
        instance.commands.clear();
        instance.alerts.clear();
        instance.securityAlerts.clear();
        instance.tokens.clear();
        return instance;
    }

    /** Sends every https URL to this server, same path. */
    private static void install() {
        try {
            URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) throws IOException {
                    return new URL("http", "127.0.0.1", Integer.getInteger(PORT), url.getFile()).openConnection();
                }
            });
        } catch (Error alreadySet) {
            // another class loader of this JVM installed it; it reads the same port property
        }
    }

    public void openSession(int idSesion, int idUsuario, String token) {
        Map<String, Object> session = new HashMap<>();
        session.put("IdUsuario", String.valueOf(idUsuario));
        session.put("Token", token);
        session.put("open", true);
        sessions.put(String.valueOf(idSesion), session);
    }

    public void closeSession(int idSesion) {
        sessions.get(String.valueOf(idSesion)).put("open", false);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, Object> request = gson.fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8),
                new TypeToken<Map<String, Object>>() {}.getType());
        if (request == null) request = new HashMap<>();
        String path = exchange.getRequestURI().getPath();
        Map<String, Object> response = new HashMap<>();

        if (path.endsWith("/Sesion/ActualizarSesionActual")) {
            Map<String, Object> session = sessions.get(text(request.get("IdSesion")));
            boolean open = session != null && Boolean.TRUE.equals(session.get("open"))
                    && session.get("IdUsuario").equals(text(request.get("IdUsuario")))
                    && session.get("Token").equals(request.get("Token"));
            response.put("Resultado", open ? 1 : -2);
        } else if (path.endsWith("/Comando/ObtenerComandos")) {
            changedAfter(response, commands, (String) request.get("Modificacion"), null);
        } else if (path.endsWith("/svc_Alertas.svc/GetNewAlertsV2_5k")) {
            String fechaMax = (String) request.get("FechaMax");
            long after = fechaMax == null ? Long.MIN_VALUE : Long.parseLong(fechaMax.replaceAll("\\D", ""));
            List<Map<String, Object>> found = new ArrayList<>();
            for (Map<String, Object> alert : alerts)
                if (text(alert.get("IdEmpresa")).equals(text(request.get("idEmpresa"))) && time((String) alert.get("LastModification")) > after)
                    found.add(alert);
            response.put("d", found);
        } else if (path.endsWith("/Alerta/ObtenerAlertas")) {
            changedAfter(response, securityAlerts, (String) request.get("Modificacion"), text(request.get("IdEmpresa")));
        } else if (path.endsWith("/Token/RegistrarToken")) {
            tokens.put(text(request.get("IdUsuario")), request);
            response.put("Resultado", 1);
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }

        byte[] body = gson.toJson(response).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** {Resultado, Datos, Modificacion}: the items (of the company, when given) changed after the cursor. */
    private void changedAfter(Map<String, Object> response, List<Map<String, Object>> items, String cursor, String company) {
        long after = cursor == null ? Long.MIN_VALUE : time(cursor);
        List<Map<String, Object>> found = new ArrayList<>();
        String newest = cursor;
        for (Map<String, Object> item : items) {
            String modified = (String) item.get("Modificacion");
            if ((company == null || company.equals(text(item.get("IdEmpresa")))) && time(modified) > after) {
                found.add(item);
                if (newest == null || time(modified) > time(newest)) newest = modified;
            }
        }
        response.put("Resultado", 1);
        response.put("Datos", found);
        response.put("Modificacion", newest);
    }

    /** Dates as the app reads them: yyyy-MM-ddTHH:mm:ss.SSSZ. */
    private static long time(String date) {
        try {
            return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSX").parse(date).getTime();
        } catch (ParseException e) {
            throw new IllegalArgumentException(date, e);
        }
    }

    private static String text(Object value) {
        return String.valueOf(value);
    }
}
