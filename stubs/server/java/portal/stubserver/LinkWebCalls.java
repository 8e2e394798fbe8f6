/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of deep links, push notifications, web pages and debug tools, answered from the records in the data folder.
 */
package portal.stubserver;

import static portal.stubserver.PortalStubServer.unescape;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The organization's web site and the web session the app opens on it. GetMyChartLoginToken hands out a one-time token
 * for a page (the request's Mode) and a person; the page asked for with that token opens a web session (a cookie) for
 * the person. GetMyChartUrl gives the page's address for a web view that already holds the session. The pages are the
 * records of orgs/{ID}/web-pages.json; every part's web pages are served this way.
 */
final class LinkWebCalls {
    private LinkWebCalls() {}

    /** What a token or a web session stands for: an organization's account and the person shown (index into personIds). */
    private record WebSession(String orgId, String accountId, int personIndex) {}

    private static final String COOKIE = "PortalWebSession";
    private static final Map<String, WebSession> tokens = new ConcurrentHashMap<>();
    private static final Map<String, WebSession> webSessions = new ConcurrentHashMap<>();

    static void register(PortalStubServer server) {
        server.route("POST _2015/{n}/getmychartlogintoken", (exchange, orgId, body) -> pageAddress(server, exchange, orgId, body, true));
        server.route("POST _2018/getmychartlogintokenfornpp", (exchange, orgId, body) -> pageAddress(server, exchange, orgId, body, true));
        server.route("POST _2018/getmycharturl", (exchange, orgId, body) -> pageAddress(server, exchange, orgId, body, false));
        server.route("POST _2023/{n}/getmycharturl", (exchange, orgId, body) -> pageAddress(server, exchange, orgId, body, false));
        server.route("GET web", (exchange, orgId, body) -> page(server, exchange, orgId));
        server.route("POST web", (exchange, orgId, body) -> form(server, exchange, orgId, body));
        server.route("POST branding", (exchange, orgId, body) -> brandingPaths(server, exchange, orgId));
        server.route("GET branding", (exchange, orgId, body) -> brandingFile(server, exchange, orgId));
        server.route("POST _2019/getpushnotificationdetails", (exchange, orgId, body) -> pushDetails(server, exchange, orgId, body));
        server.route("POST _2016/{n}/extensibility/getextensiblelink", (exchange, orgId, body) -> extensibleLink(server, exchange, orgId, body));
    }

    /**
     * GetExtensibleLink (a custom feature's or FDI link's target): the record of extensible-links.json named by the
     * request's FdiId, for a signed-in user: Url, launchMode (1 in the app, 2 outside it), appStoreUrl; a page of the
     * organization's site may be shown in the app (allowedHosts).
     * {{PERSON}} in the Url is the AccountID of the path's person, {{CSN}}/{{DAT}} the request's context. An unknown FdiId is not found (404).
     */
    private static void extensibleLink(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        if (request != null && request.has("INI")) {
            ClinicalCalls.education(server, exchange, orgId, request);
            return;
        }
        String fdiId = request == null ? null : PortalStubServer.string(request, "FdiId");
        JsonObject links = server.readJson(orgId + "/extensible-links.json").getAsJsonObject();
        if (fdiId == null || !links.has(fdiId)) {
            PortalStubServer.send(exchange, 404, "text/plain", "No such link: " + fdiId);
            return;
        }
        JsonObject response = links.getAsJsonObject(fdiId).deepCopy();
        String person = PortalStubServer.personId(exchange, account);
        if (person == null) return;
        if (response.has("Url")) {
            String url = PortalStubServer.string(response, "Url").replace("{{PERSON}}", person);
            // {{CSN}}, {{DAT}}: the request's ContextParameters (the visit a visit's link is asked for).
            JsonElement context = request.get("ContextParameters");
            for (JsonElement p : context != null && context.isJsonArray() ? context.getAsJsonArray() : new JsonArray()) {
                JsonObject parameter = p.getAsJsonObject();
                String name = PortalStubServer.string(parameter, parameter.has("name") ? "name" : "Name");
                String value = PortalStubServer.string(parameter, parameter.has("value") ? "value" : "Value");
                if (name != null) url = url.replace("{{" + name.toUpperCase() + "}}", encode(value == null ? "" : value));
            }
            response.addProperty("Url", url);
            // A page of the organization's own site may be shown in the app: its host (as the extensibility launcher
            // compares it) and the site's address (as a web view's allowed sites are prefixes of addresses).
            if (url.startsWith(server.getBaseUrl())) {
                JsonArray hosts = new JsonArray();
                hosts.add(exchange.getLocalAddress().getAddress().getHostAddress());
                hosts.add(server.getBaseUrl() + "org/" + orgId + "/web/");
                response.add("allowedHosts", hosts);
            }
        }
        server.sendJson(exchange, 200, response);
    }

    /**
     * GetPushNotificationDetails: the record of push-notifications.json named by PushNotificationId (the person it is
     * about, FocusWPR, and the deep link it opens), for the signed-in account that it was sent to; empty details for
     * another account's or an unknown notification.
     */
    private static void pushDetails(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        server.sendJson(exchange, 200, pushDetails(server, orgId, account, request == null ? null : PortalStubServer.string(request, "PushNotificationId")));
    }

    /** GetPushNotificationDetailsResponse for the account (also sent with a login started from the notification). */
    static JsonObject pushDetails(PortalStubServer server, String orgId, JsonObject account, String id) throws IOException {
        JsonObject record = id == null ? null : server.readJson(orgId + "/push-notifications.json").getAsJsonObject().getAsJsonObject(id);
        JsonObject details = new JsonObject();
        details.addProperty("PushNotificationId", id);
        if (record != null && PortalStubServer.personIds(account).get(0).equals(PortalStubServer.string(record, "AccountID"))) {
            details.addProperty("FocusWPR", PortalStubServer.string(record, "FocusWPR"));
            details.addProperty("DeepLinkUrl", PortalStubServer.string(record, "DeepLinkUrl"));
        }
        JsonObject response = new JsonObject();
        response.add("PushDetails", details);
        return response;
    }

    /**
     * GetMyChartLoginToken (withToken) / GetMyChartUrl: RedirectURL = the site's page named by Mode, with the request's
     * Parameters as its query, and for a login token a one-time token for the signed-in account and the person of the
     * path's {PatientIndex} (the account's own user when there is none or it is -1).
     */
    private static void pageAddress(PortalStubServer server, HttpExchange exchange, String orgId, String body, boolean withToken)
            throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        // The JSON service (GetMyChartLoginToken / GetMyChartUrl) or the XML one of the older web views (same path).
        boolean xml = body.trim().startsWith("<");
        JsonObject request = xml ? xmlRequest(body) : PortalStubServer.parseObject(body);
        String mode = request == null ? null : PortalStubServer.string(request, "Mode");
        if (mode == null || mode.isBlank()) {
            PortalStubServer.send(exchange, 400, "text/plain", "Mode expected");
            return;
        }
        JsonElement parameters = request.get("Parameters");
        // handleepichttp: the page the "epichttp" parameter's link names (epichttp://{page}).
        if (mode.equalsIgnoreCase("handleepichttp") && parameters != null && parameters.isJsonArray()) {
            for (JsonElement p : parameters.getAsJsonArray()) {
                String link = PortalStubServer.string(p.getAsJsonObject(), "Value");
                if ("epichttp".equalsIgnoreCase(PortalStubServer.string(p.getAsJsonObject(), "Name")) && link != null) {
                    mode = link.replaceFirst("^[a-zA-Z]+://", "");
                }
            }
        }
        String person = PortalStubServer.personId(exchange, account);
        if (person == null) return;
        List<String> people = PortalStubServer.personIds(account);
        int personIndex = people.indexOf(person);

        // A page of a linked organization (IsExternal, OrgID): its site, for the account there that is linked to this one.
        String siteOrg = orgId;
        String siteAccount = people.get(0);
        String external = request.has("OrgID") && request.has("IsExternal") && request.get("IsExternal").getAsBoolean()
                ? PortalStubServer.string(request, "OrgID") : null;
        if (external != null && !external.isEmpty() && !external.equals(orgId)) {
            siteAccount = null;
            for (JsonElement a : server.orgDir(external).isDirectory() ? server.accounts(external) : new JsonArray()) {
                JsonObject links = a.getAsJsonObject().getAsJsonObject("LinkedAccounts");
                if (links != null && people.get(0).equals(PortalStubServer.string(links, orgId))) {
                    siteAccount = PortalStubServer.personIds(a.getAsJsonObject()).get(0);
                }
            }
            if (siteAccount == null) {
                PortalStubServer.send(exchange, 404, "text/plain", "No account linked at " + external);
                return;
            }
            siteOrg = external;
            personIndex = 0;
        }

        StringBuilder url = new StringBuilder(server.getBaseUrl()).append("org/").append(siteOrg).append("/web/")
                .append(mode.replaceFirst("^/+", ""));
        char separator = url.indexOf("?") < 0 ? '?' : '&';
        if (parameters != null && parameters.isJsonArray()) {
            for (JsonElement p : parameters.getAsJsonArray()) {
                String name = PortalStubServer.string(p.getAsJsonObject(), "Name");
                String value = PortalStubServer.string(p.getAsJsonObject(), "Value");
                if (name == null) continue;
                url.append(separator).append(encode(name)).append('=').append(encode(value == null ? "" : value));
                separator = '&';
            }
        }
        if (withToken) {
            String token = UUID.randomUUID().toString().replace("-", "");
            tokens.put(token, new WebSession(siteOrg, siteAccount, personIndex));
            url.append(separator).append("token=").append(token);
        }

        String host = exchange.getLocalAddress().getAddress().getHostAddress();
        if (xml) {
            PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<GetMyChartLoginTokenResponse><RedirectURL>"
                    + url.toString().replace("&", "&amp;") + "</RedirectURL><AllowedHosts><string>" + host
                    + "</string></AllowedHosts><IsSSOPost>false</IsSSOPost></GetMyChartLoginTokenResponse>");
            return;
        }
        JsonObject response = new JsonObject();
        response.addProperty("RedirectURL", url.toString());
        JsonArray hosts = new JsonArray();
        hosts.add(host);
        response.add("AllowedHosts", hosts);
        response.addProperty("IsSSOPost", false);
        response.addProperty("LaunchOutsideApp", false);
        server.sendJson(exchange, 200, response);
    }

    /**
     * A page of the organization's site, /org/{ID}/web/{page}: a login token in the query opens a web session (cookie)
     * for its person; without one the page needs the session's cookie. home/keepalive answers whether the session
     * holds; other pages are the records of web-pages.json (Title, Body; {{PERSON}} is the person's name), shown for
     * the session's person, or to anyone when the record is Public; a Visit record's page is of the person's visit (visitBody),
     * a Document record's of the person's document named by dcsId, a Provider record's of the person's care-team provider
     * named by the parameter it gives; {{ORGANIZATIONS}} lists the account's organizations.
     */
    private static void page(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        String page = ((String) exchange.getAttribute("page")).toLowerCase();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String sessionId = null;
        WebSession session = null;
        String token = query.get("token");
        if (token != null) {
            session = tokens.remove(token);
            if (session != null && session.orgId().equals(orgId)) {
                sessionId = UUID.randomUUID().toString().replace("-", "");
                webSessions.put(sessionId, session);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + sessionId + "; Path=/org/" + orgId + "/web");
            }
        } else {
            sessionId = cookie(exchange);
            session = sessionId == null ? null : webSessions.get(sessionId);
        }
        JsonObject pages = server.readJson(orgId + "/web-pages.json").getAsJsonObject();
        JsonObject record = pages.has(page) ? pages.getAsJsonObject(page) : null;
        // A public page (e.g. one a custom feature links to) is shown to anyone.
        if (record != null && record.has("Public") && record.get("Public").getAsBoolean()) {
            PortalStubServer.send(exchange, 200, "text/html; charset=utf-8",
                    html(PortalStubServer.string(record, "Title"), PortalStubServer.string(record, "Body")));
            return;
        }
        if (session == null || !session.orgId().equals(orgId)) {
            PortalStubServer.send(exchange, 401, "text/html; charset=utf-8", html("Signed out", "<p>Your session has ended.</p>"));
            return;
        }
        if (page.equals("home/keepalive")) {
            PortalStubServer.send(exchange, 200, "text/plain", "OK");
            return;
        }

        JsonObject account = null;
        for (JsonElement a : server.accounts(orgId)) {
            if (session.accountId().equals(PortalStubServer.personIds(a.getAsJsonObject()).get(0))) account = a.getAsJsonObject();
        }
        if (account == null || record == null) {
            PortalStubServer.send(exchange, 404, "text/html; charset=utf-8", html("Not found", "<p>No such page: " + page + "</p>"));
            return;
        }
        JsonObject person = session.personIndex() == 0 ? account.getAsJsonObject("User")
                : PortalStubServer.proxies(account).get(session.personIndex() - 1).getAsJsonObject();
        String body = PortalStubServer.string(record, "Body").replace("{{PERSON}}", PortalStubServer.string(person, "Name"))
                .replace("{{RECORDS}}", records(server, orgId, PortalStubServer.string(person, "AccountID"), record));
        body = BillingSettingsCalls.accountPage(server, orgId, session.accountId(), page, query, body);
        if (body.contains("{{CARDS}}")) {
            body = body.replace("{{CARDS}}", BillingSettingsCalls.cardChoices(server, orgId, PortalStubServer.string(person, "AccountID"), query));
        }
        if (body.contains("{{SHORTCUTS}}")) {
            body = body.replace("{{SHORTCUTS}}", HomeCalls.shortcutChoices(server, orgId, PortalStubServer.string(person, "AccountID")));
        }
        if (body.contains("{{ORGANIZATIONS}}")) body = body.replace("{{ORGANIZATIONS}}", organizations(server, orgId, session.accountId()));
        if (record.has("Document")) {
            // The person's document (documents.json) named by the page's dcsId; one not theirs is not found.
            JsonObject documents = server.readJson(orgId + "/documents.json").getAsJsonObject().getAsJsonObject(PortalStubServer.string(person, "AccountID"));
            String dcsId = query.get("dcsId");
            if (documents == null || dcsId == null || !documents.has(dcsId)) {
                PortalStubServer.send(exchange, 404, "text/html; charset=utf-8", html("Not found", "<p>No such document</p>"));
                return;
            }
            body = fill(body.replace("{{Key}}", dcsId), documents.getAsJsonObject(dcsId));
        }
        if (record.has("Provider")) {
            // The page's parameter that Provider names gives the provider; one not on the person's care team is not found.
            JsonObject provider = careTeamProvider(server, orgId, PortalStubServer.string(person, "AccountID"),
                    query.get(PortalStubServer.string(record, "Provider")));
            if (provider == null) {
                PortalStubServer.send(exchange, 404, "text/html; charset=utf-8", html("Not found", "<p>No such provider</p>"));
                return;
            }
            body = fill(body, provider);
        }
        if (record.has("Visit")) {
            body = visitBody(server, orgId, PortalStubServer.personIds(account).get(session.personIndex()), query, body);
            if (body == null) {
                PortalStubServer.send(exchange, 404, "text/html; charset=utf-8", html("Not found", "<p>No such visit</p>"));
                return;
            }
        }
        PortalStubServer.send(exchange, 200, "text/html; charset=utf-8", html(PortalStubServer.string(record, "Title"), body));
    }

    /**
     * A page's form sent in the web session, POST /org/{ID}/web/{page}: the shortcut editor's (changeshortcuts) keeps the
     * session person's ticked shortcuts and ends the editor's workflow (moworkflow=completeandclose); the refill's
     * card-selection page (billing/payment/cardselection) ends its workflow with the chosen card; eCheck-in's (echeckin?csn=)
     * keeps the visit checked in and shows the page that ends the app's check-in (echeckincomplete); no other page takes a
     * form (405).
     */
    private static void form(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String sessionId = cookie(exchange);
        WebSession session = sessionId == null ? null : webSessions.get(sessionId);
        if (session == null || !session.orgId().equals(orgId)) {
            PortalStubServer.send(exchange, 401, "text/html; charset=utf-8", html("Signed out", "<p>Your session has ended.</p>"));
            return;
        }
        String page = (String) exchange.getAttribute("page");
        if (!"changeshortcuts".equalsIgnoreCase(page) && !"billing/payment/cardselection".equalsIgnoreCase(page) && !"echeckin".equalsIgnoreCase(page)) {
            PortalStubServer.send(exchange, 405, "text/plain", "This page takes no form");
            return;
        }
        String person = null;
        for (JsonElement a : server.accounts(orgId)) {
            List<String> people = PortalStubServer.personIds(a.getAsJsonObject());
            if (session.accountId().equals(people.get(0))) person = people.get(session.personIndex());
        }
        if ("echeckin".equalsIgnoreCase(page)) {
            boolean done = AppointmentCalls.checkedIn(server, orgId, person, query(exchange.getRequestURI().getRawQuery()).get("csn"));
            PortalStubServer.send(exchange, done ? 200 : 404, "text/html; charset=utf-8", done
                    ? html("eCheck-In", "<p class=\"echeckincomplete\">You are checked in.</p>") : html("Not found", "<p>No such visit</p>"));
            return;
        }
        if (!"changeshortcuts".equalsIgnoreCase(page)) {
            String card = BillingSettingsCalls.chosenCard(server, orgId, person, body);
            if (card == null) {
                PortalStubServer.send(exchange, 400, "text/html; charset=utf-8", html("Payment method", "<p>Choose one of your cards.</p>"));
                return;
            }
            exchange.getResponseHeaders().add("Location", "cardselection?moworkflow=completeandclose" + card);
            PortalStubServer.send(exchange, 303, "text/plain", "Chosen");
            return;
        }
        List<String> chosen = new java.util.ArrayList<>();
        for (String part : body.split("&")) {
            String[] pair = part.split("=", 2);
            if (pair.length == 2 && pair[0].equals("shortcut")) chosen.add(URLDecoder.decode(pair[1], StandardCharsets.UTF_8));
        }
        HomeCalls.saveShortcuts(server, orgId, person, chosen);
        exchange.getResponseHeaders().add("Location", "changeshortcuts?moworkflow=completeandclose");
        PortalStubServer.send(exchange, 303, "text/plain", "Saved");
    }

    /**
     * A page's list of the person's records: each entry of their record in the page's From file (clinical.json unless
     * named; the people keyed under its object In, when named) under the page's Records (without Records, the person's
     * record itself), an array or an object by ID, through the page's Item, whose {{Field}} is the entry's field and
     * {{Key}} its ID, and {{List}} each element of the entry's list List through the page's Each.List; None when they have none.
     */
    private static String records(PortalStubServer server, String orgId, String accountId, JsonObject page) throws IOException {
        String key = PortalStubServer.string(page, "Records");
        String file = page.has("From") ? PortalStubServer.string(page, "From") : "clinical.json";
        if (key == null && !page.has("From")) return "";
        JsonObject people = server.readJson(orgId + "/" + file).getAsJsonObject();
        if (page.has("In")) people = people.getAsJsonObject(PortalStubServer.string(page, "In"));
        JsonObject person = people.getAsJsonObject(accountId);
        JsonElement list = person == null || key == null ? person : person.get(key);
        Map<String, JsonElement> entries = new java.util.LinkedHashMap<>();
        if (list != null && list.isJsonArray()) list.getAsJsonArray().forEach(e -> entries.put(String.valueOf(entries.size()), e));
        if (list != null && list.isJsonObject()) list.getAsJsonObject().entrySet().forEach(e -> entries.put(e.getKey(), e.getValue()));
        JsonObject each = page.has("Each") ? page.getAsJsonObject("Each") : new JsonObject();
        StringBuilder items = new StringBuilder();
        for (Map.Entry<String, JsonElement> entry : entries.entrySet()) {
            String item = PortalStubServer.string(page, "Item").replace("{{Key}}", entry.getKey());
            for (Map.Entry<String, JsonElement> template : each.entrySet()) {
                JsonElement elements = entry.getValue().getAsJsonObject().get(template.getKey());
                StringBuilder filled = new StringBuilder();
                for (JsonElement e : elements != null && elements.isJsonArray() ? elements.getAsJsonArray() : new JsonArray()) {
                    filled.append(fill(template.getValue().getAsString(), e.getAsJsonObject()));
                }
                item = item.replace("{{" + template.getKey() + "}}", filled);
            }
            items.append(fill(item, entry.getValue().getAsJsonObject()));
        }
        return entries.isEmpty() ? PortalStubServer.string(page, "None") : items.toString();
    }

    /** The HTML with each {{Field}} as the record's field of that name (its text fields; {{Field.Name}} one of an object field's). */
    private static String fill(String html, JsonObject record) {
        return fill(html, record, "");
    }

    private static String fill(String html, JsonObject record, String prefix) {
        for (Map.Entry<String, JsonElement> field : record.entrySet()) {
            if (field.getValue().isJsonPrimitive()) html = html.replace("{{" + prefix + field.getKey() + "}}", field.getValue().getAsString());
            if (field.getValue().isJsonObject()) html = fill(html, field.getValue().getAsJsonObject(), prefix + field.getKey() + ".");
        }
        return html;
    }

    /**
     * The central home's organizations of the account: this organization and each organization with an account linked
     * to it (LinkedAccounts, as for a linked organization's page), by the name phonebook.xml gives them.
     */
    private static String organizations(PortalStubServer server, String orgId, String accountId) throws IOException {
        String phonebook = server.read("phonebook.xml");
        StringBuilder list = new StringBuilder("<li>" + brandName(phonebook, orgId) + "</li>");
        for (File org : server.orgDir(orgId).getParentFile().listFiles()) {
            if (org.getName().equals(orgId) || !new File(org, "accounts.json").isFile()) continue;
            for (JsonElement a : server.accounts(org.getName())) {
                JsonObject links = a.getAsJsonObject().getAsJsonObject("LinkedAccounts");
                if (links != null && accountId.equals(PortalStubServer.string(links, orgId))) {
                    list.append("<li>").append(brandName(phonebook, org.getName())).append("</li>");
                }
            }
        }
        return list.toString();
    }

    /** The name (MyChartBrandName) of the phonebook's organization with that OrgID. */
    private static String brandName(String phonebook, String orgId) {
        for (String server : PortalStubServer.tags(phonebook, "WebServer")) {
            if (orgId.equals(PortalStubServer.tag(server, "OrgID"))) return PortalStubServer.tag(server, "MyChartBrandName");
        }
        return orgId;
    }

    /** The provider of the person's care team (careteam.json) with that ID, null when none. */
    private static JsonObject careTeamProvider(PortalStubServer server, String orgId, String accountId, String id) throws IOException {
        JsonElement team = server.readJson(orgId + "/careteam.json").getAsJsonObject().get(accountId);
        for (JsonElement provider : team == null ? new JsonArray() : team.getAsJsonArray()) {
            if (id != null && id.equals(PortalStubServer.string(provider.getAsJsonObject(), "ID"))) return provider.getAsJsonObject();
        }
        return null;
    }

    /**
     * A visit's page (Visit in its record): the body with each {{Visit.A.B}} as the value at that path of the person's
     * visit (appointments.json Future or Past) named by the page's csn, else its dat; null when the person has no such visit.
     */
    private static String visitBody(PortalStubServer server, String orgId, String personId, Map<String, String> query, String body)
            throws IOException {
        String key = query.containsKey("csn") ? "Csn" : "Dat";
        String id = query.get(key.toLowerCase());
        JsonElement records = server.readJson(orgId + "/appointments.json").getAsJsonObject().get(personId);
        if (id == null || records == null) return null;
        for (String list : new String[]{"Future", "Past"}) {
            JsonElement visits = records.getAsJsonObject().get(list);
            for (JsonElement visit : visits == null ? new JsonArray() : visits.getAsJsonArray()) {
                if (!id.equals(PortalStubServer.string(visit.getAsJsonObject(), key))) continue;
                Matcher field = Pattern.compile("\\{\\{Visit\\.([\\w.]+)}}").matcher(body);
                StringBuilder filled = new StringBuilder();
                while (field.find()) {
                    JsonElement value = visit;
                    for (String part : field.group(1).split("\\.")) {
                        value = value != null && value.isJsonObject() ? value.getAsJsonObject().get(part) : null;
                    }
                    field.appendReplacement(filled, Matcher.quoteReplacement(value == null || !value.isJsonPrimitive() ? "" : value.getAsString()));
                }
                return field.appendTail(filled).toString();
            }
        }
        return null;
    }

    /** The XML GetMyChartLoginTokenRequest as the JSON request's Mode and Parameters (Name, Value). */
    private static JsonObject xmlRequest(String body) {
        JsonObject request = new JsonObject();
        Matcher mode = Pattern.compile("<(?:\\w+:)?Mode[^>]*>(.*?)</", Pattern.DOTALL).matcher(body);
        if (mode.find()) request.addProperty("Mode", unescape(mode.group(1)));
        JsonArray parameters = new JsonArray();
        Matcher p = Pattern.compile("<(?:\\w+:)?Name[^>]*>(.*?)</(?:\\w+:)?Name>\\s*<(?:\\w+:)?Value[^>]*>(.*?)</", Pattern.DOTALL).matcher(body);
        while (p.find()) {
            JsonObject parameter = new JsonObject();
            parameter.addProperty("Name", unescape(p.group(1)));
            parameter.addProperty("Value", unescape(p.group(2)));
            parameters.add(parameter);
        }
        request.add("Parameters", parameters);
        return request;
    }

    /**
     * The branding site's paths, POST {branding site}branding/paths?brandingId={id}: the branding's folders (style sheet and images)
     * in orgs/{ID}/branding/{id}/, with images when the folder holds the image library (images/library.svg).
     */
    private static void brandingPaths(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        String brandingId = query(exchange.getRequestURI().getRawQuery()).get("brandingId");
        File folder = new File(server.orgDir(orgId), "branding/" + brandingId);
        if (!"branding/paths".equals(exchange.getAttribute("page")) || brandingId == null || !folder.isDirectory()) {
            PortalStubServer.send(exchange, 404, "text/plain", "No such branding");
            return;
        }
        JsonObject paths = new JsonObject();
        paths.addProperty("BrandingId", brandingId);
        paths.addProperty("StyleSheetPath", brandingId + "/styles/branding.css");
        paths.addProperty("AssetPath", brandingId + "/images/");
        paths.addProperty("AssetsEnabled", new File(folder, "images/library.svg").isFile());
        server.sendJson(exchange, 200, paths);
    }

    /** A file of the branding site (style sheet, image library), from orgs/{ID}/branding/. */
    private static void brandingFile(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        String path = (String) exchange.getAttribute("page");
        File file = new File(server.orgDir(orgId), "branding/" + path);
        if (path.contains("..") || !file.isFile()) {
            PortalStubServer.send(exchange, 404, "text/plain", "No such file: " + path);
            return;
        }
        String type = path.endsWith(".css") ? "text/css" : path.endsWith(".svg") ? "image/svg+xml" : "application/octet-stream";
        PortalStubServer.send(exchange, 200, type + "; charset=utf-8", server.read(orgId + "/branding/" + path));
    }

    private static String html(String title, String body) {
        return "<!DOCTYPE html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body
                + "</body></html>";
    }

    private static String cookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null) return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE)) return pair[1];
            }
        }
        return null;
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new java.util.HashMap<>();
        if (rawQuery == null) return map;
        for (String part : rawQuery.split("&")) {
            String[] pair = part.split("=", 2);
            map.put(URLDecoder.decode(pair[0], StandardCharsets.UTF_8),
                    pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static String encode(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
