/*
 * Stand-in for the patient-portal servers the app talks to. The real ones (the organization list,
 * or phonebook, and each organization's web services) cannot be had, so this small HTTP server on
 * 127.0.0.1 answers the calls the app's start, login and first home-page load make, from the
 * records in its data folder (see stubs/server/README.md). It is test and development support,
 * not part of the app.
 */
package portal.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PortalStubServer {

    /** One handler per call the app makes. */
    public interface Handler {
        void handle(HttpExchange exchange, String orgId, String body) throws IOException;
    }

    /** A signed-in user: the ticket handed out by authenticate maps to one of these. */
    private record Session(String orgId, String accountId) {}

    /** A call the app made: method, path with query, and body, in the order received. */
    public record Request(String method, String path, String body) {}

    /** Service URL under an organization: {org url}{_YYYY}/{service}, the org url being .../org/{ID}/api. */
    private static final Pattern ORG_PATH = Pattern.compile("^/org/([^/]+)/api/?(_\\d{4})?/(.+)$");
    /** A person's service: {PatientIndex}/{service}, the index -1 when the call is for no one person. */
    private static final Pattern PERSON_PATH = Pattern.compile("^/(-?\\d+)/(.+)$");
    /**
     * A page of an organization's web site, /org/{ID}/web/{page}, a file of its branding site, /org/{ID}/branding/{file},
     * or a service of its video vendor's portal, /org/{ID}/videoportal/{service} (VideoPortalCalls): answered by the
     * "METHOD web" / "METHOD branding" / "METHOD videoportal" route, the page, file or service in "page".
     */
    private static final Pattern WEB_PATH = Pattern.compile("^/org/([^/]+)/(web|branding|videoportal)/(.*)$");

    private final Gson gson = new GsonBuilder().setPrettyPrinting().create();
    private final Map<String, Handler> routes = new ConcurrentHashMap<>();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();
    private final List<Request> requests = java.util.Collections.synchronizedList(new ArrayList<>());
    private HttpServer http;
    private ExecutorService executor;
    private File dataDir;
    private String baseUrl;

    public PortalStubServer() {
        // Keys are "METHOD version/service", service lower-cased; the version is "" when the app adds none.
        routes.put("POST /authenticate", this::authenticate);
        routes.put("POST _2021/getlogininformation", this::loginInformation);
        routes.put("GET /patientaccesses", this::patientAccesses);
        routes.put("POST _2019/homepage/getmenus", this::menus);
        routes.put("GET /getcustomstrings", this::customStrings);
        // The calls of each part of the app, a class each beside this one.
        LoginCalls.register(this);
        HomeCalls.register(this);
        AppointmentCalls.register(this);
        MessageCalls.register(this);
        ClinicalCalls.register(this);
        BillingSettingsCalls.register(this);
        HealthDeviceCalls.register(this);
        LinkWebCalls.register(this);
        ToDoCalls.register(this);
        InfectionControlCalls.register(this);
        VideoPortalCalls.register(this);
    }

    /**
     * Answers "METHOD version/service" (service lower-cased, version "" when the app adds none) with handler. A
     * person's service is keyed "{n}/service": see {@link #personIndex}.
     */
    public void route(String key, Handler handler) {
        routes.put(key, handler);
    }

    /** The calls received so far, oldest first (tests read what the app sent). */
    public List<Request> requests() {
        synchronized (requests) {
            return new ArrayList<>(requests);
        }
    }

    /** The {PatientIndex} of a person's service call (-1 for none), or null when the path names no person. */
    public static Integer personIndex(HttpExchange exchange) {
        return (Integer) exchange.getAttribute("personIndex");
    }

    /**
     * Starts the server on 127.0.0.1 (port 0 picks a free one) over the records in dataDir.
     *
     * @return the base URL, "http://127.0.0.1:{port}/"
     */
    public synchronized String start(File dataDir, int port) throws IOException {
        this.dataDir = dataDir;
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool();
        http.setExecutor(executor);
        http.createContext("/", this::dispatch);
        http.start();
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        return baseUrl;
    }

    public synchronized void stop() {
        if (http != null) {
            http.stop(0);
            executor.shutdownNow();
            http = null;
        }
        sessions.clear();
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    /** Usage: PortalStubServer [dataDir (default stubs/server/data)] [port (default 0)]. Prints the base URL. */
    public static void main(String[] args) throws IOException {
        PortalStubServer server = new PortalStubServer();
        String url = server.start(new File(args.length > 0 ? args[0] : "stubs/server/data"),
                args.length > 1 ? Integer.parseInt(args[1]) : 0);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(url);
    }

    // ---------------------------------------------------------------- dispatcher

    private void dispatch(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getRawPath().replaceAll("/{2,}", "/");
            String method = exchange.getRequestMethod();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String query = exchange.getRequestURI().getRawQuery();
            requests.add(new Request(method, path + (query == null ? "" : "?" + query), body));

            if (path.equals("/phonebook.xml")) {
                if (!method.equals("GET")) {
                    send(exchange, 405, "text/plain", "GET only");
                    return;
                }
                phonebook(exchange);
                return;
            }

            Matcher web = WEB_PATH.matcher(path);
            // The app keeps a video portal's address in lower case (VideoRoom.setPortalAddress): its organization in any case.
            String site = !web.matches() ? null : web.group(2).equals("videoportal") ? web.group(1).toUpperCase(java.util.Locale.ROOT) : web.group(1);
            if (site != null && orgDir(site).isDirectory() && routes.containsKey(method + " " + web.group(2))) {
                exchange.setAttribute("page", web.group(3));
                routes.get(method + " " + web.group(2)).handle(exchange, site, body);
                return;
            }
            Matcher m = ORG_PATH.matcher(path);
            if (!m.matches() || !orgDir(m.group(1)).isDirectory()) {
                send(exchange, 404, "text/plain", "No such service: " + path);
                return;
            }
            String orgId = m.group(1);
            String rest = "/" + m.group(3);
            Matcher person = PERSON_PATH.matcher(rest);
            if (person.matches()) {
                exchange.setAttribute("personIndex", Integer.valueOf(person.group(1)));
                rest = "/{n}/" + person.group(2);
            }
            String service = (m.group(2) == null ? "" : m.group(2)) + rest.toLowerCase();
            Handler handler = routes.get(method + " " + service);
            // A service whose path carries arguments ({service}/{arg}...) is answered by the route of the service.
            for (String s = service; handler == null && s.lastIndexOf('/') > 0; s = s.substring(0, s.lastIndexOf('/'))) {
                handler = routes.get(method + " " + s.substring(0, s.lastIndexOf('/')));
            }
            // The feed is answered whatever version suffix its (absent) caller adds.
            if (handler == null && method.equals("POST") && service.endsWith("/homepage/getmixeditemfeed")) {
                handler = this::feed;
            }
            if (handler == null) {
                boolean otherMethod = routes.keySet().stream().anyMatch(k -> k.endsWith(" " + service));
                send(exchange, otherMethod ? 405 : 404, "text/plain", "No such service: " + method + " " + path);
                return;
            }
            handler.handle(exchange, orgId, body);
        } catch (RuntimeException e) {
            send(exchange, 500, "text/plain", String.valueOf(e));
        }
    }

    // ---------------------------------------------------------------- handlers

    /** Organization list read by PhonebookCache.fetchServerList: XML ArrayOfWebServer / WebServer. */
    private void phonebook(HttpExchange exchange) throws IOException {
        String xml = read("phonebook.xml").replace("{{BASE}}", baseUrl);
        send(exchange, 200, "text/xml; charset=utf-8", xml);
    }

    /** Organization login-page configuration, URLConfigurationWebServiceAPI.getConfigFileFromIC. */
    private void loginInformation(HttpExchange exchange, String orgId, String body) throws IOException {
        sendJson(exchange, 200, readJson(orgId + "/login-information.json"));
    }

    /** CustomAsyncTask.executeWithKey (the login's custom strings): the organization's key/string pairs as a dict. */
    private void customStrings(HttpExchange exchange, String orgId, String body) throws IOException {
        File file = new File(orgDir(orgId), "custom-strings.xml");
        send(exchange, 200, "text/xml; charset=utf-8", file.exists() ? read(orgId + "/custom-strings.xml") : "<dict></dict>");
    }

    /** LoginWebServiceAPI, auth type PASSWORD: AuthenticatePasswordRequest in, AuthenticateResponse out. */
    private void authenticate(HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject request = parseObject(body);
        if (request == null) {
            send(exchange, 400, "text/plain", "JSON body expected");
            return;
        }
        String username = string(request, "Username");
        String password = string(request, "Password");

        JsonObject account = null;
        for (JsonElement candidate : accounts(orgId)) {
            JsonObject a = candidate.getAsJsonObject();
            if (username != null && username.equalsIgnoreCase(string(a, "Username"))) {
                account = a;
            }
        }

        boolean valid = account != null && password != null && password.equals(string(account, "Password"));
        if (!valid) {
            sendRefused(exchange, orgId, "The user name or password is incorrect.", LoginCalls.wrongPassword(orgId, account));
            return;
        }
        sendSignedIn(exchange, orgId, account, request);
    }

    /** An authenticate answer that refuses the login (LoginStatus.Failed) with message. */
    public void sendRefused(HttpExchange exchange, String orgId, String message) throws IOException {
        sendRefused(exchange, orgId, message, new JsonObject());
    }

    /** As above, with the refusal's loginData (LoginCalls.wrongPassword: the password reset it may offer). */
    public void sendRefused(HttpExchange exchange, String orgId, String message, JsonObject loginData) throws IOException {
        sendRefused(exchange, orgId, message, loginData, 2); // LoginStatus.Failed
    }

    /** As above, with the refusal's LoginStatus (e.g. 6, LoginExpired, for a used or expired login link). */
    public void sendRefused(HttpExchange exchange, String orgId, String message, JsonObject loginData, int status) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("LoginStatus", status);
        // ServerData, UserData and LoginData are read before the status is looked at, so they are always sent.
        response.add("ServerData", readJson(orgId + "/server.json"));
        response.add("UserData", new JsonObject());
        response.add("LoginData", loginData);
        response.addProperty("Message", message);
        sendJson(exchange, 200, response);
    }

    /**
     * An authenticate answer that signs account in with a new ticket. The steps the account still owes at login
     * (LoginCalls.loginSteps: two-factor, an expired password, the terms) go into the answer.
     */
    public void sendSignedIn(HttpExchange exchange, String orgId, JsonObject account) throws IOException {
        sendSignedIn(exchange, orgId, account, null);
    }

    /** As above, for the login request (a login started from a push notification names it: TargetAccountIdentifiers.PushNotificationId). */
    public void sendSignedIn(HttpExchange exchange, String orgId, JsonObject account, JsonObject request) throws IOException {
        JsonObject response = new JsonObject();
        response.addProperty("LoginStatus", 1); // LoginStatus.Success
        response.add("ServerData", readJson(orgId + "/server.json"));

        JsonObject user = account.getAsJsonObject("User").deepCopy();
        String ticket = UUID.randomUUID().toString().replace("-", "");
        sessions.put(ticket, new Session(orgId, string(user, "AccountID")));
        user.addProperty("AuthUsername", string(account, "Username"));
        user.addProperty("Ticket", ticket);
        user.addProperty("Method", 1); // TicketEncryptionMethod.NO_ENCRYPTION
        user.addProperty("HomeURL", baseUrl + "org/" + orgId + "/api");

        JsonObject loginData = new JsonObject();
        loginData.addProperty("AccessVersion", string(account, "AccessVersion"));
        // A login started from a push notification gets the notification's details (LinkWebCalls).
        JsonObject target = request == null || !request.has("TargetAccountIdentifiers") ? request
                : request.getAsJsonObject("TargetAccountIdentifiers");
        if (target != null && string(target, "PushNotificationId") != null) {
            loginData.add("PushNotificationDetails", LinkWebCalls.pushDetails(this, orgId, account, string(target, "PushNotificationId")));
        }

        response.add("UserData", user);
        response.add("LoginData", loginData);
        LoginCalls.loginSteps(this, orgId, account, response);
        sendJson(exchange, 200, response);
    }

    /** GeneratedLoginWebServiceAPI.legacyGetPatientAccesses: the proxy subjects of the signed-in account. */
    private void patientAccesses(HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = signedInAccount(exchange, orgId);
        if (account == null) return;
        sendJson(exchange, 200, proxies(account));
    }

    /** GeneratedMenuWebServiceAPI.getMenus: GetMenusResponse, one entry per person (the user and each proxy subject). */
    private void menus(HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject data = readJson(orgId + "/menus.json").getAsJsonObject();

        JsonArray titles = new JsonArray();
        for (Map.Entry<String, JsonElement> title : data.getAsJsonObject("MenuTitles").entrySet()) {
            titles.add(entry(title.getKey(), title.getValue()));
        }
        JsonArray menus = new JsonArray();
        JsonArray shortcuts = new JsonArray();
        for (String accountId : personIds(account)) {
            menus.add(entry(accountId, forAccount(data, "Menus", accountId)));
            shortcuts.add(entry(accountId, forAccount(data, "Shortcuts", accountId)));
        }
        JsonObject response = new JsonObject();
        response.add("MenuTitlesDisplayText", titles);
        response.add("Menus", menus);
        response.add("Shortcuts", shortcuts);
        sendJson(exchange, 200, BillingSettingsCalls.inLanguage(response, data, exchange.getRequestHeaders().getFirst("X-Epic-Locale")));
    }

    /** The person's own list ("{name}ByAccount" keyed by AccountID) where the record has one, else the common one. */
    static JsonElement forAccount(JsonObject data, String name, String accountId) {
        JsonObject own = data.getAsJsonObject(name + "ByAccount");
        return own != null && own.has(accountId) ? own.get(accountId) : data.get(name);
    }

    /** homepage/getmixeditemfeed (FeedLiveModel): GetMixedItemFeedResponse, one Subject per person. */
    private void feed(HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject feeds = readJson(orgId + "/feed.json").getAsJsonObject();

        JsonArray subjects = new JsonArray();
        for (String accountId : personIds(account)) {
            JsonObject subject = feeds.has(accountId) ? HomeCalls.relativeDates(feeds.getAsJsonObject(accountId).deepCopy()) : new JsonObject();
            subject.addProperty("AccountID", accountId);
            for (String list : new String[]{"FeedItems", "ForYouItems", "TodayItems"}) {
                if (!subject.has(list)) subject.add(list, new JsonArray());
            }
            subjects.add(subject);
        }
        JsonObject response = new JsonObject();
        response.add("Subjects", subjects);
        sendJson(exchange, 200, response);
    }

    // ---------------------------------------------------------------- sessions and records

    /**
     * The account of the ticket in the Authorization header ("{prefix} {user}:{ticket}:{method}" for the legacy
     * ticket, "{prefix} {ticket}" for OAuth2), or null after answering 401.
     */
    public JsonObject signedInAccount(HttpExchange exchange, String orgId) throws IOException {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        Session session = null;
        String ticket = null;
        if (header != null && header.indexOf(' ') > 0) {
            String token = header.substring(header.indexOf(' ') + 1).trim();
            String[] parts = token.split(":");
            ticket = parts.length >= 2 ? parts[1] : token;
            session = sessions.get(ticket);
        }
        // A login that still owes its two-factor step is not signed in yet, except for the two-factor calls.
        if (session != null && session.orgId().equals(orgId) && !LoginCalls.owesStep(LoginCalls.ticket(exchange), exchange)) {
            // Each call the ticket is good for renews it, and the answer carries it back (the app restarts its
            // session timer from it).
            setHeaderAsNamed(exchange, "X-Epic-Authenticator", ticket);
            for (JsonElement a : accounts(orgId)) {
                if (session.accountId().equals(string(a.getAsJsonObject().getAsJsonObject("User"), "AccountID"))) {
                    return a.getAsJsonObject();
                }
            }
        }
        send(exchange, 401, "text/plain", "Not signed in");
        return null;
    }

    /** Ends the session of the call's ticket (a logout): later calls with it get 401. */
    public void endSession(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header != null && header.indexOf(' ') > 0) {
            String[] parts = header.substring(header.indexOf(' ') + 1).trim().split(":");
            sessions.remove(parts.length >= 2 ? parts[1] : parts[0]);
        }
    }

    /**
     * Sets a response header under its name exactly as given. The JDK's server writes header names in its own case
     * (X-epic-authenticator), but the app looks some up by the exact name the portal sends, so the name is put into
     * the headers' map as is.
     */
    @SuppressWarnings("unchecked")
    private static void setHeaderAsNamed(HttpExchange exchange, String name, String value) {
        try {
            java.lang.reflect.Field unsafeField = sun.misc.Unsafe.class.getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            long offset = unsafe.objectFieldOffset(com.sun.net.httpserver.Headers.class.getDeclaredField("map"));
            ((Map<String, List<String>>) unsafe.getObject(exchange.getResponseHeaders(), offset)).put(name, new ArrayList<>(List.of(value)));
        } catch (ReflectiveOperationException e) {
            exchange.getResponseHeaders().set(name, value);
        }
    }

    /**
     * The AccountID of the person the call is for: the path's {PatientIndex} among the signed-in account's people (the
     * user for -1 or none, then each proxy subject), or null after answering 401, or 404 for an index out of range.
     */
    public String personId(HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = signedInAccount(exchange, orgId);
        return account == null ? null : personId(exchange, account);
    }

    /** As above, for the account already signed in. */
    public static String personId(HttpExchange exchange, JsonObject account) throws IOException {
        List<String> ids = personIds(account);
        Integer index = personIndex(exchange);
        int i = index == null || index < 0 ? 0 : index;
        if (i >= ids.size()) {
            send(exchange, 404, "text/plain", "No such person: " + i);
            return null;
        }
        return ids.get(i);
    }

    public JsonArray accounts(String orgId) throws IOException {
        return readJson(orgId + "/accounts.json").getAsJsonArray();
    }

    public static JsonArray proxies(JsonObject account) {
        return account.has("Proxies") ? account.getAsJsonArray("Proxies") : new JsonArray();
    }

    public static List<String> personIds(JsonObject account) {
        List<String> ids = new ArrayList<>();
        ids.add(string(account.getAsJsonObject("User"), "AccountID"));
        for (JsonElement proxy : proxies(account)) {
            ids.add(string(proxy.getAsJsonObject(), "AccountID"));
        }
        return ids;
    }

    public File orgDir(String orgId) {
        return new File(new File(dataDir, "orgs"), orgId);
    }

    /** Reads a record; paths below orgs/ start with the organization ID. */
    public synchronized String read(String relativePath) throws IOException {
        File file = relativePath.equals("phonebook.xml") ? new File(dataDir, relativePath)
                : new File(new File(dataDir, "orgs"), relativePath);
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    public JsonElement readJson(String relativePath) throws IOException {
        return JsonParser.parseString(read(relativePath).replace("{{BASE}}", baseUrl));
    }

    /** Keeps a changed record (as read(), paths below orgs/ start with the organization ID), so later reads show it. */
    public synchronized void write(String relativePath, String text) throws IOException {
        Files.writeString(new File(new File(dataDir, "orgs"), relativePath).toPath(), text, StandardCharsets.UTF_8);
    }

    public void writeJson(String relativePath, JsonElement json) throws IOException {
        write(relativePath, gson.toJson(json).replace(baseUrl, "{{BASE}}"));
    }

    // ---------------------------------------------------------------- helpers

    public static JsonObject entry(String key, JsonElement value) {
        JsonObject entry = new JsonObject();
        entry.addProperty("Key", key);
        entry.add("Value", value);
        return entry;
    }

    public static JsonObject parseObject(String body) {
        try {
            JsonElement e = JsonParser.parseString(body);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    public static String string(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    /** The text of the first element of that (local) name in an XML request, unescaped; null when absent. */
    public static String tag(String xml, String name) {
        List<String> texts = tags(xml, name);
        return texts.isEmpty() ? null : texts.get(0);
    }

    /** The text of each element of that name in the request, unescaped. */
    public static List<String> tags(String xml, String name) {
        List<String> texts = new ArrayList<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL)
                .matcher(xml == null ? "" : xml);
        while (m.find()) texts.add(unescape(m.group(1)));
        return texts;
    }

    /** An element holding that text, escaped. */
    public static String element(String name, String text) {
        return "<" + name + ">" + escape(text) + "</" + name + ">";
    }

    public static String escape(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&apos;", "'").replace("&amp;", "&");
    }

    public void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", gson.toJson(json));
    }

    public static void send(HttpExchange exchange, int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        }
    }
}
