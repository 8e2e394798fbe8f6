/*
 * Stand-in for the Swank streaming service's authentication, which the bedside page's movies and TV activity asks
 * before it opens its link, and which cannot be had here. It is test support, not part of the app: a small HTTP
 * server on 127.0.0.1 that the app reaches only through its streaming service setting
 * (SwankAuthService.PREF_KEY_SWANK_SERVICE_URL), with the service's host and path under it. It accepts the portal ids
 * that a test registers (an organization's portal with the service) and refuses any other, and keeps the ids it was
 * asked.
 */
package portal.devices;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class SwankAuthStandIn {
    private final HttpServer http;
    private final Set<String> portals = new HashSet<>();
    private final List<String> asked = new ArrayList<>();

    public SwankAuthStandIn() throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/streaming.swankmp.net/api/2.0/authentication", this::authenticate);
        http.start();
    }

    /** The base URL the app's streaming service setting takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** The service now knows the portal [portalId]. */
    public synchronized void addPortal(String portalId) {
        portals.add(portalId);
    }

    /** The portal ids the app asked about, in order. */
    public synchronized List<String> asked() {
        return new ArrayList<>(asked);
    }

    private synchronized void authenticate(HttpExchange exchange) throws IOException {
        String portalId = null;
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2 && kv[0].equals("portalId")) portalId = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
        }
        asked.add(portalId);
        boolean accepted = portalId != null && portals.contains(portalId);
        JsonObject response = new JsonObject();
        response.addProperty("isSuccessResult", accepted);
        response.addProperty("resultValue", accepted ? 0 : 1);
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
