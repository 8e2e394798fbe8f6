/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of appointments, visits, arrival and video visits, answered from the records in the data folder.
 *
 * Records: orgs/{ID}/appointments.json, keyed by AccountID: "Future" and "Past" (appointments), "WaitListEntries"
 * and "LinkedAppointments" (the cancel set-up). Each record is the XML the app reads, written as JSON: an object is an
 * element's children, an array under a key repeats that element, a {"@": {...}} key holds attributes. "{{DAYS+n
 * HH:mm}}" in a value is the date n days from today at that time (ISO 8601), so that the lists stay current.
 */
package portal.stubserver;

import static portal.stubserver.PortalStubServer.escape;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Registers the appointment, visit, wait-list, video-visit and scheduling routes on the
 * PortalStubServer and answers them from the organization's JSON files. The handlers first find
 * the signed-in person through Records.read and stop when it gives null; the ones that change
 * state edit that person's JSON in place and then save the whole appointments.json with
 * Records.write, so later calls see the change. Answers are built by element and children, which
 * turn JSON into XML: an array repeats its element, an "@" object becomes attributes, and dates
 * expands each "{{DAYS+n HH:mm}}" against today at send time, while the stored files keep the
 * relative form. Scheduling reads scheduling.json: offered picks the open times of the named
 * provider/department pairs on one day, review checks the chosen time, and a booking removes that
 * time and adds a new visit to the person's "Future" list.
 */
final class AppointmentCalls {
    private AppointmentCalls() {}

    private static final Pattern DAYS = Pattern.compile("\\{\\{DAYS([+-]\\d+) (\\d\\d:\\d\\d)}}");
    private static final Pattern TAG = Pattern.compile("<(?:\\w+:)?(\\w+)>([^<]*)</(?:\\w+:)?\\1>");

