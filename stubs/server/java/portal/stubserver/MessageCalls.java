/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of messages, attachments, care team, documents and family access, answered from the records in the data folder.
 */
package portal.stubserver;

import static portal.stubserver.PortalStubServer.element;
import static portal.stubserver.PortalStubServer.escape;
import static portal.stubserver.PortalStubServer.tag;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.UUID;

/**
 * Messages are the records of orgs/{ID}/messages.json: "People" keyed by AccountID (each person's "Messages", the ones
 * received and the ones sent, newest first), "MedicalAdvice" (the providers, subjects and attachment limits a new
 * message offers) and "CustomerService" (its topics). Documents are orgs/{ID}/documents.json keyed by AccountID (each
 * DcsId's FileExtension, Label and base64 Data); an uploaded file, and each attachment of a sent message, is added there.
 */
final class MessageCalls {
    private MessageCalls() {}

    private static final String MESSAGES = "/messages.json";
    private static final String DOCUMENTS = "/documents.json";
    private static final String CARE_TEAM = "/careteam.json";

    static void register(PortalStubServer server) {
        server.route("POST _2017/{n}/messages/getinboxmessagelist", (exchange, orgId, body) -> messageList(server, exchange, orgId));
        server.route("POST _2017/{n}/messages/messagedetail", (exchange, orgId, body) -> messageDetail(server, exchange, orgId, body));
        // The same without the linked-accounts feature bit (MessageService.getMessageDetail): GET {n}/messageDetail/{MessageID}.
        server.route("GET /{n}/messagedetail", (exchange, orgId, body) -> messageDetail(server, exchange, orgId, element("MessageID",
                exchange.getRequestURI().getPath().substring(exchange.getRequestURI().getPath().lastIndexOf('/') + 1))));
        server.route("POST _2019/{n}/getmessagereplysettings", (exchange, orgId, body) -> replySettings(server, exchange, orgId, body));
        // The same limits for an account without HAPPY_TOGETHER (2011, no message named): AttachmentSettings.
        server.route("GET _2011/{n}/message/replysettings", (exchange, orgId, body) -> {
            if (person(server, exchange, orgId) == null) return;
            xmlResponse(exchange, 200, attachmentSettings(server.readJson(orgId + MESSAGES).getAsJsonObject().getAsJsonObject("MedicalAdvice")));
        });
        server.route("GET /{n}/medicaladvicerecipients", (exchange, orgId, body) -> medicalAdviceSettings(server, exchange, orgId));
        server.route("POST _2019/{n}/getcustomerservicesettings", (exchange, orgId, body) -> customerServiceSettings(server, exchange, orgId));
        server.route("POST /{n}/sendmessage", (exchange, orgId, body) -> send(server, exchange, orgId, body));
        server.route("POST _2011/{n}/sendmessagewithattachments", (exchange, orgId, body) -> send(server, exchange, orgId, body));
        server.route("POST _2019/{n}/document/getdocument", (exchange, orgId, body) -> document(server, exchange, orgId, body));
        server.route("POST _2023/{n}/utilities/getblobresource", (exchange, orgId, body) -> blob(server, exchange, orgId, body));
        server.route("POST _2020/{n}/upload/uploadfile", (exchange, orgId, body) -> upload(server, exchange, orgId, body));
        server.route("POST _2019/{n}/careteam/getoutpatientproviders", (exchange, orgId, body) -> careTeam(server, exchange, orgId));
        server.route("POST _2019/{n}/careteam/updateprovidercareteamstatus", (exchange, orgId, body) -> careTeamStatus(server, exchange, orgId, body));
    }

    // ---------------------------------------------------------------- care team

    /** CareTeam/GetOutpatientProviders (2019, JSON): {"Providers": the person's care team}. */
    private static void careTeam(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        String personId = person(server, exchange, orgId);
        if (personId == null) return;
        JsonObject teams = server.readJson(orgId + CARE_TEAM).getAsJsonObject();
        JsonObject response = new JsonObject();
        response.add("Providers", teams.has(personId) ? teams.getAsJsonArray(personId) : new JsonArray());
        server.sendJson(exchange, 200, response);
    }

