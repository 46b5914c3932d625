// Stand-in for the cloud servers that the app talks to and that cannot be had here. So far: the
// Telmetia Mobile Access Hub (the endpoints that com.telmetia.accesshub.services.EnrollmentService
// and RightsService declare); the Helium, Pulsar, Ozone and CloudWatch Logs APIs come in through
// CloudState.register(server). One HTTPS server on 127.0.0.1 (JDK com.sun.net.httpserver, with
// StandInCa's certificate), state kept in memory. Routes are a table of method, path pattern and handler; add a server's endpoints with
// route(...). Point the app at it with the system property norvevik.cloud.url (see url()).
package com.norvevik.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CloudServer {
    /** A request that matched a route: its path groups, headers and JSON body (or null). */
    public static class Request {
        public final Matcher path;
        public final HttpExchange exchange;
        public final Map<String, Object> body;

        Request(Matcher path, HttpExchange exchange, Map<String, Object> body) {
            this.path = path;
            this.exchange = exchange;
            this.body = body;
        }

        public String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }
    }

    /** A response: status code and a value written as JSON (none when null; bytes as they are). */
    public static class Response {
        final int status;
        final Object body;

        public Response(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    public interface Handler {
        Response handle(Request request) throws Exception;
    }

    private static class Route {
        final String method;
        final Pattern pattern;
        final Handler handler;

        Route(String method, Pattern pattern, Handler handler) {
            this.method = method;
            this.pattern = pattern;
            this.handler = handler;
        }
    }

    private static final ObjectMapper JSON = new ObjectMapper();
    private static final String UUID_RE = "([0-9a-fA-F-]{36})";

    private final HttpsServer server;
    private final List<Route> routes = new ArrayList<>();

    // Access hub state
    private final Map<String, String> devices = new ConcurrentHashMap<>(); // device id -> public key (hex)
    private final Map<String, String> accounts = new ConcurrentHashMap<>(); // account id -> device id
    private final Map<String, Map<String, Object>> connectedAccounts = new ConcurrentHashMap<>();
    private final List<Map<String, Object>> rights = new ArrayList<>();

    public CloudServer(int port) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        try {
            // HTTPS, as the clients expect (the core casts its connections to HttpsURLConnection).
            server.setHttpsConfigurator(new HttpsConfigurator(StandInCa.get().serverContext()));
            StandInCa.get().trustOnThisMachine();
        } catch (Exception e) {
            throw new IOException("cannot set up TLS", e);
        }
        server.createContext("/", this::dispatch);
        hubRoutes();
    }

    public CloudServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL, e.g. for the property norvevik.cloud.url. */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void route(String method, String pathRegex, Handler handler) {
        routes.add(new Route(method, Pattern.compile(pathRegex), handler));
    }

    /**
     * Gives an access right to the person (assignment identity: the id token's email or subject)
     * in an integration, with the payloads the right can be had in (payload type -> hex).
     */
    public synchronized String giveRight(String integrationId, String assignmentIdentity, Map<String, String> attributes,
                                         Map<String, String> payloads) {
        Map<String, Object> right = new LinkedHashMap<>();
        String id = UUID.randomUUID().toString();
        right.put("id", id);
        right.put("integrationId", integrationId);
        right.put("assignmentIdentity", assignmentIdentity);
        right.put("attributes", attributes);
        right.put("payloads", payloads);
        rights.add(right);
        return id;
    }

    /** What reached the hub: the devices enrolled and the connected accounts created. */
    public String hubRecord() {
        List<String> connected = new ArrayList<>();
        connectedAccounts.values().forEach(c -> connected.add(c.get("assignmentIdentity") + " in integration " + c.get("integrationId")));
        return devices.size() + " devices enrolled, connected accounts " + connected;
    }

    private void hubRoutes() {
        String hub = "/mah/v1";
        route("POST", hub + "/devices", r -> {
            Object key = r.body == null ? null : r.body.get("devicePublicKey");
            if (!(key instanceof String) || ((String) key).isEmpty()) {
                return new Response(400, null);
            }
            String id = UUID.randomUUID().toString();
            devices.put(id, (String) key);
            return new Response(201, Map.of("id", id));
        });
        route("POST", hub + "/accounts", r -> {
            String device = r.header("X-Device-Id");
            if (device == null || !devices.containsKey(device)) {
                return new Response(401, null);
            }
            String id = UUID.randomUUID().toString();
            accounts.put(id, device);
            return new Response(201, Map.of("id", id));
        });
        route("POST", hub + "/accounts/" + UUID_RE + "/integrations/" + UUID_RE + "/connectedaccounts", r -> {
            String account = r.path.group(1);
            if (!accounts.containsKey(account)) {
                return new Response(404, null);
            }
            Map<String, Object> claims = idTokenClaims(r.body == null ? null : (String) r.body.get("idToken"));
            if (claims == null) {
                return new Response(400, null);
            }
            Object exp = claims.get("exp");
            if (exp instanceof Number && ((Number) exp).longValue() * 1000 < System.currentTimeMillis()) {
                return new Response(401, null);
            }
            Object identity = claims.get("email") != null ? claims.get("email") : claims.get("sub");
            if (identity == null) {
                return new Response(400, null);
            }
            Map<String, Object> connected = new LinkedHashMap<>();
            connected.put("id", UUID.randomUUID().toString());
            connected.put("integrationDisplayName", "Integration " + r.path.group(2));
            connected.put("integrationId", r.path.group(2));
            connected.put("assignmentIdentity", identity);
            connected.put("accountId", account);
            connectedAccounts.put((String) connected.get("id"), connected);
            return new Response(201, without(connected, "accountId"));
        });
        route("GET", hub + "/accounts/" + UUID_RE + "/connectedaccounts/" + UUID_RE, r -> {
            Map<String, Object> connected = connectedAccounts.get(r.path.group(2));
            if (connected == null || !r.path.group(1).equals(connected.get("accountId"))) {
                return new Response(404, null);
            }
            return new Response(200, without(connected, "accountId"));
        });
        route("GET", hub + "/accounts/" + UUID_RE + "/accessrights", r -> {
            if (!accounts.containsKey(r.path.group(1))) {
                return new Response(404, null);
            }
            List<Map<String, Object>> result = new ArrayList<>();
            for (Map<String, Object> right : rightsOf(r.path.group(1))) {
                Map<String, Object> out = new LinkedHashMap<>();
                out.put("id", right.get("id"));
                out.put("connectedAccountId", right.get("connectedAccountId"));
                out.put("attributes", right.get("attributes"));
                out.put("payloadTypes", new ArrayList<>(((Map<?, ?>) right.get("payloads")).keySet()));
                result.add(out);
            }
            return new Response(200, result);
        });
        route("POST", hub + "/accounts/" + UUID_RE + "/accessrights/" + UUID_RE + "/payloads", r -> {
            for (Map<String, Object> right : rightsOf(r.path.group(1))) {
                if (!right.get("id").equals(r.path.group(2))) {
                    continue;
                }
                Map<?, ?> payloads = (Map<?, ?>) right.get("payloads");
                List<Map<String, Object>> out = new ArrayList<>();
                Object requests = r.body == null ? null : r.body.get("payloadRequests");
                if (requests instanceof List) {
                    for (Object request : (List<?>) requests) {
                        Object type = ((Map<?, ?>) request).get("payloadType");
                        if (payloads.containsKey(type)) {
                            out.add(Map.of("payloadType", type, "payload", payloads.get(type)));
                        }
                    }
                }
                return new Response(200, Map.of("accessRightId", right.get("id"), "payloads", out));
            }
            return new Response(404, null);
        });
    }

    /** The rights given to the identities of the account's connected accounts. */
    private synchronized List<Map<String, Object>> rightsOf(String account) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> connected : connectedAccounts.values()) {
            if (!account.equals(connected.get("accountId"))) {
                continue;
            }
            for (Map<String, Object> right : rights) {
                if (right.get("integrationId").equals(connected.get("integrationId"))
                        && right.get("assignmentIdentity").equals(connected.get("assignmentIdentity"))) {
                    Map<String, Object> held = new LinkedHashMap<>(right);
                    held.put("connectedAccountId", connected.get("id"));
                    result.add(held);
                }
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> idTokenClaims(String idToken) {
        String[] parts = idToken == null ? new String[0] : idToken.split("\\.");
        if (parts.length != 3) {
            return null;
        }
        try {
            return JSON.readValue(Base64.getUrlDecoder().decode(parts[1]), Map.class);
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, Object> without(Map<String, Object> map, String key) {
        Map<String, Object> copy = new LinkedHashMap<>(map);
        copy.remove(key);
        return copy;
    }

    @SuppressWarnings("unchecked")
    private void dispatch(HttpExchange exchange) throws IOException {
        Response response = new Response(404, null);
        try {
            String path = exchange.getRequestURI().getPath();
            for (Route route : routes) {
                Matcher m = route.pattern.matcher(path);
                if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    byte[] in = exchange.getRequestBody().readAllBytes();
                    Map<String, Object> body = in.length == 0 ? null : JSON.readValue(in, Map.class);
                    response = route.handler.handle(new Request(m, exchange, body));
                    break;
                }
            }
        } catch (Exception e) {
            response = new Response(500, Map.of("message", String.valueOf(e)));
        }
        // An error always carries a JSON body, as the real APIs' errors do.
        Object body = response.body == null && response.status >= 400 ? Map.of("status", response.status) : response.body;
        byte[] out = body == null ? new byte[0] : body instanceof byte[] ? (byte[]) body : JSON.writeValueAsBytes(body);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(response.status, out.length == 0 ? -1 : out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