    static void register(PortalStubServer server) {
        // AppointmentService.loadFutureAppointmentsList (AutoWaitList service): upcoming appointments and wait lists.
        PortalStubServer.Handler futureList = (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            StringBuilder xml = new StringBuilder();
            // In date order, as the list's sections (AppointmentsActivity.splitAppointmentsByDate) expect.
            java.util.List<JsonElement> future = new java.util.ArrayList<>(live(person, "Future").asList());
            future.sort(java.util.Comparator.comparing(a -> ZonedDateTime.parse(
                    dates(PortalStubServer.string(a.getAsJsonObject(), "DateTime")), DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ"))));
            JsonArray sorted = new JsonArray();
            future.forEach(a -> sorted.add(withInstruction(a.getAsJsonObject())));
            element(xml, "Appointments", wrap("Appointment", sorted));
            element(xml, "WaitListEntries", wrap("WaitListEntry", array(person, "WaitListEntries")));
            boolean legacy = exchange.getRequestURI().getPath().contains("/api_2012/");
            sendXml(exchange, legacy ? "AppointmentListResult" : "GetFutureAppointmentsResponse", legacy ? 2012 : 2014, xml);
        };
        server.route("GET _2014/{n}/visits/futureappointments", futureList);
        // The same for an account without the AutoWaitList service (2012 futureAppointments, AppointmentListResult).
        server.route("GET _2012/{n}/futureappointments", futureList);
        // AppointmentService.loadFutureAppointments: the appointments arrival monitors (AppointmentLocationManager).
        server.route("POST _2017/{n}/visits/futureappointments", futureList);
        // AppointmentService.loadPastAppointments: a page of past appointments, LoadMoreDAT empty after the last.
        server.route("GET /{n}/appointments/past", (exchange, orgId, body) -> pastPage(server, exchange, orgId));
        // AppointmentService.loadPastAppointmentDetails (AppointmentAfterVisitSummaryActivity): a past visit by its DAT,
        // with its summary documents ("AvsPdfs": FileName, DocumentId, Text) as PDFs (FileBlob); GET encounter/{DAT}, or
        // (2017 HAPPY_TOGETHER) POST Visits/PastAppointmentDetails with GetPastAppointmentDetailsRequest's DAT.
        PortalStubServer.Handler pastDetails = (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            String dat = body.isEmpty() ? lastSegment(exchange) : value(body, "DAT");
            JsonObject encounter = null;
            for (JsonElement a : live(person, "Past")) {
                if (dat.equals(PortalStubServer.string(a.getAsJsonObject(), "Dat"))) encounter = a.getAsJsonObject();
            }
            if (encounter == null) {
                PortalStubServer.send(exchange, 404, "text/plain", "No such visit");
                return;
            }
            if (encounter.has("AvsPdfs")) {
                for (JsonElement pdf : encounter.getAsJsonObject("AvsPdfs").getAsJsonArray("AvsPdf")) {
                    JsonObject document = pdf.getAsJsonObject();
                    document.addProperty("FileBlob", java.util.Base64.getEncoder().encodeToString(
                            BillingSettingsCalls.pdf(PortalStubServer.string(document, "Text"))));
                    document.remove("Text");
                }
            }
            StringBuilder xml = new StringBuilder();
            children(xml, encounter);
            if (body.isEmpty()) sendXml(exchange, "Encounter", 2010, xml);
            else sendXml(exchange, "GetPastAppointmentDetailsResponse", 2017, xml);
        };
        server.route("GET /{n}/encounter", pastDetails);
        server.route("POST _2017/{n}/visits/pastappointmentdetails", pastDetails);
        // BedsideAvsFragment (a hospital stay's after visit summary tile): the person's summary snapshots ("BedsideAvs":
        // DcsID, OrgID, Title; the document itself is Document/getDocument's, documents.json).
        server.route("POST _2024/{n}/appointments/getbedsideavs", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject response = new JsonObject();
            response.add("Snapshots", array(person, "BedsideAvs"));
            server.sendJson(exchange, 200, response);
        });
        // AfterVisitPdfLoaderHandler: a summary document was viewed, kept in the person's "AvsViews" (DcsID, encounter);
        // at the bedside, the stay's Visit Summary count drops.
        server.route("POST _2024/{n}/appointments/logviewavs", (exchange, orgId, body) -> {
            Records records = Records.read(server, exchange, orgId);
            if (records == null) return;
            JsonObject view = body.startsWith("{") ? com.google.gson.JsonParser.parseString(body).getAsJsonObject() : new JsonObject();
            view.remove("ApplicationID");
            array(records.person, "AvsViews").add(view);
            records.write();
            ClinicalCalls.avsViewed(server, exchange, orgId, body);
        });
        // AppointmentService.loadFutureAppointmentDetails: one appointment by CSN (2017 when FDI links are available).
        PortalStubServer.Handler details = (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject appointment = find(person, "Future", value(body, "CSN"));
            if (appointment == null) {
                PortalStubServer.send(exchange, 404, "text/plain", "No such appointment");
                return;
            }
            if (appointment.has("Copay") && copayPaid(server, orgId, value(body, "CSN"))) {
                appointment = appointment.deepCopy();
                appointment.getAsJsonObject("Copay").addProperty("IsPaid", "true");
            }
            StringBuilder xml = new StringBuilder();
            element(xml, "Appointment", withInstruction(appointment));
            sendXml(exchange, "GetFutureAppointmentDetailsResponse", 2014, xml);
        };
        server.route("POST _2014/{n}/visits/futureappointmentdetails", details);
        server.route("POST _2017/{n}/visits/futureappointmentdetails", details);
        // AppointmentService.confirmAppointment (panel service): the appointment is confirmed (ConfirmStatus 1).
        server.route("POST _2019/{n}/confirmappointment", (exchange, orgId, body) -> {
            Records records = Records.read(server, exchange, orgId);
            if (records == null) return;
            JsonObject appointment = find(records.person, "Future", value(body, "Csn"));
            if (appointment != null) {
                appointment.addProperty("ConfirmStatus", "1");
                records.write();
            }
            StringBuilder xml = new StringBuilder();
            element(xml, "Success", appointment != null);
            sendXml(exchange, "ConfirmAppointmentResponse", 2019, xml);
        });
        // CancelAppointmentActivity.fetchLinkedAppointments: the cancel reasons and the appointments cancelled with it
        // (those whose LinkedTo is its DAT).
        server.route("GET /{n}/linkedappointments", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            String dat = lastSegment(exchange);
            JsonObject linked = person.has("LinkedAppointments") ? person.getAsJsonObject("LinkedAppointments").deepCopy()
                    : new JsonObject();
            JsonArray appointments = new JsonArray();
            for (JsonElement a : array(person, "Future")) {
                if (dat.equals(PortalStubServer.string(a.getAsJsonObject(), "LinkedTo"))) appointments.add(a);
            }
            linked.add("Appointments", wrap("Appointment", appointments));
            StringBuilder xml = new StringBuilder();
            children(xml, linked);
            sendXml(exchange, "LinkedAppointments", 2010, xml);
        });
        // OfferManager (the list's Accept / Decline of a wait-list offer): an accepted offer's appointment takes the place
        // of the one on the wait list (which leaves it); a declined offer is kept as declined.
        server.route("POST _2014/{n}/visits/respondtooffer", (exchange, orgId, body) -> {
            Records records = Records.read(server, exchange, orgId);
            if (records == null) return;
            boolean accept = Boolean.parseBoolean(value(body, "IsAccept"));
            JsonArray entries = array(records.person, "WaitListEntries");
            JsonObject entry = null, offer = null;
            for (JsonElement e : entries) {
                if (!value(body, "WaitListCSN").equals(PortalStubServer.string(e.getAsJsonObject(), "Csn"))) continue;
                for (JsonElement o : e.getAsJsonObject().getAsJsonObject("Offers").getAsJsonArray("Offer")) {
                    if (value(body, "ID").equals(PortalStubServer.string(o.getAsJsonObject(), "ID"))) {
                        entry = e.getAsJsonObject();
                        offer = o.getAsJsonObject();
                    }
                }
            }
            StringBuilder xml = new StringBuilder();
            if (offer == null || !"0".equals(PortalStubServer.string(offer, "Status"))) {
                element(xml, "Status", "0");
                element(xml, "OfferStatus", offer == null ? "5" : PortalStubServer.string(offer, "Status"));
            } else if (!accept) {
                offer.addProperty("Status", "2");
                element(xml, "Status", "1");
                element(xml, "OfferStatus", "2");
            } else {
                JsonObject offered = offer.getAsJsonObject("OfferedAppointment");
                String csn = PortalStubServer.string(entry.getAsJsonObject("LinkedAppointment"), "Csn");
                JsonArray future = array(records.person, "Future");
                JsonObject moved = null;
                for (int i = 0; i < future.size(); i++) {
                    if (!csn.equals(PortalStubServer.string(future.get(i).getAsJsonObject(), "Csn"))) continue;
                    moved = future.get(i).getAsJsonObject().deepCopy();
                    moved.addProperty("Csn", PortalStubServer.string(offered, "Csn"));
                    moved.addProperty("Dat", PortalStubServer.string(offered, "Csn") + ".1");
                    moved.addProperty("DateTime", PortalStubServer.string(offered, "DateTime"));
                    moved.addProperty("IsOnWaitList", false);
                    future.set(i, moved);
                }
                entries.remove(entry);
                element(xml, "Status", "1");
                element(xml, "OfferStatus", "1");
                if (moved != null) element(xml, "Appointment", withInstruction(moved));
            }
            records.write();
            sendXml(exchange, "RespondToOfferResponse", 2014, xml);
        });
        // AppointmentService.markOffersAsViewed: nothing the records keep.
        server.route("POST _2014/{n}/visits/markoffersasviewed", (exchange, orgId, body) -> {
            if (person(server, exchange, orgId) == null) return;
            sendXml(exchange, "MarkOffersAsViewedResponse", 2014, "");
        });
        // AppointmentService.updateWaitList (the details' Join / Leave the wait list, AddRemove 1 / 2): kept as IsOnWaitList.
        server.route("POST _2014/{n}/visits/addappointmenttowaitlist", (exchange, orgId, body) -> {
            Records records = Records.read(server, exchange, orgId);
            if (records == null) return;
            JsonObject appointment = find(records.person, "Future", value(body, "CSN"));
            boolean add = "1".equals(value(body, "AddRemove"));
            boolean done = appointment != null && (!add || Boolean.parseBoolean(PortalStubServer.string(appointment, "CanAddToWaitList")));
            if (done) {
                appointment.addProperty("IsOnWaitList", add);
                records.write();
            }
            StringBuilder xml = new StringBuilder();
            element(xml, "Success", done);
            sendXml(exchange, "AddAppointmentToWaitListResponse", 2014, xml);
        });
        // TelemedicineUtil.getProviderStatus (the video visit's waiting room): whether the provider has joined, the
        // record's ProviderReady.
        server.route("POST _2019/{n}/telemedicine/getproviderstatus", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject appointment = find(person, "Future", value(body, "Csn"));
            StringBuilder xml = new StringBuilder();
            element(xml, "IsProviderReady", appointment != null && Boolean.parseBoolean(PortalStubServer.string(appointment, "ProviderReady")));
            sendXml(exchange, "GetProviderStatusResponse", 2019, xml);
        });
        // AppointmentService.loadVisitGuide (VisitGuideLoadingDialog): the person's visit guide ("VisitGuide": FileName
        // and Text) as a PDF (FileStatus 1, success); none kept: FileStatus 3 (invalid).
        server.route("GET _2017/{n}/visits/guide", (exchange, orgId, body) -> {
            JsonObject person = person(server, exchange, orgId);
            if (person == null) return;
            JsonObject response = new JsonObject();
            JsonObject guide = person.getAsJsonObject("VisitGuide");
            response.addProperty("FileStatus", guide == null ? 3 : 1);
            if (guide != null) {
                JsonArray data = new JsonArray();
                for (byte b : BillingSettingsCalls.pdf(PortalStubServer.string(guide, "Text"))) data.add(b);
                response.add("Data", data);
                response.addProperty("FileName", PortalStubServer.string(guide, "FileName"));
            }
            server.sendJson(exchange, 200, response);
        });
        // CancelAppointmentActivity.submitCancelRequest, direct cancel: the appointments of the given DATs are cancelled
        // (gone from the upcoming list); a reason is required when LinkedAppointments.CancelReasonRequired says so.
        server.route("POST /{n}/cancelappointment", (exchange, orgId, body) -> cancel(server, exchange, orgId, body, true));
        // The same for a cancel request: the appointment stays, marked CancelRequestSent.
        server.route("POST /{n}/cancelappointmentrequest", (exchange, orgId, body) -> cancel(server, exchange, orgId, body, false));
        // Native scheduling (ScheduleStartActivity, SlotsViewActivity, SlotReviewActivity; 2011 services), from
        // scheduling.json: the reasons for a visit, a reason's visit type and providers, a day's open times, the review
        // of a time, and the booking, which adds the visit to the person's upcoming appointments.
        for (String[] call : new String[][] {{"information", "SchedulingInformation"}, {"visittypes", "VisitTypeInformation"},
                {"providers", "SchedulingProvidersInformation"}}) {
            server.route("GET _2011/{n}/scheduling/" + call[0], (exchange, orgId, body) -> {
                if (person(server, exchange, orgId) == null) return;
                JsonObject records = scheduling(server, orgId);
                StringBuilder xml = new StringBuilder();
                children(xml, switch (call[0]) {
                    case "information" -> records.getAsJsonObject("Information");
                    case "visittypes" -> records.getAsJsonObject("VisitTypes").getAsJsonObject(lastSegment(exchange));
                    default -> records.getAsJsonObject("Providers");
                });
                sendXml(exchange, call[1], 2011, xml);
            });
        }
        server.route("POST _2011/scheduling/slots", (exchange, orgId, body) -> {
            if (person(server, exchange, orgId) == null) return;
            JsonObject records = scheduling(server, orgId);
            JsonObject visitType = records.getAsJsonObject("VisitTypes").getAsJsonObject(value(body, "ReasonForVisitIndex"))
                    .getAsJsonObject("VisitType");
            JsonArray slots = new JsonArray();
            for (JsonObject t : offered(records, body, value(body, "StartDate"))) {
                JsonObject department = resource(records, "SchedulingDepartment", PortalStubServer.string(t, "Department")).deepCopy();
                JsonElement center = department.remove("Center");
                JsonObject resource = new JsonObject();
                resource.add("Provider", resource(records, "SchedulingProvider", PortalStubServer.string(t, "Provider")));
                resource.add("Department", department);
                resource.add("Center", center);
                JsonObject option = new JsonObject();
                option.addProperty("Line", "1");
                option.addProperty("VisitTypeID", PortalStubServer.string(visitType, "ID"));
                option.addProperty("Date", value(body, "StartDate"));
                option.add("Time", t.get("Time"));
                option.add("Length", t.get("Length"));
                option.add("Resource", resource);
                JsonObject pool = new JsonObject();
                pool.addProperty("Index", "0");
                pool.add("Options", wrap("SlotAppointmentPoolOption", single(option)));
                JsonObject appointment = new JsonObject();
                appointment.addProperty("Index", "0");
                appointment.add("Pools", wrap("SlotAppointmentPool", single(pool)));
                JsonObject slot = new JsonObject();
                slot.addProperty("Date", value(body, "StartDate"));
                slot.add("Time", t.get("Time"));
                slot.add("Length", t.get("Length"));
                slot.add("Appointments", wrap("SlotAppointment", single(appointment)));
                slots.add(slot);
            }
            StringBuilder xml = new StringBuilder();
            element(xml, "Slots", wrap("Slot", slots));
            sendXml(exchange, "GetSlotsResponse", 2011, xml);
        });
        server.route("POST _2011/scheduling/slotreview", (exchange, orgId, body) -> {
            if (person(server, exchange, orgId) == null) return;
            StringBuilder xml = new StringBuilder();
            children(xml, review(server, orgId, body));
            sendXml(exchange, "SlotReviewInformation", 2011, xml);
        });
        server.route("POST _2011/scheduling/post", (exchange, orgId, body) -> {
            Records records = Records.read(server, exchange, orgId);
            if (records == null) return;
            JsonObject review = review(server, orgId, body);
            if (review.has("ErrorCode")) {
                sendXml(exchange, "PostAppointmentResponse", 2011, "<Success>false</Success>");
                return;
            }
            // The time is booked: no longer offered.
            JsonObject times = scheduling(server, orgId);
            for (JsonElement t : times.getAsJsonArray("Times")) {
                if (PortalStubServer.string(t.getAsJsonObject(), "At").equals(PortalStubServer.string(review, "At"))) {
                    times.getAsJsonArray("Times").remove(t);
                    break;
                }
            }
            server.writeJson(orgId + "/scheduling.json", times);
            JsonObject resource = review.getAsJsonObject("Resources").getAsJsonArray("AppointmentResourceWithDepartmentDetails")
                    .get(0).getAsJsonObject();
            JsonObject department = resource.getAsJsonObject("Department");
            JsonObject provider = resource.getAsJsonObject("Provider").deepCopy();
            provider.add("Department", department);
            JsonArray future = array(records.person, "Future");
            String csn = String.valueOf(7100 + future.size());
            JsonObject visit = new JsonObject();
            visit.addProperty("Csn", csn);
            visit.addProperty("Dat", "6" + csn + ".1");
            visit.addProperty("DateTime", LocalDate.parse(value(body, "Date")).atTime(LocalTime.parse(value(body, "Time")))
                    .atZone(java.time.ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssZ")));
            visit.addProperty("VisitCategory", "1");
            visit.addProperty("VisitType", PortalStubServer.string(review.getAsJsonObject("VisitType"), "Name"));
            visit.add("DurationMinutes", review.get("Length"));
            visit.addProperty("ConfirmStatus", "2");
            visit.add("PrimaryProvider", provider);
            visit.add("PrimaryDepartment", department);
            future.add(visit);
            records.write();
            sendXml(exchange, "PostAppointmentResponse", 2011, "<Success>true</Success>");
        });
    }

    private static void cancel(PortalStubServer server, HttpExchange exchange, String orgId, String body, boolean direct)
            throws IOException {
        Records records = Records.read(server, exchange, orgId);
        if (records == null) return;
        JsonObject linked = records.person.getAsJsonObject("LinkedAppointments");
        boolean reasonMissing = direct && linked != null && linked.has("CancelReasonRequired")
                && linked.get("CancelReasonRequired").getAsBoolean() && value(body, "Reason").isEmpty();
        boolean done = false;
        Matcher m = Pattern.compile("<Dat>([^<]*)</Dat>").matcher(body);
        while (m.find() && !reasonMissing) {
            JsonArray future = array(records.person, "Future");
            for (int i = future.size() - 1; i >= 0; i--) {
                JsonObject a = future.get(i).getAsJsonObject();
                if (!m.group(1).equals(PortalStubServer.string(a, "Dat"))) continue;
                a.addProperty("CancelReason", PortalStubServer.tag(body, "Reason"));
                a.addProperty("CancelComment", PortalStubServer.tag(body, "Comment"));
                if (direct) {
                    // Kept among the person's cancelled visits, off the wait list (its entry gone).
                    future.remove(i);
                    a.addProperty("IsOnWaitList", false);
                    array(records.person, "Cancelled").add(a);
                    JsonArray entries = array(records.person, "WaitListEntries");
                    for (int e = entries.size() - 1; e >= 0; e--) {
                        JsonObject linkedTo = entries.get(e).getAsJsonObject().getAsJsonObject("LinkedAppointment");
                        if (PortalStubServer.string(a, "Csn").equals(PortalStubServer.string(linkedTo, "Csn"))) entries.remove(e);
                    }
                } else {
                    a.addProperty("CancelRequestSent", true);
                }
                done = true;
            }
        }
        if (done) records.write();
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8",
                "<boolean xmlns=\"" + namespace(2010) + "\">" + done + "</boolean>");
    }

    /** GET {n}/appointments/past/{DAT}: the page after the given DAT ("-1" for the first), five a page. */
    private static void pastPage(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject person = person(server, exchange, orgId);
        if (person == null) return;
        String after = lastSegment(exchange);
        JsonArray past = live(person, "Past");
        int start = 0;
        for (int i = 0; i < past.size(); i++) {
            if (after.equals(PortalStubServer.string(past.get(i).getAsJsonObject(), "Dat"))) start = i + 1;
        }
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(past.size(), start + 5); i++) page.add(past.get(i));
        String next = start + 5 < past.size() ? PortalStubServer.string(page.get(page.size() - 1).getAsJsonObject(), "Dat") : "";
        StringBuilder xml = new StringBuilder();
        element(xml, "Appointments", wrap("Appointment", page));
        element(xml, "LoadMoreDAT", next);
        sendXml(exchange, "AppointmentListResult", 2010, xml);
    }

