/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of billing, account settings, language and log out, answered from the records in the data folder.
 */
package portal.stubserver;

import static portal.stubserver.PortalStubServer.element;
import static portal.stubserver.PortalStubServer.tag;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

final class BillingSettingsCalls {
    private BillingSettingsCalls() {}

    static void register(PortalStubServer server) {
        server.route("POST _2012/{n}/billing/storedcards", (exchange, orgId, body) -> storedCards(server, exchange, orgId, body));
        server.route("POST _2012/{n}/billing/makepayment", (exchange, orgId, body) -> makePayment(server, exchange, orgId, body));
        server.route("POST /{n}/billing/getbillingdocument", (exchange, orgId, body) -> billingDocument(server, exchange, orgId, body));
        server.route("GET _2016/preferences/getpatientpreferences", (exchange, orgId, body) -> preferences(server, exchange, orgId));
        server.route("POST _2016/preferences/savepreferencesreview", (exchange, orgId, body) -> savePreferences(server, exchange, orgId, body));
        server.route("POST _2024/previewfeatures/setpreviewfeaturesstatus", (exchange, orgId, body) -> previewFeatures(server, exchange, orgId, body));
        server.route("POST _2025/getmychartcentrallinkstatus", (exchange, orgId, body) -> centralLinkStatus(server, exchange, orgId));
        server.route("GET _2015/auth/device/list", (exchange, orgId, body) -> devices(server, exchange, orgId));
        server.route("POST _2015/auth/device/remove", (exchange, orgId, body) -> removeDevice(server, exchange, orgId, body));
        server.route("POST _2017/auth/resetpassword", (exchange, orgId, body) -> resetPassword(server, exchange, orgId, body));
        server.route("POST _2018/logout", (exchange, orgId, body) -> logout(server, exchange, orgId));
    }

    // ---------------------------------------------------------------- account settings