    /** CareTeam/UpdateProviderCareTeamStatus (2019, JSON): the provider's CareTeamStatus is kept (1 hidden, 0 not). */
    private static void careTeamStatus(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String personId = person(server, exchange, orgId);
        if (personId == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        String providerId = request == null ? null : PortalStubServer.string(request, "ProviderID");
        JsonObject teams = server.readJson(orgId + CARE_TEAM).getAsJsonObject();
        JsonObject response = new JsonObject();
        response.addProperty("Success", false);
        if (teams.has(personId)) {
            for (JsonElement p : teams.getAsJsonArray(personId)) {
                if (p.getAsJsonObject().get("ProviderID").getAsString().equals(providerId)) {
                    p.getAsJsonObject().addProperty("CareTeamStatus", request.get("Status").getAsInt());
                    server.writeJson(orgId + CARE_TEAM, teams);
                    response.addProperty("Success", true);
                }
            }
        }
        server.sendJson(exchange, 200, response);
    }

    // ---------------------------------------------------------------- messages

    /** messages/getInboxMessageList (2017): GetMessageListResponse, the person's messages, all on one page. */
    private static void messageList(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        String personId = person(server, exchange, orgId);
        if (personId == null) return;
        StringBuilder xml = new StringBuilder("<GetMessageListResponse><Messages>");
        for (JsonElement m : messages(server, orgId, personId)) {
            xml.append(messageXml("Message", m.getAsJsonObject()));
        }
        xml.append("</Messages><LoadMoreForAllOrgs>false</LoadMoreForAllOrgs></GetMessageListResponse>");
        xmlResponse(exchange, 200, xml.toString());
    }

    /** messages/messageDetail (2017): the MessageDetail of the request's MessageID, which is then read. */
    private static void messageDetail(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String personId = person(server, exchange, orgId);
        if (personId == null) return;
        String id = tag(body, "MessageID");
        JsonObject data = server.readJson(orgId + MESSAGES).getAsJsonObject();
        for (JsonElement m : personMessages(data, personId)) {
            JsonObject message = m.getAsJsonObject();
            if (message.get("ObjectID").getAsString().equals(id)) {
                message.addProperty("Read", true);
                server.writeJson(orgId + MESSAGES, data);
                xmlResponse(exchange, 200, messageXml("MessageDetail", message));
                return;
            }
        }
        PortalStubServer.send(exchange, 404, "text/plain", "No such message: " + id);
    }

    /**
     * medicalAdviceRecipients: MedicalAdviceSettings, the providers (each with its provider record's SerID, by which the
     * composer finds a provider preset to it), subjects and attachment limits of a new message.
     */
    private static void medicalAdviceSettings(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        if (person(server, exchange, orgId) == null) return;
        JsonObject settings = server.readJson(orgId + MESSAGES).getAsJsonObject().getAsJsonObject("MedicalAdvice");
        StringBuilder xml = new StringBuilder("<MedicalAdviceSettings><ProviderList>");
        for (JsonElement p : settings.getAsJsonArray("Providers")) {
            JsonObject provider = p.getAsJsonObject();
            xml.append("<WPMessageRecipient>").append(element("ObjectID", PortalStubServer.string(provider, "ObjectID")))
                    .append(element("Name", PortalStubServer.string(provider, "Name")))
                    .append(element("SerID", PortalStubServer.string(provider, "SerID")))
                    .append(element("IsPCP", String.valueOf(provider.has("IsPCP") && provider.get("IsPCP").getAsBoolean())))
                    .append("</WPMessageRecipient>");
        }
        xml.append("</ProviderList><SubjectList>");
        for (JsonElement s : settings.getAsJsonArray("Subjects")) {
            JsonObject subject = s.getAsJsonObject();
            xml.append("<WPObject>").append(element("ID", PortalStubServer.string(subject, "ID")))
                    .append(element("Name", PortalStubServer.string(subject, "Name"))).append("</WPObject>");
        }
        xml.append("</SubjectList>").append(attachmentSettings(settings)).append("</MedicalAdviceSettings>");
        xmlResponse(exchange, 200, xml.toString());
    }

    /**
     * getMessageReplySettings (2019): GetMessageReplySettingsResponse, the attachment limits of a reply to the person's
     * message OriginalMessageID (404 for a message they don't have).
     */
    private static void replySettings(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String personId = person(server, exchange, orgId);
        if (personId == null) return;
        JsonObject data = server.readJson(orgId + MESSAGES).getAsJsonObject();
        String id = tag(body, "OriginalMessageID");
        for (JsonElement m : personMessages(data, personId)) {
            if (m.getAsJsonObject().get("ObjectID").getAsString().equals(id)) {
                xmlResponse(exchange, 200, "<GetMessageReplySettingsResponse>"
                        + attachmentSettings(data.getAsJsonObject("MedicalAdvice")) + "</GetMessageReplySettingsResponse>");
                return;
            }
        }
        PortalStubServer.send(exchange, 404, "text/plain", "No such message: " + id);
    }

    /** The AttachmentSettings element of the organization's attachment limits (MedicalAdvice's). */
    private static String attachmentSettings(JsonObject settings) {
        JsonObject limits = settings.getAsJsonObject("AttachmentSettings");
        return new StringBuilder("<AttachmentSettings>")
                .append(element("MaximumAllowed", PortalStubServer.string(limits, "MaximumAllowed")))
                .append(element("MaximumImageSize", PortalStubServer.string(limits, "MaximumImageSize")))
                .append(element("MaximumVideoSize", PortalStubServer.string(limits, "MaximumVideoSize")))
                .append(element("MaximumFileSize", PortalStubServer.string(limits, "MaximumFileSize")))
                .append(strings("AllowedImageExtensions", limits.getAsJsonArray("AllowedImageExtensions")))
                .append(strings("AllowedVideoExtensions", limits.getAsJsonArray("AllowedVideoExtensions")))
                .append(strings("AllowedFileExtensions", limits.getAsJsonArray("AllowedFileExtensions")))
                .append("</AttachmentSettings>").toString();
    }

    /** GetCustomerServiceSettings (2019): CustomerServiceSettings, the topics of a customer service message. */
    private static void customerServiceSettings(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        if (person(server, exchange, orgId) == null) return;
        JsonObject settings = server.readJson(orgId + MESSAGES).getAsJsonObject().getAsJsonObject("CustomerService");
        StringBuilder xml = new StringBuilder("<CustomerServiceSettings><Topics>");
        for (JsonElement t : settings.getAsJsonArray("Topics")) {
            JsonObject topic = t.getAsJsonObject();
            xml.append("<CustomerServiceTopic>").append(element("ID", PortalStubServer.string(topic, "ID")))
                    .append(element("Name", PortalStubServer.string(topic, "Name"))).append("</CustomerServiceTopic>");
        }
        xml.append("</Topics></CustomerServiceSettings>");
        xmlResponse(exchange, 200, xml.toString());
    }

    /**
     * SendMessage (2010) / sendMessageWithAttachments (2011): the message is kept at the top of the person's messages,
     * from the person to the recipient (the sender of the message a reply answers, a provider of MedicalAdvice, customer
     * service when To is empty), with its attachments, each kept as a document of the person (documents.json: its
     * Base64Data, FileType and Label) that the message names (DcsId, FileExtension, Label); the answer is true. A message
     * without a subject or body is refused (false).
     */
    private static void send(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String personId = person(server, exchange, orgId);
        if (personId == null) return;
        String subject = tag(body, "Subject");
        String text = tag(body, "Body");
        if (subject == null || subject.isBlank() || text == null || text.isBlank()) {
            xmlResponse(exchange, 200, "<SendMessageResponse><Success>false</Success></SendMessageResponse>");
            return;
        }
        JsonObject data = server.readJson(orgId + MESSAGES).getAsJsonObject();
        JsonObject message = new JsonObject();
        message.addProperty("ObjectID", "M" + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase());
        message.addProperty("Folder", "Sent");
        message.addProperty("Subject", subject);
        message.addProperty("Body", text);
        message.addProperty("Date", LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss")));
        message.addProperty("MessageType", tag(body, "MessageType"));
        // A reply names the message it answers (its conversation).
        message.addProperty("ParentMessageID", tag(body, "ParentMessageID"));
        message.add("From", recipient(personId, name(server, orgId, personId)));
        String to = tag(body, "To");
        message.add("To", recipient(to == null ? "" : to, recipientName(data, personId, tag(body, "ParentMessageID"), to)));
        message.addProperty("Read", true);
        JsonArray attachments = new JsonArray();
        List<String> files = PortalStubServer.tags(body, "Base64Data");
        List<String> types = PortalStubServer.tags(body, "FileType");
        List<String> labels = PortalStubServer.tags(body, "Label");
        if (!files.isEmpty()) {
            JsonObject docs = server.readJson(orgId + DOCUMENTS).getAsJsonObject();
            for (int i = 0; i < files.size(); i++) {
                JsonObject attachment = new JsonObject();
                attachment.addProperty("DcsId", addDocument(docs, personId, types.get(i), labels.get(i), files.get(i)));
                attachment.addProperty("FileExtension", types.get(i));
                attachment.addProperty("Label", labels.get(i));
                attachments.add(attachment);
            }
            server.writeJson(orgId + DOCUMENTS, docs);
        }
        message.add("Attachments", attachments);
        message.addProperty("HasAttachments", !attachments.isEmpty());
        personMessages(data, personId).add(message);
        // Newest first.
        JsonArray list = personMessages(data, personId);
        JsonArray sorted = new JsonArray();
        sorted.add(message);
        for (JsonElement e : list) if (e != message) sorted.add(e);
        data.getAsJsonObject("People").getAsJsonObject(personId).add("Messages", sorted);
        server.writeJson(orgId + MESSAGES, data);
        xmlResponse(exchange, 200, "<SendMessageResponse><Success>true</Success></SendMessageResponse>");
    }

    // ---------------------------------------------------------------- documents and uploads

    /** Document/getDocument (2019, JSON): {"Attachment": the person's document DcsId, its data base64 or a blob ticket}. */
    private static void document(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String personId = person(server, exchange, orgId);
        if (personId == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        String dcsId = request == null ? null : PortalStubServer.string(request, "DcsId");
        JsonObject docs = server.readJson(orgId + DOCUMENTS).getAsJsonObject();
        JsonObject doc = docs.has(personId) && dcsId != null ? docs.getAsJsonObject(personId).getAsJsonObject(dcsId) : null;
        if (doc == null) {
            PortalStubServer.send(exchange, 404, "text/plain", "No such document: " + dcsId);
            return;
        }
        JsonObject attachment = doc.deepCopy();
        attachment.addProperty("DcsId", dcsId);
        // Asked for a ticket (UseBlobResourceTicket): the bytes come apart, from Utilities/getBlobResource.
        if (request.has("UseBlobResourceTicket") && request.get("UseBlobResourceTicket").getAsBoolean()) {
            attachment.remove("Data");
            attachment.addProperty("BlobResourceTicket", BLOB_TICKET + dcsId);
        }
        JsonObject response = new JsonObject();
        response.add("Attachment", attachment);
        server.sendJson(exchange, 200, response);
    }

    private static final String BLOB_TICKET = "DOCUMENT-";

    /** Utilities/getBlobResource (2023, JSON in): the bytes of the person's document a getDocument ticket names. */
    private static void blob(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String personId = person(server, exchange, orgId);
        if (personId == null) return;
        String ticket = PortalStubServer.string(PortalStubServer.parseObject(body), "BlobResourceTicket");
        JsonObject docs = server.readJson(orgId + DOCUMENTS).getAsJsonObject();
        JsonObject doc = ticket != null && ticket.startsWith(BLOB_TICKET) && docs.has(personId)
                ? docs.getAsJsonObject(personId).getAsJsonObject(ticket.substring(BLOB_TICKET.length())) : null;
        if (doc == null) {
            PortalStubServer.send(exchange, 404, "text/plain", "No such blob: " + ticket);
            return;
        }
        byte[] bytes = Base64.getDecoder().decode(PortalStubServer.string(doc, "Data"));
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, bytes.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** Upload/uploadFile (2020, JSON): the file is kept as a new document of the person; {Success, DcsId}. */
    private static void upload(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String personId = person(server, exchange, orgId);
        if (personId == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        String data = request == null ? null : PortalStubServer.string(request, "Data64");
        JsonObject response = new JsonObject();
        if (data == null || data.isEmpty() || Base64.getDecoder().decode(data).length == 0) {
            response.addProperty("Success", false);
            response.addProperty("ErrorKey", "EMPTY");
            server.sendJson(exchange, 200, response);
            return;
        }
        JsonObject docs = server.readJson(orgId + DOCUMENTS).getAsJsonObject();
        String dcsId = addDocument(docs, personId, PortalStubServer.string(request, "FileExtension"), PortalStubServer.string(request, "FileName"), data);
        server.writeJson(orgId + DOCUMENTS, docs);
        response.addProperty("Success", true);
        response.addProperty("ErrorKey", "");
        response.addProperty("BlobKey", "");
        response.addProperty("DcsId", dcsId);
        server.sendJson(exchange, 200, response);
    }

    /** Adds a new document of the person to the documents (FileExtension, Label, base64 Data); its DcsId. */
    private static String addDocument(JsonObject docs, String personId, String extension, String label, String data) {
        if (!docs.has(personId)) docs.add(personId, new JsonObject());
        String dcsId = "DCS" + UUID.randomUUID().toString().replace("-", "").substring(0, 8).toUpperCase();
        JsonObject doc = new JsonObject();
        doc.addProperty("FileExtension", extension);
        doc.addProperty("Label", label);
        doc.addProperty("Data", data);
        docs.getAsJsonObject(personId).add(dcsId, doc);
        return dcsId;
    }

    // ---------------------------------------------------------------- helpers

    /** The AccountID of the person of the path's {PatientIndex} (the user for -1), or null after answering 401/404. */
    static String person(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        return server.personId(exchange, orgId);
    }

    private static String name(PortalStubServer server, String orgId, String personId) throws IOException {
        for (JsonElement a : server.accounts(orgId)) {
            JsonObject user = a.getAsJsonObject().getAsJsonObject("User");
            if (personId.equals(PortalStubServer.string(user, "AccountID"))) return PortalStubServer.string(user, "Name");
            for (JsonElement p : PortalStubServer.proxies(a.getAsJsonObject())) {
                if (personId.equals(PortalStubServer.string(p.getAsJsonObject(), "AccountID"))) {
                    return PortalStubServer.string(p.getAsJsonObject(), "Name");
                }
            }
        }
        return personId;
    }

    /**
     * The name of a sent message's recipient: the sender's of the person's message it replies to, when that sender is
     * the recipient; else the MedicalAdvice provider's; else customer service.
     */
    private static String recipientName(JsonObject data, String personId, String parentId, String id) {
        for (JsonElement m : personMessages(data, personId)) {
            JsonObject from = m.getAsJsonObject().getAsJsonObject("From");
            if (m.getAsJsonObject().get("ObjectID").getAsString().equals(parentId) && from != null
                    && PortalStubServer.string(from, "ObjectID").equals(id)) {
                return PortalStubServer.string(from, "Name");
            }
        }
        for (JsonElement p : data.getAsJsonObject("MedicalAdvice").getAsJsonArray("Providers")) {
            if (p.getAsJsonObject().get("ObjectID").getAsString().equals(id)) return PortalStubServer.string(p.getAsJsonObject(), "Name");
        }
        return "Customer Service";
    }

    private static JsonObject recipient(String id, String name) {
        JsonObject r = new JsonObject();
        r.addProperty("ObjectID", id);
        r.addProperty("Name", name);
        return r;
    }

    private static JsonArray personMessages(JsonObject data, String personId) {
        JsonObject people = data.getAsJsonObject("People");
        if (!people.has(personId)) {
            JsonObject person = new JsonObject();
            person.add("Messages", new JsonArray());
            people.add(personId, person);
        }
        return people.getAsJsonObject(personId).getAsJsonArray("Messages");
    }

    private static List<JsonElement> messages(PortalStubServer server, String orgId, String personId) throws IOException {
        List<JsonElement> list = new ArrayList<>();
        personMessages(server.readJson(orgId + MESSAGES).getAsJsonObject(), personId).forEach(list::add);
        return list;
    }

    private static String messageXml(String tag, JsonObject m) {
        StringBuilder xml = new StringBuilder("<").append(tag).append(">");
        for (String key : new String[]{"ObjectID", "Subject", "Body", "Date", "Read", "CanBeReplied", "AllowAttachmentsForReply", "HasAttachments"}) {
            if (m.has(key)) xml.append(element(key, m.get(key).getAsString()));
        }
        for (String key : new String[]{"From", "To"}) {
            if (m.has(key)) {
                JsonObject r = m.getAsJsonObject(key);
                xml.append("<").append(key).append(">").append(element("ObjectID", PortalStubServer.string(r, "ObjectID")))
                        .append(element("Name", PortalStubServer.string(r, "Name"))).append("</").append(key).append(">");
            }
        }
        return xml.append("</").append(tag).append(">").toString();
    }

    private static String strings(String tag, JsonArray values) {
        StringBuilder xml = new StringBuilder("<").append(tag).append(">");
        if (values != null) values.forEach(v -> xml.append(element("string", v.getAsString())));
        return xml.append("</").append(tag).append(">").toString();
    }

    static void xmlResponse(HttpExchange exchange, int status, String xml) throws IOException {
        PortalStubServer.send(exchange, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>" + xml);
    }
}
