/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of billing, account settings, language and log out, answered from the records in the data folder.
 */
package portal.stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class BillingSettingsCalls {
    private BillingSettingsCalls() {}

    static void register(PortalStubServer server) {
        server.route("POST _2012/{n}/billing/storedcards", (exchange, orgId, body) -> storedCards(server, exchange, orgId));
        server.route("POST _2012/{n}/billing/makepayment", (exchange, orgId, body) -> makePayment(server, exchange, orgId, body));
        server.route("POST /{n}/billing/getbillingdocument", (exchange, orgId, body) -> billingDocument(server, exchange, orgId, body));
    }

    // ---------------------------------------------------------------- billing

    /** The billing record of the person the call is for (billing.json, keyed by AccountID), or null after a 401/404. */
    private static JsonObject billingOf(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        String accountId = personId(server, exchange, orgId);
        if (accountId == null) return null;
        JsonObject billing = server.readJson(orgId + "/billing.json").getAsJsonObject();
        if (!billing.has(accountId)) {
            PortalStubServer.send(exchange, 404, "text/plain", "No billing record for " + accountId);
            return null;
        }
        return billing;
    }

    /** The AccountID of the person at the call's {PatientIndex} (the signed-in user or one of their proxy subjects). */
    private static String personId(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return null;
        Integer index = PortalStubServer.personIndex(exchange);
        List<String> ids = PortalStubServer.personIds(account);
        int i = index == null || index < 0 ? 0 : index;
        if (i >= ids.size()) {
            PortalStubServer.send(exchange, 404, "text/plain", "No person " + i);
            return null;
        }
        return ids.get(i);
    }

    /** billing/storedcards (BillPaymentActivity): the person's stored cards and the payment settings, as XML. */
    private static void storedCards(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject billing = billingOf(server, exchange, orgId);
        if (billing == null) return;
        JsonObject person = billing.getAsJsonObject(personId(server, exchange, orgId));
        StringBuilder xml = new StringBuilder("<StoredCardsAndSettingsResponse xmlns=\"urn:Epic-com:MyChartMobile.2012.Services\">");
        xml.append(element("RequireSecurityCode", string(person, "RequireSecurityCode")));
        xml.append(element("AllowSavingCards", string(person, "AllowSavingCards")));
        xml.append("<Brands>");
        for (JsonElement brand : person.getAsJsonArray("Brands")) {
            xml.append("<Brand>").append(element("ID", string(brand.getAsJsonObject(), "ID")))
                    .append(element("Name", string(brand.getAsJsonObject(), "Name"))).append("</Brand>");
        }
        xml.append("</Brands><Cards>");
        for (JsonElement c : person.getAsJsonArray("StoredCards")) {
            JsonObject card = c.getAsJsonObject();
            xml.append("<Card>").append(element("PaymentCardID", string(card, "PaymentCardID")))
                    .append(element("LastFourDigits", string(card, "LastFourDigits")))
                    .append("<Brand>").append(element("ID", string(card, "Brand"))).append("</Brand>")
                    .append(element("ExpirationMonth", string(card, "ExpirationMonth")))
                    .append(element("ExpirationYear", string(card, "ExpirationYear")))
                    .append(element("CardHolderName", string(card, "CardHolderName")))
                    .append("</Card>");
        }
        xml.append("</Cards></StoredCardsAndSettingsResponse>");
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    /**
     * billing/makepayment (BillPaymentActivity, a visit's copay): taken as a payment portal takes a card payment. A
     * stored card of the person with its security code is charged (approved, ResultCode 1, and the payment kept in
     * the person's Payments); any other card or code is declined (ResultCode 2).
     */
    private static void makePayment(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject billing = billingOf(server, exchange, orgId);
        if (billing == null) return;
        String accountId = personId(server, exchange, orgId);
        JsonObject person = billing.getAsJsonObject(accountId);
        String cardId = tag(body, "CardID");
        String cvv = tag(body, "Cvv");
        String amount = tag(body, "Amount");
        JsonObject card = null;
        for (JsonElement c : person.getAsJsonArray("StoredCards")) {
            if (c.getAsJsonObject().get("PaymentCardID").getAsString().equals(cardId)) card = c.getAsJsonObject();
        }
        boolean approved = card != null && amount != null && cvv != null && cvv.equals(string(card, "SecurityCode"));
        StringBuilder xml = new StringBuilder("<PaymentResponse xmlns=\"urn:Epic-com:MyChartMobile.2012.Services\">");
        xml.append(element("Amount", amount == null ? "" : amount));
        if (approved) {
            JsonArray payments = person.has("Payments") ? person.getAsJsonArray("Payments") : new JsonArray();
            String code = accountId + "-" + (payments.size() + 1);
            JsonObject payment = new JsonObject();
            payment.addProperty("AuthorizationCode", code);
            payment.addProperty("Amount", amount);
            payment.addProperty("PaymentCardID", cardId);
            payment.addProperty("AppointmentContactID", tag(body, "AppointmentContactID"));
            payments.add(payment);
            person.add("Payments", payments);
            server.writeJson(orgId + "/billing.json", billing);
            xml.append(element("AuthorizationCode", code)).append(element("ResultCode", "1"))
                    .append(element("ResultMessage", "Approved")).append(element("TransactionId", code));
        } else {
            xml.append(element("ResultCode", "2")).append(element("ResultMessage", "Declined"));
        }
        xml.append("</PaymentResponse>");
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    /**
     * Billing/getBillingDocument (BillingDocumentLauncherActivity): the person's document with the file key, type and
     * ID asked for, as a PDF whose page shows the document's text.
     */
    private static void billingDocument(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject billing = billingOf(server, exchange, orgId);
        if (billing == null) return;
        JsonObject person = billing.getAsJsonObject(personId(server, exchange, orgId));
        JsonObject request = PortalStubServer.parseObject(body);
        for (JsonElement d : person.getAsJsonArray("Documents")) {
            JsonObject document = d.getAsJsonObject();
            if (string(document, "FileKey").equals(string(request, "FileKey"))
                    && string(document, "Type").equals(string(request, "DocumentType"))
                    && string(document, "ID").equals(string(request, "DocumentID"))) {
                JsonObject response = new JsonObject();
                JsonArray data = new JsonArray();
                for (byte b : pdf(string(document, "Text"))) data.add(b);
                response.add("Data", data);
                response.addProperty("FileExtension", "pdf");
                response.addProperty("DecryptedDocID", string(document, "ID"));
                server.sendJson(exchange, 200, response);
                return;
            }
        }
        PortalStubServer.send(exchange, 404, "text/plain", "No such document");
    }

    /** A one-page PDF showing the text. */
    static byte[] pdf(String text) {
        String content = "BT /F1 12 Tf 72 720 Td (" + text.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)") + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format("%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---------------------------------------------------------------- helpers

    private static String string(JsonObject o, String key) {
        return PortalStubServer.string(o, key);
    }

    private static String element(String name, String value) {
        return "<" + name + ">" + (value == null ? "" : value.replace("&", "&amp;").replace("<", "&lt;")) + "</" + name + ">";
    }

    /** The text of the first element of that (local) name in the XML body, or null. */
    static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + name + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1) : null;
    }
}
