/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of medications, test results, health summary, track my health, to-do, infection control and bedside, answered from the records in the data folder.
 */
package portal.stubserver;

import static portal.stubserver.PortalStubServer.tag;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The records are in orgs/{ID}/clinical.json, keyed by AccountID. The XML services answer with the records turned
 * into XML as they stand: an object is an element of its children, an array repeats its element, a value is text.
 */
final class ClinicalCalls {
    private static final String RECORDS = "/clinical.json";

    private ClinicalCalls() {}

    static void register(PortalStubServer server) {
        // The medication list (MedicationsHelper): the person's medications.
        server.route("GET /{n}/medications", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            sendXml(exchange, "<ArrayOfMedication>" + single("Medication", person.get("Medications")) + "</ArrayOfMedication>");
        });
        // A refill's pharmacies (MedRefillActivity): the person's pharmacies that fill the asked medications, with the
        // organization's refill settings as the person's record keeps them.
        server.route("POST _2018/{n}/medication/preferredpharmacies", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            for (String id : PortalStubServer.tags(body, "string")) {
                if (medication(person, id) == null) {
                    PortalStubServer.send(exchange, 404, "text/plain", "No such medication: " + id);
                    return;
                }
            }
            JsonObject settings = person.has("RefillSettings") ? person.getAsJsonObject("RefillSettings") : new JsonObject();
            sendXml(exchange, "<PreferredPharmaciesResponse>" + element("Settings", settings).replaceAll("</?Settings>", "")
                    + "<PreferredPharmacies>" + single("Pharmacy", person.get("Pharmacies")) + "</PreferredPharmacies></PreferredPharmaciesResponse>");
        });
        // A refill's price at a pharmacy (MedRefillActivity): each asked medication's RefillPrice, where the pharmacy is
        // one of the person's.
        server.route("POST _2012/{n}/medication/refillpaymentinformation", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            if (pharmacy(person, PortalStubServer.tag(body, "PharmacyID")) == null) {
                PortalStubServer.send(exchange, 404, "text/plain", "No such pharmacy");
                return;
            }
            StringBuilder orders = new StringBuilder();
            java.math.BigDecimal total = java.math.BigDecimal.ZERO;
            for (String id : PortalStubServer.tags(body, "OrderID")) {
                JsonObject med = medication(person, id);
                java.math.BigDecimal price = new java.math.BigDecimal(med == null || !med.has("RefillPrice") ? "0" : med.get("RefillPrice").getAsString());
                total = total.add(price);
                orders.append("<MedicationRefillPaymentInformation>").append(PortalStubServer.element("OrderID", id))
                        .append(PortalStubServer.element("EstimatedPrice", price.toPlainString())).append(PortalStubServer.element("PreAuthorizationAmount", price.toPlainString()))
                        .append(PortalStubServer.element("CanOrder", String.valueOf(med != null && med.get("CanRefill").getAsString().equals("true")))).append("</MedicationRefillPaymentInformation>");
            }
            sendXml(exchange, "<RefillPaymentInformationResponse><MedicationsRefillPaymentInformation>" + orders + "</MedicationsRefillPaymentInformation>"
                    + "<GatewayConfigured>true</GatewayConfigured>" + PortalStubServer.element("TotalEstimatedPrice", total.toPlainString())
                    + PortalStubServer.element("TotalPreAuthorizationAmount", total.toPlainString()) + "</RefillPaymentInformationResponse>");
        });
        // A refill request (MedRefillActivity): each refillable medication asked, at one of the person's pharmacies (or a
        // typed-in one), and paid where a payment is sent, is marked sent (RefillPendingStatus 35) and the request kept in
        // the person's Refills.
        server.route("POST _2012/{n}/medication/refillrequest", (exchange, orgId, body) -> {
            JsonObject records = records(server, orgId);
            JsonObject person = person(server, exchange, orgId, records);
            if (person == null) return;
            String pharmacyId = PortalStubServer.tag(body, "PharmacyID");
            StringBuilder refilled = new StringBuilder();
            String pharmacyName = PortalStubServer.tag(body, "PharmacyName");
            boolean ok = pharmacyId != null && !pharmacyId.isEmpty() ? pharmacy(person, pharmacyId) != null : pharmacyName != null && !pharmacyName.isEmpty();
            for (String id : PortalStubServer.tags(body, "OrderID")) {
                JsonObject med = medication(person, id);
                ok &= med != null && med.get("CanRefill").getAsString().equals("true");
            }
            // A mail-order refill's payment (PaymentMethod): the Amount charged to the stored card (CardID) of the person.
            String payment = "";
            if (ok && PortalStubServer.tag(body, "PaymentMethod") != null) {
                String code = BillingSettingsCalls.chargeStoredCard(server, orgId, BillingSettingsCalls.personId(server, exchange, orgId),
                        PortalStubServer.tag(body, "CardID"), PortalStubServer.tag(body, "Amount"));
                ok = code != null;
                payment = "<PaymentResponse>" + PortalStubServer.element("Amount", PortalStubServer.tag(body, "Amount"))
                        + (ok ? PortalStubServer.element("AuthorizationCode", code) + "<ResultCode>1</ResultCode>" : "<ResultCode>2</ResultCode>")
                        + "</PaymentResponse>";
            }
            if (ok) {
                JsonObject refill = new JsonObject();
                JsonArray ids = new JsonArray();
                for (String id : PortalStubServer.tags(body, "OrderID")) {
                    JsonObject med = medication(person, id);
                    med.addProperty("HasPendingRefill", "true");
                    med.addProperty("RefillPendingStatus", "35");
                    refilled.append(element("RefillMedication", med));
                    ids.add(id);
                }
                refill.add("OrderIDs", ids);
                for (String key : new String[] {"PharmacyID", "PharmacyName", "Date", "Time", "Comments", "DeliveryMethod", "Amount", "CardID"}) {
                    refill.addProperty(key, PortalStubServer.tag(body, key));
                }
                if (!person.has("Refills")) person.add("Refills", new JsonArray());
                person.getAsJsonArray("Refills").add(refill);
                server.writeJson(orgId + RECORDS, records);
            }
            sendXml(exchange, "<MedicationRefillResponse>" + PortalStubServer.element("Status", ok ? "Success" : "Failure")
                    + "<RefilledMedications>" + refilled + "</RefilledMedications>" + payment + "</MedicationRefillResponse>");
        });
        // The health reminders (HealthAdvisoriesActivity): the person's health maintenance topics.
        server.route("GET _2013/{n}/healthadvisory", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            sendXml(exchange, "<ArrayOfHealthAdvisory>" + single("HealthAdvisory", person.get("HealthAdvisories")) + "</ArrayOfHealthAdvisory>");
        });
        // A test result's detail (TestResultDetailActivity): GET testDetail/{id}, or (2017 HAPPY_TOGETHER) POST testDetail
        // with GetTestDetailsRequest's TestDetailID.
        PortalStubServer.Handler testDetail = (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            String path = exchange.getRequestURI().getPath();
            String id = body.isEmpty() ? path.substring(path.lastIndexOf('/') + 1) : tag(body, "TestDetailID");
            JsonElement detail = person.has("TestDetails") && id != null ? person.getAsJsonObject("TestDetails").get(id) : null;
            if (detail == null) {
                PortalStubServer.send(exchange, 404, "text/plain", "No such result: " + id);
                return;
            }
            sendXml(exchange, element("TestDetail", detail));
        };
        server.route("GET _2011/{n}/testdetail", testDetail);
        server.route("POST _2017/{n}/testdetail", testDetail);
        // A result's scanned document (BlobScanLauncherActivity, JSON): the scan of the order kept under its BlobKey.
        server.route("POST _2022/{n}/testresults/getblobscan", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject request = PortalStubServer.parseObject(body);
            JsonObject scans = person.has("Scans") ? person.getAsJsonObject("Scans") : new JsonObject();
            String key = request == null ? null : PortalStubServer.string(request, "BlobKey");
            JsonObject scan = key != null && scans.has(key) ? scans.getAsJsonObject(key) : null;
            if (scan == null || !scan.get("OrderID").getAsString().equals(PortalStubServer.string(request, "OrderID"))) {
                PortalStubServer.send(exchange, 404, "text/plain", "No such scan: " + key);
                return;
            }
            JsonObject response = new JsonObject();
            response.add("FileExtension", scan.get("FileExtension"));
            response.add("Data", scan.get("Data"));
            server.sendJson(exchange, 200, response);
        });
        // The bedside page (MyChartNowComponentAPI, JSON): the person's hospital stay (its dates from today) and its
        // features, and an activity's count of new items as the stay's record keeps it.
        server.route("POST _2020/{n}/mychartnow/getnowinfo", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            if (!person.has("NowInfo")) {
                PortalStubServer.send(exchange, 404, "text/plain", "No hospital stay");
                return;
            }
            server.sendJson(exchange, 200, days(person.get("NowInfo")));
        });
        server.route("POST _2020/{n}/mychartnow/getactivitybadgecount", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject request = PortalStubServer.parseObject(body);
            int count = 0;
            if (person.has("NowInfo") && request != null) {
                for (JsonElement feature : person.getAsJsonObject("NowInfo").getAsJsonObject("Encounter").getAsJsonArray("Features")) {
                    JsonObject f = feature.getAsJsonObject();
                    if (f.get("Activity").getAsString().equalsIgnoreCase(PortalStubServer.string(request, "Activity")) && f.has("BadgeCount")) {
                        count = f.get("BadgeCount").getAsInt();
                    }
                }
            }
            JsonObject response = new JsonObject();
            response.addProperty("Count", count);
            server.sendJson(exchange, 200, response);
        });
        // The bedside care team widget (EncounterSpecificProviderWidgetFragment): the providers of the stay asked for.
        server.route("POST _2019/{n}/careteam/getencounterspecificproviders", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject encounter = stay(person, body, "EncounterCSN");
            JsonObject response = new JsonObject();
            response.add("Providers", encounter != null ? encounter.get("Providers") : new JsonArray());
            server.sendJson(exchange, 200, response);
        });
        // A provider of the stay (EncounterProviderDetailFragment, opened from a medication administration's details).
        server.route("POST _2019/{n}/careteam/getencounterspecificproviderbio", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject encounter = stay(person, body, "EncounterCSN");
            String providerId = PortalStubServer.string(PortalStubServer.parseObject(body), "ProviderID");
            JsonObject response = new JsonObject();
            for (JsonElement provider : encounter != null ? encounter.getAsJsonArray("Providers") : new JsonArray()) {
                if (provider.getAsJsonObject().get("ProviderID").getAsString().equals(providerId)) response.add("Provider", provider);
            }
            server.sendJson(exchange, 200, response);
        });
        // A hospital stay's medications (the bedside Medications activity, JSON): the stay's record for the asked CSN.
        server.route("POST _2018/{n}/clinicalinfo/getencounterspecificmedications", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject encounter = stay(person, body, "NowEncounterCSN");
            server.sendJson(exchange, 200, encounter != null ? encounter.get("Medications") : new JsonObject());
        });
        // A medication administration's details (the stay's Medications activity -> a medication with details): the
        // stay's MedAdminEvents record of the asked EventID, for the stay asked for (LinkID, its CSN).
        server.route("POST _2020/{n}/happeningsoon/getinpatientmedadmineventdetails", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject encounter = stay(person, body, "LinkID");
            String eventId = PortalStubServer.string(PortalStubServer.parseObject(body), "EventID");
            JsonObject response = new JsonObject();
            if (encounter != null && eventId != null && encounter.has("MedAdminEvents") && encounter.getAsJsonObject("MedAdminEvents").has(eventId)) {
                response.add("Details", encounter.getAsJsonObject("MedAdminEvents").get(eventId));
            }
            server.sendJson(exchange, 200, response);
        });
        // The bedside workflow step widget (WorkflowStepFragment, JSON): the stay's WorkflowStep record for the asked CSN
        // (current step, wait time, self-registration, widgets).
        server.route("POST _2024/{n}/workflowstep/getcurrentworkflowstep", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject encounter = stay(person, body, "EncounterCSN");
            JsonObject response = new JsonObject();
            if (encounter != null && encounter.has("WorkflowStep")) response.add("WorkflowStepDetails", encounter.get("WorkflowStep"));
            server.sendJson(exchange, 200, response);
        });
        // The patient saw the wait time's delay (its learn more): kept in the stay's record, so the next step shows it seen.
        server.route("POST _2024/{n}/workflowstep/markwaittimedelayseen", (exchange, orgId, body) -> {
            JsonObject records = records(server, orgId);
            JsonObject person = person(server, exchange, orgId, records);
            if (person == null) return;
            JsonObject encounter = stay(person, body, "EncounterID");
            JsonObject step = encounter != null && encounter.has("WorkflowStep") ? encounter.getAsJsonObject("WorkflowStep") : null;
            if (step == null || !step.has("WaitTimeData")) {
                PortalStubServer.send(exchange, 404, "text/plain", "No wait time");
                return;
            }
            step.getAsJsonObject("WaitTimeData").addProperty("IsDelaySeen", true);
            server.writeJson(orgId + RECORDS, records);
            server.sendJson(exchange, 200, new JsonObject());
        });
        // The stay's schedule (the bedside Schedule widget, InpatientScheduleFragment): the stay's Schedule record for the
        // asked LinkID (its CSN), its "{{DAYS+n HH:mm}}" times made the date n days from today at that time, so that its
        // events stay yesterday's, today's and tomorrow's.
        server.route("POST _2020/{n}/happeningsoon/getinpatientschedule", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject encounter = stay(person, body, "LinkID");
            JsonObject response = new JsonObject();
            if (encounter != null && encounter.has("Schedule")) response.add("Schedule", days(encounter.get("Schedule")));
            server.sendJson(exchange, 200, response);
        });
        // A nursing task's details (the schedule's task -> TaskDetailsFragment): the stay's TaskEvents record of the asked
        // EventID, for the stay asked for (LinkID), its times made today's as the schedule's.
        server.route("POST _2020/{n}/happeningsoon/getinpatienttaskeventdetails", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject encounter = stay(person, body, "LinkID");
            String eventId = PortalStubServer.string(PortalStubServer.parseObject(body), "EventID");
            JsonObject response = new JsonObject();
            if (encounter != null && eventId != null && encounter.has("TaskEvents") && encounter.getAsJsonObject("TaskEvents").has(eventId)) {
                response.add("Details", days(encounter.getAsJsonObject("TaskEvents").get(eventId)));
            }
            server.sendJson(exchange, 200, response);
        });
        // Track my health: a flowsheet (its rows) and its readings, and new readings added to it.
        server.route("POST _2014/{n}/flowsheetinfo", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject flowsheet = flowsheet(person, tag(body, "EpisodeID"));
            if (flowsheet == null) {
                sendXml(exchange, "<GetFlowsheetInfoResponse><Status>NOT-FOUND</Status></GetFlowsheetInfoResponse>");
                return;
            }
            JsonObject info = flowsheet.deepCopy();
            info.remove("Readings");
            sendXml(exchange, "<GetFlowsheetInfoResponse><Status>SUCCESS</Status>" + element("FlowsheetInfo", info)
                    + "</GetFlowsheetInfoResponse>");
        });
        server.route("POST _2014/{n}/flowsheets/getreadings", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject flowsheet = flowsheet(person, tag(body, "EpisodeID"));
            // The readings taken from StartInstant to EndInstant (both "yyyy-MM-ddTHH:mm:ss", so they compare as text).
            String start = tag(body, "StartInstant"), end = tag(body, "EndInstant");
            JsonArray readings = new JsonArray();
            for (JsonElement r : flowsheet == null ? new JsonArray() : flowsheet.getAsJsonArray("Readings")) {
                String taken = r.getAsJsonObject().get("InstantTaken").getAsString();
                if ((start == null || taken.compareTo(start) >= 0) && (end == null || taken.compareTo(end) <= 0)) readings.add(r);
            }
            sendXml(exchange, "<GetReadingsResponse><Status>SUCCESS</Status><Readings>"
                    + single("FlowsheetReading", readings) + "</Readings><HasMoreReadings>false</HasMoreReadings></GetReadingsResponse>");
        });
        server.route("POST _2014/{n}/flowsheets/addreadings", (exchange, orgId, body) -> {
            JsonObject records = records(server, orgId);
            JsonObject person = person(server, exchange, orgId, records);
            if (person == null) return;
            JsonObject flowsheet = flowsheet(person, tag(body, "EpisodeID"));
            if (flowsheet == null) {
                sendXml(exchange, "<AddReadingsResponse><Status>FAILURE</Status></AddReadingsResponse>");
                return;
            }
            // Each sent reading is kept as the flowsheet's reading, so the next GetReadings shows it.
            Matcher m = Pattern.compile("<NewFlowsheetReading>(.*?)</NewFlowsheetReading>", Pattern.DOTALL).matcher(body);
            JsonArray readings = flowsheet.getAsJsonArray("Readings");
            while (m.find()) {
                JsonObject reading = new JsonObject();
                for (String name : List.of("RowID", "NumericValue", "StringValue", "InstantTaken")) {
                    String value = tag(m.group(1), name);
                    if (value != null && !value.isEmpty()) reading.addProperty(name, value);
                }
                // A reading's value type is its row's.
                for (JsonElement row : flowsheet.getAsJsonObject("Rows").getAsJsonArray("FlowsheetRow")) {
                    if (row.getAsJsonObject().get("ID").getAsString().equals(PortalStubServer.string(reading, "RowID"))) {
                        reading.add("ValueType", row.getAsJsonObject().get("ValueType"));
                    }
                }
                reading.addProperty("Line", String.valueOf(readings.size() + 1));
                reading.addProperty("IsEditable", "true");
                readings.add(reading);
            }
            server.writeJson(orgId + RECORDS, records);
            sendXml(exchange, "<AddReadingsResponse><Status>SUCCESS</Status></AddReadingsResponse>");
        });
    }

    // ---------------------------------------------------------------- records

    static JsonObject records(PortalStubServer server, String orgId) throws IOException {
        return server.readJson(orgId + RECORDS).getAsJsonObject();
    }

    /** The records of the person the call is for ({n} of the path: 0 the user, then each proxy subject), or null after answering. */
    static JsonObject person(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        return person(server, exchange, orgId, records(server, orgId));
    }

    static JsonObject person(PortalStubServer server, HttpExchange exchange, String orgId, JsonObject records) throws IOException {
        String id = server.personId(exchange, orgId);
        if (id == null) return null;
        if (!records.has(id)) records.add(id, new JsonObject());
        return records.getAsJsonObject(id);
    }

    /** The record with each "{{DAYS+n HH:mm}}" made the date n days from today at that time (ISO 8601, offset +hh:mm). */
    private static JsonElement days(JsonElement record) {
        return PortalStubServer.parseObject(AppointmentCalls.dates(record.toString(), "yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    /**
     * The person's hospital stay (NowInfo's encounter) when the request's csnKey names its CSN (and, asked by LinkID,
     * LinkSystem names the stay's LinkSystem); else null.
     */
    private static JsonObject stay(JsonObject person, String body, String csnKey) {
        JsonObject request = PortalStubServer.parseObject(body);
        JsonObject encounter = person.has("NowInfo") ? person.getAsJsonObject("NowInfo").getAsJsonObject("Encounter") : null;
        return encounter != null && request != null && encounter.get("CSN").getAsString().equals(PortalStubServer.string(request, csnKey))
                && (!csnKey.equals("LinkID") || java.util.Objects.equals(PortalStubServer.string(encounter, "LinkSystem"), PortalStubServer.string(request, "LinkSystem"))) ? encounter : null;
    }

    /**
     * GetExtensibleLink for an item's inline education (INI, ID: a medication's order): the person's Education record
     * "INI ID" (its Url); not found (404) for an item without one.
     */
    static void education(PortalStubServer server, HttpExchange exchange, String orgId, JsonObject request) throws IOException {
        JsonObject person = person(server, exchange, orgId);
        if (person == null) return;
        String key = PortalStubServer.string(request, "INI") + " " + PortalStubServer.string(request, "ID");
        if (!person.has("Education") || !person.getAsJsonObject("Education").has(key)) {
            PortalStubServer.send(exchange, 404, "text/plain", "No education for " + key);
            return;
        }
        server.sendJson(exchange, 200, person.getAsJsonObject("Education").get(key));
    }

    /**
     * LogViewAVS at the bedside (NowEncounterCSN, the stay's): one of the stay's summaries was read, so its Visit Summary
     * activity (WB_AVS) counts one new item less, kept in the records.
     */
    static void avsViewed(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject records = records(server, orgId);
        JsonObject person = person(server, exchange, orgId, records);
        if (person == null) return;
        JsonObject encounter = stay(person, body, "NowEncounterCSN");
        for (JsonElement feature : encounter != null ? encounter.getAsJsonArray("Features") : new JsonArray()) {
            JsonObject f = feature.getAsJsonObject();
            if (f.get("Activity").getAsString().equals("WB_AVS") && f.has("BadgeCount")) {
                f.addProperty("BadgeCount", Math.max(0, f.get("BadgeCount").getAsInt() - 1));
                server.writeJson(orgId + RECORDS, records);
            }
        }
        server.sendJson(exchange, 200, new JsonObject());
    }

    private static JsonObject flowsheet(JsonObject person, String episodeId) {
        JsonArray flowsheets = person.has("Flowsheets") ? person.getAsJsonArray("Flowsheets") : new JsonArray();
        for (JsonElement f : flowsheets) {
            if (f.getAsJsonObject().get("EpisodeID").getAsString().equals(episodeId)) return f.getAsJsonObject();
        }
        return null;
    }

    /** The person's medication with that ID (clinical.json Medications), or null. */
    private static JsonObject medication(JsonObject person, String id) {
        for (JsonElement m : person.has("Medications") ? person.getAsJsonArray("Medications") : new JsonArray()) {
            if (m.getAsJsonObject().get("ID").getAsString().equals(id)) return m.getAsJsonObject();
        }
        return null;
    }

    /** The person's pharmacy with that ID (clinical.json Pharmacies), or null. */
    private static JsonObject pharmacy(JsonObject person, String id) {
        for (JsonElement p : person.has("Pharmacies") ? person.getAsJsonArray("Pharmacies") : new JsonArray()) {
            if (p.getAsJsonObject().get("ID").getAsString().equals(id)) return p.getAsJsonObject();
        }
        return null;
    }

    // ---------------------------------------------------------------- XML

    /** The record as XML: an object is an element of its children, an array repeats the element, a value is its text. */
    static String element(String name, JsonElement value) {
        if (value == null || value.isJsonNull()) return "";
        if (value.isJsonArray()) return single(name, value);
        StringBuilder xml = new StringBuilder("<").append(name).append('>');
        if (value.isJsonObject()) {
            for (Map.Entry<String, JsonElement> child : value.getAsJsonObject().entrySet()) {
                xml.append(element(child.getKey(), child.getValue()));
            }
        } else {
            xml.append(value.getAsString().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;"));
        }
        return xml.append("</").append(name).append('>').toString();
    }

    /** Each item of a list as an element of the given name (nothing for no list). */
    static String single(String name, JsonElement list) {
        StringBuilder xml = new StringBuilder();
        if (list != null && list.isJsonArray()) {
            for (JsonElement item : list.getAsJsonArray()) xml.append(element(name, item));
        }
        return xml.toString();
    }

    static void sendXml(HttpExchange exchange, String xml) throws IOException {
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
    }
}