    // ---------------------------------------------------------------- records

    /** The signed-in person's records (the one of the request's patient index), and the whole file to keep changes. */
    static final class Records {
        final PortalStubServer server;
        final String orgId;
        final JsonObject all;
        final JsonObject person;

        private Records(PortalStubServer server, String orgId, JsonObject all, JsonObject person) {
            this.server = server;
            this.orgId = orgId;
            this.all = all;
            this.person = person;
        }

        static Records read(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
            String id = server.personId(exchange, orgId);
            if (id == null) return null;
            JsonObject all = server.readJson(orgId + "/appointments.json").getAsJsonObject();
            if (!all.has(id)) all.add(id, new JsonObject());
            return new Records(server, orgId, all, all.getAsJsonObject(id));
        }

        void write() throws IOException {
            server.writeJson(orgId + "/appointments.json", all);
        }
    }

    private static JsonObject scheduling(PortalStubServer server, String orgId) throws IOException {
        return server.readJson(orgId + "/scheduling.json").getAsJsonObject();
    }

    private static JsonArray single(JsonElement item) {
        JsonArray a = new JsonArray();
        a.add(item);
        return a;
    }

    /** The review of the time a scheduling request names: its day, time and length, visit type, reason, provider. */
    private static JsonObject review(PortalStubServer server, String orgId, String body) throws IOException {
        JsonObject records = scheduling(server, orgId);
        String reasonId = value(body, "ReasonForVisitIndex");
        JsonObject reason = null;
        for (JsonElement r : records.getAsJsonObject("Information").getAsJsonObject("ReasonsForVisit").getAsJsonArray("ReasonForVisit")) {
            if (reasonId.equals(PortalStubServer.string(r.getAsJsonObject(), "ID"))) reason = r.getAsJsonObject();
        }
        JsonObject resource = new JsonObject();
        JsonObject slot = null;
        Matcher chosen = Pattern.compile("<(?:\\w+:)?Resource>\\s*<(?:\\w+:)?Provider>\\s*<(?:\\w+:)?ID>([^<]*)<.*?<(?:\\w+:)?Department>\\s*<(?:\\w+:)?ID>([^<]*)<",
                Pattern.DOTALL).matcher(body);
        if (chosen.find()) {
            for (JsonObject t : offered(records, java.util.Set.of(chosen.group(1) + "/" + chosen.group(2)), value(body, "Date"))) {
                if (LocalTime.parse(PortalStubServer.string(t, "Time")).equals(LocalTime.parse(value(body, "Time")))) slot = t;
            }
        }
        JsonObject review = new JsonObject();
        if (slot == null) {
            // A time that was not offered (or is no longer): the review's error, and no booking.
            review.addProperty("ErrorCode", "SlotTaken");
            return review;
        }
        resource.add("Provider", resource(records, "SchedulingProvider", chosen.group(1)));
        resource.add("Department", resource(records, "SchedulingDepartment", chosen.group(2)));
        JsonObject visitType = records.getAsJsonObject("VisitTypes").getAsJsonObject(reasonId).getAsJsonObject("VisitType");
        review.addProperty("CommentsRequired", String.valueOf(visitType.has("CommentsRequired") && visitType.get("CommentsRequired").getAsBoolean()));
        review.addProperty("Date", value(body, "Date"));
        review.addProperty("Time", value(body, "Time"));
        review.addProperty("Length", value(body, "Length"));
        review.add("At", slot.get("At"));
        review.add("ReasonForVisit", reason);
        review.add("VisitType", visitType);
        review.add("Resources", wrap("AppointmentResourceWithDepartmentDetails", single(resource)));
        return review;
    }