    /** The signed-in user's settings record (settings.json, keyed by AccountID), or null after a 401. */
    private static JsonObject settingsOf(PortalStubServer server, HttpExchange exchange, String orgId, JsonObject all) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return null;
        String accountId = string(account.getAsJsonObject("User"), "AccountID");
        if (!all.has(accountId)) all.add(accountId, new JsonObject());
        return all.getAsJsonObject(accountId);
    }

    /** preferences/getPatientPreferences (account settings): the user's e-mail, phone, password date and preview opt-in. */
    private static void preferences(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject settings = settingsOf(server, exchange, orgId, server.readJson(orgId + "/settings.json").getAsJsonObject());
        if (settings == null) return;
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<GetPrefsResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\">"
                + element("EmailAddress", string(settings, "EmailAddress")) + element("PhoneNumber", string(settings, "PhoneNumber"))
                + element("PasswordChangedDate", string(settings, "PasswordChangedDate"))
                + element("PreviewFeaturesEnabled", String.valueOf(settings.has("PreviewFeaturesEnabled") && settings.get("PreviewFeaturesEnabled").getAsBoolean()))
                + "</GetPrefsResponse>");
    }

    /**
     * preferences/savePreferencesReview (contact information): a phone number must have ten digits; the new e-mail and
     * phone are kept, and each one that changed is unverified until the contact-verification page confirms it.
     */
    private static void savePreferences(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject all = server.readJson(orgId + "/settings.json").getAsJsonObject();
        JsonObject settings = settingsOf(server, exchange, orgId, all);
        if (settings == null) return;
        String email = tag(body, "Email");
        String phone = tag(body, "Phone");
        String digits = phone == null ? "" : phone.replaceAll("\\D", "");
        StringBuilder xml = new StringBuilder("<PreferencesReviewAlertResponse xmlns=\"urn:Epic-com:MyChartMobile.2016.Services\">");
        if (!digits.isEmpty() && digits.length() != 10) {
            xml.append(element("Success", "false")).append(element("IsPhoneValid", "false"));
        } else {
            boolean emailChanged = email != null && !email.equals(string(settings, "EmailAddress"));
            boolean phoneChanged = phone != null && !phone.equals(string(settings, "PhoneNumber"));
            settings.addProperty("EmailAddress", email);
            settings.addProperty("PhoneNumber", phone);
            if (emailChanged) settings.addProperty("EmailVerified", false);
            if (phoneChanged) settings.addProperty("PhoneVerified", false);
            server.writeJson(orgId + "/settings.json", all);
            xml.append(element("Success", "true")).append(element("IsPhoneValid", "true"))
                    .append(element("hasMismatchedEmail", String.valueOf(emailChanged)))
                    .append(element("hasMismatchedPhone", String.valueOf(phoneChanged)))
                    .append(element("contactVerificationDisabled", "false"));
        }
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", xml.append("</PreferencesReviewAlertResponse>").toString());
    }

    /**
     * The account's own pages, answered from its settings record (settings.json): the contact-verification pages and the
     * communication preferences. Any other page keeps its record's [body].
     */
    static String accountPage(PortalStubServer server, String orgId, String accountId, String page, Map<String, String> query, String body) throws IOException {
        JsonObject all = server.readJson(orgId + "/settings.json").getAsJsonObject();
        if (!all.has(accountId)) all.add(accountId, new JsonObject());
        JsonObject settings = all.getAsJsonObject(accountId);
        if (page.startsWith("personalinformation/")) return contactVerification(server, orgId, all, settings, page, query.get("code"));
        if (!page.equals("communicationpreferences") || !settings.has("CommunicationPreferences")) return body;
        return communicationPreferences(server, orgId, all, settings, query.get("topic"), query.get("by"));
    }

    /**
     * The communication preferences page: how the account is told of each topic (its CommunicationPreferences record);
     * ?topic=...&amp;by=... changes one of them to one of the ways offered.
     */
    private static String communicationPreferences(PortalStubServer server, String orgId, JsonObject all, JsonObject settings, String topic, String by) throws IOException {
        JsonObject preferences = settings.getAsJsonObject("CommunicationPreferences");
        List<String> ways = List.of("Email", "Text message", "Mail");
        StringBuilder page = new StringBuilder();
        if (topic != null && preferences.has(topic) && ways.contains(by)) {
            preferences.addProperty(topic, by);
            server.writeJson(orgId + "/settings.json", all);
            page.append("<p>Saved.</p>");
        } else if (topic != null) {
            page.append("<p>Choose a topic and one of: ").append(String.join(", ", ways)).append(".</p>");
        }
        for (Map.Entry<String, JsonElement> entry : preferences.entrySet()) {
            page.append("<p>").append(entry.getKey()).append(": ").append(entry.getValue().getAsString()).append("</p>");
        }
        return page.append("<form method=\"get\"><input name=\"topic\"><input name=\"by\"><button type=\"submit\">Save</button></form>").toString();
    }

    /**
     * The contact-verification pages (personalinformation/contactverification, emailverification, mobileverification):
     * shown without a code, the page sends a new code to the address it verifies (kept as SentCode, as the e-mail or
     * text would carry it) and asks for it; the code sent, asked with ?code=, marks that address verified (both for the
     * contact page); another code is refused. Returns the page's body.
     */
    private static String contactVerification(PortalStubServer server, String orgId, JsonObject all, JsonObject settings, String page, String code) throws IOException {
        boolean email = !page.endsWith("mobileverification");
        boolean phone = !page.endsWith("emailverification");
        String form = "<form method=\"get\"><input name=\"code\" placeholder=\"Code\"><button type=\"submit\">Verify</button></form>";
        if (code == null) {
            settings.addProperty("SentCode", String.valueOf(100000 + new java.util.Random().nextInt(900000)));
            server.writeJson(orgId + "/settings.json", all);
            return "<p>We sent a code to " + (email ? string(settings, "EmailAddress") : "") + (email && phone ? " and " : "")
                    + (phone ? string(settings, "PhoneNumber") : "") + ". Enter it here.</p>" + form;
        }
        if (!code.equals(string(settings, "SentCode"))) return "<p>That code is not correct. Try again.</p>" + form;
        settings.remove("SentCode");
        if (email) settings.addProperty("EmailVerified", true);
        if (phone) settings.addProperty("PhoneVerified", true);
        server.writeJson(orgId + "/settings.json", all);
        return "<p>Your contact information is verified.</p>";
    }

    /** PreviewFeatures/SetPreviewFeaturesStatus (preview features toggle): keeps the user's opt-in. */
    private static void previewFeatures(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject all = server.readJson(orgId + "/settings.json").getAsJsonObject();
        JsonObject settings = settingsOf(server, exchange, orgId, all);
        if (settings == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        settings.addProperty("PreviewFeaturesEnabled", request != null && request.has("IsOptedIn") && request.get("IsOptedIn").getAsBoolean());
        server.writeJson(orgId + "/settings.json", all);
        JsonObject response = new JsonObject();
        response.addProperty("Success", true);
        server.sendJson(exchange, 200, response);
    }

    /** GetMyChartCentralLinkStatus (account settings): whether the organization is linked to the central portal. */
    private static void centralLinkStatus(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject settings = settingsOf(server, exchange, orgId, server.readJson(orgId + "/settings.json").getAsJsonObject());
        if (settings == null) return;
        JsonObject link = settings.has("CentralLink") ? settings.getAsJsonObject("CentralLink") : new JsonObject();
        for (String flag : List.of("IsLinkedToMyChartCentral", "IsActivatedWithMyChartCentral")) {
            if (!link.has(flag)) link.addProperty(flag, false);
        }
        server.sendJson(exchange, 200, link);
    }

    /**
     * auth/device/list (trusted devices): the devices registered for the user (devices.json, by AccountID). The device
     * making the call (X-Epic-DeviceID) has signed in to the account, so it is registered if it is not yet.
     */
    private static void devices(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject devices = server.readJson(orgId + "/devices.json").getAsJsonObject();
        String accountId = string(account.getAsJsonObject("User"), "AccountID");
        String callingDevice = exchange.getRequestHeaders().getFirst("X-Epic-DeviceID");
        if (callingDevice != null) {
            if (!devices.has(accountId)) devices.add(accountId, new JsonArray());
            boolean known = false;
            for (JsonElement d : devices.getAsJsonArray(accountId)) {
                known |= callingDevice.equals(string(d.getAsJsonObject(), "ID"));
            }
            if (!known) {
                JsonObject device = new JsonObject();
                device.addProperty("ID", callingDevice);
                device.addProperty("AppID", "2");
                device.addProperty("Name", "Android device");
                device.addProperty("Model", "Android");
                device.addProperty("LinkedInstantUTC", java.time.LocalDate.now().toString());
                devices.getAsJsonArray(accountId).add(device);
                server.writeJson(orgId + "/devices.json", devices);
            }
        }
        StringBuilder xml = new StringBuilder("<GetDevicesResponse xmlns=\"urn:Epic-com:MyChartMobile.2015.Services\"><Devices>");
        if (devices.has(accountId)) {
            for (JsonElement d : devices.getAsJsonArray(accountId)) {
                JsonObject device = d.getAsJsonObject();
                xml.append("<Device>");
                for (String field : new String[]{"ID", "AppID", "Name", "Model", "OSVersion", "LinkedInstantUTC", "LastLoginInstantUTC", "PNStatus", "DetailedPNStatus", "PNToken"}) {
                    if (device.has(field) && string(device, field) != null) xml.append(element(field, string(device, field)));
                }
                // The platform a device's pushes go through is its app's (AppID 2 or an Android app name: Android).
                String app = string(device, "AppID");
                if (app != null) xml.append(element("PNOperatingSystem", "2".equals(app) || app.contains("Android") ? "Android" : "iOS"));
                xml.append("</Device>");
            }
        }
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", xml.append("</Devices></GetDevicesResponse>").toString());
    }

    /** auth/device/remove (trusted devices): the device is no longer registered for the user. */
    private static void removeDevice(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject devices = server.readJson(orgId + "/devices.json").getAsJsonObject();
        String accountId = string(account.getAsJsonObject("User"), "AccountID");
        String id = tag(body, "ID");
        boolean removed = false;
        JsonArray kept = new JsonArray();
        if (devices.has(accountId)) {
            for (JsonElement d : devices.getAsJsonArray(accountId)) {
                if (string(d.getAsJsonObject(), "ID").equals(id)) removed = true; else kept.add(d);
            }
            devices.add(accountId, kept);
        }
        if (removed) server.writeJson(orgId + "/devices.json", devices);
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<RemoveDevicesResponse><success>" + removed + "</success></RemoveDevicesResponse>");
    }

    /**
     * auth/ResetPassword (change password): the old password must be the account's; the new one must keep the
     * organization's rules (PasswordRules in settings.json: length, letters and digits). A new password that is
     * kept replaces the account's, so the next login needs it.
     */
    private static void resetPassword(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject all = server.readJson(orgId + "/settings.json").getAsJsonObject();
        JsonObject rules = all.getAsJsonObject("PasswordRules");
        int min = rules.get("MinLength").getAsInt();
        int max = rules.get("MaxLength").getAsInt();
        String oldPassword = tag(body, "OldPassword");
        String newPassword = tag(body, "NewPassword");
        int status;
        if (oldPassword == null || !oldPassword.equals(string(account, "Password"))) {
            status = 2; // incorrect old password
        } else if (newPassword == null || newPassword.length() < min || newPassword.length() > max) {
            status = 3; // incorrect length
        } else if (!newPassword.matches(".*[A-Za-z].*") || !newPassword.matches(".*\\d.*")) {
            status = 4; // letters and digits
        } else {
            status = 1;
            JsonArray accounts = server.accounts(orgId);
            String accountId = string(account.getAsJsonObject("User"), "AccountID");
            for (JsonElement a : accounts) {
                if (accountId.equals(string(a.getAsJsonObject().getAsJsonObject("User"), "AccountID"))) {
                    a.getAsJsonObject().addProperty("Password", newPassword);
                }
            }
            server.writeJson(orgId + "/accounts.json", accounts);
            JsonObject settings = settingsOf(server, exchange, orgId, all);
            settings.addProperty("PasswordChangedDate", java.time.LocalDate.now().toString());
            server.writeJson(orgId + "/settings.json", all);
        }
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<SetPasswordResponse xmlns=\"urn:Epic-com:MyChartMobile.2017.Services\">"
                + element("PasswordStatus", String.valueOf(status)) + element("MinPasswordLength", String.valueOf(min))
                + element("MaxPasswordLength", String.valueOf(max)) + "</SetPasswordResponse>");
    }

    /** Logout (log out): the session's ticket is no longer accepted. */
    private static void logout(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        if (server.signedInAccount(exchange, orgId) == null) return;
        server.endSession(exchange);
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<LogoutResponse xmlns=\"urn:Epic-com:MyChartMobile.2018.Services\"/>");
    }

    /**
     * The menus in the language of the app's locale (X-Epic-Locale, e.g. es-US): each text that the record's
     * Translations has for that language is replaced by its translation.
     */
    static JsonElement inLanguage(JsonElement e, JsonObject data, String locale) {
        JsonObject translations = data.getAsJsonObject("Translations");
        String language = locale == null ? "" : locale.split("[-_]")[0];
        return translations == null || !translations.has(language) ? e : translated(e, translations.getAsJsonObject(language));
    }

    private static JsonElement translated(JsonElement e, JsonObject words) {
        if (e.isJsonPrimitive() && words.has(e.getAsString())) return words.get(e.getAsString());
        if (e.isJsonArray()) {
            JsonArray a = new JsonArray();
            for (JsonElement x : e.getAsJsonArray()) a.add(translated(x, words));
            return a;
        }
        if (e.isJsonObject()) {
            JsonObject o = new JsonObject();
            for (java.util.Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet()) o.add(m.getKey(), translated(m.getValue(), words));
            return o;
        }
        return e;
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
    static String personId(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        return server.personId(exchange, orgId);
    }

    /**
     * billing/storedcards (BillPaymentActivity): the person's stored cards and the payment settings, as XML, for what
     * is paid: the Workflow (4 a visit's copay, 7 a refill, else a bill) with the person's visit of that
     * AppointmentDAT, pharmacy of that PharmacyID (clinical.json) or billing account of that BillingAccountID.
     */
    private static void storedCards(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject billing = billingOf(server, exchange, orgId);
        if (billing == null) return;
        String accountId = personId(server, exchange, orgId);
        JsonObject person = billing.getAsJsonObject(accountId);
        String workflow = String.valueOf(tag(body, "Workflow"));
        String paid = workflow.equals("4") ? visitOf(server, orgId, accountId, tag(body, "AppointmentDAT"))
                : workflow.equals("7") ? pharmacyOf(server, orgId, accountId, tag(body, "PharmacyID"))
                : accountOf(person, tag(body, "BillingAccountID"));
        if (paid == null) {
            PortalStubServer.send(exchange, 404, "text/plain", "Nothing of " + accountId + " to pay for workflow " + workflow);
            return;
        }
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

    /** The Dat of the person's coming visit with that Dat (appointments.json), or null. */
    private static String visitOf(PortalStubServer server, String orgId, String accountId, String dat) throws IOException {
        JsonObject person = server.readJson(orgId + "/appointments.json").getAsJsonObject().getAsJsonObject(accountId);
        if (person == null || !person.has("Future")) return null;
        for (JsonElement a : person.getAsJsonArray("Future")) {
            if (string(a.getAsJsonObject(), "Dat").equals(dat)) return dat;
        }
        return null;
    }

    /** The ID of the pharmacy with that ID that fills one of the person's medications (clinical.json), or null. */
    private static String pharmacyOf(PortalStubServer server, String orgId, String accountId, String pharmacyId) throws IOException {
        JsonObject person = server.readJson(orgId + "/clinical.json").getAsJsonObject().getAsJsonObject(accountId);
        if (person == null || !person.has("Medications")) return null;
        for (JsonElement m : person.getAsJsonArray("Medications")) {
            JsonObject pharmacy = m.getAsJsonObject().getAsJsonObject("Pharmacy");
            if (pharmacy != null && string(pharmacy, "ID").equals(pharmacyId)) return pharmacyId;
        }
        return null;
    }

    /** The ID of the person's billing account with that ID (their BillingAccounts), or null. */
    private static String accountOf(JsonObject person, String billingAccountId) {
        if (!person.has("BillingAccounts")) return null;
        for (JsonElement a : person.getAsJsonArray("BillingAccounts")) {
            if (a.getAsString().equals(billingAccountId)) return billingAccountId;
        }
        return null;
    }

    /**
     * billing/makepayment (BillPaymentActivity, a visit's copay): taken as a payment portal takes a card payment. A
     * stored card of the person with its security code, or a new card (CardDetails) whose number passes the Luhn
     * check, of a brand the person may pay with, not expired, with a 3 or 4 digit security code, is charged
     * (approved, ResultCode 1, and the payment kept in the person's Payments; a new card asked to be stored, where
     * the person may save cards, joins their StoredCards); any other card or code is declined (ResultCode 2).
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
        String details = tag(body, "CardDetails");
        if (card == null && details != null && amount != null && cvv != null && cvv.matches("\\d{3,4}") && newCardValid(person, details)) {
            approved = true;
            if ("true".equals(tag(body, "StoreCard")) && "true".equals(string(person, "AllowSavingCards"))) {
                String number = tag(details, "Number");
                card = new JsonObject();
                int next = 1;
                for (JsonElement c : person.getAsJsonArray("StoredCards")) next = Math.max(next, c.getAsJsonObject().get("PaymentCardID").getAsInt() + 1);
                card.addProperty("PaymentCardID", String.valueOf(next));
                card.addProperty("LastFourDigits", number.substring(number.length() - 4));
                card.addProperty("Brand", tag(details, "Brand"));
                card.addProperty("ExpirationMonth", tag(details, "ExpirationMonth"));
                card.addProperty("ExpirationYear", tag(details, "ExpirationYear"));
                card.addProperty("CardHolderName", tag(details, "CardHolderName").replace("<![CDATA[", "").replace("]]>", ""));
                card.addProperty("SecurityCode", cvv);
                person.getAsJsonArray("StoredCards").add(card);
            }
            cardId = card == null ? "" : string(card, "PaymentCardID");
        }
        StringBuilder xml = new StringBuilder("<PaymentResponse xmlns=\"urn:Epic-com:MyChartMobile.2012.Services\">");
        xml.append(element("Amount", amount == null ? "" : amount));
        if (approved) {
            JsonObject payment = keepPayment(person, accountId, amount, cardId);
            payment.addProperty("AppointmentContactID", tag(body, "AppointmentContactID"));
            server.writeJson(orgId + "/billing.json", billing);
            String code = string(payment, "AuthorizationCode");
            xml.append(element("AuthorizationCode", code)).append(element("ResultCode", "1"))
                    .append(element("ResultMessage", "Approved")).append(element("TransactionId", code));
        } else {
            xml.append(element("ResultCode", "2")).append(element("ResultMessage", "Declined"));
        }
        xml.append("</PaymentResponse>");
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", xml.toString());
    }

    /**
     * The card-selection page of a refill's payment (WebBillPaymentActivity), for a pharmacy department of the person
     * (clinical.json Pharmacies, departmentId): their stored cards as a choice, the card asked for (cardId) ticked.
     */
    static String cardChoices(PortalStubServer server, String orgId, String accountId, Map<String, String> query) throws IOException {
        JsonObject records = server.readJson(orgId + "/clinical.json").getAsJsonObject().getAsJsonObject(accountId);
        boolean pharmacy = false;
        for (JsonElement p : records == null || !records.has("Pharmacies") ? new JsonArray() : records.getAsJsonArray("Pharmacies")) {
            pharmacy |= string(p.getAsJsonObject(), "DepartmentID").equals(query.get("departmentId"));
        }
        JsonObject person = server.readJson(orgId + "/billing.json").getAsJsonObject().getAsJsonObject(accountId);
        if (!pharmacy || person == null) return "<p>Nothing of yours to pay at this pharmacy.</p>";
        StringBuilder html = new StringBuilder();
        for (JsonElement c : person.getAsJsonArray("StoredCards")) {
            JsonObject card = c.getAsJsonObject();
            String brand = string(card, "Brand");
            for (JsonElement b : person.getAsJsonArray("Brands")) {
                if (string(b.getAsJsonObject(), "ID").equals(string(card, "Brand"))) brand = string(b.getAsJsonObject(), "Name");
            }
            html.append("<p><label><input type=\"radio\" name=\"card\" value=\"").append(string(card, "PaymentCardID")).append('"')
                    .append(string(card, "PaymentCardID").equals(query.get("cardId")) ? " checked" : "").append("> ")
                    .append(PortalStubServer.escape(brand + " ending in " + string(card, "LastFourDigits") + ", expires "
                            + string(card, "ExpirationMonth") + "/" + string(card, "ExpirationYear"))).append("</label></p>");
        }
        return html.toString();
    }

    /** The card chosen on the card-selection page (card=ID, one of the person's stored cards) as the page's query, or null. */
    static String chosenCard(PortalStubServer server, String orgId, String accountId, String form) throws IOException {
        JsonObject person = server.readJson(orgId + "/billing.json").getAsJsonObject().getAsJsonObject(accountId);
        for (JsonElement c : person == null ? new JsonArray() : person.getAsJsonArray("StoredCards")) {
            JsonObject card = c.getAsJsonObject();
            if (!form.equals("card=" + string(card, "PaymentCardID"))) continue;
            StringBuilder query = new StringBuilder();
            for (String key : new String[] {"PaymentCardID", "LastFourDigits", "Brand", "ExpirationMonth", "ExpirationYear"}) {
                query.append('&').append(key).append('=').append(string(card, key));
            }
            return query.toString();
        }
        return null;
    }

    /**
     * A refill's payment (medication/refillRequest with a PaymentMethod): the amount charged to the person's stored card
     * of that CardID and kept in their Payments, as makepayment keeps a copay; the authorization code, or null when the
     * card is not theirs.
     */
    static String chargeStoredCard(PortalStubServer server, String orgId, String accountId, String cardId, String amount) throws IOException {
        JsonObject billing = server.readJson(orgId + "/billing.json").getAsJsonObject();
        JsonObject person = billing.getAsJsonObject(accountId);
        boolean stored = false;
        for (JsonElement c : person == null ? new JsonArray() : person.getAsJsonArray("StoredCards")) {
            stored |= string(c.getAsJsonObject(), "PaymentCardID").equals(cardId);
        }
        if (!stored) return null;
        JsonObject payment = keepPayment(person, accountId, amount, cardId);
        server.writeJson(orgId + "/billing.json", billing);
        return string(payment, "AuthorizationCode");
    }

    /** A payment taken from the person's card, kept in their Payments under a new authorization code. */
    private static JsonObject keepPayment(JsonObject person, String accountId, String amount, String cardId) {
        JsonArray payments = person.has("Payments") ? person.getAsJsonArray("Payments") : new JsonArray();
        JsonObject payment = new JsonObject();
        payment.addProperty("AuthorizationCode", accountId + "-" + (payments.size() + 1));
        payment.addProperty("Amount", amount);
        payment.addProperty("PaymentCardID", cardId);
        payments.add(payment);
        person.add("Payments", payments);
        return payment;
    }

    /** A new card's details: a Luhn-valid number, a brand of the person's Brands and an expiry month not past. */
    private static boolean newCardValid(JsonObject person, String details) {
        String number = String.valueOf(tag(details, "Number"));
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (digit < 0 || digit > 9) return false;
            sum += i % 2 == 1 ? (digit * 2 > 9 ? digit * 2 - 9 : digit * 2) : digit;
        }
        boolean brand = false;
        for (JsonElement b : person.getAsJsonArray("Brands")) {
            brand |= string(b.getAsJsonObject(), "ID").equals(tag(details, "Brand"));
        }
        try {
            java.time.YearMonth expiry = java.time.YearMonth.of(Integer.parseInt(tag(details, "ExpirationYear")),
                    Integer.parseInt(tag(details, "ExpirationMonth")));
            return number.length() >= 12 && sum % 10 == 0 && brand && !expiry.isBefore(java.time.YearMonth.now());
        } catch (RuntimeException e) {
            return false;
        }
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
}
