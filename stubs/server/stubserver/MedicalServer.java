/*
 * Stand-in for the app's medical server (which cannot be had here): a small working replacement in
 * plain Java, the JDK's com.sun.net.httpserver and gson. It answers form-encoded POSTs on each path
 * the app calls, keeps what it is sent in memory while it runs, and reads directory data (areas,
 * hospitals, doctors, articles, device names, test kinds and items, reference values, the latest
 * app version) from data.json beside it. Each area's paths live in that area's own class.
 * start() runs it on a free loopback port and sets the "meikang.server" setting to it.
 */
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

public class MedicalServer {
    /** Answers one request: a JsonElement or String is sent as JSON text, a byte[] as it is. */
    public interface Route {
        Object handle(Map<String, String> form) throws Exception;
    }

    public static final String APP = "/medical-cloud/app/";
    public static final String WATCH = "/MedicalSystemWatchService/watchapi/";

    private static MedicalServer running;

    private final HttpServer http;
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    /** Directory data from data.json. */
    public final JsonObject data;
    public AccountApi accounts;
    public ReadingApi readings;
    public ArchiveApi archives;
    public HospitalApi hospitals;

    private MedicalServer(int port) throws IOException {
        try (InputStream in = MedicalServer.class.getResourceAsStream("data.json")) {
            data = new JsonParser().parse(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        reset();
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::serve);
        http.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "medical-server");
            t.setDaemon(true);
            return t;
        }));
        http.start();
    }

    /** Starts the server once per class loader (or returns the running one) and points the app at it. */
    public static synchronized MedicalServer start() throws IOException {
        if (running == null) {
            running = new MedicalServer(0);
        }
        System.setProperty("meikang.server", running.url());
        return running;
    }

    /** Runs the server in the foreground: java stubserver.MedicalServer [port]. */
    public static void main(String[] args) throws IOException {
        MedicalServer server = new MedicalServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println("medical server stand-in at " + server.url());
    }

    static MedicalServer running() {
        return running;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Forgets everything stored since the start: each area begins again from data.json. */
    public synchronized void reset() {
        routes.clear();
        accounts = new AccountApi(this);
        readings = new ReadingApi(this);
        new InstrumentApi(this);
        archives = new ArchiveApi(this);
        hospitals = new HospitalApi(this);
        new InfoApi(this);
        new WatchApi(this);
    }

    public void route(String path, Route route) {
        routes.put(path, route);
    }

    /** The route that answers that path, so a test can watch its requests. */
    public Route route(String path) {
        return routes.get(path);
    }

    static JsonObject ok(JsonElement data) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", true);
        reply.addProperty("msg", "操作成功");
        if (data != null) {
            reply.add("data", data);
        }
        return reply;
    }

    static JsonObject fail(String msg) {
        JsonObject reply = new JsonObject();
        reply.addProperty("success", false);
        reply.addProperty("msg", msg);
        return reply;
    }

    static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    static int parse(String value, int otherwise) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return otherwise;
        }
    }

    private void serve(HttpExchange exchange) throws IOException {
        Route route = routes.get(exchange.getRequestURI().getPath());
        byte[] body;
        int status = 200;
        String type = "application/json; charset=utf-8";
        try {
            if (route == null) {
                status = 404;
                body = fail("no such path").toString().getBytes(StandardCharsets.UTF_8);
            } else {
                Map<String, String> form = parseForm(exchange.getRequestURI().getRawQuery());
                form.putAll(parseForm(new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8)));
                Object reply = route.handle(form);
                if (reply instanceof byte[]) {
                    body = (byte[]) reply;
                    type = "application/octet-stream";
                } else {
                    body = reply.toString().getBytes(StandardCharsets.UTF_8);
                }
            }
        } catch (Exception e) {
            status = 500;
            body = fail(String.valueOf(e)).toString().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static Map<String, String> parseForm(String encoded) throws IOException {
        Map<String, String> form = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return form;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return form;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