    /**
     * The open times ("Times": Provider, Department, At "{{DAYS+n HH:mm}}", Length) on the given day (yyyy-MM-dd) of the
     * providers and departments a request names (its SlotRequestProvider elements), each with its Time (HH:mm:ss).
     */
    private static java.util.List<JsonObject> offered(JsonObject records, String body, String day) {
        java.util.Set<String> named = new java.util.HashSet<>();
        Matcher m = Pattern.compile("<(?:\\w+:)?ProviderID>([^<]*)<(.*?)</(?:\\w+:)?SlotRequestProvider>", Pattern.DOTALL).matcher(body);
        while (m.find()) {
            Matcher d = Pattern.compile("<(?:\\w+:)?ID>([^<]*)<").matcher(m.group(2));
            while (d.find()) named.add(m.group(1) + "/" + d.group(1));
        }
        return offered(records, named, day);
    }

    /** The open times on the given day of the given "provider/department" pairs. */
    private static java.util.List<JsonObject> offered(JsonObject records, java.util.Set<String> named, String day) {
        java.util.List<JsonObject> times = new java.util.ArrayList<>();
        for (JsonElement e : records.getAsJsonArray("Times")) {
            JsonObject t = e.getAsJsonObject().deepCopy();
            String at = dates(PortalStubServer.string(t, "At"), "yyyy-MM-dd HH:mm:ss");
            if (!named.contains(PortalStubServer.string(t, "Provider") + "/" + PortalStubServer.string(t, "Department"))
                    || !at.startsWith(day)) continue;
            t.addProperty("Time", at.substring(11));
            times.add(t);
        }
        return times;
    }

