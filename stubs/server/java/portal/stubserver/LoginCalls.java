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
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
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
    /** Wrong passwords in a row by account ("{OrgID}/{AccountID}"), until its next login. */
    private static final Map<String, Integer> wrongPasswords = new ConcurrentHashMap<>();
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
        server.route("POST _2025/getmychartcentralaccesstoken", (ex, org, body) -> centralAccessToken(server, ex, org, body));
        server.route("POST _2021/oauthtoken/authenticate", (ex, org, body) -> tokenAuthenticate(server, ex, org, body));
        server.route("POST _2021/token/authenticate", (ex, org, body) -> tokenAuthenticate(server, ex, org, body));
        server.route("POST _2016/token/authenticate", (ex, org, body) -> tokenAuthenticate(server, ex, org, body));
        server.route("POST _2025/universallogin/logbuttonclick", (ex, org, body) -> logButtonClick(server, ex, org, body));
        server.route("POST _2025/passkey/generatepasskeycreateparams", (ex, org, body) -> passkeyCreateParams(server, ex, org));
        server.route("POST _2025/passkey/createpasskey", (ex, org, body) -> createPasskey(server, ex, org, body));
        server.route("POST _2025/passkey/generatepasskeygetparams", (ex, org, body) -> passkeyGetParams(server, ex, org, body));
        server.route("POST _2025/passkey/authenticate", (ex, org, body) -> passkeyAuthenticate(server, ex, org, body));
        server.route("POST _2024/authentication/getfederatedoidclogout", (ex, org, body) -> federatedLogout(server, ex, org));
        server.route("GET _2025/openid/authorize", (ex, org, body) -> oidcAuthorize(server, ex, org));
        server.route("POST _2025/openid/callback", (ex, org, body) -> oidcCallback(server, ex, org, body));
        server.route("POST _2026/openid/authenticate", (ex, org, body) -> oidcAuthenticate(server, ex, org, body));
    }

    // ---------------------------------------------------------------- the steps a login owes

    /**
     * Puts into a successful authenticate answer the steps that the account's record in login-steps.json still
     * asks for: two-factor verification (TwoFactor: its destinations and masked addresses), enrollment in the
     * two-factor verification the organization requires (TwoFactorEnrollment; once enrolled, verification by the
     * enrolled address, EnrolledWith), an expired password (PasswordExpired) and terms not yet accepted (Terms,
     * TermsAccepted).
     */
    static void loginSteps(PortalStubServer server, String orgId, JsonObject account, JsonObject response) throws IOException {
        wrongPasswords.remove(orgId + "/" + accountId(account));
        JsonObject steps = steps(server, orgId, accountId(account));
        if (steps == null) return;
        JsonObject loginData = response.getAsJsonObject("LoginData");
        JsonObject enrollment = steps.getAsJsonObject("TwoFactorEnrollment");
        JsonObject twoFactor = steps.has("TwoFactor") ? steps.getAsJsonObject("TwoFactor") : enrollment;
        if (enrollment != null && !enrollment.has("EnrolledWith")) {
            // Two-factor verification the organization requires and the account has not set up: the login enrolls it.
            loginData.addProperty("TwoFactorStatus", "EnrollmentRequired");
            owingTwoFactor.put(PortalStubServer.string(response.getAsJsonObject("UserData"), "Ticket"), true);
        } else if (twoFactor != null) {
            loginData.addProperty("TwoFactorStatus", "LaunchActivity");
            loginData.addProperty("TwoFactorAllowedDestinations", PortalStubServer.string(twoFactor, twoFactor == enrollment ? "EnrolledWith" : "Destinations"));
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

    /**
     * The LoginData of a refused password for account (null: no such user): from the third wrong password in a row on,
     * the app may send the user to the organization's password reset pages (CanRedirectToPasswordReset).
     */
    static JsonObject wrongPassword(String orgId, JsonObject account) {
        JsonObject loginData = new JsonObject();
        if (account != null && wrongPasswords.merge(orgId + "/" + accountId(account), 1, Integer::sum) >= 3) {
            loginData.addProperty("CanRedirectToPasswordReset", true);
        }
        return loginData;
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
        JsonObject twoFactor = twoFactorRecord(steps);
        String method = PortalStubServer.string(request, "DeliveryMethod");
        JsonObject response = new JsonObject();
        if (twoFactor == null || method == null || !(',' + PortalStubServer.string(twoFactor, "Destinations") + ',').contains(',' + method + ',')) {
            response.addProperty("DeliveryStatus", "Failed");
        } else {
            // The code goes to the user by e-mail or text message; the record keeps what was sent.
            JsonObject sent = new JsonObject();
            sent.addProperty("To", method);
            sent.addProperty("Code", String.format("%06d", random.nextInt(1_000_000)));
            sent.addProperty("Workflow", PortalStubServer.string(request, "Workflow"));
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
        JsonObject twoFactor = twoFactorRecord(steps);
        JsonObject sent = twoFactor == null ? null : twoFactor.getAsJsonObject("SentCode");
        String code = PortalStubServer.string(request, "Code");
        JsonObject response = new JsonObject();
        if (sent != null && code != null && code.equals(PortalStubServer.string(sent, "Code"))) {
            twoFactor.remove("SentCode");
            // A code sent to turn two-factor verification on (or off) in the account settings does so.
            String workflow = PortalStubServer.string(sent, "Workflow");
            if ("OPT_IN".equals(workflow) || "OPT_OUT".equals(workflow)) twoFactor.addProperty("OptedIn", "OPT_IN".equals(workflow));
            // A code sent to enroll the account (its first verification) enrolls the address it went to.
            if ("ENROLLMENT".equals(workflow)) twoFactor.addProperty("EnrolledWith", PortalStubServer.string(sent, "To"));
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
        JsonObject twoFactor = twoFactorRecord(steps);
        JsonObject response = new JsonObject();
        JsonArray methods = new JsonArray();
        if (twoFactor != null) {
            for (String method : PortalStubServer.string(twoFactor, "Destinations").split(",")) methods.add(method);
            response.addProperty("MaskedEmail", PortalStubServer.string(twoFactor, "MaskedEmail"));
            response.addProperty("MaskedPhone", PortalStubServer.string(twoFactor, "MaskedPhone"));
        }
        response.add("SystemDeliveryMethods", methods);
        response.add("UserDeliveryMethods", methods);
        response.addProperty("TwoFactorRequired", steps != null && (steps.has("TwoFactor") || steps.has("TwoFactorEnrollment")));
        if (twoFactor != null && twoFactor.has("Email")) {
            // The addresses on file that an enrollment offers (shown in full outside a login's verification).
            response.addProperty("Email", PortalStubServer.string(twoFactor, "Email"));
            response.addProperty("Phone", PortalStubServer.string(twoFactor, "Phone"));
        }
        if (twoFactor != null && twoFactor.has("OptedIn")) {
            // Two-factor verification the account may turn on or off in its settings (TwoFactorOptIn).
            response.addProperty("AllowOptIn", true);
            response.addProperty("IsOptedIn", twoFactor.get("OptedIn").getAsBoolean());
        }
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
        if (central && new java.io.File(server.orgDir(orgId), "cloud-idp.json").exists()) {
            // The organization takes central identities through OpenID Connect: the central organization's
            // authorization endpoint and a signed request naming the app's PKCE challenges (state, nonce, code).
            JsonObject client = server.readJson(orgId + "/cloud-idp.json").getAsJsonObject();
            JsonObject request = PortalStubServer.parseObject(body);
            JsonObject claims = new JsonObject();
            claims.addProperty("jti", UUID.randomUUID().toString());
            claims.addProperty("iss", PortalStubServer.string(client, "ClientId"));
            claims.addProperty("aud", centralOrg);
            claims.addProperty("redirect_uri", PortalStubServer.string(client, "RedirectUri"));
            claims.addProperty("login_hint", username);
            claims.addProperty("state", PortalStubServer.string(request, "StateChallenge"));
            claims.addProperty("nonce", PortalStubServer.string(request, "NonceChallenge"));
            claims.addProperty("code_challenge", PortalStubServer.string(request, "CodeChallenge"));
            JsonObject oidc = new JsonObject();
            oidc.addProperty("AuthorizationEndpoint", server.getBaseUrl() + "org/" + centralOrg + "/api_2025/openid/authorize");
            oidc.addProperty("RequestJwt", jwt(claims));
            oidc.addProperty("ClientId", PortalStubServer.string(client, "ClientId"));
            oidc.addProperty("Scope", "openid");
            oidc.addProperty("ResponseType", "code");
            response.add("OIDCLoginInfo", oidc);
        }
        server.sendJson(exchange, 200, response);
    }

    /**
     * MyChartCentralAccessTokenServiceAPI (GetMyChartCentralAccessToken), at the central organization: a one-time
     * access token for the signed-in central account, which its linked organizations (Links) take at
     * oauthtoken/authenticate. An account with no links gets no token (and an expiry, as the app reads it).
     */
    private static void centralAccessToken(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject response = new JsonObject();
        JsonObject request = PortalStubServer.parseObject(body);
        String clientOrg = "code".equals(PortalStubServer.string(request, "Response_type")) ? orgWithClient(server, PortalStubServer.string(request, "Client_id")) : null;
        if (clientOrg != null) {
            // An OpenID client (cloud IdP): a signed response for the client naming the central account, and where
            // the client takes it.
            JsonObject claims = new JsonObject();
            claims.addProperty("iss", orgId);
            claims.addProperty("aud", PortalStubServer.string(request, "Client_id"));
            claims.addProperty("sub", accountId(account));
            response.addProperty("Response_jwt", jwt(claims));
            response.addProperty("Redirect_uri", PortalStubServer.string(server.readJson(clientOrg + "/cloud-idp.json").getAsJsonObject(), "RedirectUri"));
        } else if (account.has("Links") && !account.getAsJsonObject("Links").entrySet().isEmpty()) {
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
     * of another user than the one named, is refused as an expired login (LoginStatus.LoginExpired).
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
        server.sendRefused(exchange, orgId, "This link has expired. Log in with your username and password.", new JsonObject(), 6); // LoginStatus.LoginExpired
    }

    /** UniversalLoginReportingServiceAPI: the login-screen button a user chose, kept in universal-login-audit.json. */
    private static void logButtonClick(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String button = String.valueOf(PortalStubServer.string(PortalStubServer.parseObject(body), "Button"));
        JsonObject audit = records(server, orgId, "universal-login-audit.json");
        audit.addProperty(button, audit.has(button) ? audit.get(button).getAsInt() + 1 : 1);
        server.writeJson(orgId + "/universal-login-audit.json", audit);
        server.sendJson(exchange, 200, new JsonObject());
    }

    // ---------------------------------------------------------------- OpenID Connect with a central organization (cloud IdP)

    /** Authorization requests under way, by request id (jti), as the central organization's cookie names them. */
    private static final Map<String, JsonObject> oidcRequests = new ConcurrentHashMap<>();
    /** Authorization codes a client organization handed out, one use each. */
    private static final Map<String, JsonObject> oidcCodes = new ConcurrentHashMap<>();
    private static final byte[] jwtKey = new byte[32];

    static {
        random.nextBytes(jwtKey);
    }

    /**
     * MyChartCentralPreloginServiceAPI.getCentralOIDCRequestJwtToken, at the central organization: checks the
     * client's signed request and answers the sign-in form (client_id, response_type, scope, request), with a
     * cookie that names the request.
     */
    private static void oidcAuthorize(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        Map<String, String> query = formFields(exchange.getRequestURI().getRawQuery());
        JsonObject claims = jwtClaims(query.get("request"));
        if (claims == null || !orgId.equals(PortalStubServer.string(claims, "aud")) || !String.valueOf(query.get("client_id")).equals(PortalStubServer.string(claims, "iss"))) {
            PortalStubServer.send(exchange, 400, "text/plain", "invalid_request");
            return;
        }
        oidcRequests.put(PortalStubServer.string(claims, "jti"), claims);
        exchange.getResponseHeaders().add("Set-Cookie", "CentralAuthorization=" + PortalStubServer.string(claims, "jti") + "; Path=/");
        StringBuilder form = new StringBuilder("<html><body><form method=\"post\" action=\"" + server.getBaseUrl() + "org/" + orgId + "/api_2025/openid/authorize\">");
        for (String field : new String[] {"client_id", "response_type", "scope", "request"}) {
            form.append("<input type=\"hidden\" name=\"").append(field).append("\" value=\"").append(query.get(field)).append("\"/>");
        }
        PortalStubServer.send(exchange, 200, "text/html", form.append("</form></body></html>").toString());
    }

    /**
     * MyChartCentralPreloginServiceAPI.getCentralOIDCContinueJwtToken, at the client organization's redirect URI:
     * the central organization's signed response for this client and the request its cookie names give an
     * authorization code for the account linked to the central one, handed back in a form with the request's state.
     */
    private static void oidcCallback(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject response = jwtClaims(formFields(body).get("response"));
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        Matcher m = Pattern.compile("CentralAuthorization=([^;]+)").matcher(cookie);
        JsonObject request = m.find() ? oidcRequests.remove(m.group(1)) : null;
        String clientId = PortalStubServer.string(server.readJson(orgId + "/cloud-idp.json").getAsJsonObject(), "ClientId");
        String accountId = null;
        if (response != null && request != null && clientId.equals(PortalStubServer.string(response, "aud")) && clientId.equals(PortalStubServer.string(request, "iss"))) {
            for (JsonElement a : server.accounts(PortalStubServer.string(response, "iss"))) {
                JsonObject links = a.getAsJsonObject().getAsJsonObject("Links");
                if (accountId(a.getAsJsonObject()).equals(PortalStubServer.string(response, "sub")) && links != null && links.has(orgId)) {
                    accountId = links.get(orgId).getAsString();
                }
            }
        }
        if (accountId == null) {
            PortalStubServer.send(exchange, 400, "text/plain", "access_denied");
            return;
        }
        String code = UUID.randomUUID().toString().replace("-", "");
        JsonObject grant = new JsonObject();
        grant.addProperty("org", orgId);
        grant.addProperty("account", accountId);
        grant.add("code_challenge", request.get("code_challenge"));
        grant.add("nonce", request.get("nonce"));
        oidcCodes.put(code, grant);
        PortalStubServer.send(exchange, 200, "text/html", "<html><body><form method=\"post\" action=\"" + PortalStubServer.string(request, "redirect_uri")
                + "\"><input type=\"hidden\" name=\"code\" value=\"" + code + "\"/><input type=\"hidden\" name=\"state\" value=\""
                + PortalStubServer.string(request, "state") + "\"/></form></body></html>");
    }

    /**
     * LoginWebServiceAPI, auth type CENTRAL_CLOUD_IDP_TOKEN (_2026/openid/authenticate): an authorization code of
     * this organization, used once, whose code and nonce verifiers match the challenges of its request (PKCE S256).
     */
    private static void oidcAuthenticate(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject request = PortalStubServer.parseObject(body);
        JsonObject grant = oidcCodes.remove(String.valueOf(PortalStubServer.string(request, "Code")));
        if (grant != null && orgId.equals(PortalStubServer.string(grant, "org"))
                && pkceChallenge(PortalStubServer.string(request, "CodeVerifier")).equals(PortalStubServer.string(grant, "code_challenge"))
                && pkceChallenge(PortalStubServer.string(request, "NonceVerifier")).equals(PortalStubServer.string(grant, "nonce"))) {
            for (JsonElement a : server.accounts(orgId)) {
                if (accountId(a.getAsJsonObject()).equals(PortalStubServer.string(grant, "account"))) {
                    server.sendSignedIn(exchange, orgId, a.getAsJsonObject());
                    return;
                }
            }
        }
        server.sendRefused(exchange, orgId, "This sign-in could not be completed.");
    }

    /** The organization whose OpenID client (cloud-idp.json) has this client id, or null. */
    private static String orgWithClient(PortalStubServer server, String clientId) throws IOException {
        java.io.File[] orgs = server.orgDir("x").getParentFile().listFiles();
        for (java.io.File org : orgs == null ? new java.io.File[0] : orgs) {
            if (new java.io.File(org, "cloud-idp.json").exists()
                    && String.valueOf(clientId).equals(PortalStubServer.string(server.readJson(org.getName() + "/cloud-idp.json").getAsJsonObject(), "ClientId"))) {
                return org.getName();
            }
        }
        return null;
    }

    /** The fields of a query or form body (application/x-www-form-urlencoded). */
    private static Map<String, String> formFields(String encoded) {
        Map<String, String> fields = new java.util.HashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) fields.put(java.net.URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8), java.net.URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return fields;
    }

    /** A JSON Web Token of these claims, signed with the stand-in's key (HS256). */
    private static String jwt(JsonObject claims) {
        Base64.Encoder url = Base64.getUrlEncoder().withoutPadding();
        String signed = url.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8)) + "."
                + url.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + url.encodeToString(hmac(signed));
    }

    /** The claims of a token signed with the stand-in's key, or null. */
    private static JsonObject jwtClaims(String jwt) {
        String[] parts = jwt == null ? new String[0] : jwt.split("\\.");
        if (parts.length != 3 || !MessageDigest.isEqual(hmac(parts[0] + "." + parts[1]), Base64.getUrlDecoder().decode(parts[2]))) return null;
        return PortalStubServer.parseObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
    }

    private static byte[] hmac(String data) {
        try {
            javax.crypto.Mac mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(jwtKey, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The PKCE S256 challenge of a verifier (Base64URL of its SHA-256, unpadded). */
    private static String pkceChallenge(String verifier) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(sha256(String.valueOf(verifier).getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * GeneratedLoginWebServiceAPI.getFederatedOIDCLogout: where the signed-in user's session at the organization's
     * OpenID provider ends (its end-session page, for the app to open at log out).
     */
    private static void federatedLogout(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject response = new JsonObject();
        response.addProperty("MobileLogoutUrl", server.getBaseUrl() + "org/" + orgId + "/web/authentication/oidc/logout?user="
                + PortalStubServer.string(account, "Username"));
        server.sendJson(exchange, 200, response);
    }

    // ---------------------------------------------------------------- passkeys (WebAuthn)

    /** Challenges handed out: by ticket (a passkey being created) or by passkey session ("{OrgID}/{AccountID}" first). */
    private static final Map<String, String[]> passkeyChallenges = new ConcurrentHashMap<>();

    /**
     * AuthenticationServiceFactory.getPasskeyCreateParams: the WebAuthn creation options for a passkey of the
     * signed-in account (an ES256 key, the account's passkeys excluded), with a new challenge kept for the ticket.
     */
    private static void passkeyCreateParams(PortalStubServer server, HttpExchange exchange, String orgId) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        String challenge = newChallenge();
        passkeyChallenges.put(ticket(exchange), new String[] {challenge});
        JsonObject response = new JsonObject();
        response.addProperty("Attestation", "none");
        JsonObject selection = new JsonObject();
        selection.addProperty("ResidentKey", "required");
        selection.addProperty("UserVerification", "required");
        response.add("AuthenticatorSelectionParams", selection);
        response.addProperty("Challenge", challenge);
        response.add("ExcludeCredentials", credentialDescriptors(records(server, orgId, "passkeys.json"), accountId(account)));
        JsonObject es256 = new JsonObject();
        es256.addProperty("Type", "public-key");
        es256.addProperty("Alg", -7);
        JsonArray algorithms = new JsonArray();
        algorithms.add(es256);
        response.add("PublicKeyCredParams", algorithms);
        JsonObject party = new JsonObject();
        party.addProperty("Id", relyingPartyId(exchange));
        party.addProperty("Name", orgId);
        response.add("RelyingParty", party);
        response.addProperty("Timeout", 60000);
        JsonObject user = new JsonObject();
        user.addProperty("Id", Base64.getEncoder().encodeToString(accountId(account).getBytes(StandardCharsets.UTF_8)));
        user.addProperty("Name", PortalStubServer.string(account, "Username"));
        user.addProperty("DisplayName", PortalStubServer.string(account.getAsJsonObject("User"), "Name"));
        response.add("User", user);
        server.sendJson(exchange, 200, response);
    }

    /**
     * AuthenticationServiceFactory.createPasskey: the authenticator's answer to the creation options. Its client
     * data must carry the challenge handed out for the ticket; the public key of its attestation object (a COSE EC2
     * key in the attested credential data) is kept for the account in passkeys.json.
     */
    private static void createPasskey(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        JsonObject account = server.signedInAccount(exchange, orgId);
        if (account == null) return;
        JsonObject request = PortalStubServer.parseObject(body);
        String[] pending = passkeyChallenges.remove(String.valueOf(ticket(exchange)));
        JsonObject response = new JsonObject();
        try {
            JsonObject clientData = PortalStubServer.parseObject(new String(base64(PortalStubServer.string(request, "ClientDataJSON")), StandardCharsets.UTF_8));
            @SuppressWarnings("unchecked")
            Map<Object, Object> attestation = (Map<Object, Object>) new Cbor(base64(PortalStubServer.string(request, "AttestationData")), 0).next();
            byte[] authData = (byte[]) attestation.get("authData");
            int idLength = (authData[53] & 0xff) << 8 | authData[54] & 0xff;
            byte[] rawId = Arrays.copyOfRange(authData, 55, 55 + idLength);
            @SuppressWarnings("unchecked")
            Map<Object, Object> key = (Map<Object, Object>) new Cbor(authData, 55 + idLength).next();
            if (pending != null && "webauthn.create".equals(PortalStubServer.string(clientData, "type"))
                    && sameChallenge(pending[0], PortalStubServer.string(clientData, "challenge"))
                    && Arrays.equals(Arrays.copyOf(authData, 32), sha256(relyingPartyId(exchange).getBytes(StandardCharsets.UTF_8)))
                    && Arrays.equals(rawId, base64(PortalStubServer.string(request, "RawId")))) {
                JsonObject passkey = new JsonObject();
                passkey.addProperty("Id", Base64.getEncoder().encodeToString(rawId));
                passkey.addProperty("X", Base64.getEncoder().encodeToString((byte[]) key.get(-2L)));
                passkey.addProperty("Y", Base64.getEncoder().encodeToString((byte[]) key.get(-3L)));
                passkey.addProperty("CreatedOnDevice", PortalStubServer.string(request, "CreatedOnDevice"));
                JsonObject all = records(server, orgId, "passkeys.json");
                if (!all.has(accountId(account))) all.add(accountId(account), new JsonArray());
                all.getAsJsonArray(accountId(account)).add(passkey);
                server.writeJson(orgId + "/passkeys.json", all);
                response.addProperty("Success", true);
            }
        } catch (RuntimeException e) {
            // Not an attestation this server can read: nothing is kept.
        }
        if (!response.has("Success")) response.addProperty("Success", false);
        server.sendJson(exchange, 200, response);
    }

    /**
     * The passkey get-params call (PasskeyUtilities.generatePasskeyGetRequest, before login): the passkeys of the
     * account with the login identifier (none for an unknown one) and a challenge, kept for a passkey session that
     * the app hands back as its Cookie (SessionAffinityCookieName).
     */
    private static void passkeyGetParams(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String identifier = PortalStubServer.string(PortalStubServer.parseObject(body), "LoginIdentifier");
        String accountId = "";
        for (JsonElement a : server.accounts(orgId)) {
            if (identifier != null && identifier.equalsIgnoreCase(PortalStubServer.string(a.getAsJsonObject(), "Username"))) accountId = accountId(a.getAsJsonObject());
        }
        String challenge = newChallenge();
        String session = UUID.randomUUID().toString().replace("-", "");
        passkeyChallenges.put(session, new String[] {orgId + "/" + accountId, challenge});
        JsonObject response = new JsonObject();
        response.addProperty("Challenge", challenge);
        response.addProperty("RpId", relyingPartyId(exchange));
        response.addProperty("Timeout", 60000);
        response.addProperty("UserVerification", "required");
        response.add("AllowCredentials", credentialDescriptors(records(server, orgId, "passkeys.json"), accountId));
        response.addProperty("SessionAffinityCookieName", "PasskeySession=" + session);
        server.sendJson(exchange, 200, response);
    }

    /**
     * LoginWebServiceAPI, auth type PASSKEY (_2025/Passkey/Authenticate): the assertion for the passkey session's
     * challenge. It signs in the session's account only when the credential is one kept for it and the signature
     * over the authenticator data and the client data's hash checks out with the kept public key.
     */
    private static void passkeyAuthenticate(PortalStubServer server, HttpExchange exchange, String orgId, String body) throws IOException {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        String[] pending = passkeyChallenges.remove(cookie.substring(cookie.indexOf('=') + 1));
        JsonObject request = PortalStubServer.parseObject(body);
        JsonObject assertion = request.getAsJsonObject("AuthenticatorAssertion");
        if (pending != null && pending[0].startsWith(orgId + "/") && assertion != null) {
            String accountId = pending[0].substring(orgId.length() + 1);
            JsonArray passkeys = records(server, orgId, "passkeys.json").getAsJsonArray(accountId);
            try {
                byte[] clientDataJson = base64(PortalStubServer.string(assertion, "ClientDataJSON"));
                JsonObject clientData = PortalStubServer.parseObject(new String(clientDataJson, StandardCharsets.UTF_8));
                byte[] authData = base64(PortalStubServer.string(assertion, "AuthenticatorData"));
                for (JsonElement p : passkeys == null ? new JsonArray() : passkeys) {
                    JsonObject passkey = p.getAsJsonObject();
                    if (!Arrays.equals(base64(PortalStubServer.string(passkey, "Id")), base64(PortalStubServer.string(request, "RawId")))) continue;
                    Signature signature = Signature.getInstance("SHA256withECDSA");
                    signature.initVerify(ecPublicKey(base64(PortalStubServer.string(passkey, "X")), base64(PortalStubServer.string(passkey, "Y"))));
                    signature.update(authData);
                    signature.update(sha256(clientDataJson));
                    if ("webauthn.get".equals(PortalStubServer.string(clientData, "type")) && sameChallenge(pending[1], PortalStubServer.string(clientData, "challenge"))
                            && signature.verify(base64(PortalStubServer.string(assertion, "Signature")))) {
                        for (JsonElement a : server.accounts(orgId)) {
                            if (accountId.equals(accountId(a.getAsJsonObject()))) {
                                server.sendSignedIn(exchange, orgId, a.getAsJsonObject());
                                return;
                            }
                        }
                    }
                }
            } catch (GeneralSecurityException | RuntimeException e) {
                // A signature or key this server cannot read: refused below.
            }
        }
        server.sendRefused(exchange, orgId, "This passkey was not recognized.");
    }

    /** The relying party of the passkeys: the stand-in's host. */
    private static String relyingPartyId(HttpExchange exchange) {
        return exchange.getLocalAddress().getAddress().getHostAddress();
    }

    private static JsonArray credentialDescriptors(JsonObject passkeys, String accountId) {
        JsonArray list = new JsonArray();
        for (JsonElement p : passkeys.has(accountId) ? passkeys.getAsJsonArray(accountId) : new JsonArray()) {
            JsonObject descriptor = new JsonObject();
            descriptor.addProperty("Id", PortalStubServer.string(p.getAsJsonObject(), "Id"));
            descriptor.addProperty("Type", "public-key");
            list.add(descriptor);
        }
        return list;
    }

    /** 32 random bytes, in Base64 as the app passes challenges on. */
    private static String newChallenge() {
        byte[] challenge = new byte[32];
        random.nextBytes(challenge);
        return Base64.getEncoder().encodeToString(challenge);
    }

    /** Whether the client data's challenge (Base64URL) is the one handed out (Base64). */
    private static boolean sameChallenge(String handedOut, String fromClient) {
        return fromClient != null && Arrays.equals(Base64.getDecoder().decode(handedOut), Base64.getUrlDecoder().decode(fromClient));
    }

    private static byte[] base64(String value) {
        return Base64.getDecoder().decode(value);
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The P-256 public key with these coordinates. */
    private static PublicKey ecPublicKey(byte[] x, byte[] y) throws GeneralSecurityException {
        AlgorithmParameters parameters = AlgorithmParameters.getInstance("EC");
        parameters.init(new ECGenParameterSpec("secp256r1"));
        ECPoint point = new ECPoint(new BigInteger(1, x), new BigInteger(1, y));
        return KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(point, parameters.getParameterSpec(ECParameterSpec.class)));
    }

    /** A reader of CBOR (RFC 8949) as a WebAuthn attestation object uses it: integers, byte and text strings, arrays and maps. */
    private static final class Cbor {
        private final byte[] data;
        private int position;

        Cbor(byte[] data, int position) {
            this.data = data;
            this.position = position;
        }

        Object next() {
            int head = data[position++] & 0xff;
            int info = head & 0x1f;
            long n = info < 24 ? info : unsigned(1 << (info - 24));
            switch (head >> 5) {
                case 0: return n;
                case 1: return -1 - n;
                case 2: position += (int) n; return Arrays.copyOfRange(data, position - (int) n, position);
                case 3: position += (int) n; return new String(data, position - (int) n, (int) n, StandardCharsets.UTF_8);
                case 4: {
                    java.util.List<Object> list = new java.util.ArrayList<>();
                    for (long i = 0; i < n; i++) list.add(next());
                    return list;
                }
                case 5: {
                    Map<Object, Object> map = new java.util.LinkedHashMap<>();
                    for (long i = 0; i < n; i++) map.put(next(), next());
                    return map;
                }
                default: throw new IllegalArgumentException("CBOR major type " + (head >> 5));
            }
        }

        private long unsigned(int length) {
            long value = 0;
            for (int i = 0; i < length; i++) value = value << 8 | (data[position++] & 0xff);
            return value;
        }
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

    /**
     * The account's two-factor record: its login step (TwoFactor), the verification a login must enroll
     * (TwoFactorEnrollment), else the verification it may opt in to (TwoFactorOptIn).
     */
    private static JsonObject twoFactorRecord(JsonObject steps) {
        if (steps == null) return null;
        for (String step : new String[] {"TwoFactor", "TwoFactorEnrollment"}) {
            if (steps.has(step)) return steps.getAsJsonObject(step);
        }
        return steps.getAsJsonObject("TwoFactorOptIn");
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
