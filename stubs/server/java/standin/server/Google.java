// Part of the server stand-in (see Server.java): Google sign-in and the Drive v3 REST API, as the
// app's GoogleDriveCloudProvider and AppAuth reach them.
// - accounts.google.com/o/oauth2/auth: the consent page AppAuth opens in the browser; its form signs
//   in with login and password and redirects to redirect_uri?code=...&state=... (a code bound to
//   the client, the redirect URI and the PKCE challenge). A client id the stand-in does not know
//   gets an error page.
// - accounts.google.com/o/oauth2/token (also oauth2.googleapis.com/token): authorization_code
//   (client secret and PKCE verifier checked) and refresh_token grants; o/oauth2/revoke.
// - www.googleapis.com/drive/v3: about, files (get, list with the q forms below, create, update
//   with add/removeParents, copy, delete, alt=media download with Range, export refused for
//   stored files), drives (shared drives), and /upload/drive/v3/files (multipart and media).
// One tree per account (CloudTree, provider "google"): its root is My Drive (alias "root"); shared
// drives are folders without a parent in the same tree, seeded with Server.addGoogleSharedDrive.
// q understands clauses joined by "and": 'id' in parents, name = / contains 'text',
// mimeType = / != 'type', trashed = false|true.
package standin.server;

import com.sun.net.httpserver.Headers;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's Google sign-in and Drive requests from an in-memory CloudTree per account.
 * handle sends the OAuth paths to authorize, token and revoke. For any Drive path it first turns
 * the bearer token into a tree, then dispatches to drive or upload while holding that tree's lock.
 * authorize shows a consent form on GET and, on a POSTed correct password, stores the PKCE
 * challenge under the issued code; token removes that entry on the exchange and checks it once.
 * Drive resources are CloudTree nodes rendered by resource, and file resolves ids, hiding
 * shared-drive items unless the request sets supportsAllDrives.
 */
final class Google implements Server.Api {

    static final String PROVIDER = "google";
    /** OAuth clients the stand-in knows (as in the app's CloudProviderFactory.setConfig): id -> secret. */
    private static final Map<String, String> CLIENTS = Map.of("vallavio-google", "vallavio-google-secret");
    private static final String FOLDER = "application/vnd.google-apps.folder";
    private static final String ROOT_ID = "0AMyDrive";

    /** Authorization code -> PKCE challenge ("method challenge"), for the token exchange. */
    private static final Map<String, String> CHALLENGES = new ConcurrentHashMap<>();

    static void register() {
        CloudTree.SHAPES.put(PROVIDER, new String[] {"1g", ROOT_ID});
        Google api = new Google();
        Server.APIS.put("accounts.google.com", api);
        Server.APIS.put("oauth2.googleapis.com", api);
        Server.APIS.put("www.googleapis.com", api);
    }

    /** Seeds: admin("google.addSharedDrive", login, name) -> the drive's id. */
    static Object admin(String operation, Object[] args) {
        if (!"google.addSharedDrive".equals(operation)) {
            throw new IllegalArgumentException("unknown seed operation " + operation);
        }
        CloudTree tree = CloudTree.account(PROVIDER, (String) args[0]);
        synchronized (tree) {
            return tree.mkdir(null, (String) args[1]).id;
        }
    }

    @Override
    public Server.Reply handle(String method, URI uri, Headers headers, byte[] body) {
        String path = uri.getPath();
        Map<String, String> query = CloudTree.params(uri.getRawQuery());
        String text = new String(body, StandardCharsets.UTF_8);
        switch (path) {
            case "/o/oauth2/auth":
                return authorize(method, "POST".equals(method) ? CloudTree.params(text) : query);
            case "/o/oauth2/token":
            case "/token":
                return token(CloudTree.params(text));
            case "/o/oauth2/revoke":
            case "/revoke": {
                Map<String, String> form = "POST".equals(method) ? CloudTree.params(text) : query;
                return CloudTree.revoke(PROVIDER, form.get("token")) ? Server.Reply.json(200, Json.obj())
                        : Server.Reply.json(400, Json.obj("error", "invalid_token", "error_description", "Token expired or revoked"));
            }
            default:
                break;
        }
        boolean upload = path.startsWith("/upload/drive/v3/");
        if (!upload && !path.startsWith("/drive/v3/")) {
            return error(404, "notFound", "Not Found");
        }
        CloudTree tree = CloudTree.byAccessToken(PROVIDER, CloudTree.bearer(headers));
        if (tree == null) {
            return error(401, "authError", "Invalid Credentials");
        }
        String[] parts = path.substring(upload ? "/upload/drive/v3/".length() : "/drive/v3/".length()).split("/");
        synchronized (tree) {
            if (upload) {
                return upload(tree, method, parts, query, headers.getFirst("Content-Type"), body);
            }
            return drive(tree, method, parts, query, headers.getFirst("Range"), text);
        }
    }

