// Part of the company-server stand-in (see Server.java): the server's state (accounts, devices and
// their auth tokens, organizations with policies and SSO domains, identities, keys, PINs, SSO
// tokens, received files) and the own-server endpoints the app calls, answered from that state.
//
// Keys are issued in the formats the native-library stand-in reads (top comment of
// stubs/shadows/java/com/vallavio/nativelib/ShadowNccClientAndroid.java): RSA 2048, values Base64
// of the X.509 (public) or PKCS#8 (private) DER; key XML <key><kid>ID</kid><kv>VALUE</kv></key>;
// folder master keys as folder-key-protected-data (RSA-OAEP SHA-1 under the account public key of
// <fmk><kid>..</kid><kv>..</kv></fmk>); SSO passwords Base64(HmacSHA256(ncckey, "sso\n" + uid)).
//
// Envelope: POST JSON {auth-info{authtoken,computername,email}, message-type, message{...}}; the
// answer is {error-code, message{...}}. An unknown auth token is error-code 11, a wrong login 10,
// no access 13, a failed SSO token 42, a missing field or malformed request error-code 400.
package standin.server;

import com.sun.net.httpserver.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

final class State {

    static final int ERROR_LOGIN = 10;
    static final int ERROR_TOKEN = 11;
    static final int ERROR_ACCESS = 13;
    static final int ERROR_SSO = 42;
    static final int ERROR_NO_SSO = 38;
    static final int ERROR_EMAIL_EXISTS = 1;
    static final int ERROR_SIGN_UP_MESSAGE = 24;
    static final int ERROR_REQUEST = 400;

    private static final String RSA_OAEP = "RSA/ECB/OAEPWithSHA-1AndMGF1Padding";
    private static final String[] RULE_SECTIONS = {"folder", "default-share-settings", "corporate"};

    static final class Account {
        String email;
        String password;
        String name;
        String firstName;
        String lastName;
        boolean active = true;
        String personalIdentityId = newId();
        String keyId = newId();
        KeyPair key = newKeyPair();
        Fmk fmk = new Fmk();
        String pin = "";
        List<Object> accessTokens = new ArrayList<>();
        // Revisions of the account's share lists, reported by validate-token when the app's differ.
        String mySharesRevision = "";
        String sharedWithMeRevision = "";
    }

    /** A folder master key of one identity. */
    static final class Fmk {
        final String id = newId();
        final String value = b64(randomBytes(32));
    }

    static final class Organization {
        int number;
        String name;
        String identityId = newId();
        String ssoDomain;
        boolean allowOnlySso;
        String ssoProvider = "";
        long offlineTimeoutSeconds;
        String recoveryKeyId = newId();
        KeyPair recoveryKey = newKeyPair();
        Map<String, Map<String, Object[]>> rules = new LinkedHashMap<>();
        List<Object> shareOptions = new ArrayList<>();
        Map<String, Object> features = new LinkedHashMap<>();
        /** The corporate section's "corporate-providers": rules for the company's own cloud accounts. */
        List<Object> corporateProviders = new ArrayList<>();
    }

    /**
     * An account's corporate identity in an organization. Its recovery key is the account key's
     * public half under its own id, so the account can recover what it encrypts as this identity.
     */
    static final class Member {
        Organization org;
        Account account;
        String identityId = newId();
        String recoveryKeyId = newId();
        Fmk fmk = new Fmk();
        boolean enabled = true;
    }

    static final class Device {
        String id = newId();
        String token = hex(randomBytes(20));
        Account account;
        String computerName;
        String platform;
        String osVersion;
        String pushToken;
    }

    /** A folder key an identity sent (SendFolderKey), fetched with GetKey. */
    static final class FolderKey {
        String id;
        String label;
        String data;
        Account owner;
        String ownerIdentityId;
        String folderId;
        String folderPath;
        Set<String> granted = new LinkedHashSet<>();
        Set<String> requested = new LinkedHashSet<>();
    }

    static final class SsoUser {
        String ncckey = b64(randomBytes(32));
        String uid = newId();
    }

    static final class SsoToken {
        String token = hex(randomBytes(20));
        String email;
        Organization org;
        boolean signedIn;
    }

    static final class Upload {
        String token = hex(randomBytes(20));
        String name;
        String description;
        long size;
        Account account;
        File file;
    }

    /** A refusal: the error-code and optional error-details the app reads. */
    static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;

        final int code;
        final Map<String, Object> details;