    /** The scheduling record (SchedulingProvider or SchedulingDepartment) of the given ID. */
    private static JsonObject resource(JsonObject records, String kind, String id) {
        for (JsonElement e : records.getAsJsonObject("Providers").getAsJsonObject(kind + "s").getAsJsonArray(kind)) {
            if (id.equals(PortalStubServer.string(e.getAsJsonObject(), "ID"))) return e.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject person(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        Records records = Records.read(server, exchange, orgId);
        return records == null ? null : records.person;
    }

    /** Whether billing/makepayment (BillingSettingsCalls, billing.json) took a payment for the visit's copay. */
    private static boolean copayPaid(PortalStubServer server, String orgId, String csn) throws IOException {
        for (Map.Entry<String, JsonElement> person : server.readJson(orgId + "/billing.json").getAsJsonObject().entrySet()) {
            for (JsonElement payment : array(person.getValue().getAsJsonObject(), "Payments")) {
                if (csn.equals(PortalStubServer.string(payment.getAsJsonObject(), "AppointmentContactID"))) return true;
            }
        }
        return false;
    }

    private static JsonArray array(JsonObject o, String key) {
        if (!o.has(key)) o.add(key, new JsonArray());
        return o.getAsJsonArray(key);
    }

    /** The records of the list, their relative dates made absolute. */
    private static JsonArray live(JsonObject person, String key) {
        return array(person, key).deepCopy();
    }

    /** eCheck-in finished on its page (LinkWebCalls): the person's coming visit of that CSN is checked in (ECheckInStatus Completed, 5), kept. */
    static boolean checkedIn(PortalStubServer server, String orgId, String personId, String csn) throws IOException {
        JsonObject all = server.readJson(orgId + "/appointments.json").getAsJsonObject();
        JsonObject visit = all.has(personId) && csn != null ? find(all.getAsJsonObject(personId), "Future", csn) : null;
        if (visit == null) return false;
        visit.addProperty("ECheckInStatus", "5");
        server.writeJson(orgId + "/appointments.json", all);
        return true;
    }

    /** A coming visit as answered: its PatientInstruction always sent, empty for a visit without instructions. */
    private static JsonObject withInstruction(JsonObject visit) {
        if (visit.has("PatientInstruction")) return visit;
        JsonObject answered = visit.deepCopy();
        answered.addProperty("PatientInstruction", "");
        return answered;
    }

    private static JsonObject find(JsonObject person, String list, String csn) {
        for (JsonElement a : array(person, list)) {
            if (csn.equals(PortalStubServer.string(a.getAsJsonObject(), "Csn"))) return a.getAsJsonObject();
        }
        return null;
    }

    private static JsonObject wrap(String name, JsonArray items) {
        JsonObject o = new JsonObject();
        o.add(name, items);
        return o;
    }

    /** The text of the first element named tag in an XML body, "" when absent. */
    static String value(String body, String tag) {
        Matcher m = TAG.matcher(body);
        while (m.find()) {
            if (m.group(1).equals(tag)) return m.group(2);
        }
        return "";
    }

    private static String lastSegment(HttpExchange exchange) {
        String path = exchange.getRequestURI().getPath();
        return java.net.URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), java.nio.charset.StandardCharsets.UTF_8);
    }

