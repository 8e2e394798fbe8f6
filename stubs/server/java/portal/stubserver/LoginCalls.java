/*
 * Part of the patient-portal server stand-in (PortalStubServer, see stubs/server/README.md), not of the app:
 * the calls of the login methods and the steps after login, answered from the records in the data folder.
 */
package portal.stubserver;

import static portal.stubserver.PortalStubServer.tag;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LoginCalls {
    private LoginCalls() {}

    /** One-time access tokens handed out by a central organization: token -> "{central OrgID}/{central AccountID}". */
    private static final Map<String, String> centralTokens = new ConcurrentHashMap<>();
    /** Tickets whose login still owes the two-factor step: only the two-factor calls take them. */
    private static final Map<String, Boolean> owingTwoFactor = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static void register(PortalStubServer server) {
        server.route("POST _2024/twofactor/sendlogincode", (ex, org, body) -> sendCode(server, ex, org, body));
        server.route("POST _2024/twofactor/sendcode", (ex, org, body) -> sendCode(server, ex, org, body));
        server.route("POST _2024/twofactor/authenticatelogincode", (ex, org, body) -> checkCode(server, ex, org, body));
        server.route("POST _2024/twofactor/authenticatecode", (ex, org, body) -> checkCode(server, ex, org, body));
        server.route("POST _2024/twofactor/gettwofactorinformation", (ex, org, body) -> twoFactorInformation(server, ex, org));
        server.route("POST _2017/auth/setnewpassword", (ex, org, body) -> setNewPassword(server, ex, org, body));
        server.route("GET _2011/termsconditions/en-us", (ex, org, body) -> terms(server, ex, org));
        server.route("POST _2019/onboarding/accepttermsconditions", (ex, org, body) -> acceptTerms(server, ex, org));
        server.route("POST _2015/auth/device/add", (ex, org, body) -> addDevice(server, ex, org, body));
        server.route("POST _2015/auth/device/authenticate", (ex, org, body) -> deviceAuthenticate(server, ex, org, body));
        server.route("POST _2016/auth/device/save", (ex, org, body) -> saveDevice(server, ex, org, body));
        server.route("POST _2025/mychartcentral/getcentralprelogininfo", (ex, org, body) -> centralPreloginInfo(server, ex, org, body));
        server.route("POST _2025/getmychartcentralaccesstoken", (ex, org, body) -> centralAccessToken(server, ex, org));
        server.route("POST _2021/oauthtoken/authenticate", (ex, org, body) -> tokenAuthenticate(server, ex, org, body));
        server.route("POST _2021/token/authenticate", (ex, org, body) -> tokenAuthenticate(server, ex, org, body));
        server.route("POST _2016/token/authenticate", (ex, org, body) -> tokenAuthenticate(server, ex, org, body));
        server.route("POST _2025/universallogin/logbuttonclick", (ex, org, body) -> logButtonClick(server, ex, org, body));
    }

    // ---------------------------------------------------------------- the steps a login owes

    /**
     * Puts into a successful authenticate answer the steps that the account's record in login-steps.json still
     * asks for: two-factor verification (TwoFactor: its destinations and masked addresses), an expired password
     * (PasswordExpired) and terms not yet accepted (Terms, TermsAccepted).
     */
    static void loginSteps(PortalStubServer server, String orgId, JsonObject account, JsonObject response) throws IOException {
        JsonObject steps = steps(server, orgId, accountId(account));
        if (steps == null) return;
        JsonObject loginData = response.getAsJsonObject("LoginData");
        JsonObject twoFactor = steps.getAsJsonObject("TwoFactor");
        if (twoFactor != null) {
            loginData.addProperty("TwoFactorStatus", "LaunchActivity");
            loginData.addProperty("TwoFactorAllowedDestinations", PortalStubServer.string(twoFactor, "Destinations"));
            loginData.addProperty("MaskedEmail", PortalStubServer.string(twoFactor, "MaskedEmail"));
            loginData.addProperty("MaskedPhone", PortalStubServer.string(twoFactor, "MaskedPhone"));
            owingTwoFactor.put(PortalStubServer.string(response.getAsJsonObject("UserData"), "Ticket"), true);
        }
        if (steps.has("PasswordExpired") && steps.get("PasswordExpired").getAsBoolean()) {
            response.addProperty("LoginStatus", 3); // LoginStatus.PasswordExpired
        }
        if (steps.has("Terms") && !(steps.has("TermsAccepted") && steps.get("TermsAccepted").getAsBoolean())) {
            response.getAsJsonObject("ServerData").addProperty("ShowTerms", "NewTerms");
        }
    }

    /** Whether the ticket's login still owes its two-factor step, so that a call other than those is refused. */
    static boolean owesStep(String ticket, HttpExchange exchange) {
        return owingTwoFactor.containsKey(ticket) && !exchange.getRequestURI().getPath().toLowerCase().contains("/twofactor/");
    }

    // ---------------------------------------------------------------- two-factor

    /** AuthenticationServiceFactory.sendLoginCode / sendCode: a new code to one of the account's destinations. */
    private static void sendCode(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        JsonObject steps = steps(server, orgId, accountId(account));
        JsonObject twoFactor = steps == null ? null : steps.getAsJsonObject("TwoFactor");
        String method = PortalStubServer.string(request, "DeliveryMethod");
        JsonObject response = new JsonObject();
        if (twoFactor == null || method == null || !(',' + PortalStubServer.string(twoFactor, "Destinations") + ',').contains(',' + method + ',')) {
            response.addProperty("DeliveryStatus", "Failed");
        } else {
            // The code goes to the user by e-mail or text message; the record keeps what was sent.
            JsonObject sent = new JsonObject();
            sent.addProperty("To", method);
            sent.addProperty("Code", String.format("%06d", random.nextInt(1_000_000)));
            twoFactor.add("SentCode", sent);
            saveSteps(server, orgId, accountId(account), steps);
            response.addProperty("DeliveryStatus", "CodeDelivered");
        }
        server.sendJson(exchange, 200, response);
    }

    /** AuthenticationServiceFactory.authenticateLoginCode / authenticateCode: the code last sent, used once. */
    private static void checkCode(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        JsonObject steps = steps(server, orgId, accountId(account));
        JsonObject twoFactor = steps == null ? null : steps.getAsJsonObject("TwoFactor");
        JsonObject sent = twoFactor == null ? null : twoFactor.getAsJsonObject("SentCode");
        String code = PortalStubServer.string(request, "Code");
        JsonObject response = new JsonObject();
        if (sent != null && code != null && code.equals(PortalStubServer.string(sent, "Code"))) {
            twoFactor.remove("SentCode");
            saveSteps(server, orgId, accountId(account), steps);
            owingTwoFactor.remove(ticket(exchange));
            response.addProperty("AuthenticationStatus", "Success");
        } else {
            // Not the code that was sent: the login stays unverified.
            response.addProperty("AuthenticationStatus", "Unknown");
        }
        server.sendJson(exchange, 200, response);
    }

    /** AuthenticationServiceFactory.getTwoFactorInformation: the account's delivery methods (TwoFactorInformation). */
    private static void twoFactorInformation(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject steps = steps(server, orgId, accountId(account));
        JsonObject twoFactor = steps == null ? null : steps.getAsJsonObject("TwoFactor");
        JsonObject response = new JsonObject();
        JsonArray methods = new JsonArray();
        if (twoFactor != null) {
            for (String method : PortalStubServer.string(twoFactor, "Destinations").split(",")) methods.add(method);
            response.addProperty("MaskedEmail", PortalStubServer.string(twoFactor, "MaskedEmail"));
            response.addProperty("MaskedPhone", PortalStubServer.string(twoFactor, "MaskedPhone"));
        }
        response.add("SystemDeliveryMethods", methods);
        response.add("UserDeliveryMethods", methods);
        response.addProperty("TwoFactorRequired", twoFactor != null);
        server.sendJson(exchange, 200, response);
    }

    // ---------------------------------------------------------------- expired password, terms

    /** PasswordResetService.setNewPassword (auth/SetNewPassword, XML): the new password, 8 to 64 characters. */
    private static void setNewPassword(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        String password = tag(body, "NewPassword");
        int status;
        if (password == null || password.length() < 8 || password.length() > 64) {
            status = 3; // PasswordStatusErrorIncorrectLength
        } else if (password.equals(PortalStubServer.string(account, "Password"))) {
            status = 10; // PasswordStatusErrorReusedTooSoon
        } else {
            status = 1; // PasswordStatusSuccess
            JsonArray accounts = server.accounts(orgId);
            for (JsonElement a : accounts) {
                if (accountId(a.getAsJsonObject()).equals(accountId(account))) a.getAsJsonObject().addProperty("Password", password);
            }
            server.writeJson(orgId + "/accounts.json", accounts);
            JsonObject steps = steps(server, orgId, accountId(account));
            if (steps != null && steps.has("PasswordExpired")) {
                steps.addProperty("PasswordExpired", false);
                saveSteps(server, orgId, accountId(account), steps);
            }
        }
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<SetPasswordResponse><PasswordStatus>" + status
                + "</PasswordStatus><MinPasswordLength>8</MinPasswordLength><MaxPasswordLength>64</MaxPasswordLength></SetPasswordResponse>");
    }

    /** PreLoginUtils.fetchTermsConditions (termsConditions/{locale}, XML): the account's organization terms. */
    private static void terms(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject steps = steps(server, orgId, accountId(account));
        String text = steps == null ? null : PortalStubServer.string(steps, "Terms");
        if (text == null) {
            PortalStubServer.send(exchange, 404, "text/plain", "No terms");
            return;
        }
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<string>" + text.replace("&", "&amp;")
                .replace("<", "&lt;").replace(">", "&gt;") + "</string>");
    }

    /** OnboardingApiProvider.acceptTermsConditions: records the acceptance, so the next login shows no terms. */
    private static void acceptTerms(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject steps = steps(server, orgId, accountId(account));
        boolean owed = steps != null && steps.has("Terms");
        if (owed) {
            steps.addProperty("TermsAccepted", true);
            saveSteps(server, orgId, accountId(account), steps);
        }
        PortalStubServer.send(exchange, 200, "application/json", String.valueOf(owed));
    }

    // ---------------------------------------------------------------- device (biometric and passcode) login

    /**
     * AccountSettingsRequests.addDevice (auth/device/add, XML): registers this device for the signed-in user and
     * answers with the device token that later signs the user in from it (devices.json, by AccountID).
     */
    private static void addDevice(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        String deviceId = tag(body, "ID");
        if (deviceId == null) {
            PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<AddDeviceResponse><Status>Failed</Status></AddDeviceResponse>");
            return;
        }
        JsonObject devices = records(server, orgId, "devices.json");
        JsonArray list = devices.has(accountId(account)) ? devices.getAsJsonArray(accountId(account)) : new JsonArray();
        JsonArray kept = new JsonArray();
        for (JsonElement d : list) {
            if (!deviceId.equals(PortalStubServer.string(d.getAsJsonObject(), "ID"))) kept.add(d);
        }
        JsonObject device = new JsonObject();
        device.addProperty("ID", deviceId);
        device.addProperty("Name", tag(body, "Name"));
        device.addProperty("Model", tag(body, "Model"));
        device.addProperty("AppID", tag(body, "AppID"));
        String token = UUID.randomUUID().toString().replace("-", "");
        device.addProperty("Token", token);
        kept.add(device);
        devices.add(accountId(account), kept);
        server.writeJson(orgId + "/devices.json", devices);
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8",
                "<AddDeviceResponse><Status>Success</Status><Token>" + token + "</Token></AddDeviceResponse>");
    }

    /**
     * AccountSettingsRequests.saveDevice (auth/device/save, XML): keeps the device's name and notification settings
     * (push, detailed push) on its registration for the signed-in user, registering the device first unless the
     * request suppresses that.
     */
    private static void saveDevice(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        String deviceId = tag(body, "ID");
        JsonObject devices = records(server, orgId, "devices.json");
        JsonArray list = devices.has(accountId(account)) ? devices.getAsJsonArray(accountId(account)) : new JsonArray();
        JsonObject device = null;
        for (JsonElement d : list) {
            if (deviceId != null && deviceId.equals(PortalStubServer.string(d.getAsJsonObject(), "ID"))) device = d.getAsJsonObject();
        }
        if (device == null && deviceId != null && !"true".equalsIgnoreCase(tag(body, "SuppressDeviceCreation"))) {
            device = new JsonObject();
            device.addProperty("ID", deviceId);
            device.addProperty("AppID", tag(body, "AppID"));
            list.add(device);
            devices.add(accountId(account), list);
        }
        boolean saved = device != null;
        if (saved) {
            device.addProperty("Name", tag(body, "DeviceName"));
            device.addProperty("PNToken", tag(body, "PNToken"));
            device.addProperty("PNStatus", tag(body, "PNStatus"));
            device.addProperty("DetailedPNStatus", tag(body, "DetailedPNStatus"));
            server.writeJson(orgId + "/devices.json", devices);
        }
        PortalStubServer.send(exchange, 200, "text/xml; charset=utf-8", "<SaveDeviceResponse><success>" + saved + "</success></SaveDeviceResponse>");
    }

    /** LoginWebServiceAPI, auth type DEVICE_TOKEN: the user name with the token registered for the device. */
    private static void deviceAuthenticate(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject request = PortalStubServer.parseObject(body);
        String username = PortalStubServer.string(request, "Username");
        String token = PortalStubServer.string(request, "AuthenticationToken");
        String deviceId = PortalStubServer.string(request, "DeviceID");
        JsonObject devices = records(server, orgId, "devices.json");
        for (JsonElement candidate : server.accounts(orgId)) {
            JsonObject account = candidate.getAsJsonObject();
            if (username == null || !username.equalsIgnoreCase(PortalStubServer.string(account, "Username"))) continue;
            JsonArray list = devices.has(accountId(account)) ? devices.getAsJsonArray(accountId(account)) : new JsonArray();
            for (JsonElement d : list) {
                JsonObject device = d.getAsJsonObject();
                if (token != null && token.equals(PortalStubServer.string(device, "Token"))
                        && (deviceId == null || deviceId.equals(PortalStubServer.string(device, "ID")))) {
                    server.sendSignedIn(exchange, orgId, account);
                    return;
                }
            }
        }
        server.sendRefused(exchange, orgId, "This device is not set up to log in to this account.");
    }

    // ---------------------------------------------------------------- central login, token login

    /**
     * MyChartCentralPreloginServiceAPI.getCentralPreloginInfo, at an organization live on a central one (its
     * login-information.json MyChartCentralPreloginConfig): whether the identifier is an account of that central
     * organization (found in the phonebook by DxoID), so that the login goes there.
     */
    private static void centralPreloginInfo(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String username = PortalStubServer.string(PortalStubServer.parseObject(body), "Username");
        JsonObject config = server.readJson(orgId + "/login-information.json").getAsJsonObject().getAsJsonObject("MyChartCentralPreloginConfig");
        String centralOrg = config == null ? null : orgWithDxoId(server, PortalStubServer.string(config, "MyChartCentralDxoId"));
        boolean central = false;
        if (centralOrg != null && username != null) {
            for (JsonElement a : server.accounts(centralOrg)) {
                central |= username.equalsIgnoreCase(PortalStubServer.string(a.getAsJsonObject(), "Username"));
            }
        }
        JsonObject response = new JsonObject();
        response.addProperty("ResponseStatus", centralOrg == null ? 404 : 200);
        response.addProperty("ShouldRedirectToCentral", central);
        server.sendJson(exchange, 200, response);
    }

    /**
     * MyChartCentralAccessTokenServiceAPI (GetMyChartCentralAccessToken), at the central organization: a one-time
     * access token for the signed-in central account, which its linked organizations (Links) take at
     * oauthtoken/authenticate. An account with no links gets no token (and an expiry, as the app reads it).
     */
    private static void centralAccessToken(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject response = new JsonObject();
        if (account.has("Links") && !account.getAsJsonObject("Links").entrySet().isEmpty()) {
            String token = UUID.randomUUID().toString().replace("-", "");
            centralTokens.put(token, orgId + "/" + accountId(account));
            response.addProperty("Access_token", token);
        }
        response.addProperty("Token_type", "Bearer");
        response.addProperty("Expires_in", 300);
        server.sendJson(exchange, 200, response);
    }

    /**
     * LoginWebServiceAPI, auth types OAUTH_TOKEN / CENTRAL_ACCESS_TOKEN (_2021/oauthtoken/authenticate) and TOKEN
     * (_2021 / _2016 token/authenticate, the latter with a user name): a one-time token, either a central
     * organization's access token for the account linked to this organization or a code this organization handed
     * out (sign-up pages, SSO pages, login links: login-links.json, by AccountID). A used or unknown token, or one
     * of another user than the one named, is refused.
     */
    private static void tokenAuthenticate(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String token = PortalStubServer.string(PortalStubServer.parseObject(body), "Token");
        String username = PortalStubServer.string(PortalStubServer.parseObject(body), "Username");
        String accountId = null;
        String central = token == null ? null : centralTokens.remove(token);
        if (central != null) {
            String[] parts = central.split("/");
            for (JsonElement a : server.accounts(parts[0])) {
                JsonObject links = a.getAsJsonObject().getAsJsonObject("Links");
                if (parts[1].equals(accountId(a.getAsJsonObject())) && links != null && links.has(orgId)) {
                    accountId = links.get(orgId).getAsString();
                }
            }
        } else if (token != null) {
            JsonObject linkCodes = records(server, orgId, "login-links.json");
            for (Map.Entry<String, JsonElement> e : linkCodes.entrySet()) {
                if (token.equals(PortalStubServer.string(e.getValue().getAsJsonObject(), "Code"))) accountId = e.getKey();
            }
            if (accountId != null) {
                linkCodes.remove(accountId);
                server.writeJson(orgId + "/login-links.json", linkCodes);
            }
        }
        for (JsonElement a : server.accounts(orgId)) {
            if (accountId != null && accountId.equals(accountId(a.getAsJsonObject()))
                    && (username == null || username.isEmpty() || username.equalsIgnoreCase(PortalStubServer.string(a.getAsJsonObject(), "Username")))) {
                server.sendSignedIn(exchange, orgId, a.getAsJsonObject());
                return;
            }
        }
        server.sendRefused(exchange, orgId, "This link has expired. Log in with your username and password.");
    }

    /** UniversalLoginReportingServiceAPI: the login-screen button a user chose, kept in universal-login-audit.json. */
    private static void logButtonClick(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String button = String.valueOf(PortalStubServer.string(PortalStubServer.parseObject(body), "Button"));
        JsonObject audit = records(server, orgId, "universal-login-audit.json");
        audit.addProperty(button, audit.has(button) ? audit.get(button).getAsInt() + 1 : 1);
        server.writeJson(orgId + "/universal-login-audit.json", audit);
        server.sendJson(exchange, 200, new JsonObject());
    }

    /** The OrgID of the phonebook organization with this DxoID, or null. */
    private static String orgWithDxoId(PortalStubServer server, String dxoId) throws IOException {
        Matcher m = Pattern.compile("<OrgID>([^<]*)</OrgID>\\s*<DxoID>([^<]*)</DxoID>").matcher(server.read("phonebook.xml"));
        while (m.find()) {
            if (m.group(2).equals(dxoId)) return m.group(1);
        }
        return null;
    }

    // ---------------------------------------------------------------- records

    static String accountId(JsonObject account) {
        return PortalStubServer.string(account.getAsJsonObject("User"), "AccountID");
    }

    /** The ticket of the call's Authorization header ("{prefix} {user}:{ticket}:{method}" or "{prefix} {ticket}"). */
    static String ticket(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || header.indexOf(' ') < 0) return null;
        String[] parts = header.substring(header.indexOf(' ') + 1).trim().split(":");
        return parts.length >= 2 ? parts[1] : parts[0];
    }

    /** A record file of the organization keyed by AccountID; an empty one when the organization has none. */
    private static JsonObject records(PortalStubServer server, String orgId, String file) throws IOException {
        return new java.io.File(server.orgDir(orgId), file).exists() ? server.readJson(orgId + "/" + file).getAsJsonObject() : new JsonObject();
    }

    private static JsonObject steps(PortalStubServer server, String orgId, String accountId) throws IOException {
        JsonObject all = records(server, orgId, "login-steps.json");
        return all.has(accountId) ? all.getAsJsonObject(accountId) : null;
    }

    private static void saveSteps(PortalStubServer server, String orgId, String accountId, JsonObject steps) throws IOException {
        JsonObject all = records(server, orgId, "login-steps.json");
        all.add(accountId, steps);
        server.writeJson(orgId + "/login-steps.json", all);
    }
}