        Fail(int code, String message, Map<String, Object> details) {
            super(message);
            this.code = code;
            this.details = details;
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    private final File filesDir;
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Organization> organizations = new LinkedHashMap<>();
    private final List<Member> members = new ArrayList<>();
    private final Map<String, Device> devices = new HashMap<>();
    /** The web portal: cloud accounts linked to company accounts, their files and offline folders. */
    private final Portal portal = new Portal(devices::get);
    /** Trusted shares: My Shares and Shared with me, their files, uploads and tasks. */
    private final Shares shares = new Shares(devices::get, accounts::get, portal);
    private final Map<String, FolderKey> folderKeys = new LinkedHashMap<>();
    private final Map<String, SsoUser> ssoUsers = new HashMap<>();
    private final Map<String, SsoToken> ssoTokens = new HashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    private final List<String> receivedFiles = new ArrayList<>();
    private final String serverKeyId = newId();
    private final KeyPair serverKey = newKeyPair();

    State(File filesDir) {
        this.filesDir = filesDir;
    }

    // ---------------------------------------------------------------- seed operations

    synchronized Object admin(String operation, Object[] args) {
        if (operation.startsWith("portal.")) {
            return portal.admin(operation, args);
        }
        if (operation.startsWith("shares.")) {
            return shares.admin(operation, args);
        }
        switch (operation) {
            case "addAccount":
                return createAccount((String) args[0], (String) args[1], null, null, null).personalIdentityId;
            case "addOrganization": {
                String name = (String) args[0];
                if (organizations.containsKey(name)) {
                    throw new IllegalArgumentException("Organization exists: " + name);
                }
                Organization org = new Organization();
                org.number = organizations.size() + 1;
                org.name = name;
                org.ssoDomain = args[1] == null ? null : ((String) args[1]).toLowerCase(Locale.US);
                for (String section : RULE_SECTIONS) {
                    org.rules.put(section, new LinkedHashMap<>());
                }
                // every organization's policy carries this corporate rule (the app reads it with no check)
                org.rules.get("corporate").put("saving_data_on_non_encrypted_devices", new Object[]{"true", false});
                organizations.put(name, org);
                return org.identityId;
            }
            case "setOrganization": {
                Organization org = organization((String) args[0]);
                String value = (String) args[2];
                switch ((String) args[1]) {
                    case "allow-only-sso": org.allowOnlySso = Boolean.parseBoolean(value); break;
                    case "sso-provider": org.ssoProvider = value == null ? "" : value; break;
                    case "offline-timeout-seconds": org.offlineTimeoutSeconds = Long.parseLong(value); break;
                    default: throw new IllegalArgumentException("Unknown setting: " + args[1]);
                }
                return null;
            }
            case "setPolicyRule": {
                Organization org = organization((String) args[0]);
                String section = (String) args[1];
                if ("features".equals(section)) {
                    org.features.put((String) args[2], Boolean.parseBoolean((String) args[3]));
                } else if (org.rules.containsKey(section)) {
                    org.rules.get(section).put((String) args[2], new Object[]{args[3], args[4]});
                } else {
                    throw new IllegalArgumentException("Unknown policy section: " + section);
                }
                return policyVersion(org);
            }
            case "addCorporateProvider": {
                Organization org = organization((String) args[0]);
                org.corporateProviders.add(Json.obj("provider-type", args[1], "company-name", args[2],
                        "company-id", "company-" + (org.corporateProviders.size() + 1), "secure_email_enabled", false,
                        "overrides", new ArrayList<Object>(List.of(Json.obj(args[3], Json.obj("value", args[4], "can-override", String.valueOf(args[5])))))));
                return policyVersion(org);
            }
            case "addShareOption": {
                Organization org = organization((String) args[0]);
                org.shareOptions.add(Json.obj("id", args[1], "name", args[2], "description", args[3]));
                return policyVersion(org);
            }
            case "addMember":
                return join(organization((String) args[0]), account((String) args[1])).identityId;
            case "removeMember": {
                Member member = member(organization((String) args[0]), account((String) args[1]));
                if (member == null) {
                    throw new IllegalArgumentException("Not a member: " + args[1]);
                }
                member.enabled = false;
                return member.identityId;
            }
            case "grantKey": {
                FolderKey key = folderKeys.get((String) args[0]);
                if (key == null) {
                    throw new IllegalArgumentException("Unknown key: " + args[0]);
                }
                key.granted.add(account((String) args[1]).email);
                return null;
            }
            case "refuseKey": {
                FolderKey key = folderKeys.get((String) args[0]);
                if (key != null) {
                    key.requested.remove(account((String) args[1]).email);
                }
                return null;
            }
            case "keyRequests": {
                FolderKey key = folderKeys.get((String) args[0]);
                return key == null ? new ArrayList<String>() : new ArrayList<>(key.requested);
            }
            case "removeDevices": {
                Account account = account((String) args[0]);
                devices.values().removeIf(device -> device.account == account);
                return null;
            }
            case "forgetPushTokens": {
                Account account = account((String) args[0]);
                devices.values().stream().filter(device -> device.account == account).forEach(device -> device.pushToken = null);
                return null;
            }
            case "addAccessToken":
                account((String) args[0]).accessTokens.add(Json.obj("provider_slug", args[1],
                        "provider_uid", args[2], "access_token", args[3]));
                return null;
            case "receivedFiles":
                return new ArrayList<>(receivedFiles);
            default:
                throw new IllegalArgumentException("Unknown operation: " + operation);
        }
    }

    // ---------------------------------------------------------------- dispatch

    synchronized Server.Reply handle(String method, URI uri, Headers headers, byte[] body) {
        String path = uri.getPath().replaceAll("^/+", "");
        if (!path.endsWith("/")) {
            path += "/";
        }
        String host = headers.getFirst("Host");
        try {
            if ("GET".equals(method) && path.equals("api/2.0/sso/check/")) {
                return Server.Reply.json(200, ssoCheck(query(uri.getRawQuery()).get("domain")));
            }
            if (path.startsWith("identities/reset_pin/")) {
                return resetPinPage(method, path.substring(21, path.length() - 1), body, host);
            }
            if ("GET".equals(method) && path.equals("account/")) {
                return Server.Reply.html(200, "<html><body><h1>Your account</h1></body></html>");
            }
            Server.Reply portalReply = portal.handle(method, path, uri, headers, body, host);
            if (portalReply != null) {
                return portalReply;
            }
            Server.Reply sharesReply = shares.handle(method, path, uri, headers, body, host);
            if (sharesReply != null) {
                return sharesReply;
            }
            if (!"POST".equals(method)) {
                return notFound(method, path);
            }
            switch (path) {
                case "sso/login/":
                    return ssoLogin(query(new String(body, StandardCharsets.UTF_8)).get("sso-token"));
                case "api/2.0/device/log-upload/":
                    return Server.Reply.json(200, logUpload(headers, body));
                case "api/2.0/auditing/upload/":
                    return Server.Reply.json(200, auditUpload(headers, body));
                default:
                    break;
            }
            Map<String, Object> request;
            try {
                request = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
            } catch (IllegalArgumentException e) {
                throw new Fail(ERROR_REQUEST, "The body is not JSON: " + e.getMessage(), null);
            }
            if (request == null) {
                throw new Fail(ERROR_REQUEST, "The body is not a JSON object", null);
            }
            Map<String, Object> message = Json.map(request.get("message"));
            if (message == null) {
                throw new Fail(ERROR_REQUEST, "missing field: message", null);
            }
            Map<String, Object> answer;
            switch (path) {
                case "api/2.0/user/authenticate/": answer = authenticate(message); break;
                case "api/2.0/user/sign-up/": answer = signUp(message); break;
                case "api/2.0/device/associate/": answer = associate(message); break;
                case "api/2.0/device/validate-token/": answer = validateToken(request, message, host); break;
                case "api/2.0/device/access-tokens/": answer = accessTokens(request); break;
                case "api/2.0/device/unlink/": answer = unlink(request); break;
                case "api/2.0/sso/request-token/": answer = ssoRequestToken(message, host); break;
                case "api/2.0/sso/validate-token/": answer = ssoValidateToken(message); break;
                case "api/2.0/user/add-organization-identity/": answer = addOrganizationIdentity(message); break;
                case "api/2.0/identity/get-centralized-pin/": answer = getCentralizedPin(request, message); break;
                case "api/2.0/identity/set-centralized-pin/": answer = setCentralizedPin(request, message); break;
                case "api/2.0/policy/get/": answer = policyGet(request); break;
                case "api/2.0/device/log-upload-key/": answer = logUploadKey(request, message); break;
                case "api/1.0/process/": answer = process(request, message); break;
                default: return notFound(method, path);
            }
            return Server.Reply.json(200, Json.obj("error-code", 0, "message", answer));
        } catch (Fail fail) {
            Map<String, Object> answer = Json.obj("error-code", fail.code, "error-message", fail.getMessage());
            if (fail.details != null) {
                answer.put("error-details", fail.details);
            }
            return Server.Reply.json(fail.code == ERROR_REQUEST ? 400 : 200, answer);
        }
    }

    private static Server.Reply notFound(String method, String path) {
        return Server.Reply.json(404, Json.obj("error-code", 404, "error-message", "No such endpoint: " + method + " /" + path));
    }

    // ---------------------------------------------------------------- login, sign-up, devices

    /** api/2.0/user/authenticate/: checks a password again; unknown user 10. */
    private Map<String, Object> authenticate(Map<String, Object> message) {
        Account account = accounts.get(need(message, "username").toLowerCase(Locale.US));
        String password = need(message, "password");
        if (account == null) {
            throw new Fail(ERROR_LOGIN, "Unknown user", null);
        }
        return Json.obj("validated", passwordMatches(account, password), "is_active", account.active);
    }

    /** api/2.0/user/sign-up/: a new account; 1 if the e-mail exists, 24 for an SSO-only domain without SSO login. */
    private Map<String, Object> signUp(Map<String, Object> message) {
        String email = need(message, "email").toLowerCase(Locale.US);
        String password = need(message, "password");
        if (accounts.containsKey(email)) {
            throw new Fail(ERROR_EMAIL_EXISTS, "The e-mail address is already registered", null);
        }
        Organization org = ssoOrganization(email);
        if (org != null && org.allowOnlySso && !hasSsoLogin(email, org)) {
            throw new Fail(ERROR_SIGN_UP_MESSAGE, "Accounts of " + org.name + " sign up through single sign-on", null);
        }
        createAccount(email, password, Json.str(message, "name"), Json.str(message, "firstname"),
                Json.str(message, "lastname"));
        return Json.obj("email", email);
    }

    /** api/2.0/device/associate/: login; a new device and auth token, the account key and policies. */
    private Map<String, Object> associate(Map<String, Object> message) {
        String email = need(message, "email").toLowerCase(Locale.US);
        String password = need(message, "password");
        Account account = accounts.get(email);
        if (account == null || !passwordMatches(account, password)) {
            throw new Fail(ERROR_LOGIN, "Email or password is incorrect", null);
        }
        Device device = new Device();
        device.account = account;
        device.computerName = Json.str(message, "computername");
        device.platform = Json.str(message, "platform");
        device.osVersion = Json.str(message, "os-version");
        devices.put(device.token, device);

        List<Object> keys = new ArrayList<>();
        keys.add(Json.obj("key-id", account.keyId, "key-label", account.email, "key-backupkey", 1, "key-type", 1,
                "owner-id", account.email, "identity-id", account.personalIdentityId,
                "key-data", keyXml(account.keyId, b64(account.key.getPrivate().getEncoded()))));
        for (FolderKey key : folderKeys.values()) {
            if (canRead(account, key)) {
                keys.add(Json.obj("key-id", key.id, "key-label", key.label, "key-type", 0, "owner-id", key.owner.email,
                        "identity-id", key.ownerIdentityId, "key-data", key.data));
            }
        }
        List<Object> policies = new ArrayList<>();
        for (Member member : memberships(account, true)) {
            policies.add(policy(member.org));
        }
        return Json.obj("authtoken", device.token, "username", account.email, "device-id", device.id,
                "keys", keys, "policies", policies);
    }

    /** api/2.0/device/validate-token/: identities, keys, policy versions, share revisions. */
    private Map<String, Object> validateToken(Map<String, Object> request, Map<String, Object> message, String host) {
        Device device = device(request);
        Account account = device.account;
        if (message.containsKey("notification-push-token")) {
            device.pushToken = Json.str(message, "notification-push-token");
        }
        List<Object> identities = new ArrayList<>();
        identities.add(personalIdentity(account));
        List<Object> disabled = new ArrayList<>();
        List<Object> versions = new ArrayList<>();
        for (Member member : memberships(account, false)) {
            if (member.enabled) {
                identities.add(corporateIdentity(member));
                identities.add(organizationIdentity(member.org));
                versions.add(policyVersion(member.org));
            } else {
                disabled.add(Json.obj("identity-id", member.identityId, "friendly-name", member.org.name,
                        "account-name", account.email, "identity-email", account.email,
                        "organization-identity-id", member.org.identityId,
                        "reason", "Removed from " + member.org.name, "reason-code", 102));
            }
        }
        Map<String, Object> answer = Json.obj("device-id", device.id,
                "server-key", Json.obj("key-id", serverKeyId,
                        "key-value", keyXml(serverKeyId, b64(serverKey.getPublic().getEncoded()))),
                "identities", identities, "disabled-identities", disabled, "policies", versions,
                "auditing-server-url", "https://" + host + "/api/2.0/auditing/upload/");
        Map<String, Object> changes = Json.map(message.get("get-changes"));
        if (changes != null) {
            String myShares = orEmpty(Json.str(changes, "my-shares"));
            String sharedWithMe = orEmpty(Json.str(changes, "shared-with-me"));
            if (!myShares.equals(account.mySharesRevision) || !sharedWithMe.equals(account.sharedWithMeRevision)) {
                answer.put("changes", Json.obj("my-shares", account.mySharesRevision,
                        "shared-with-me", account.sharedWithMeRevision));
            }
        }
        return answer;
    }

    /** api/2.0/device/access-tokens/: the cloud-provider tokens the server holds for the account. */
    private Map<String, Object> accessTokens(Map<String, Object> request) {
        return Json.obj("tokens", new ArrayList<>(device(request).account.accessTokens));
    }

    /** api/2.0/device/unlink/: the device's auth token stops working. */
    private Map<String, Object> unlink(Map<String, Object> request) {
        devices.remove(device(request).token);
        return Json.obj();
    }

    // ---------------------------------------------------------------- SSO

    /** GET api/2.0/sso/check/?domain=: whether the domain belongs to an organization with SSO. */
    private Map<String, Object> ssoCheck(String domain) {
        if (domain == null || domain.isEmpty()) {
            throw new Fail(ERROR_REQUEST, "missing field: domain", null);
        }
        Organization org = ssoOrganization("@" + domain);
        if (org == null) {
            return Json.obj("error-code", 0, "enabled", false, "allow_only_sso", false, "provider", "", "type", "");
        }
        return Json.obj("error-code", 0, "enabled", true, "allow_only_sso", org.allowOnlySso,
                "provider", org.ssoProvider, "type", "saml");
    }

    /**
     * api/2.0/sso/request-token/: a new SSO token for the address and the identity provider's page
     * (Base64 HTML). The page's form posts to sso/login/, which signs the token in and calls the
     * app's vallaVioSSOLogin.submit bridge. 38 when the domain has no SSO.
     */
    private Map<String, Object> ssoRequestToken(Map<String, Object> message, String host) {
        String email = need(message, "email-address").toLowerCase(Locale.US);
        Organization org = ssoOrganization(email);
        if (org == null) {
            throw new Fail(ERROR_NO_SSO, "No single sign-on for this organization", null);
        }
        SsoToken token = new SsoToken();
        token.email = email;
        token.org = org;
        ssoTokens.put(token.token, token);
        String html = "<html><body><h1>" + org.name + "</h1>"
                + "<form method=\"post\" action=\"https://" + host + "/sso/login/\">"
                + "<p>Sign in as " + email + "</p>"
                + "<input type=\"hidden\" name=\"sso-token\" value=\"" + token.token + "\"/>"
                + "<input type=\"submit\" value=\"Sign in\"/></form></body></html>";
        return Json.obj("sso-token", token.token,
                "html", Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)));
    }

    /** sso/login/ (the identity provider's form): signs the token in and reports to the app. */
    private Server.Reply ssoLogin(String token) {
        SsoToken ssoToken = token == null ? null : ssoTokens.get(token);
        if (ssoToken == null) {
            return Server.Reply.html(400, "<html><body>Unknown sign-in request</body></html>");
        }
        ssoToken.signedIn = true;
        return Server.Reply.html(200, "<html><body>Signed in<script>window.vallaVioSSOLogin.submit(0);</script>"
                + "</body></html>");
    }

    /** api/2.0/sso/validate-token/: the SSO user of a signed-in token; 42 otherwise. */
    private Map<String, Object> ssoValidateToken(Map<String, Object> message) {
        String email = need(message, "email-address").toLowerCase(Locale.US);
        SsoToken token = signedInToken(need(message, "sso-token"), email);
        SsoUser user = ssoUsers.computeIfAbsent(email, e -> new SsoUser());
        Account account = accounts.get(email);
        String local = email.contains("@") ? email.substring(0, email.indexOf('@')) : email;
        String firstName = account != null && account.firstName != null ? account.firstName
                : local.contains(".") ? local.substring(0, local.indexOf('.')) : local;
        String lastName = account != null && account.lastName != null ? account.lastName
                : local.contains(".") ? local.substring(local.indexOf('.') + 1) : "";
        Member member = account == null ? null : member(token.org, account);
        return Json.obj("email-address", email, "email", email, "ncckey", user.ncckey, "uid", user.uid,
                "firstname", firstName, "lastname", lastName, "service-token", hex(randomBytes(20)),
                "registered", member != null && member.enabled, "organization-id", token.org.number,
                "personal-email", "", "message-id", newId(), "sso-token", token.token);
    }

    /** api/2.0/user/add-organization-identity/: joins the account to the SSO token's organization. */
    private Map<String, Object> addOrganizationIdentity(Map<String, Object> message) {
        String email = need(message, "email").toLowerCase(Locale.US);
        String organizationId = need(message, "organization-id");
        SsoToken token = signedInToken(need(message, "sso-token"), email);
        if (!organizationId.equals(String.valueOf(token.org.number))) {
            throw new Fail(ERROR_SSO, "The SSO token belongs to another organization", null);
        }
        Account account = accounts.get(email);
        if (account == null) {
            throw new Fail(ERROR_LOGIN, "Unknown user", null);
        }
        return Json.obj("identity-id", join(token.org, account).identityId);
    }

    // ---------------------------------------------------------------- PIN, policies, logs

    /** api/2.0/identity/get-centralized-pin/: the personal identity's PIN (as the app sent it). */
    private Map<String, Object> getCentralizedPin(Map<String, Object> request, Map<String, Object> message) {
        Account account = personalOwner(device(request).account, need(message, "identity-id"));
        return Json.obj("identity-id", account.personalIdentityId, "identity-pin", account.pin);
    }

    /** api/2.0/identity/set-centralized-pin/: stores the personal identity's PIN ("" clears it). */
    private Map<String, Object> setCentralizedPin(Map<String, Object> request, Map<String, Object> message) {
        Account account = personalOwner(device(request).account, need(message, "identity-id"));
        account.pin = need(message, "identity-pin");
        return Json.obj("identity-id", account.personalIdentityId);
    }

    /**
     * identities/reset_pin/<personal identity id>/ (the web page the app opens for a forgotten
     * PIN): GET shows a form asking for the account password and a new 4-digit PIN twice; its
     * POST (form fields password, pin, pin-again) stores sha256 hex of the PIN, as the app keeps
     * it, and redirects to account/. A wrong field shows the form again with the reason.
     */
    private Server.Reply resetPinPage(String method, String identityId, byte[] body, String host) {
        Account account = null;
        for (Account candidate : accounts.values()) {
            if (candidate.personalIdentityId.equals(identityId)) {
                account = candidate;
            }
        }
        if (account == null) {
            return Server.Reply.html(404, "<html><body>Unknown identity</body></html>");
        }
        String error = "";
        if ("POST".equals(method)) {
            Map<String, String> form = query(new String(body, StandardCharsets.UTF_8));
            String pin = orEmpty(form.get("pin"));
            if (!passwordMatches(account, orEmpty(form.get("password")))) {
                error = "The password is incorrect.";
            } else if (!pin.matches("\\d{4}")) {
                error = "The PIN must be 4 digits.";
            } else if (!pin.equals(form.get("pin-again"))) {
                error = "The PINs do not match.";
            } else {
                try {
                    account.pin = hex(MessageDigest.getInstance("SHA-256").digest(pin.getBytes(StandardCharsets.UTF_8)));
                } catch (GeneralSecurityException e) {
                    throw new IllegalStateException(e);
                }
                return Server.Reply.html(302, "").header("Location", "https://" + host + "/account/");
            }
        }
        return Server.Reply.html("".equals(error) ? 200 : 400, "<html><body><h1>Reset your PIN</h1><p>" + error + "</p>"
                + "<form method=\"post\" action=\"https://" + host + "/identities/reset_pin/" + identityId + "/\">"
                + "<p>Signed in as " + account.email + "</p>"
                + "<input type=\"password\" name=\"password\"/><input type=\"password\" name=\"pin\"/>"
                + "<input type=\"password\" name=\"pin-again\"/><input type=\"submit\" value=\"Reset PIN\"/>"
                + "</form></body></html>");
    }

    /** api/2.0/policy/get/: the full policies of the account's organizations. */
    private Map<String, Object> policyGet(Map<String, Object> request) {
        List<Object> policies = new ArrayList<>();
        for (Member member : memberships(device(request).account, true)) {
            policies.add(policy(member.org));
        }
        return Json.obj("policies", policies);
    }

    /** api/2.0/device/log-upload-key/: a token for one crash-report upload. */
    private Map<String, Object> logUploadKey(Map<String, Object> request, Map<String, Object> message) {
        Upload upload = new Upload();
        upload.name = need(message, "name");
        upload.description = Json.str(message, "description");
        String size = Json.str(message, "size");
        upload.size = size == null ? 0 : Long.parseLong(size);
        Device device = devices.get(authToken(request));
        upload.account = device == null ? null : device.account;
        uploads.put(upload.token, upload);
        return Json.obj("upload-token", upload.token);
    }

    /** api/2.0/device/log-upload/: multipart part "chunk" for the file-upload-token header; chunks are appended. */
    private Map<String, Object> logUpload(Headers headers, byte[] body) {
        String token = headers.getFirst("file-upload-token");
        if (token == null) {
            throw new Fail(ERROR_REQUEST, "missing header: file-upload-token", null);
        }
        Upload upload = uploads.get(token);
        if (upload == null) {
            throw new Fail(ERROR_REQUEST, "Unknown upload token", null);
        }
        Map<String, Part> parts = multipart(headers, body);
        Part chunk = parts.get("chunk");
        if (chunk == null) {
            throw new Fail(ERROR_REQUEST, "missing part: chunk", null);
        }
        if (upload.file == null) {
            upload.file = keep(upload.name, new byte[0]);
        }
        try (OutputStream out = new FileOutputStream(upload.file, true)) {
            out.write(chunk.data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        if ("1".equals(headers.getFirst("file-upload-last"))) {
            uploads.remove(token);
        }
        return Json.obj("error-code", 0, "message", Json.obj("size", upload.file.length()));
    }

    /** The auditing-server-url: multipart fields authtoken, hashsum (MD5 hex) and part "file". */
    private Map<String, Object> auditUpload(Headers headers, byte[] body) {
        Map<String, Part> parts = multipart(headers, body);
        Part file = parts.get("file");
        Part token = parts.get("authtoken");
        Part hashsum = parts.get("hashsum");
        if (file == null || token == null || hashsum == null) {
            throw new Fail(ERROR_REQUEST, "missing field: file, authtoken or hashsum", null);
        }
        if (!devices.containsKey(token.text())) {
            throw new Fail(ERROR_TOKEN, "Invalid auth token", null);
        }
        String md5;
        try {
            md5 = hex(MessageDigest.getInstance("MD5").digest(file.data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
        if (!md5.equalsIgnoreCase(hashsum.text().trim())) {
            throw new Fail(ERROR_REQUEST, "hashsum does not match the file", null);
        }
        keep(file.filename == null ? "audit" : file.filename, file.data);
        return Json.obj("error-code", 0);
    }

    // ---------------------------------------------------------------- keys (api/1.0/process/)

    private Map<String, Object> process(Map<String, Object> request, Map<String, Object> message) {
        String type = Json.str(request, "message-type");
        if (type == null) {
            throw new Fail(ERROR_REQUEST, "missing field: message-type", null);
        }
        Account account = device(request).account;
        switch (type) {
            case "GetKey": return getKey(account, message);
            case "RequestKey": return requestKey(account, message);
            case "SendFolderKey": return sendFolderKey(account, message);
            case "RemoveFolderKey": return removeFolderKey(account, message);
            default: throw new Fail(ERROR_REQUEST, "Unknown message-type: " + type, null);
        }
    }

    /**
     * GetKey: a folder key the account owns or was granted, with its owner identity and recovery
     * keys. 13 otherwise: error-details code 101 when the asking identity is disabled, is_private
     * when the key belongs to a personal identity (or is unknown), so it cannot be requested.
     */
    private Map<String, Object> getKey(Account account, Map<String, Object> message) {
        String keyId = need(message, "key-id");
        String identityId = Json.str(message, "identity-id");
        for (Member member : memberships(account, false)) {
            if (!member.enabled && member.identityId.equals(identityId)) {
                throw new Fail(ERROR_ACCESS, "The identity is disabled", Json.obj("code", 101, "is_private", false));
            }
        }
        FolderKey key = folderKeys.get(keyId);
        if (key == null) {
            throw new Fail(ERROR_ACCESS, "Unknown key", Json.obj("code", ERROR_ACCESS, "is_private", true));
        }
        Member ownerMember = memberByIdentity(key.ownerIdentityId);
        if (!canRead(account, key)) {
            throw new Fail(ERROR_ACCESS, "No access to the key",
                    Json.obj("code", ERROR_ACCESS, "is_private", ownerMember == null));
        }
        Map<String, Object> answer = Json.obj("key-id", key.id, "key-label", key.label, "key-type", 0,
                "key-data", key.data, "owner-id", key.owner.email, "identity-id", key.ownerIdentityId,
                "operator-identity-id", identityId == null ? "" : identityId);
        if (ownerMember == null) {
            Account owner = key.owner;
            answer.put("identity-friendly-name", friendlyName(owner));
            answer.put("name", owner.email);
            answer.put("recovery-key-label", owner.email);
            answer.put("owner-recovery-key-id", owner.keyId);
            answer.put("owner-backup-key", keyXml(owner.keyId, b64(owner.key.getPublic().getEncoded())));
        } else {
            Organization org = ownerMember.org;
            answer.put("identity-friendly-name", org.name);
            answer.put("name", ownerMember.account.email);
            answer.put("recovery-key-label", org.name);
            answer.put("owner-recovery-key-id", ownerMember.recoveryKeyId);
            answer.put("owner-organization-recovery-key-id", org.recoveryKeyId);
            List<Object> recoveryKeys = new ArrayList<>();
            recoveryKeys.add(Json.obj("key-id", ownerMember.recoveryKeyId, "key-value",
                    keyXml(ownerMember.recoveryKeyId, b64(ownerMember.account.key.getPublic().getEncoded()))));
            recoveryKeys.add(Json.obj("key-id", org.recoveryKeyId, "key-value",
                    keyXml(org.recoveryKeyId, b64(org.recoveryKey.getPublic().getEncoded()))));
            answer.put("recovery-keys", recoveryKeys);
        }
        return answer;
    }

    /** RequestKey: records a request to the key's owner; 13 (details code 13) when it cannot be asked for. */
    private Map<String, Object> requestKey(Account account, Map<String, Object> message) {
        FolderKey key = folderKeys.get(need(message, "key-id"));
        if (key == null || memberByIdentity(key.ownerIdentityId) == null && !canRead(account, key)) {
            throw new Fail(ERROR_ACCESS, "The key cannot be requested", Json.obj("code", ERROR_ACCESS));
        }
        if (!canRead(account, key)) {
            key.requested.add(account.email);
        }
        return Json.obj("key-id", key.id);
    }

    /** SendFolderKey: stores a folder key (storage key XML) of one of the account's identities. */
    private Map<String, Object> sendFolderKey(Account account, Map<String, Object> message) {
        String keyId = need(message, "key-id");
        String data = need(message, "key-data");
        String identityId = need(message, "identity-id");
        if (!ownsIdentity(account, identityId)) {
            throw new Fail(ERROR_ACCESS, "Not an identity of this account", null);
        }
        FolderKey key = folderKeys.get(keyId);
        if (key != null && key.owner != account) {
            throw new Fail(ERROR_ACCESS, "The key belongs to another account", null);
        }
        if (key == null) {
            key = new FolderKey();
            key.id = keyId;
            folderKeys.put(keyId, key);
        }
        key.data = data;
        key.label = orEmpty(Json.str(message, "key-label"));
        key.owner = account;
        key.ownerIdentityId = identityId;
        key.folderId = Json.str(message, "folder-id");
        key.folderPath = Json.str(message, "folder-path");
        return Json.obj("key-id", keyId);
    }

    /** RemoveFolderKey: the owner withdraws a folder key. */
    private Map<String, Object> removeFolderKey(Account account, Map<String, Object> message) {
        String keyId = need(message, "key-id");
        FolderKey key = folderKeys.get(keyId);
        if (key != null && key.owner != account) {
            throw new Fail(ERROR_ACCESS, "The key belongs to another account", null);
        }
        folderKeys.remove(keyId);
        return Json.obj("key-id", keyId);
    }

    // ---------------------------------------------------------------- identities and policies

    private Map<String, Object> personalIdentity(Account account) {
        Map<String, Object> identity = Json.obj("id", account.personalIdentityId, "friendly-name", friendlyName(account),
                "account-name", account.email, "name", account.email, "recovery-key-id", account.keyId,
                "recovery-key-label", account.email, "folder-key-protected-data", protectFmk(account, account.fmk));
        if (!account.pin.isEmpty()) {
            identity.put("identity-pin", account.pin);
        }
        return identity;
    }

    private Map<String, Object> corporateIdentity(Member member) {
        return Json.obj("id", member.identityId, "friendly-name", member.org.name,
                "account-name", member.account.email, "name", member.account.email,
                "organization-identity-id", member.org.identityId,
                "recovery-key-id", member.recoveryKeyId, "recovery-key-label", member.org.name,
                "recovery-key-data", keyXml(member.recoveryKeyId, b64(member.account.key.getPublic().getEncoded())),
                "folder-key-protected-data", protectFmk(member.account, member.fmk),
                "offline-timeout-seconds", member.org.offlineTimeoutSeconds);
    }

    /** The organization's own identity: its recovery key, with no account name (a public key). */
    private static Map<String, Object> organizationIdentity(Organization org) {
        return Json.obj("id", org.identityId, "friendly-name", org.name, "name", org.name,
                "recovery-key-id", org.recoveryKeyId, "recovery-key-label", org.name,
                "recovery-key-data", keyXml(org.recoveryKeyId, b64(org.recoveryKey.getPublic().getEncoded())));
    }

    private static Map<String, Object> policy(Organization org) {
        Map<String, Object> policy = policyBody(org);
        policy.put("version", policyVersion(org));
        return policy;
    }

    private static Map<String, Object> policyBody(Organization org) {
        Map<String, Object> policy = Json.obj("organization-identity-id", org.identityId);
        for (String section : RULE_SECTIONS) {
            List<Object> rules = new ArrayList<>();
            for (Map.Entry<String, Object[]> rule : org.rules.get(section).entrySet()) {
                rules.add(Json.obj(rule.getKey(), Json.obj("value", rule.getValue()[0],
                        "can-override", String.valueOf(rule.getValue()[1]))));
            }
            policy.put(section, rules);
        }
        if (!org.corporateProviders.isEmpty()) {
            List<Object> corporate = new ArrayList<>((List<?>) policy.get("corporate"));
            corporate.add(Json.obj("corporate-providers", org.corporateProviders));
            policy.put("corporate", corporate);
        }
        policy.put("share-options", org.shareOptions);
        policy.put("features", org.features);
        return policy;
    }

    /** The version changes whenever the policy's content does. */
    private static String policyVersion(Organization org) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(Json.write(policyBody(org)).getBytes(StandardCharsets.UTF_8));
            return hex(digest).substring(0, 16);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- state helpers

    private Account createAccount(String email, String password, String name, String firstName, String lastName) {
        String key = email.toLowerCase(Locale.US);
        if (accounts.containsKey(key)) {
            throw new IllegalArgumentException("Account exists: " + email);
        }
        Account account = new Account();
        account.email = key;
        account.password = password;
        account.name = name;
        account.firstName = firstName;
        account.lastName = lastName;
        accounts.put(key, account);
        return account;
    }

    private Account account(String email) {
        Account account = accounts.get(email.toLowerCase(Locale.US));
        if (account == null) {
            throw new IllegalArgumentException("Unknown account: " + email);
        }
        return account;
    }

    private Organization organization(String name) {
        Organization org = organizations.get(name);
        if (org == null) {
            throw new IllegalArgumentException("Unknown organization: " + name);
        }
        return org;
    }

    /** The account's (re-enabled) membership, created when missing. */
    private Member join(Organization org, Account account) {
        Member member = member(org, account);
        if (member == null) {
            member = new Member();
            member.org = org;
            member.account = account;
            members.add(member);
        }
        member.enabled = true;
        return member;
    }

    private Member member(Organization org, Account account) {
        for (Member member : members) {
            if (member.org == org && member.account == account) {
                return member;
            }
        }
        return null;
    }

    private Member memberByIdentity(String identityId) {
        for (Member member : members) {
            if (member.identityId.equals(identityId)) {
                return member;
            }
        }
        return null;
    }

    private List<Member> memberships(Account account, boolean enabledOnly) {
        List<Member> result = new ArrayList<>();
        for (Member member : members) {
            if (member.account == account && (member.enabled || !enabledOnly)) {
                result.add(member);
            }
        }
        return result;
    }

    private boolean ownsIdentity(Account account, String identityId) {
        if (account.personalIdentityId.equals(identityId)) {
            return true;
        }
        Member member = memberByIdentity(identityId);
        return member != null && member.account == account && member.enabled;
    }

    private static Account personalOwner(Account account, String identityId) {
        if (!account.personalIdentityId.equals(identityId)) {
            throw new Fail(ERROR_ACCESS, "Not the personal identity of this account", null);
        }
        return account;
    }

    private static boolean canRead(Account account, FolderKey key) {
        return key.owner == account || key.granted.contains(account.email);
    }

    /** The account password, or the SSO password of an organization the account belongs to. */
    private boolean passwordMatches(Account account, String password) {
        if (password.equals(account.password)) {
            return true;
        }
        SsoUser user = ssoUsers.get(account.email);
        if (user == null) {
            return false;
        }
        for (Member member : memberships(account, true)) {
            if (member.org.ssoDomain != null && password.equals(ssoPassword(user, member.org))) {
                return true;
            }
        }
        return false;
    }

    /** Base64(HmacSHA256(ncckey, "sso\n" + uid + "@" + organization number)), as the app derives it. */
    private static String ssoPassword(SsoUser user, Organization org) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(user.ncckey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return b64(mac.doFinal(("sso\n" + user.uid + "@" + org.number).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The organization whose SSO domain is the address's domain; null when none. */
    private Organization ssoOrganization(String email) {
        String domain = email.substring(email.indexOf('@') + 1).toLowerCase(Locale.US);
        for (Organization org : organizations.values()) {
            if (domain.equals(org.ssoDomain)) {
                return org;
            }
        }
        return null;
    }

    private boolean hasSsoLogin(String email, Organization org) {
        for (SsoToken token : ssoTokens.values()) {
            if (token.signedIn && token.org == org && token.email.equals(email)) {
                return true;
            }
        }
        return false;
    }

    private SsoToken signedInToken(String token, String email) {
        SsoToken ssoToken = ssoTokens.get(token);
        if (ssoToken == null || !ssoToken.signedIn || !ssoToken.email.equals(email)) {
            throw new Fail(ERROR_SSO, "Authorization failed", null);
        }
        return ssoToken;
    }

    private static String friendlyName(Account account) {
        return account.name != null && !account.name.trim().isEmpty() ? account.name : account.email;
    }

    private Device device(Map<String, Object> request) {
        Device device = devices.get(authToken(request));
        if (device == null) {
            throw new Fail(ERROR_TOKEN, "Invalid auth token", null);
        }
        return device;
    }

    private static String authToken(Map<String, Object> request) {
        return orEmpty(Json.str(Json.map(request.get("auth-info")), "authtoken"));
    }

    private static String need(Map<String, Object> map, String field) {
        String value = Json.str(map, field);
        if (value == null) {
            throw new Fail(ERROR_REQUEST, "missing field: " + field, null);
        }
        return value;
    }

    /** Keeps a received file under filesDir; returns it. */
    private File keep(String name, byte[] data) {
        filesDir.mkdirs();
        File file = new File(filesDir, (receivedFiles.size() + 1) + "-" + new File(name).getName());
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(data);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        receivedFiles.add(file.getPath());
        return file;
    }

    // ---------------------------------------------------------------- crypto and formats

    /** Base64 of RSA-OAEP (SHA-1) under the account public key of <fmk><kid>..</kid><kv>..</kv></fmk>. */
    private static String protectFmk(Account account, Fmk fmk) {
        try {
            Cipher cipher = Cipher.getInstance(RSA_OAEP);
            cipher.init(Cipher.ENCRYPT_MODE, account.key.getPublic());
            String xml = "<fmk><kid>" + fmk.id + "</kid><kv><![CDATA[" + fmk.value + "]]></kv></fmk>";
            return b64(cipher.doFinal(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String keyXml(String id, String value) {
        return "<key><kid>" + id + "</kid><kv><![CDATA[" + value + "]]></kv></key>";
    }

    private static KeyPair newKeyPair() {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048, RANDOM);
            return generator.generateKeyPair();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }

    private static byte[] randomBytes(int n) {
        byte[] bytes = new byte[n];
        RANDOM.nextBytes(bytes);
        return bytes;
    }

    private static String b64(byte[] bytes) {
        return Base64.getEncoder().encodeToString(bytes);
    }

    private static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    // ---------------------------------------------------------------- form and multipart bodies

    private static Map<String, String> query(String raw) {
        Map<String, String> result = new HashMap<>();
        if (raw == null) {
            return result;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    static final class Part {
        String filename;
        byte[] data;

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, Part> multipart(Headers headers, byte[] body) {
        String contentType = headers.getFirst("Content-Type");
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) {
            throw new Fail(ERROR_REQUEST, "The body is not multipart/form-data", null);
        }
        String boundary = contentType.substring(at + 9).split(";")[0].replace("\"", "").trim();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, Part> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headerStart = start + delimiter.length;
            if (headerStart + 1 < body.length && body[headerStart] == '-' && body[headerStart + 1] == '-') {
                break;
            }
            int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headerStart);
            int next = indexOf(body, delimiter, headerStart);
            if (headerEnd < 0 || next < 0) {
                break;
            }
            String partHeaders = new String(body, headerStart, headerEnd - headerStart, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // the CRLF before the delimiter
            Part part = new Part();
            part.data = java.util.Arrays.copyOfRange(body, headerEnd + 4, Math.max(headerEnd + 4, dataEnd));
            part.filename = headerParam(partHeaders, "filename");
            String name = headerParam(partHeaders, "name");
            if (name != null) {
                parts.put(name, part);
            }
            start = next;
        }
        return parts;
    }

    private static String headerParam(String headers, String param) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("[;\\s]" + param + "=\"([^\"]*)\"").matcher(headers);
        return m.find() ? m.group(1) : null;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