    // ---------------------------------------------------------------- OAuth

    private static Server.Reply authorize(String method, Map<String, String> form) {
        String clientId = form.get("client_id");
        String redirect = form.get("redirect_uri");
        if (clientId == null || !CLIENTS.containsKey(clientId) || redirect == null || !"code".equals(form.get("response_type"))) {
            return Server.Reply.html(400, "<html><body><p>Error 401: invalid_client</p><p>The OAuth client was not found.</p></body></html>");
        }
        if (!"POST".equals(method)) {
            return Server.Reply.html(200, consentPage(form, null));
        }
        CloudTree tree = CloudTree.signIn(PROVIDER, form.get("login"), String.valueOf(form.get("password")));
        if (tree == null) {
            return Server.Reply.html(200, consentPage(form, "Wrong password. Try again."));
        }
        String code = CloudTree.issueCode(tree, clientId, redirect);
        if (form.get("code_challenge") != null) {
            CHALLENGES.put(code, form.getOrDefault("code_challenge_method", "plain") + " " + form.get("code_challenge"));
        }
        String location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + CloudTree.encode(code)
                + (form.get("state") != null ? "&state=" + CloudTree.encode(form.get("state")) : "")
                + (form.get("scope") != null ? "&scope=" + CloudTree.encode(form.get("scope")) : "");
        return Server.Reply.html(302, "").header("Location", location);
    }