    // ---------------------------------------------------------------- XML

    static String namespace(int year) {
        return "MyChartMobile." + year + ".Services";
    }

    static void sendXml(HttpExchange exchange, String root, int year, CharSequence content) throws IOException {
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + " xmlns=\"" + namespace(year) + "\">" + content
                        + "</" + root + ">");
    }

    static void element(StringBuilder xml, String name, Object value) {
        if (value instanceof JsonElement e && e.isJsonArray()) {
            for (JsonElement item : e.getAsJsonArray()) element(xml, name, item);
            return;
        }
        xml.append('<').append(name);
        if (value instanceof JsonElement e && e.isJsonObject() && e.getAsJsonObject().has("@")) {
            for (Map.Entry<String, JsonElement> a : e.getAsJsonObject().getAsJsonObject("@").entrySet()) {
                xml.append(' ').append(a.getKey()).append("=\"").append(escape(a.getValue().getAsString())).append('"');
            }
        }
        xml.append('>');
        if (value instanceof JsonElement e && e.isJsonObject()) {
            children(xml, e.getAsJsonObject());
        } else if (value instanceof JsonElement e && !e.isJsonNull()) {
            xml.append(escape(dates(e.getAsString())));
        } else if (value != null && !(value instanceof JsonElement)) {
            xml.append(escape(dates(String.valueOf(value))));
        }
        xml.append("</").append(name).append('>');
    }

    static void children(StringBuilder xml, JsonObject o) {
        for (Map.Entry<String, JsonElement> child : o.entrySet()) {
            if (!child.getKey().equals("@")) element(xml, child.getKey(), child.getValue());
        }
    }

    /** "{{DAYS+n HH:mm}}" becomes that day and time in this machine's zone, ISO 8601 (yyyy-MM-dd'T'HH:mm:ssZ). */
    static String dates(String text) {
        return dates(text, "yyyy-MM-dd'T'HH:mm:ssZ");
    }

    /** As {@link #dates(String)}, written with the given date-time pattern. */
    static String dates(String text, String pattern) {
        Matcher m = DAYS.matcher(text);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            ZonedDateTime when = LocalDate.now().plusDays(Integer.parseInt(m.group(1)))
                    .atTime(LocalTime.parse(m.group(2))).atZone(java.time.ZoneId.systemDefault());
            m.appendReplacement(out, when.format(DateTimeFormatter.ofPattern(pattern)));
        }
        m.appendTail(out);
        return out.toString();
    }
}
