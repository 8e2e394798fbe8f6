/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of the home page (header, menus, feed, alerts, custom features, personalize), answered from the records in the data folder.
 */
package portal.stubserver;

import static portal.stubserver.PortalStubServer.escape;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class HomeCalls {
    private HomeCalls() {}

    static void register(PortalStubServer server) {
        // AlertManager.loadAlerts: the pending alerts of the person at {PatientIndex}, XML Alert elements.
        server.route("GET /{n}/alerts", (exchange, orgId, body) -> alerts(server, exchange, orgId));
        // FeatureLauncher.load: the organization's custom features, .../customFeatures/{platform}/{language}.
        server.route("GET _2014/customfeatures", (exchange, orgId, body) -> customFeatures(server, exchange, orgId));
        // FastPassFeedItem.respondToOffer: accept (accept=1) or decline an earlier appointment offered in the feed.
        server.route("POST /{n}/fastpass/respondtooffer", (exchange, orgId, body) -> respondToOffer(server, exchange, orgId));
        // WelcomeWizardLauncher: whether the signed-in user still has the welcome wizard to go through.
        server.route("POST _2025/homepage/iswelcomewizardrequired", (exchange, orgId, body) -> welcomeWizard(server, exchange, orgId));
        // PreferencesSaver.Batch.save: the people's names and colours saved on Personalize.
        server.route("POST _2017/personalization/savepreferences", (exchange, orgId, body) -> savePreferences(server, exchange, orgId, body));
    }

    /**
     * The shortcut editor's choices (web-pages.json changeshortcuts, {{SHORTCUTS}}): a checkbox for each item of the
     * person's menus, ticked where it is one of their shortcuts (menus.json).
     */
    static String shortcutChoices(PortalStubServer server, String orgId, String accountId) throws IOException {
        JsonObject data = server.readJson(orgId + "/menus.json").getAsJsonObject();
        List<String> chosen = new ArrayList<>();
        for (JsonElement shortcut : PortalStubServer.forAccount(data, "Shortcuts", accountId).getAsJsonArray()) {
            chosen.add(PortalStubServer.string(shortcut.getAsJsonObject(), "Id"));
        }
        StringBuilder html = new StringBuilder();
        for (JsonObject item : menuItems(data, accountId)) {
            String id = PortalStubServer.string(item, "Id");
            html.append("<p><label><input type=\"checkbox\" name=\"shortcut\" value=\"").append(escape(id)).append('"')
                    .append(chosen.contains(id) ? " checked" : "").append("> ").append(escape(PortalStubServer.string(item, "DisplayText")))
                    .append("</label></p>");
        }
        return html.toString();
    }

    /** The shortcut editor's form saved: the person's shortcuts (ShortcutsByAccount) are the chosen items of their menus. */
    static void saveShortcuts(PortalStubServer server, String orgId, String accountId, List<String> ids) throws IOException {
        JsonObject data = server.readJson(orgId + "/menus.json").getAsJsonObject();
        JsonArray shortcuts = new JsonArray();
        for (JsonObject item : menuItems(data, accountId)) {
            if (ids.contains(PortalStubServer.string(item, "Id"))) shortcuts.add(item);
        }
        if (!data.has("ShortcutsByAccount")) data.add("ShortcutsByAccount", new JsonObject());
        data.getAsJsonObject("ShortcutsByAccount").add(accountId, shortcuts);
        server.writeJson(orgId + "/menus.json", data);
    }

    /** The items of the person's menus (their MenusByAccount record, else the common Menus), in the menus' order. */
    private static List<JsonObject> menuItems(JsonObject data, String accountId) {
        List<JsonObject> items = new ArrayList<>();
        for (JsonElement group : PortalStubServer.forAccount(data, "Menus", accountId).getAsJsonArray()) {
            for (JsonElement item : group.getAsJsonObject().getAsJsonArray("MenuItems")) items.add(item.getAsJsonObject());
        }
        return items;
    }

    /** The AccountID of the person of the path's {PatientIndex} (the user for -1 or none), or null after answering. */
    private static String person(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        return server.personId(exchange, orgId);
    }

    /** A record of orgs/{org}/{file} keyed by AccountID: the person's entry, else an empty object. */
    private static JsonObject record(PortalStubServer server, String orgId, String file, String accountId) throws IOException {
        if (!new java.io.File(server.orgDir(orgId), file).exists()) return new JsonObject();
        JsonObject all = server.readJson(orgId + "/" + file).getAsJsonObject();
        return all.has(accountId) ? all.getAsJsonObject(accountId) : new JsonObject();
    }

    /** alerts.json: {AccountID: {"Alerts": [{Type, Count, Key, Options: {code: value}}]}}. */
    private static void alerts(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        String accountId = person(server, exchange, orgId);
        if (accountId == null) return;
        StringBuilder xml = new StringBuilder("<ArrayOfAlert>");
        JsonObject record = record(server, orgId, "alerts.json", accountId);
        if (record.has("Alerts")) {
            for (JsonElement e : record.getAsJsonArray("Alerts")) {
                JsonObject alert = e.getAsJsonObject();
                xml.append("<Alert><Count>").append(alert.has("Count") ? alert.get("Count").getAsInt() : 1).append("</Count>")
                        .append("<Key>").append(escape(PortalStubServer.string(alert, "Key"))).append("</Key>")
                        .append("<Type>").append(escape(PortalStubServer.string(alert, "Type"))).append("</Type>")
                        .append("<PatientIndex>").append(Math.max(0, PortalStubServer.personIndex(exchange))).append("</PatientIndex>")
                        .append("<Options>");
                if (alert.has("Options")) {
                    for (Map.Entry<String, JsonElement> option : alert.getAsJsonObject("Options").entrySet()) {
                        xml.append("<KeyValueOfintstring><Key>").append(option.getKey()).append("</Key><Value>")
                                .append(escape(option.getValue().getAsString())).append("</Value></KeyValueOfintstring>");
                    }
                }
                xml.append("</Options></Alert>");
            }
        }
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", xml.append("</ArrayOfAlert>").toString());
    }

    /** custom-features.xml: the organization's Feature elements (the same for every platform and language). */
    private static void customFeatures(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        if (server.signedInAccount(exchange, orgId) == null) return;
        boolean has = new java.io.File(server.orgDir(orgId), "custom-features.xml").exists();
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8",
                has ? server.read(orgId + "/custom-features.xml").replace("{{BASE}}", server.getBaseUrl()) : "<ArrayOfFeature/>");
    }

    /** welcome-wizard.json: {AccountID: {"IsRequired": true}}; no entry means not required. */
    private static void welcomeWizard(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject record = record(server, orgId, "welcome-wizard.json", PortalStubServer.string(account.getAsJsonObject("User"), "AccountID"));
        JsonObject response = new JsonObject();
        response.addProperty("IsRequired", record.has("IsRequired") && record.get("IsRequired").getAsBoolean());
        server.sendJson(exchange, 200, response);
    }

    /**
     * Marks the person's fast-pass offer (feed.json item whose Identifier is the offer) accepted or declined, keeps it,
     * and answers RespondToOfferResponse with the updated item.
     */
    private static void respondToOffer(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        String accountId = person(server, exchange, orgId);
        if (accountId == null) return;
        String query = exchange.getRequestURI().getQuery();
        String offer = null;
        boolean accept = false;
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equalsIgnoreCase("offer") && kv.length > 1) offer = kv[1];
            if (kv[0].equalsIgnoreCase("accept") && kv.length > 1) accept = kv[1].equals("1");
        }
        JsonObject feeds = server.readJson(orgId + "/feed.json").getAsJsonObject();
        JsonObject item = null;
        if (feeds.has(accountId) && feeds.getAsJsonObject(accountId).has("FeedItems")) {
            for (JsonElement e : feeds.getAsJsonObject(accountId).getAsJsonArray("FeedItems")) {
                if (e.getAsJsonObject().has("Identifier") && e.getAsJsonObject().get("Identifier").getAsString().equals(offer)) {
                    item = e.getAsJsonObject();
                }
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("RequestType", accept ? 1 : 2); // RequestType.ACCEPT / DECLINE
        if (item == null || item.get("Status").getAsInt() != 0) { // OfferStatus.ACTIVE
            response.addProperty("ResponseStatus", 0); // FAILURE
            response.addProperty("StatusDisplayText", "This offer is no longer available.");
            response.add("FastPassFeedItem", item == null ? new JsonObject() : item);
            server.sendJson(exchange, 200, response);
            return;
        }
        if (accept && item.has("OfferCsn")) moveAppointment(server, orgId, accountId, feeds.getAsJsonObject(accountId), item);
        item.addProperty("Status", accept ? 1 : 2); // OfferStatus.ACCEPTED / DECLINED
        item.addProperty("HeaderDisplayText", accept ? "Your appointment has been moved" : "Offer declined");
        item.remove("PrimaryAction");
        server.writeJson(orgId + "/feed.json", feeds);
        response.addProperty("ResponseStatus", 1); // SUCCESS
        response.addProperty("StatusDisplayText", PortalStubServer.string(item, "HeaderDisplayText"));
        response.add("FastPassFeedItem", relativeDates(item.deepCopy()));
        server.sendJson(exchange, 200, response);
    }

    /**
     * The accepted offer's appointment (OfferCsn in appointments.json) takes the offered time (OfferDateTime), and the
     * person's feed cards of that visit show it.
     */
    private static void moveAppointment(PortalStubServer server, String orgId, String accountId, JsonObject feed, JsonObject offer)
            throws IOException {
        String csn = PortalStubServer.string(offer, "OfferCsn");
        String when = PortalStubServer.string(offer, "OfferDateTime");
        JsonObject appointments = server.readJson(orgId + "/appointments.json").getAsJsonObject();
        for (JsonElement e : appointments.getAsJsonObject(accountId).getAsJsonArray("Future")) {
            if (csn.equals(PortalStubServer.string(e.getAsJsonObject(), "Csn"))) e.getAsJsonObject().addProperty("DateTime", when);
        }
        server.writeJson(orgId + "/appointments.json", appointments);
        for (JsonElement e : feed.getAsJsonArray("FeedItems")) {
            JsonObject card = e.getAsJsonObject();
            if (!csn.equals(PortalStubServer.string(card, "Csn")) || !card.has("VisitDetails")) continue;
            for (Map.Entry<String, JsonElement> field : card.getAsJsonObject("VisitDetails").entrySet()) {
                if (field.getValue().isJsonPrimitive() && field.getValue().getAsString().startsWith("{{DAYS")) field.setValue(new JsonPrimitive(when));
            }
        }
    }

    /**
     * Keeps each person's new DisplayName and ColorIndex (PersonalPreferences elements) on that person's record in
     * accounts.json (the signed-in account's user or one of its proxies), which the next login hands out.
     */
    private static void savePreferences(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonArray accounts = server.accounts(orgId);
        for (JsonElement a : accounts) {
            if (!PortalStubServer.string(account, "Username").equals(PortalStubServer.string(a.getAsJsonObject(), "Username"))) continue;
            List<JsonObject> people = new ArrayList<>(List.of(a.getAsJsonObject().getAsJsonObject("User")));
            PortalStubServer.proxies(a.getAsJsonObject()).forEach(p -> people.add(p.getAsJsonObject()));
            for (String part : body.split("<PersonalPreferences>")) {
                for (JsonObject person : people) {
                    if (!AppointmentCalls.value(part, "AccountID").equals(PortalStubServer.string(person, "AccountID"))) continue;
                    String name = AppointmentCalls.value(part, "DisplayName");
                    if (!name.isEmpty()) person.addProperty("DisplayName", PortalStubServer.unescape(name));
                    String color = AppointmentCalls.value(part, "ColorIndex");
                    if (!color.isEmpty()) person.addProperty("ColorIndex", Integer.parseInt(color));
                }
            }
        }
        server.writeJson(orgId + "/accounts.json", accounts);
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<SavePersonalPreferencesResponse/>");
    }

    /** The display pattern of each date field of a feed card; any other field gets "MMM d 'at' h:mm a". */
    private static final Map<String, String> FEED_DATES = Map.of("InstIso", "yyyy-MM-dd'T'HH:mm:ss", "DateIso", "yyyy-MM-dd",
            "DayDisplayText", "d", "MonthDisplayText", "MMM", "Year", "yyyy", "YearDisplayText", "yyyy",
            "WeekdayDisplayText", "EEEE", "TimeDisplayText", "h:mm a");

    /** The feed record's relative dates ("{{DAYS+n HH:mm}}", as appointments.json has them) made absolute, in place. */
    static JsonObject relativeDates(JsonObject record) {
        for (Map.Entry<String, JsonElement> field : record.entrySet()) {
            JsonElement value = field.getValue();
            if (value.isJsonObject()) relativeDates(value.getAsJsonObject());
            if (value.isJsonArray()) value.getAsJsonArray().forEach(e -> { if (e.isJsonObject()) relativeDates(e.getAsJsonObject()); });
            if (!value.isJsonPrimitive() || !value.getAsString().contains("{{DAYS")) continue;
            String date = AppointmentCalls.dates(value.getAsString(), FEED_DATES.getOrDefault(field.getKey(), "MMM d 'at' h:mm a"));
            field.setValue(field.getKey().equals("Year") ? new JsonPrimitive(Integer.parseInt(date)) : new JsonPrimitive(date));
        }
        return record;
    }
}
