// Stand-in for the app's company server (https://www.vaultsync.example/, the app's own back end
// for accounts, devices, identities, keys, policies, PINs, SSO and log uploads), which is not
// reachable from here. A JDK HttpsServer on 127.0.0.1:443 with the stand-in certificate
// (stubs/server/server.p12); the JVM reaches it for the real host names through the settings in
// /work/shared/notes/tls-stand-in.md. Every answer comes from the state kept in State, built from
// what the app sends and from the seed helpers below.
//
// Started once per JVM: ensureStarted() keeps the running server in System.getProperties(), so
// Robolectric's several class loaders share one server. The seed helpers reach that server's state
// through a JDK-typed function kept there too, so they work from any class loader; they take and
// return only JDK types.
package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.function.BiFunction;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Server {

    /** System property (object) holding the running HttpsServer. */
    static final String SERVER_KEY = "standin.server";
    /** System property (object) holding the running server's seed function (operation, arguments). */
    static final String ADMIN_KEY = "standin.server.admin";

    static final String STORE_PASSWORD = "standin";

    private Server() {
    }

    /** Runs the stand-in alone until the process is stopped. */
    public static void main(String[] args) throws InterruptedException {
        ensureStarted();
        System.out.println("Company server stand-in listening on https://" + System.getProperty("standin.server.address", "127.0.0.1") + ":443/");
        Thread.currentThread().join();
    }

    /**
     * Starts the server unless one already runs in this JVM. The key store is
     * -Dstandin.server.keystore, else stubs/server/server.p12 under the working directory;
     * received files go to -Dstandin.server.files, else standin-server-files in the temp folder.
     */
    public static void ensureStarted() {
        Properties properties = System.getProperties();
        synchronized (properties) {
            if (properties.get(SERVER_KEY) != null) {
                return;
            }
            String keyStore = System.getProperty("standin.server.keystore", "stubs/server/server.p12");
            File files = new File(System.getProperty("standin.server.files",
                    new File(System.getProperty("java.io.tmpdir"), "standin-server-files").getPath()));
            State state = new State(files);
            HttpsServer server;
            try {
                server = HttpsServer.create(new InetSocketAddress(System.getProperty("standin.server.address", "127.0.0.1"), 443), 50);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext(keyStore)));
            } catch (IOException | GeneralSecurityException e) {
                throw new IllegalStateException("Cannot start the server stand-in", e);
            }
            // cloud API stand-ins register their host names here
            Box.register();
            OneDrive.register();
            Dropbox.register();
            Google.register();
            server.createContext("/", exchange -> serve(state, exchange));
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread thread = new Thread(r, "standin-server");
                thread.setDaemon(true);
                return thread;
            }));
            server.start();
            BiFunction<String, Object[], Object> admin = (operation, args) -> operation.startsWith("cloud.")
                    ? CloudTree.admin(operation, args)
                    : operation.startsWith("google.") ? Google.admin(operation, args) : state.admin(operation, args);
            properties.put(ADMIN_KEY, admin);
            properties.put(SERVER_KEY, server);
        }
    }

    // ---------------------------------------------------------------- seed helpers

    /** A new active account; returns its personal identity id. */
    public static String addAccount(String email, String password) {
        return (String) admin("addAccount", email, password);
    }

    /**
     * A new organization; ssoDomain (may be null) makes e-mail addresses of that domain sign in
     * through SSO. Returns the organization identity id.
     */
    public static String addOrganization(String name, String ssoDomain) {
        return (String) admin("addOrganization", name, ssoDomain);
    }

    /**
     * Sets an organization setting: "allow-only-sso" ("true"/"false"), "sso-provider"
     * ("microsoft", "google" or "") or "offline-timeout-seconds".
     */
    public static void setOrganization(String organization, String setting, String value) {
        admin("setOrganization", organization, setting, value);
    }

    /**
     * Sets a policy rule of the organization: section "folder", "default-share-settings" or
     * "corporate" (e.g. "enforce-pin-mobile", "use-corporate-identity-as-default"), or section
     * "features" (value "true"/"false"). Returns the new policy version.
     */
    public static String setPolicyRule(String organization, String section, String rule, String value,
                                       boolean canOverride) {
        return (String) admin("setPolicyRule", organization, section, rule, value, canOverride);
    }

    /**
     * Adds a rule for the company's own cloud accounts (the corporate section's corporate-providers):
     * accounts of that provider type ("dropbox", ...) and company (team) name get the override rule.
     */
    public static String addCorporateProvider(String organization, String providerType, String companyName,
                                              String rule, String value, boolean canOverride) {
        return (String) admin("addCorporateProvider", organization, providerType, companyName, rule, value, canOverride);
    }

    /** Adds a share option (the policy's share-options) with the given id, name and description. */
    public static String addShareOption(String organization, int id, String name, String description) {
        return (String) admin("addShareOption", organization, id, name, description);
    }

    /** Makes the account a member of the organization; returns its corporate identity id. */
    public static String addMember(String organization, String email) {
        return (String) admin("addMember", organization, email);
    }

    /** Disables the account's corporate identity in the organization; returns that identity id. */
    public static String removeMember(String organization, String email) {
        return (String) admin("removeMember", organization, email);
    }

    /** Removes the account's devices (as its owner does in the web portal): their auth tokens are refused from now on. */
    public static void removeDevices(String email) {
        admin("removeDevices", email);
    }

    /** Drops the push tokens of the account's devices (as when the push service reports them unregistered). */
    public static void forgetPushTokens(String email) {
        admin("forgetPushTokens", email);
    }

    /** Lets the account fetch a folder key that another account sent (GetKey). */
    public static void grantKey(String keyId, String email) {
        admin("grantKey", keyId, email);
    }

    /** The owner turns down the account's request for the folder key (it is dropped; no access is given). */
    public static void refuseKey(String keyId, String email) {
        admin("refuseKey", keyId, email);
    }

    /** The accounts that asked the owner for the folder key (RequestKey), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> keyRequests(String keyId) {
        return (List<String>) admin("keyRequests", keyId);
    }

    /** A cloud-provider token the server holds for the account (device/access-tokens). */
    public static void addAccessToken(String email, String providerSlug, String providerUid, String accessToken) {
        admin("addAccessToken", email, providerSlug, providerUid, accessToken);
    }

    /** Paths of the files received so far (log uploads and audit uploads), oldest first. */
    @SuppressWarnings("unchecked")
    public static List<String> receivedFiles() {
        return (List<String>) admin("receivedFiles");
    }

    /**
     * A cloud storage account ("box", "onedrive", ...) whose login and password its sign-in page
     * accepts; business marks a work account. Returns the account id.
     */
    public static String addCloudAccount(String provider, String login, String password, String name, boolean business) {
        return (String) admin("cloud.addAccount", provider, login, password, name, business);
    }

    /** Puts a file at a slash-separated path of the account's tree (folders made as needed); returns its id. */
    public static String addCloudFile(String provider, String login, String path, byte[] content) {
        return (String) admin("cloud.addFile", provider, login, path, content);
    }

    /** Makes the folders of a slash-separated path in the account's tree; returns the last one's id. */
    public static String addCloudFolder(String provider, String login, String path) {
        return (String) admin("cloud.addFolder", provider, login, path);
    }

    /** A shared drive (Google Team Drive) the Google account ("google" cloud account) is a member of; returns its id. */
    public static String addGoogleSharedDrive(String login, String name) {
        return (String) admin("google.addSharedDrive", login, name);
    }

    /** The content of the file at that path of the account's tree, or null when there is none. */
    public static byte[] cloudContent(String provider, String login, String path) {
        return (byte[]) admin("cloud.content", provider, login, path);
    }

    /** Shares the folder at that path of the account's tree with collaborators (as its owner does on the provider's site). */
    public static void shareCloudFolder(String provider, String login, String path) {
        admin("cloud.share", provider, login, path);
    }

    /** Removes the file or folder at that path of the account's tree (as another device does); false when there is none. */
    public static boolean removeCloudItem(String provider, String login, String path) {
        return (Boolean) admin("cloud.remove", provider, login, path);
    }

    /** Links the cloud account to the company account on the web portal (as its owner does there); returns the mount id. */
    public static String linkOnPortal(String email, String provider, String login) {
        return (String) admin("portal.link", email, provider, login);
    }

    /**
     * Makes a folder of a cloud account linked on the portal available offline, or no longer
     * (as the web portal does); returns the folder's push topic.
     */
    public static String setOfflineFolder(String email, String provider, String login, String path, boolean offline) {
        return (String) admin("portal.setOffline", email, provider, login, path, offline);
    }

    /**
     * A new version of an offline folder (as the web portal makes on a change); returns the push
     * tokens of the devices subscribed to its topic, which the push service then messages.
     */
    @SuppressWarnings("unchecked")
    public static List<String> bumpFolderVersion(String email, String provider, String login, String path) {
        return (List<String>) admin("portal.bumpVersion", email, provider, login, path);
    }

    /**
     * A trusted share the owner made and sent to the recipients (comma-separated), of files given
     * as slash-separated path and text pairs; canDownload is its can_download option. Returns its id.
     */
    public static String addShare(String owner, String name, String recipients, boolean canDownload, String... pathsAndTexts) {
        Object[] args = new Object[4 + pathsAndTexts.length];
        args[0] = owner;
        args[1] = name;
        args[2] = recipients;
        args[3] = canDownload;
        System.arraycopy(pathsAndTexts, 0, args, 4, pathsAndTexts.length);
        return (String) admin("shares.add", args);
    }

    /** The expiry of the owner's share of that name passes (as time does). */
    public static void expireShare(String owner, String name) {
        admin("shares.expire", owner, name);
    }

    /** The recipients of the owner's share of that name, as the server holds them. */
    @SuppressWarnings("unchecked")
    public static List<String> shareRecipients(String owner, String name) {
        return (List<String>) admin("shares.recipients", owner, name);
    }

    /** The names of the files of the owner's share of that name, once it is sent (none before). */
    @SuppressWarnings("unchecked")
    public static List<String> shareFiles(String owner, String name) {
        return (List<String>) admin("shares.files", owner, name);
    }

    /** An option of the owner's share of that name (e.g. "pin"), as the server holds it. */
    public static Object shareOption(String owner, String name, String option) {
        return admin("shares.option", owner, name, option);
    }

    @SuppressWarnings("unchecked")
    private static Object admin(String operation, Object... args) {
        ensureStarted();
        return ((BiFunction<String, Object[], Object>) System.getProperties().get(ADMIN_KEY)).apply(operation, args);
    }

    // ---------------------------------------------------------------- HTTP

    /** One answer: status, content type and body. */
    static final class Reply {
        final int status;
        final String contentType;
        final byte[] body;
        /** Extra response headers (Location, Content-Range, ...). */
        final java.util.Map<String, String> headers = new java.util.LinkedHashMap<>();

        Reply(int status, String contentType, byte[] body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        Reply header(String name, String value) {
            headers.put(name, value);
            return this;
        }

        static Reply json(int status, Object value) {
            return new Reply(status, "application/json", Json.write(value).getBytes(StandardCharsets.UTF_8));
        }

        static Reply html(int status, String html) {
            return new Reply(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A cloud API stand-in, answering for the host names it is registered under in APIS. */
    interface Api {
        Reply handle(String method, java.net.URI uri, com.sun.net.httpserver.Headers headers, byte[] body);
    }

    /** Host name -> the stand-in answering for it; hosts not listed are the company server's. */
    static final java.util.Map<String, Api> APIS = new java.util.concurrent.ConcurrentHashMap<>();

    private static void serve(State state, HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = readAll(exchange.getRequestBody());
            String host = String.valueOf(exchange.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            Api api = APIS.get(host);
            reply = api != null
                    ? api.handle(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(), body)
                    : state.handle(exchange.getRequestMethod(), exchange.getRequestURI(), exchange.getRequestHeaders(), body);
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.json(500, Json.obj("error-code", 500, "error-message", String.valueOf(e)));
        }
        exchange.getResponseHeaders().set("Content-Type", reply.contentType);
        reply.headers.forEach(exchange.getResponseHeaders()::set);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private static SSLContext sslContext(String keyStorePath) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keyStore.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
        kmf.init(keyStore, STORE_PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS", "SunJSSE");
        context.init(kmf.getKeyManagers(), null, null);
        return context;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
