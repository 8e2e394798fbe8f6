/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of Health Connect, Google Fit and Bluetooth health devices, answered from the records in the data folder.
 */
package portal.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

/**
 * Records: orgs/{ID}/health-devices.json, "Accounts" keyed by AccountID (the rows a patient may sync, the links of
 * phones and devices to the patient, the readings received) and "ApiClients" (the web clients allowed each API).
 */
final class HealthDeviceCalls {
    private static final String RECORD = "/health-devices.json";

    private HealthDeviceCalls() {}

    static void register(PortalStubServer server) {
        server.route("POST _2017/{n}/flowsheets/externalaccount/info", (ex, org, body) -> info(server, ex, org, body));
        server.route("POST _2017/{n}/flowsheets/externalaccount/link", (ex, org, body) -> link(server, ex, org, body));
        server.route("POST _2017/{n}/flowsheets/externalaccount/unlink", (ex, org, body) -> unlink(server, ex, org, body));
        server.route("POST /flowsheets/externalaccount/addreadings", (ex, org, body) -> addReadings(server, ex, org, body));
        server.route("POST _2025/validatemychartapiusage", (ex, org, body) -> validateUsage(server, ex, org, body));
    }

    /** ExternalAccountServices.getExternalAccountInfo: the rows the patient may sync and how this phone is linked. */
    private static void info(PortalStubServer server, HttpExchange ex, String org, String body) throws IOException {
        JsonObject record = server.readJson(org + RECORD).getAsJsonObject();
        JsonObject patient = patient(server, ex, org, record);
        if (patient == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        String deviceId = PortalStubServer.string(request, "DeviceID");
        String platform = PortalStubServer.string(request, "DevicePlatform");
        String accountId = PortalStubServer.string(patient, "AccountID");

        JsonObject thisLink = null;
        JsonArray devices = new JsonArray();
        for (JsonElement e : links(record)) {
            JsonObject link = e.getAsJsonObject();
            if (!platform.equalsIgnoreCase(PortalStubServer.string(link, "Platform"))) continue;
            // This phone's link: the phone itself (Health Connect, Google Fit) or a device paired with it (Bluetooth).
            boolean thisDevice = deviceId != null && deviceId.equalsIgnoreCase(PortalStubServer.string(link, "ID"));
            boolean thisPhone = thisDevice || deviceId != null && deviceId.equalsIgnoreCase(PortalStubServer.string(link, "PairedClientID"));
            if (thisPhone && (thisLink == null || accountId.equals(PortalStubServer.string(link, "AccountID")))) {
                thisLink = link;
            }
            if (accountId.equals(PortalStubServer.string(link, "AccountID")) && !thisDevice) {
                devices.add(device(link));
            }
        }
        JsonObject linkInformation = new JsonObject();
        linkInformation.addProperty("IsDeviceLinked", thisLink != null);
        linkInformation.addProperty("IsPatientLinked", thisLink != null && accountId.equals(PortalStubServer.string(thisLink, "AccountID")));

        JsonArray rows = patient.has("AllowedRows") ? patient.getAsJsonArray("AllowedRows") : new JsonArray();
        JsonObject response = new JsonObject();
        response.addProperty("AllowExternalAccountLinking", rows.size() > 0);
        response.add("AllowedRows", rows);
        response.add("Devices", devices);
        response.add("LinkInformation", linkInformation);
        response.add("MaxSyncDays", patient.get("MaxSyncDays"));
        server.sendJson(ex, 200, response);
    }

    /** ExternalAccountServices.linkDevice: links the device (this phone, or a Bluetooth device) to the patient. */
    private static void link(PortalStubServer server, HttpExchange ex, String org, String body) throws IOException {
        JsonObject record = server.readJson(org + RECORD).getAsJsonObject();
        JsonObject patient = patient(server, ex, org, record);
        if (patient == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        JsonObject device = request == null ? null : request.getAsJsonObject("Device");
        if (device == null || PortalStubServer.string(device, "ID") == null) {
            PortalStubServer.send(ex, 400, "text/plain", "Device expected");
            return;
        }
        // A device is linked to one patient at a time: linking it again replaces its earlier link.
        removeLinks(record, PortalStubServer.string(device, "ID"), PortalStubServer.string(device, "Platform"), null);
        JsonObject link = device.deepCopy();
        String linkId = UUID.randomUUID().toString();
        link.addProperty("LinkID", linkId);
        link.addProperty("AccountID", PortalStubServer.string(patient, "AccountID"));
        link.addProperty("LinkedInstantUTC", Instant.now().toString());
        links(record).add(link);
        server.writeJson(org + RECORD, record);

        JsonObject response = new JsonObject();
        response.addProperty("LinkID", linkId);
        server.sendJson(ex, 200, response);
    }

    /** ExternalAccountServices.unlinkDevice: removes the patient's link of the device for the platform. */
    private static void unlink(PortalStubServer server, HttpExchange ex, String org, String body) throws IOException {
        JsonObject record = server.readJson(org + RECORD).getAsJsonObject();
        JsonObject patient = patient(server, ex, org, record);
        if (patient == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        removeLinks(record, PortalStubServer.string(request, "DeviceID"), PortalStubServer.string(request, "DevicePlatform"),
                PortalStubServer.string(patient, "AccountID"));
        server.writeJson(org + RECORD, record);
        server.sendJson(ex, 200, new JsonObject());
    }

    /**
     * ExternalAccountLinker.postReadings: readings of a linked source, sent without a session (the background sync);
     * the link ID names the patient. Each row type gets a status: SUCCESS when kept, INVALID-DATA for a row the patient
     * may not sync, DISCONNECTED for every row when the link is gone.
     */
    private static void addReadings(PortalStubServer server, HttpExchange ex, String org, String body) throws IOException {
        JsonObject record = server.readJson(org + RECORD).getAsJsonObject();
        JsonObject request = PortalStubServer.parseObject(body);
        String linkId = PortalStubServer.string(request, "LinkID");
        JsonObject link = null;
        for (JsonElement e : links(record)) {
            if (linkId != null && linkId.equals(PortalStubServer.string(e.getAsJsonObject(), "LinkID"))) link = e.getAsJsonObject();
        }
        JsonObject patient = link == null ? null : record.getAsJsonObject("Accounts").getAsJsonObject(PortalStubServer.string(link, "AccountID"));
        JsonObject statuses = new JsonObject();
        JsonArray readings = request == null || !request.has("Readings") ? new JsonArray() : request.getAsJsonArray("Readings");
        for (JsonElement e : readings) {
            JsonObject reading = e.getAsJsonObject();
            String rowType = PortalStubServer.string(reading, "DataType");
            if (patient == null) {
                statuses.addProperty(rowType, "DISCONNECTED");
            } else if (!allowed(patient, rowType)) {
                statuses.addProperty(rowType, "INVALID-DATA");
            } else {
                reading.addProperty("LinkID", linkId);
                if (!patient.has("Readings")) patient.add("Readings", new JsonArray());
                patient.getAsJsonArray("Readings").add(reading);
                if (!statuses.has(rowType)) statuses.addProperty(rowType, "SUCCESS");
            }
        }
        if (patient != null) server.writeJson(org + RECORD, record);

        JsonArray results = new JsonArray();
        for (String rowType : statuses.keySet()) {
            JsonObject result = new JsonObject();
            result.addProperty("RowType", Integer.parseInt(rowType));
            result.addProperty("Status", statuses.get(rowType).getAsString());
            results.add(result);
        }
        JsonObject response = new JsonObject();
        response.add("Results", results);
        server.sendJson(ex, 200, response);
    }

    /** UtilitiesWebServiceAPI.buildValidateUsageService: whether a web page's client may use an API of the app. */
    private static void validateUsage(PortalStubServer server, HttpExchange ex, String org, String body) throws IOException {
        JsonObject clients = server.readJson(org + RECORD).getAsJsonObject().getAsJsonObject("ApiClients");
        JsonObject request = PortalStubServer.parseObject(body);
        String api = PortalStubServer.string(request, "API");
        String clientId = PortalStubServer.string(request, "ClientID");
        boolean allowed = false;
        if (api != null && clients.has(api)) {
            for (JsonElement id : clients.getAsJsonArray(api)) allowed |= id.getAsString().equals(clientId);
        }
        JsonObject response = new JsonObject();
        response.addProperty("AllowUsage", allowed);
        server.sendJson(ex, 200, response);
    }

    // ---------------------------------------------------------------- records

    /** The record of the person the call is for (the path's {PatientIndex}), or null after answering 401/404. */
    private static JsonObject patient(PortalStubServer server, HttpExchange ex, String org, JsonObject record) throws IOException {
        String accountId = server.personId(ex, org);
        if (accountId == null) return null;
        JsonObject patient = record.getAsJsonObject("Accounts").getAsJsonObject(accountId);
        if (patient == null) {
            PortalStubServer.send(ex, 404, "text/plain", "No health data record for " + accountId);
            return null;
        }
        patient.addProperty("AccountID", accountId);
        return patient;
    }

    private static JsonArray links(JsonObject record) {
        if (!record.has("Links")) record.add("Links", new JsonArray());
        return record.getAsJsonArray("Links");
    }

    /** Removes the links of the device, or of the devices paired with it, for the platform (of accountId only, when given). */
    private static void removeLinks(JsonObject record, String deviceId, String platform, String accountId) {
        JsonArray kept = new JsonArray();
        for (JsonElement e : links(record)) {
            JsonObject link = e.getAsJsonObject();
            boolean match = deviceId != null && (deviceId.equalsIgnoreCase(PortalStubServer.string(link, "ID"))
                    || deviceId.equalsIgnoreCase(PortalStubServer.string(link, "PairedClientID")))
                    && platform != null && platform.equalsIgnoreCase(PortalStubServer.string(link, "Platform"))
                    && (accountId == null || accountId.equals(PortalStubServer.string(link, "AccountID")));
            if (!match) kept.add(link);
        }
        record.add("Links", kept);
    }

    /** A link as the app's LinkedDevice reads it. */
    private static JsonObject device(JsonObject link) {
        JsonObject device = new JsonObject();
        for (String key : new String[]{"ID", "Name", "Info", "PairedClientID", "Platform", "LinkedInstantUTC"}) {
            if (link.has(key)) device.add(key, link.get(key));
        }
        return device;
    }

    private static boolean allowed(JsonObject patient, String rowType) {
        if (!patient.has("AllowedRows")) return false;
        for (JsonElement row : patient.getAsJsonArray("AllowedRows")) {
            if (String.valueOf(rowType).equals(PortalStubServer.string(row.getAsJsonObject(), "Type"))) return true;
        }
        return false;
    }
}