    private static String consentPage(Map<String, String> form, String error) {
        StringBuilder sb = new StringBuilder("<html><head><title>Sign in - Google Accounts</title></head><body>");
        if (error != null) {
            sb.append("<p class=\"error\">").append(CloudTree.html(error)).append("</p>");
        }
        sb.append("<p>Sign in to continue to the app, which wants to see and manage your Drive files</p>");
        sb.append("<form method=\"post\" action=\"https://accounts.google.com/o/oauth2/auth\">");
        for (String hidden : new String[] {"client_id", "redirect_uri", "response_type", "scope", "state", "nonce",
                "code_challenge", "code_challenge_method"}) {
            if (form.get(hidden) != null) {
                sb.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"")
                        .append(CloudTree.html(form.get(hidden))).append("\">");
            }
        }
        sb.append("<input type=\"email\" name=\"login\" value=\"").append(CloudTree.html(form.get("login"))).append("\">")
                .append("<input type=\"password\" name=\"password\"><button type=\"submit\">Allow</button></form></body></html>");
        return sb.toString();
    }

    private static Server.Reply token(Map<String, String> form) {
        String clientId = form.get("client_id");
        // The client secret is read only from the form body; an HTTP Basic Authorization header,
        // which Google's token endpoint also accepts, is never seen here because handle does not
        // pass headers to token.
        if (clientId == null || !CLIENTS.containsKey(clientId) || !CLIENTS.get(clientId).equals(form.get("client_secret"))) {
            return Server.Reply.json(401, Json.obj("error", "invalid_client", "error_description", "Unauthorized"));
        }
        CloudTree tree;
        // The granted scope is this fixed string whatever the authorization request asked for, and
        // no id_token is ever returned, unlike Google, which reports the scopes actually granted.
        String scope = "https://www.googleapis.com/auth/drive https://www.googleapis.com/auth/userinfo.profile";
        if ("authorization_code".equals(form.get("grant_type"))) {
            String code = String.valueOf(form.get("code"));
            String challenge = CHALLENGES.remove(code);
            tree = CloudTree.redeemCode(PROVIDER, code, clientId, form.get("redirect_uri"));
            if (tree != null && challenge != null && !challenge.equals(challengeOf(challenge, form.get("code_verifier")))) {
                tree = null;
            }
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            tree = CloudTree.redeemRefreshToken(PROVIDER, form.get("refresh_token"));
        } else {
            return Server.Reply.json(400, Json.obj("error", "unsupported_grant_type", "error_description", "Invalid grant_type"));
        }
        if (tree == null) {
            return Server.Reply.json(400, Json.obj("error", "invalid_grant", "error_description", "Bad Request"));
        }
        String[] tokens = CloudTree.issueTokens(tree);
        return Server.Reply.json(200, Json.obj("access_token", tokens[0], "expires_in", 3599L, "refresh_token", tokens[1],
                "scope", scope, "token_type", "Bearer"));
    }

    /** "method challenge" as the verifier gives it, to compare with the stored one. */
    private static String challengeOf(String stored, String verifier) {
        String method = stored.substring(0, stored.indexOf(' '));
        if (verifier == null) {
            return null;
        }
        if (!"S256".equals(method)) {
            return method + " " + verifier;
        }
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return method + " " + Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------- Drive v3

    private Server.Reply drive(CloudTree tree, String method, String[] parts, Map<String, String> query, String range, String body) {
        String resource = parts[0];
        // Drive v3 rejects about.get without a fields parameter; this stub never reads fields and
        // answers anyway.
        if ("about".equals(resource) && parts.length == 1 && "GET".equals(method)) {
            return Server.Reply.json(200, Json.obj("kind", "drive#about", "user", Json.obj("kind", "drive#user",
                    "displayName", tree.name, "emailAddress", tree.login, "permissionId", tree.accountId, "me", true)));
        }
        if ("drives".equals(resource) && parts.length == 1 && "GET".equals(method)) {
            List<Object> drives = new ArrayList<>();
            for (CloudTree.Node drive : tree.children(null)) {
                if (drive != tree.root) {
                    drives.add(Json.obj("kind", "drive#drive", "id", drive.id, "name", drive.name));
                }
            }
            return page("drives", "drive#driveList", drives, query);
        }
        if (!"files".equals(resource)) {
            return error(404, "notFound", "Not Found");
        }
        boolean allDrives = "true".equals(query.get("supportsAllDrives"));
        if (parts.length == 1) {
            if ("GET".equals(method)) {
                return list(tree, query);
            }
            if ("POST".equals(method)) {
                return create(tree, Json.map(parseJson(body)), allDrives);
            }
            return error(405, "methodNotAllowed", "Method not allowed");
        }
        CloudTree.Node node = file(tree, parts[1], allDrives);
        if (node == null) {
            return error(404, "notFound", "File not found: " + parts[1] + ".");
        }
        if (parts.length == 3 && "copy".equals(parts[2]) && "POST".equals(method)) {
            return copy(tree, node, Json.map(parseJson(body)), allDrives);
        }
        if (parts.length == 3 && "export".equals(parts[2]) && "GET".equals(method)) {
            return error(403, "fileNotExportable", "Export only supports Docs Editors files.");
        }
        if (parts.length != 2) {
            return error(404, "notFound", "Not Found");
        }
        switch (method) {
            case "GET":
                if ("media".equals(query.get("alt"))) {
                    if (node.folder) {
                        return error(403, "fileNotDownloadable", "Only files with binary content can be downloaded.");
                    }
                    return CloudTree.content(node.content(), range);
                }
                return Server.Reply.json(200, resource(tree, node));
            case "DELETE":
                if (node.parent == null) {
                    return error(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
                }
                tree.delete(node);
                return new Server.Reply(204, "application/json", new byte[0]);
            case "PATCH":
                return update(tree, node, Json.map(parseJson(body)), query, allDrives);
            default:
                return error(405, "methodNotAllowed", "Method not allowed");
        }
    }

    private Server.Reply list(CloudTree tree, Map<String, String> query) {
        boolean allDrives = "true".equals(query.get("includeItemsFromAllDrives")) && "true".equals(query.get("supportsAllDrives"));
        String q = query.getOrDefault("q", "");
        List<String[]> clauses = new ArrayList<>();
        // Only these clause forms are accepted. A q using or, not, parentheses or any other field
        // such as modifiedTime or fullText gets 400 invalid here, though Drive accepts them.
        Pattern clause = Pattern.compile("\\s*(?:'((?:[^'\\\\]|\\\\.)*)' in parents|(name|mimeType) (=|!=|contains) '((?:[^'\\\\]|\\\\.)*)'|trashed = (true|false))\\s*");
        for (String part : q.isEmpty() ? new String[0] : q.split("\\s+and\\s+")) {
            Matcher m = clause.matcher(part);
            if (!m.matches()) {
                return error(400, "invalid", "Invalid Value", "q");
            }
            clauses.add(new String[] {m.group(1) != null ? "parent" : m.group(5) != null ? "trashed" : m.group(2),
                    m.group(3), unquote(m.group(1) != null ? m.group(1) : m.group(4) != null ? m.group(4) : m.group(5))});
        }
        List<Object> files = new ArrayList<>();
        List<CloudTree.Node> candidates = new ArrayList<>();
        for (CloudTree.Node top : tree.children(null)) {
            if (top == tree.root || allDrives) {
                collect(tree, top, candidates);
            }
        }
        for (CloudTree.Node node : candidates) {
            if (matches(tree, node, clauses, allDrives)) {
                files.add(resource(tree, node));
            }
        }
        return page("files", "drive#fileList", files, query);
    }

    private static void collect(CloudTree tree, CloudTree.Node folder, List<CloudTree.Node> into) {
        for (CloudTree.Node child : tree.children(folder)) {
            into.add(child);
            if (child.folder) {
                collect(tree, child, into);
            }
        }
    }

    private static boolean matches(CloudTree tree, CloudTree.Node node, List<String[]> clauses, boolean allDrives) {
        for (String[] c : clauses) {
            String value = c[2];
            switch (c[0]) {
                case "parent": {
                    CloudTree.Node parent = file(tree, value, allDrives);
                    if (parent == null || node.parent != parent) {
                        return false;
                    }
                    break;
                }
                case "trashed":
                    if (!"false".equals(value)) {
                        return false;   // nothing is kept in the trash
                    }
                    break;
                case "name":
                case "mimeType": {
                    String actual = "name".equals(c[0]) ? node.name : mimeType(node);
                    boolean hit = "contains".equals(c[1]) ? actual.toLowerCase(Locale.ROOT).contains(value.toLowerCase(Locale.ROOT))
                            : actual.equals(value);
                    if (hit == "!=".equals(c[1])) {
                        return false;
                    }
                    break;
                }
                default:
                    return false;
            }
        }
        return true;
    }

    private Server.Reply create(CloudTree tree, Map<String, Object> metadata, boolean allDrives) {
        if (metadata == null || Json.str(metadata, "name") == null) {
            return error(400, "required", "Required parameter: name");
        }
        CloudTree.Node parent = parentOf(tree, metadata, allDrives);
        if (parent == null || !parent.folder) {
            return error(404, "notFound", "File not found: " + firstParent(metadata) + ".");
        }
        String name = Json.str(metadata, "name");
        // The metadata's mimeType matters here only for the folder type. A file's type is always
        // derived from its name by mimeType, and other metadata fields are ignored, whereas Drive
        // keeps a mimeType the client sets.
        CloudTree.Node node = FOLDER.equals(Json.str(metadata, "mimeType")) ? tree.mkdir(parent, name)
                : tree.putFile(parent, name, new byte[0]);
        return Server.Reply.json(200, resource(tree, node));
    }

    private Server.Reply update(CloudTree tree, CloudTree.Node node, Map<String, Object> metadata, Map<String, String> query, boolean allDrives) {
        CloudTree.Node parent = node.parent;
        // addParents is taken as a single id, where Drive accepts a comma-separated list.
        // removeParents is never read, since a node has exactly one parent and a move replaces it.
        String add = query.get("addParents");
        if (add != null && !add.isEmpty()) {
            parent = file(tree, add, allDrives);
            if (parent == null || !parent.folder) {
                return error(404, "notFound", "File not found: " + add + ".");
            }
            for (CloudTree.Node up = parent; up != null; up = up.parent) {
                if (up == node) {
                    return error(403, "cannotAddParent", "A folder cannot be moved into itself or its children.");
                }
            }
        }
        String name = metadata != null && Json.str(metadata, "name") != null ? Json.str(metadata, "name") : node.name;
        if (parent != node.parent || !name.equals(node.name)) {
            if (node.parent == null) {
                return error(403, "insufficientFilePermissions", "The user does not have sufficient permissions for this file.");
            }
            tree.move(node, parent, name);
        }
        return Server.Reply.json(200, resource(tree, node));
    }

    private Server.Reply copy(CloudTree tree, CloudTree.Node node, Map<String, Object> metadata, boolean allDrives) {
        if (node.folder) {
            return error(403, "cannotCopyFile", "This file cannot be copied by the user.");
        }
        CloudTree.Node parent = metadata != null && firstParent(metadata) != null ? parentOf(tree, metadata, allDrives) : node.parent;
        if (parent == null || !parent.folder) {
            return error(404, "notFound", "File not found: " + firstParent(metadata) + ".");
        }
        String name = metadata != null && Json.str(metadata, "name") != null ? Json.str(metadata, "name") : "Copy of " + node.name;
        return Server.Reply.json(200, resource(tree, tree.copy(node, parent, name)));
    }

    /** POST files?uploadType=multipart (metadata and content) and PATCH files/{id}?uploadType=media. */
    private Server.Reply upload(CloudTree tree, String method, String[] parts, Map<String, String> query, String contentType, byte[] body) {
        boolean allDrives = "true".equals(query.get("supportsAllDrives"));
        if ("PATCH".equals(method) && parts.length == 2 && "media".equals(query.get("uploadType"))) {
            CloudTree.Node node = file(tree, parts[1], allDrives);
            if (node == null || node.folder) {
                return error(404, "notFound", "File not found: " + parts[1] + ".");
            }
            tree.addRevision(node, body);
            return Server.Reply.json(200, resource(tree, node));
        }
        // Only multipart creation and media updates exist here; uploadType=resumable, which Drive
        // supports, gets 400 badRequest.
        if (!"POST".equals(method) || parts.length != 1 || !"multipart".equals(query.get("uploadType"))) {
            return error(400, "badRequest", "Unsupported upload");
        }
        List<byte[]> sections = related(contentType, body);
        if (sections.size() != 2) {
            return error(400, "badContent", "Multipart body must have a metadata part and a media part");
        }
        Map<String, Object> metadata = Json.map(parseJson(new String(sections.get(0), StandardCharsets.UTF_8)));
        CloudTree.Node parent = parentOf(tree, metadata, allDrives);
        if (metadata == null || Json.str(metadata, "name") == null || parent == null || !parent.folder) {
            return error(404, "notFound", "File not found: " + firstParent(metadata) + ".");
        }
        return Server.Reply.json(200, resource(tree, tree.putFile(parent, Json.str(metadata, "name"), sections.get(1))));
    }

    /** The contents of the parts of a multipart/related body (headers dropped). */
    private static List<byte[]> related(String contentType, byte[] body) {
        List<byte[]> sections = new ArrayList<>();
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!b.find()) {
            return sections;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(Pattern.quote("--" + b.group(1)))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || part.startsWith("--")) {
                continue;
            }
            String data = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            sections.add(data.getBytes(StandardCharsets.ISO_8859_1));
        }
        return sections;
    }

    // ---------------------------------------------------------------- helpers

    /** A node by id ("root" is My Drive); items of shared drives only when the caller supports them. */
    private static CloudTree.Node file(CloudTree tree, String id, boolean allDrives) {
        CloudTree.Node node = "root".equals(id) ? tree.root : tree.get(id);
        if (node == null || allDrives) {
            return node;
        }
        CloudTree.Node top = node;
        while (top.parent != null) {
            top = top.parent;
        }
        return top == tree.root ? node : null;
    }

    private static String firstParent(Map<String, Object> metadata) {
        Object parents = metadata == null ? null : metadata.get("parents");
        return parents instanceof List && !((List<?>) parents).isEmpty() ? String.valueOf(((List<?>) parents).get(0)) : null;
    }

    /** The first of the metadata's parents, My Drive when none is given. */
    private static CloudTree.Node parentOf(CloudTree tree, Map<String, Object> metadata, boolean allDrives) {
        String parent = firstParent(metadata);
        return parent == null ? tree.root : file(tree, parent, allDrives);
    }

    /**
     * Every field is always filled in and the fields query parameter is never read, whereas Drive
     * v3 returns only kind, id, name and mimeType unless fields asks for more.
     */
    private static Map<String, Object> resource(CloudTree tree, CloudTree.Node node) {
        Map<String, Object> json = Json.obj("kind", "drive#file", "id", node.id,
                "name", node == tree.root ? "My Drive" : node.name, "mimeType", mimeType(node));
        if (node.parent != null) {
            json.put("parents", List.of(node.parent.id));
        }
        CloudTree.Node top = node;
        while (top.parent != null) {
            top = top.parent;
        }
        if (top != tree.root) {
            json.put("driveId", top.id);
        }
        json.put("modifiedTime", java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                .format(java.time.Instant.ofEpochMilli(node.modified).atOffset(java.time.ZoneOffset.UTC)));
        json.put("shared", top != tree.root);
        if (!node.folder) {
            json.put("size", String.valueOf(node.content().length));
            json.put("md5Checksum", md5(node.content()));
        }
        return json;
    }

    /** Folders are Drive folders; files get the type their name's extension tells. */
    private static String mimeType(CloudTree.Node node) {
        if (node.folder) {
            return FOLDER;
        }
        String name = node.name.toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "txt": return "text/plain";
            case "htm": case "html": return "text/html";
            case "xml": case "ncc": return "text/xml";
            case "pdf": return "application/pdf";
            case "jpg": case "jpeg": return "image/jpeg";
            case "png": return "image/png";
            case "zip": return "application/zip";
            default: return "application/octet-stream";
        }
    }

    private static String md5(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : MessageDigest.getInstance("MD5").digest(content)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** One page of a list (pageSize, pageToken = the offset). */
    private static Server.Reply page(String key, String kind, List<Object> items, Map<String, String> query) {
        int size = 100;
        int from = 0;
        try {
            size = Math.max(1, Math.min(1000, Integer.parseInt(query.getOrDefault("pageSize", "100"))));
            String token = query.get("pageToken");
            from = token == null || token.isEmpty() ? 0 : Integer.parseInt(token);
        } catch (NumberFormatException e) {
            return error(400, "invalid", "Invalid Value", "pageToken");
        }
        int to = Math.min(items.size(), from + size);
        Map<String, Object> json = Json.obj("kind", kind);
        if (to < items.size()) {
            json.put("nextPageToken", String.valueOf(to));
        }
        json.put(key, new ArrayList<>(items.subList(Math.min(from, to), to)));
        return Server.Reply.json(200, json);
    }

    private static String unquote(String s) {
        return s == null ? null : s.replace("\\'", "'").replace("\\\\", "\\");
    }

    private static Object parseJson(String text) {
        try {
            return text == null || text.isEmpty() ? null : Json.parse(text);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    private static Server.Reply error(int code, String reason, String message) {
        return error(code, reason, message, null);
    }

    private static Server.Reply error(int code, String reason, String message, String location) {
        Map<String, Object> detail = Json.obj("domain", "global", "reason", reason, "message", message);
        if (location != null) {
            detail.put("locationType", "parameter");
            detail.put("location", location);
        }
        return Server.Reply.json(code, Json.obj("error", Json.obj("errors", List.of(detail), "code", (long) code, "message", message)));
    }
}
