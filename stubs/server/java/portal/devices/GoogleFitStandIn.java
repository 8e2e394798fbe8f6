/*
 * Stand-in for Google's services that the app's Google Fit link uses and that cannot be had here: Google sign-in (the
 * result the sign-in screen returns), the OAuth token endpoint and the Fitness REST API's data sets. It is test support,
 * not part of the app: a small HTTP server on 127.0.0.1 that the app reaches only through its Google services setting
 * (GoogleFitApi.PREF_KEY_GOOGLE_SERVICES_URL), with each Google host's paths under it. It issues an auth code at
 * sign-in, exchanges it (once) for tokens, refreshes access tokens, and answers the data points a test adds to those
 * that bear a valid access token. Its two Robolectric shadows stand in for Play services' sign-in on the phone (a test
 * names them in its configuration): the account that the last sign-in returned stays signed in until the app revokes
 * its access, which succeeds and signs it out.
 */
package portal.devices;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class GoogleFitStandIn {
    private record Point(String dataSourceId, long endMillis, double[] values) {}

    private final HttpServer http;
    private final List<Point> points = new ArrayList<>();
    private final Set<String> authCodes = new HashSet<>();
    private final Set<String> refreshTokens = new HashSet<>();
    private final Set<String> accessTokens = new HashSet<>();

    /** Play services' record of the account signed in to Google on the phone (GoogleSignIn.getLastSignedInAccount). */
    @Implements(GoogleSignIn.class)
    public static final class SignedInAccount {
        private static GoogleSignInAccount account;

        @Implementation
        protected static GoogleSignInAccount getLastSignedInAccount(Context context) {
            return account;
        }
    }

    /** Revoking the app's access to the signed-in account: it succeeds, and the account is signed out. */
    @Implements(GoogleSignInClient.class)
    public static final class SignInClient {
        @Implementation
        protected Task<Void> revokeAccess() {
            SignedInAccount.account = null;
            return Tasks.forResult(null);
        }
    }

    public GoogleFitStandIn() throws IOException {
        SignedInAccount.account = null;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/oauth2.googleapis.com/token", this::token);
        http.createContext("/www.googleapis.com/fitness/v1/users/me/dataSources/", this::dataSet);
        http.start();
    }

    /** The base URL the app's Google services setting takes. */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
    }

    /** A data point another app wrote to Google Fit (e.g. a weight in kg, a blood pressure's systolic and diastolic). */
    public synchronized void add(String dataSourceId, long endMillis, double... values) {
        points.add(new Point(dataSourceId, endMillis, values));
    }

    /**
     * What Google's sign-in screen returns when the user signs in as [email] and grants [scopes]: the account, with a
     * server auth code that the token endpoint exchanges once; it is the phone's signed-in account from then on.
     */
    public synchronized Intent signIn(String email, String... scopes) throws Exception {
        String code = "4/" + UUID.randomUUID();
        authCodes.add(code);
        JsonObject account = new JsonObject();
        account.addProperty("id", Integer.toString(Math.abs(email.hashCode())));
        account.addProperty("email", email);
        account.addProperty("serverAuthCode", code);
        account.addProperty("expirationTime", System.currentTimeMillis() / 1000 + 3600);
        account.addProperty("obfuscatedIdentifier", UUID.randomUUID().toString());
        JsonArray granted = new JsonArray();
        for (String scope : scopes) granted.add(scope);
        account.add("grantedScopes", granted);
        SignedInAccount.account = GoogleSignInAccount.zaa(account.toString());
        return new Intent()
                .putExtra("googleSignInAccount", SignedInAccount.account)
                .putExtra("googleSignInStatus", Status.RESULT_SUCCESS);
    }

    /** POST token: grant_type authorization_code (an issued code, once) or refresh_token (an issued refresh token). */
    private synchronized void token(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        JsonObject response = new JsonObject();
        String refreshToken = null;
        if ("authorization_code".equals(form.get("grant_type")) && authCodes.remove(form.get("code"))) {
            refreshToken = "1//" + UUID.randomUUID();
            refreshTokens.add(refreshToken);
            response.addProperty("refresh_token", refreshToken);
        } else if ("refresh_token".equals(form.get("grant_type")) && refreshTokens.contains(form.get("refresh_token"))) {
            refreshToken = form.get("refresh_token");
        }
        if (refreshToken == null) {
            response.addProperty("error", "invalid_grant");
            send(exchange, 400, response.toString());
            return;
        }
        String accessToken = "ya29." + UUID.randomUUID();
        accessTokens.add(accessToken);
        response.addProperty("access_token", accessToken);
        response.addProperty("expires_in", 3599);
        response.addProperty("token_type", "Bearer");
        send(exchange, 200, response.toString());
    }

    /** GET {dataSourceId}/datasets/{startNanos}-{endNanos}: the source's points in the range, for a valid access token. */
    private synchronized void dataSet(HttpExchange exchange) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        if (authorization == null || !accessTokens.contains(authorization.replace("Bearer ", ""))) {
            send(exchange, 401, "{\"error\":{\"code\":401}}");
            return;
        }
        String path = exchange.getRequestURI().getPath().substring(exchange.getHttpContext().getPath().length());
        String[] parts = path.split("/datasets/");
        if (parts.length != 2) {
            send(exchange, 404, "{\"error\":{\"code\":404}}");
            return;
        }
        String[] range = parts[1].split("-");
        long start = Long.parseLong(range[0]) / 1_000_000;
        long end = Long.parseLong(range[1]) / 1_000_000;
        JsonArray found = new JsonArray();
        for (Point point : points) {
            if (!point.dataSourceId().equals(parts[0]) || point.endMillis() < start || point.endMillis() > end) continue;
            JsonObject json = new JsonObject();
            json.addProperty("startTimeNanos", point.endMillis() + "000000");
            json.addProperty("endTimeNanos", point.endMillis() + "000000");
            json.addProperty("originDataSourceId", "raw:" + parts[0]);
            JsonArray values = new JsonArray();
            for (double value : point.values()) {
                JsonObject fpVal = new JsonObject();
                fpVal.addProperty("fpVal", value);
                values.add(fpVal);
            }
            json.add("value", values);
            found.add(json);
        }
        JsonObject response = new JsonObject();
        response.addProperty("dataSourceId", parts[0]);
        response.add("point", found);
        send(exchange, 200, response.toString());
    }

    private static Map<String, String> form(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
