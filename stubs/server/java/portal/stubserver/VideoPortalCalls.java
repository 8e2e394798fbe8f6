/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app: the
 * in-app video visit's calls (Telemedicine/Initialize, SetConnectionStatus, SetStreamingStatus) and a stand-in for the
 * video vendor's portal, which can't be had: its SOAP 1.2 user service at {base}org/{ID}/videoportal/services/user,
 * answered from the visits' records.
 *
 * Records: a video visit of orgs/{ID}/appointments.json holds "VideoRoom" (RoomID, RoomPin, PortalAddress, Member,
 * Password: what the organization hands the app for the visit's room); the stand-in keeps the visit's VideoVisitKey,
 * ConnectionStatus and StreamingStatus, and whether its member is in the room (InVideoRoom). The provider is in the
 * room once the visit's ProviderReady is true (the record GetProviderStatus answers for the waiting room).
 */
package portal.stubserver;

import static portal.stubserver.AppointmentCalls.element;
import static portal.stubserver.AppointmentCalls.value;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.UUID;

final class VideoPortalCalls {
    private VideoPortalCalls() {}

    static void register(PortalStubServer server) {
        // FutureAppointmentActivity / TelemedicineUtil (Begin Video Visit): the visit's room and member for the
        // vendor's client and portal, by the visit's DAT; a visit without a room is refused (Status 0).
        server.route("POST _2013/telemedicine/initialize", (exchange, orgId, body) -> {
            AppointmentCalls.Records records = AppointmentCalls.Records.read(server, exchange, orgId);
            if (records == null) return;
            JsonObject visit = visit(records, value(body, "Dat"));
            StringBuilder xml = new StringBuilder();
            JsonObject room = visit == null ? null : visit.getAsJsonObject("VideoRoom");
            element(xml, "Status", room == null ? 0 : 1);
            if (room != null) {
                String key = UUID.randomUUID().toString();
                visit.addProperty("VideoVisitKey", key);
                records.write();
                String portal = PortalStubServer.string(room, "PortalAddress");
                JsonObject member = new JsonObject();
                member.addProperty("Username", PortalStubServer.string(room, "Member"));
                member.addProperty("Password", PortalStubServer.string(room, "Password"));
                member.addProperty("MemberID", PortalStubServer.string(room, "Member"));
                JsonObject vendorRoom = new JsonObject();
                vendorRoom.addProperty("RoomID", PortalStubServer.string(room, "RoomID"));
                vendorRoom.addProperty("RoomPin", PortalStubServer.string(room, "RoomPin"));
                vendorRoom.addProperty("PortalAddress", portal);
                vendorRoom.addProperty("ServiceEndpoint", portal + "services/user");
                vendorRoom.addProperty("ServiceNamespace", NAMESPACE);
                JsonObject vendor = new JsonObject();
                vendor.addProperty("ID", "VideoPortal");
                vendor.add("Member", member);
                vendor.add("Room", vendorRoom);
                element(xml, "VideoVisitKey", key);
                element(xml, "StreamingStatus", visit.has("StreamingStatus") ? PortalStubServer.string(visit, "StreamingStatus") : "0");
                element(xml, "Vendor", vendor);
            }
            AppointmentCalls.sendXml(exchange, "InitializeResponse", 2013, xml);
        });
        // VidyoVisitActivity: the patient joined (1) or hung up (2) the visit of the key Initialize gave, kept as the
        // visit's ConnectionStatus; another key is refused (Status 0).
        server.route("POST _2013/telemedicine/setconnectionstatus", (exchange, orgId, body) ->
                keep(server, exchange, orgId, body, "ConnectionStatus", "SetConnectionStatusResponse"));
        // VidyoVisitActivity / StreamingStatusService: the patient's camera paused or playing (VideoStreamStatus).
        server.route("POST _2013/telemedicine/setstreamingstatus", (exchange, orgId, body) ->
                keep(server, exchange, orgId, body, "StreamingStatus", "SetStreamingStatusResponse"));
        // The vendor's portal (the PortalAddress of a visit's room): its SOAP user service.
        server.route("POST videoportal", (exchange, orgId, body) -> portal(server, exchange, orgId, body));
    }

    static final String NAMESPACE = "urn:videoportal:user:v1";

    private static void keep(PortalStubServer server, HttpExchange exchange, String orgId, String body, String field,
            String root) throws IOException {
        AppointmentCalls.Records records = AppointmentCalls.Records.read(server, exchange, orgId);
        if (records == null) return;
        JsonObject visit = visit(records, value(body, "Dat"));
        boolean known = visit != null && value(body, "VideoVisitKey").equals(PortalStubServer.string(visit, "VideoVisitKey"));
        if (known) {
            visit.addProperty(field, value(body, field));
            records.write();
        }
        StringBuilder xml = new StringBuilder();
        element(xml, "Status", known ? 1 : 0);
        AppointmentCalls.sendXml(exchange, root, 2013, xml);
    }

    /**
     * The portal's user service (SOAP 1.2, the member's name and password in Basic authorization): joinConference
     * (the app: the room's conferenceID and pin; the member is then in the room), getParticipants (the client: the
     * room the member is in, the member and the provider once there) and leaveConference (the client, signing off).
     * A member or room that no visit of this organization names, or a wrong pin, is refused with a SOAP fault.
     */
    private static void portal(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        if (!"services/user".equals(exchange.getAttribute("page"))) {
            PortalStubServer.send(exchange, 404, "text/plain", "No such service");
            return;
        }
        String[] login = credentials(exchange);
        JsonObject all = records(server, orgId);
        JsonObject visit = null;
        for (java.util.Map.Entry<String, JsonElement> entry : all.entrySet()) {
            JsonElement person = entry.getValue();
            if (!person.isJsonObject() || !person.getAsJsonObject().has("Future")) continue;
            for (JsonElement a : person.getAsJsonObject().getAsJsonArray("Future")) {
                JsonObject room = a.getAsJsonObject().getAsJsonObject("VideoRoom");
                if (room != null && login[0].equals(PortalStubServer.string(room, "Member"))
                        && login[1].equals(PortalStubServer.string(room, "Password"))) visit = a.getAsJsonObject();
            }
        }
        if (visit == null) {
            fault(exchange, "Wrong user name or password.");
            return;
        }
        JsonObject room = visit.getAsJsonObject("VideoRoom");
        String action = exchange.getRequestHeaders().getFirst("SOAPAction");
        StringBuilder xml = new StringBuilder();
        if ("joinConference".equals(action)) {
            if (!value(body, "conferenceID").equals(PortalStubServer.string(room, "RoomID"))
                    || !value(body, "pin").equals(PortalStubServer.string(room, "RoomPin"))) {
                fault(exchange, "Invalid conference or pin.");
                return;
            }
            visit.addProperty("InVideoRoom", "true");
            server.writeJson(orgId + "/appointments.json", all);
            xml.append("<v1:JoinConferenceResponse><v1:OK>OK</v1:OK></v1:JoinConferenceResponse>");
        } else if ("getParticipants".equals(action)) {
            boolean in = Boolean.parseBoolean(PortalStubServer.string(visit, "InVideoRoom"));
            boolean provider = in && Boolean.parseBoolean(PortalStubServer.string(visit, "ProviderReady"));
            xml.append("<v1:GetParticipantsResponse><v1:total>").append(in ? provider ? 2 : 1 : 0).append("</v1:total>");
            if (in) xml.append("<v1:Entity><v1:name>").append(PortalStubServer.escape(login[0])).append("</v1:name></v1:Entity>");
            if (provider) xml.append("<v1:Entity><v1:name>").append(PortalStubServer.escape(
                    PortalStubServer.string(visit.getAsJsonObject("PrimaryProvider"), "Name"))).append("</v1:name></v1:Entity>");
            xml.append("</v1:GetParticipantsResponse>");
        } else if ("leaveConference".equals(action)) {
            visit.remove("InVideoRoom");
            server.writeJson(orgId + "/appointments.json", all);
            xml.append("<v1:LeaveConferenceResponse><v1:OK>OK</v1:OK></v1:LeaveConferenceResponse>");
        } else {
            fault(exchange, "Unknown action: " + action);
            return;
        }
        envelope(exchange, 200, xml);
    }

    /** The Basic authorization's user name and password ("" each when absent). */
    private static String[] credentials(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String pair = header == null || !header.startsWith("Basic ") ? ":"
                : new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        return colon < 0 ? new String[]{pair, ""} : new String[]{pair.substring(0, colon), pair.substring(colon + 1)};
    }

    /** The organization's appointments (none for an organization without the file). */
    private static JsonObject records(PortalStubServer server, String orgId) throws IOException {
        try {
            return server.readJson(orgId + "/appointments.json").getAsJsonObject();
        } catch (java.nio.file.NoSuchFileException e) {
            return new JsonObject();
        }
    }

    private static void fault(HttpExchange exchange, String reason) throws IOException {
        envelope(exchange, 500, "<env:Fault><env:Code><env:Value>env:Sender</env:Value></env:Code><env:Reason><env:Text xml:lang=\"en\">"
                + PortalStubServer.escape(reason) + "</env:Text></env:Reason></env:Fault>");
    }

    private static void envelope(HttpExchange exchange, int status, CharSequence body) throws IOException {
        PortalStubServer.send(exchange, status, "application/soap+xml; charset=utf-8",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" xmlns:v1=\""
                        + NAMESPACE + "\"><env:Body>" + body + "</env:Body></env:Envelope>");
    }

    /** The person's coming visit of the given DAT, null if they have none. */
    private static JsonObject visit(AppointmentCalls.Records records, String dat) {
        if (!records.person.has("Future")) return null;
        for (JsonElement a : records.person.getAsJsonArray("Future")) {
            if (dat.equals(PortalStubServer.string(a.getAsJsonObject(), "Dat"))) return a.getAsJsonObject();
        }
        return null;
    }
}
