/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of the home page (header, menus, feed, alerts, custom features, personalize), answered from the records in the data folder.
 */
package portal.stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;

final class HomeCalls {
    private HomeCalls() {}

    static void register(PortalStubServer server) {
        // AlertManager.loadAlerts: the pending alerts of the person at {PatientIndex}, XML Alert elements.
        server.route("GET /{n}/alerts", (exchange, orgId, body) -> alerts(server, exchange, orgId));
        // FeatureLauncher.load: the organization's custom features, .../customFeatures/{platform}/{language}.
        server.route("GET _2014/customfeatures", (exchange, orgId, body) -> customFeatures(server, exchange, orgId));
    }

    /** The AccountID of the person of the path's {PatientIndex} (the user for -1 or none), or null after answering. */
    private static String person(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return null;
        Integer index = PortalStubServer.personIndex(exchange);
        List<String> people = PortalStubServer.personIds(account);
        int i = index == null || index < 0 ? 0 : index;
        if (i >= people.size()) {
            PortalStubServer.send(exchange, 404, "text/plain", "No such person: " + i);
            return null;
        }
        return people.get(i);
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

    static String escape(String text) {
        return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
