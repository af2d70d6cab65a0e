/*
 * Replacement for the package-tracking web service that HttpHandler talks to, whose server can't
 * be reached here. It serves the API's calls on loopback for one account (Basic auth), keeps the
 * state that they change, and takes each number's postal events from data that stands in for the
 * post (post.json beside this file), from which it derives "ultimo_tracking" and "entregue".
 */
package tracking;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class TrackingServer {
    public static final String SAMPLE_POST = "stubs/server/tracking/post.json";
    private static final String PACKAGES = "/api/v2/pacotes/";

    private final String authorization;
    /** Tracking number to {"tributado": boolean, "eventos": [{datahora, situacao, local, icone}]}. */
    private final JSONObject post;
    private final Map<String, Tracked> account = new LinkedHashMap<String, Tracked>();
    private HttpServer server;

    private static final class Tracked {
        JSONArray tags = new JSONArray();
        boolean archived;
        boolean markedDelivered;
    }

    public TrackingServer(String user, String password, String postJson) throws JSONException {
        this.authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(StandardCharsets.UTF_8));
        this.post = new JSONObject(postJson);
    }

    public static String readSamplePost() throws IOException {
        return new String(Files.readAllBytes(Paths.get(SAMPLE_POST)), StandardCharsets.UTF_8);
    }

    /** Starts on a free loopback port and returns the base address to give HttpHandler. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The account follows this number, as if the user had added it on the site. */
    public synchronized void track(String number, String... tags) throws JSONException {
        Tracked tracked = new Tracked();
        tracked.tags = slugs(new JSONArray(tags));
        account.put(number, tracked);
    }

    /** The post records a new event for this number. */
    public synchronized void addEvent(String number, JSONObject event) throws JSONException {
        if (!post.has(number))
            post.put(number, new JSONObject().put("tributado", false).put("eventos", new JSONArray()));
        post.getJSONObject(number).getJSONArray("eventos").put(event);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            if (!authorization.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                reply(exchange, 401, null);
            } else if (!path.startsWith(PACKAGES)) {
                reply(exchange, 404, null);
            } else if (path.equals(PACKAGES) && method.equals("GET")) {
                JSONObject packages = new JSONObject();
                for (Map.Entry<String, Tracked> entry : account.entrySet())
                    packages.put(entry.getKey(), summary(entry.getKey(), entry.getValue()));
                reply(exchange, 200, new JSONObject().put("pacotes", packages));
            } else {
                String[] parts = path.substring(PACKAGES.length()).split("/");
                String number = parts[0];
                String action = parts.length > 1 ? parts[1] : "";
                Tracked tracked = account.get(number);
                if (action.isEmpty() && method.equals("POST")) {
                    tracked = tracked != null ? tracked : new Tracked();
                    tracked.tags = slugs(readBody(exchange).getJSONArray("tags"));
                    account.put(number, tracked);
                    reply(exchange, 204, null);
                } else if (tracked == null) {
                    reply(exchange, 404, null);
                } else if (action.isEmpty() && method.equals("GET")) {
                    JSONObject detail = new JSONObject().put("tracking", events(number));
                    reply(exchange, 200, new JSONObject().put("pacote", new JSONObject().put(number, detail)));
                } else if (action.isEmpty() && method.equals("PUT")) {
                    tracked.tags = slugs(readBody(exchange).getJSONArray("tags"));
                    reply(exchange, 204, null);
                } else if (action.isEmpty() && method.equals("DELETE")) {
                    account.remove(number);
                    reply(exchange, 204, null);
                } else if (action.equals("marcar-como-entregue") && (method.equals("POST") || method.equals("PUT"))) {
                    tracked.markedDelivered = method.equals("POST");
                    reply(exchange, 204, null);
                } else if (action.equals("arquivar") && (method.equals("POST") || method.equals("PUT"))) {
                    tracked.archived = method.equals("POST");
                    reply(exchange, 204, null);
                } else {
                    reply(exchange, 405, null);
                }
            }
        } catch (JSONException | ParseException e) {
            reply(exchange, 400, null);
        }
    }

    private JSONObject summary(String number, Tracked tracked) throws JSONException, ParseException {
        JSONObject last = lastEvent(events(number));
        return new JSONObject()
                .put("tributado", post.has(number) && post.getJSONObject(number).getBoolean("tributado"))
                .put("arquivado", tracked.archived)
                .put("marcado_como_entregue", tracked.markedDelivered)
                .put("entregue", tracked.markedDelivered || (last != null && "green".equalsIgnoreCase(last.getString("icone"))))
                .put("tags", tracked.tags)
                .put("ultimo_tracking", last != null ? last : new JSONObject());
    }

    private JSONArray events(String number) throws JSONException {
        return post.has(number) ? post.getJSONObject(number).getJSONArray("eventos") : new JSONArray();
    }

    private static JSONObject lastEvent(JSONArray events) throws JSONException, ParseException {
        SimpleDateFormat format = new SimpleDateFormat("dd/MM/yyyy HH:mm");
        JSONObject last = null;
        for (int i = 0; i < events.length(); i++) {
            JSONObject event = events.getJSONObject(i);
            if (last == null || !format.parse(event.getString("datahora")).before(format.parse(last.getString("datahora"))))
                last = event;
        }
        return last;
    }

    /** The site keeps tags as slugs: "fone azul" is stored as "fone-azul"; empty ones are dropped. */
    private static JSONArray slugs(JSONArray tags) throws JSONException {
        List<String> slugs = new ArrayList<String>();
        for (int i = 0; i < tags.length(); i++) {
            String tag = tags.getString(i).trim();
            if (!tag.isEmpty())
                slugs.add(tag.replace(' ', '-'));
        }
        return new JSONArray(slugs);
    }

    private static JSONObject readBody(HttpExchange exchange) throws IOException, JSONException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            in.transferTo(body);
        }
        return new JSONObject(body.toString(StandardCharsets.UTF_8.name()));
    }

    private static void reply(HttpExchange exchange, int status, JSONObject json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
        exchange.close();
    }
}
