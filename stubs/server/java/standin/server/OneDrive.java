// Part of the server stand-in (see Server.java): Microsoft sign-in and the OneDrive part of
// Microsoft Graph for the calls the app makes, answered from the account's CloudTree.
// Hosts: onedrive.live.com (/picker/accountchooser: a page asking for the e-mail address, whose
// form redirects to the "ru" address with account_type MSA (personal) or AAD (work, a business
// account) and user_email), login.microsoftonline.com and login.live.com (/common/oauth2/v2.0/:
// the authorize page, a login form redirecting to redirect_uri with a code, and the token
// endpoint for the authorization_code and refresh_token grants), graph.microsoft.com (/v1.0/me/
// drive and drive/items: items by id or "root", ":/path" addressing, children with $skiptoken
// paging, search, create folder, delete, PATCH rename/move, simple PUT upload, content with
// ranges, async copy answered 202 with a Location monitor (/monitor/{id}; done, a personal account's
// redirects (303) to the new item, a work account's answers its resourceId), upload sessions
// (/upload/{id}: fragments with Content-Range; a work account's upload URL carries tempauth)).
// Errors: {error:{code, message}}; 401 for a missing or unknown bearer token.
package standin.server;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class OneDrive implements Server.Api {

    static final String PROVIDER = "onedrive";
    static final String CLIENT_ID = "vallavio-onedrive";
    private static final String GRAPH = "https://graph.microsoft.com";

    /** An open upload session: the account, the target folder and name, the bytes so far. */
    private static final class Session {
        final CloudTree tree;
        final CloudTree.Node parent;
        final String name;
        final ByteArrayOutputStream received = new ByteArrayOutputStream();

        Session(CloudTree tree, CloudTree.Node parent, String name) {
            this.tree = tree;
            this.parent = parent;
            this.name = name;
        }
    }

    private final Map<String, Session> sessions = new LinkedHashMap<>();
    /** Copy monitors: id -> the new item's id. */
    private final Map<String, String> monitors = new LinkedHashMap<>();
    /** The monitors of personal (MSA) accounts: done, they redirect (303) to the new item. */
    private final java.util.Set<String> personalMonitors = new java.util.HashSet<>();

    private OneDrive() {
    }

    static void register() {
        CloudTree.SHAPES.put(PROVIDER, new String[] {"5A1F0D2C8E!", "5A1F0D2C8E!101"});
        OneDrive oneDrive = new OneDrive();
        for (String host : new String[] {"onedrive.live.com", "login.microsoftonline.com", "login.live.com", "graph.microsoft.com"}) {
            Server.APIS.put(host, oneDrive);
        }
    }

    @Override
    public Server.Reply handle(String method, URI uri, Headers headers, byte[] body) {
        String path = uri.getRawPath();
        Map<String, String> query = CloudTree.params(uri.getRawQuery());
        if (path.startsWith("/picker/accountchooser")) {
            return chooser(path, query);
        }
        if (path.startsWith("/common/oauth2/v2.0/")) {
            Map<String, String> form = "POST".equals(method) ? CloudTree.params(new String(body, StandardCharsets.UTF_8)) : query;
            return oauth(method, path.substring("/common/oauth2/v2.0/".length()), form);
        }
        if (path.startsWith("/monitor/")) {
            String id = path.substring("/monitor/".length()).replaceAll("/+$", "");
            synchronized (this) {
                String resourceId = monitors.get(id);
                if (resourceId != null && personalMonitors.contains(id)) {
                    return new Server.Reply(303, "application/json", new byte[0]).header("Location", GRAPH + "/v1.0/me/drive/items/" + resourceId);
                }
                return resourceId == null ? error(404, "itemNotFound", "The monitor does not exist")
                        : Server.Reply.json(200, Json.obj("operation", "ItemCopy", "status", "completed",
                        "percentageComplete", 100.0, "resourceId", resourceId));
            }
        }
        String decoded = CloudTree.decode(path).replaceAll("^/+", "/");
        if (decoded.startsWith("/upload/")) {
            return fragment(decoded.substring("/upload/".length()).replaceAll("/+$", ""), method, query, headers, body);
        }
        if (!path.startsWith("/v1.0/me/")) {
            return error(404, "itemNotFound", "Not found");
        }
        CloudTree tree = CloudTree.byAccessToken(PROVIDER, CloudTree.bearer(headers));
        if (tree == null) {
            return error(401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
        }
        synchronized (tree) {
            return graph(tree, method, path.substring("/v1.0/me/".length()), query, headers, body);
        }
    }

    // ---------------------------------------------------------------- account chooser and OAuth

    private Server.Reply chooser(String path, Map<String, String> query) {
        String ru = query.get("ru");
        if (ru == null) {
            return Server.Reply.html(400, "<html><body><p>Missing return address</p></body></html>");
        }
        String email = query.get("user_email");
        String error = null;
        if (path.endsWith("/continue")) {
            CloudTree account = CloudTree.account(PROVIDER, email);
            if (account != null) {
                return Server.Reply.html(302, "").header("Location", ru + "?account_type=" + (account.business ? "AAD" : "MSA")
                        + "&user_email=" + CloudTree.encode(email));
            }
            error = "That Microsoft account doesn't exist. Enter a different account.";
        }
        return Server.Reply.html(200, "<html><head><title>Pick an account</title></head><body>"
                + (error == null ? "" : "<p class=\"error\">" + CloudTree.html(error) + "</p>")
                + "<form method=\"get\" action=\"https://onedrive.live.com/picker/accountchooser/continue\">"
                + "<input type=\"hidden\" name=\"ru\" value=\"" + CloudTree.html(ru) + "\">"
                + "<input type=\"email\" name=\"user_email\" value=\"" + CloudTree.html(email) + "\">"
                + "<button type=\"submit\">Next</button></form></body></html>");
    }

    private Server.Reply oauth(String method, String endpoint, Map<String, String> form) {
        if ("authorize".equals(endpoint)) {
            if (!CLIENT_ID.equals(form.get("client_id")) || !"code".equals(form.get("response_type"))
                    || form.get("redirect_uri") == null) {
                return Server.Reply.html(400, "<html><body><p>AADSTS700016: Application with identifier '"
                        + CloudTree.html(form.get("client_id")) + "' was not found.</p></body></html>");
            }
            if (!"POST".equals(method)) {
                return Server.Reply.html(200, loginPage(form, null));
            }
            CloudTree tree = CloudTree.signIn(PROVIDER, form.get("login"), String.valueOf(form.get("password")));
            if (tree == null) {
                return Server.Reply.html(200, loginPage(form, "Your account or password is incorrect."));
            }
            String code = CloudTree.issueCode(tree, CLIENT_ID, form.get("redirect_uri"));
            return Server.Reply.html(302, "").header("Location", form.get("redirect_uri") + "?code=" + CloudTree.encode(code));
        }
        if ("token".equals(endpoint) && "POST".equals(method)) {
            if (!CLIENT_ID.equals(form.get("client_id"))) {
                return Server.Reply.json(400, Json.obj("error", "invalid_client", "error_description", "AADSTS700016: Application not found."));
            }
            CloudTree tree;
            if ("authorization_code".equals(form.get("grant_type"))) {
                tree = CloudTree.redeemCode(PROVIDER, String.valueOf(form.get("code")), CLIENT_ID, form.get("redirect_uri"));
            } else if ("refresh_token".equals(form.get("grant_type"))) {
                tree = CloudTree.redeemRefreshToken(PROVIDER, form.get("refresh_token"));
            } else {
                return Server.Reply.json(400, Json.obj("error", "unsupported_grant_type", "error_description", "AADSTS70003"));
            }
            if (tree == null) {
                return Server.Reply.json(400, Json.obj("error", "invalid_grant", "error_description", "AADSTS70000: The provided grant is invalid or expired."));
            }
            String[] tokens = CloudTree.issueTokens(tree);
            // expires_in is always 3600 here, while the lifetime the Microsoft identity platform
            // gives its access tokens varies.
            return Server.Reply.json(200, Json.obj("token_type", "Bearer", "scope", form.get("scope"), "expires_in", 3600L,
                    "access_token", tokens[0], "refresh_token", tokens[1]));
        }
        return error(404, "itemNotFound", "Not found");
    }

    private static String loginPage(Map<String, String> form, String error) {
        StringBuilder sb = new StringBuilder("<html><head><title>Sign in to your account</title></head><body>");
        if (error != null) {
            sb.append("<p class=\"error\">").append(CloudTree.html(error)).append("</p>");
        }
        sb.append("<form method=\"post\" action=\"https://login.microsoftonline.com/common/oauth2/v2.0/authorize\">");
        for (String hidden : new String[] {"client_id", "scope", "response_type", "response_mode", "redirect_uri"}) {
            if (form.get(hidden) != null) {
                sb.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"")
                        .append(CloudTree.html(form.get(hidden))).append("\">");
            }
        }
        sb.append("<input type=\"email\" name=\"login\" value=\"").append(CloudTree.html(form.get("login_hint") != null
                ? form.get("login_hint") : form.get("login"))).append("\">")
                .append("<input type=\"password\" name=\"password\"><button type=\"submit\">Sign in</button></form></body></html>");
        return sb.toString();
    }

    // ---------------------------------------------------------------- Graph (caller holds the tree's lock)

    private static final Pattern ITEM = Pattern.compile("drive/items/([^/:]+)(?::/(.*?)(?::/(content|createUploadSession)|:)?)?(/children(?:/([^/]+)/content)?|/content|/copy)?");

    private Server.Reply graph(CloudTree tree, String method, String rawPath, Map<String, String> query, Headers headers, byte[] body) {
        if ("drive".equals(rawPath) && "GET".equals(method)) {
            return Server.Reply.json(200, Json.obj("id", tree.accountId, "driveType", tree.business ? "business" : "personal",
                    "owner", Json.obj("user", Json.obj("id", tree.accountId, "displayName", tree.name))));
        }
        String path = CloudTree.decode(rawPath);
        Matcher search = Pattern.compile("drive/(?:root/)?search\\(q='(.*)'\\)").matcher(path);
        if (search.matches() && "GET".equals(method)) {
            List<CloudTree.Node> found = tree.search(search.group(1).replace("''", "'"));
            return list(tree, found, query, "drive/search(q='" + CloudTree.encode(search.group(1)) + "')");
        }
        Matcher m = ITEM.matcher(rawPath);
        if (!m.matches()) {
            return error(400, "invalidRequest", "Invalid request");
        }
        CloudTree.Node base = "root".equals(m.group(1)) ? tree.root : tree.get(CloudTree.decode(m.group(1)));
        String relPath = m.group(2) == null ? null : CloudTree.decode(m.group(2));
        String suffix = m.group(4);
        String action = m.group(3) != null ? m.group(3) : "/content".equals(suffix) ? "content" : null;
        if (base == null) {
            return error(404, "itemNotFound", "Item not found");
        }
        if ("createUploadSession".equals(action) && "POST".equals(method)) {
            String name = relPath.substring(relPath.lastIndexOf('/') + 1);
            CloudTree.Node parent = tree.resolve(base, relPath.substring(0, Math.max(0, relPath.lastIndexOf('/'))));
            if (parent == null || !parent.folder) {
                return error(404, "itemNotFound", "Item not found");
            }
            String id = UUID.randomUUID().toString().replace("-", "");
            synchronized (this) {
                sessions.put(id, new Session(tree, parent, name));
            }
            String url = GRAPH + "/upload/" + id + (tree.business
                    ? "?guid='" + id + "'&path='~tmp'&overwrite=True&rename=False&dc=0&tempauth=" + id : "");
            return Server.Reply.json(200, Json.obj("uploadUrl", url, "expirationDateTime",
                    CloudTree.time(System.currentTimeMillis() + 3600_000L, false), "nextExpectedRanges", List.of("0-")));
        }
        CloudTree.Node node = relPath == null ? base : tree.resolve(base, relPath);
        if (relPath != null && node == null && "DELETE".equals(method)) {
            return error(404, "itemNotFound", "Item not found");
        }
        if (node == null) {
            return error(404, "itemNotFound", "The resource could not be found.");
        }
        String children = suffix != null && suffix.startsWith("/children") ? suffix : null;
        if (children != null && m.group(5) != null && "PUT".equals(method)) {
            String name = CloudTree.decode(m.group(5));
            CloudTree.Node existing = tree.child(node, name);
            if (existing != null && existing.folder) {
                return error(409, "nameAlreadyExists", "A folder with that name already exists");
            }
            return Server.Reply.json(existing == null ? 201 : 200, item(tree, tree.putFile(node, name, body)));
        }
        if (children != null && "GET".equals(method)) {
            if (!node.folder) {
                return error(400, "invalidRequest", "The item is not a folder");
            }
            return list(tree, tree.children(node), query, "drive/items/" + node.id + "/children");
        }
        if (children != null && "POST".equals(method)) {
            Map<String, Object> request = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
            String name = Json.str(request, "name");
            if (name == null || name.isEmpty() || !node.folder) {
                return error(400, "invalidRequest", "Invalid request");
            }
            if (tree.child(node, name) != null) {
                return error(409, "nameAlreadyExists", "An item with the same name already exists under the parent");
            }
            return Server.Reply.json(201, item(tree, tree.mkdir(node, name)));
        }
        if ("content".equals(action) && "GET".equals(method)) {
            if (node.folder) {
                return error(404, "itemNotFound", "The item has no content");
            }
            return CloudTree.content(node.content(), headers.getFirst("Range"));
        }
        if ("/copy".equals(suffix) && "POST".equals(method)) {
            Map<String, Object> request = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
            String parentId = Json.str(Json.map(request.get("parentReference")), "id");
            CloudTree.Node parent = parentId == null ? node.parent : "root".equals(parentId) ? tree.root : tree.get(parentId);
            String name = Json.str(request, "name") != null ? Json.str(request, "name") : node.name;
            if (parent == null || !parent.folder) {
                return error(400, "invalidRequest", "Invalid parent reference");
            }
            if (tree.child(parent, name) != null) {
                return error(409, "nameAlreadyExists", "An item with the same name already exists under the parent");
            }
            String monitor = UUID.randomUUID().toString().replace("-", "");
            // The copy is made before the 202 goes out, so the monitor reports completed from its
            // first poll, whereas a Microsoft Graph copy monitor can first report notStarted or
            // inProgress.
            CloudTree.Node copy = tree.copy(node, parent, name);
            synchronized (this) {
                monitors.put(monitor, copy.id);
                if (!tree.business) {
                    personalMonitors.add(monitor);
                }
            }
            return new Server.Reply(202, "application/json", new byte[0]).header("Location", GRAPH + "/monitor/" + monitor);
        }
        if (suffix == null && action == null) {
            switch (method) {
                case "GET":
                    return Server.Reply.json(200, item(tree, node));
                case "DELETE":
                    if (node == tree.root) {
                        return error(403, "accessDenied", "The root cannot be deleted");
                    }
                    tree.delete(node);
                    return new Server.Reply(204, "application/json", new byte[0]);
                case "PATCH": {
                    Map<String, Object> request = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
                    String name = Json.str(request, "name") != null ? Json.str(request, "name") : node.name;
                    String parentId = Json.str(Json.map(request.get("parentReference")), "id");
                    CloudTree.Node parent = parentId == null ? node.parent : "root".equals(parentId) ? tree.root : tree.get(parentId);
                    if (node == tree.root || parent == null || !parent.folder) {
                        return error(400, "invalidRequest", "Invalid request");
                    }
                    CloudTree.Node clash = tree.child(parent, name);
                    if (clash != null && clash != node) {
                        return error(409, "nameAlreadyExists", "An item with the same name already exists under the parent");
                    }
                    tree.move(node, parent, name);
                    return Server.Reply.json(200, item(tree, node));
                }
                default:
                    break;
            }
        }
        return error(405, "invalidRequest", "Method not allowed");
    }

    /** A page of items: $skiptoken is the offset, top the page size (default 200). */
    private static Server.Reply list(CloudTree tree, List<CloudTree.Node> nodes, Map<String, String> query, String self) {
        // The skip token here is a plain decimal offset read by Integer.parseInt, so a non-numeric
        // one throws, whereas Microsoft Graph's $skiptoken values are opaque strings.
        int offset = query.get("$skiptoken") != null ? Integer.parseInt(query.get("$skiptoken")) : 0;
        int top = query.get("top") != null ? Integer.parseInt(query.get("top"))
                : query.get("$top") != null ? Integer.parseInt(query.get("$top")) : 200;
        List<Object> value = new ArrayList<>();
        for (int i = offset; i < nodes.size() && i < offset + top; i++) {
            value.add(item(tree, nodes.get(i)));
        }
        Map<String, Object> page = Json.obj("value", value);
        if (offset + top < nodes.size()) {
            page.put("@odata.nextLink", GRAPH + "/v1.0/me/" + self + "?top=" + top + "&$skiptoken=" + (offset + top));
        }
        return Server.Reply.json(200, page);
    }

    private static Map<String, Object> item(CloudTree tree, CloudTree.Node node) {
        String tag = node.folder ? Long.toHexString(node.modified) : node.revision();
        Map<String, Object> item = Json.obj("id", node.id, "name", node == tree.root ? "root" : node.name,
                "createdDateTime", CloudTree.time(node.created, false),
                "lastModifiedDateTime", CloudTree.time(node.modified, false),
                "eTag", "\"{" + node.id + "}," + tag + "\"", "cTag", "\"c:{" + node.id + "}," + tag + "\"");
        long size = 0;
        if (node.folder) {
            for (CloudTree.Node child : tree.children(node)) {
                // Folder size adds only the direct children's file bytes, whereas OneDrive reports
                // a folder's size as the total of everything beneath it, nested folders included.
                size += child.folder ? 0 : child.content().length;
            }
            item.put("folder", Json.obj("childCount", (long) tree.children(node).size()));
        } else {
            size = node.content().length;
            // mimeType is always application/octet-stream and a sha1Hash is given for business
            // drives too, whereas OneDrive sets the type from the file and gives business files a
            // quickXorHash instead of a sha1Hash.
            item.put("file", Json.obj("mimeType", "application/octet-stream", "hashes", Json.obj("sha1Hash", CloudTree.sha1(node.content()).toUpperCase())));
        }
        item.put("size", size);
        if (node.parent != null) {
            String parentPath = node.parent == tree.root ? "/drive/root:" : "/drive/root:" + tree.path(node.parent);
            item.put("parentReference", Json.obj("driveId", tree.accountId, "id", node.parent.id, "path", parentPath));
        } else {
            item.put("root", Json.obj());
        }
        item.put("webUrl", "https://onedrive.live.com/?id=" + CloudTree.encode(node.id));
        return item;
    }

    /** A fragment of an upload session; the last one (end + 1 == total) makes the file. */
    private Server.Reply fragment(String id, String method, Map<String, String> query, Headers headers, byte[] body) {
        Session session;
        synchronized (this) {
            session = sessions.get(id);
        }
        // Any method other than PUT gets 404 here, so a session cannot be cancelled with DELETE or
        // its status read with GET, both of which Graph's upload URL supports.
        if (session == null || !"PUT".equals(method)) {
            return error(404, "itemNotFound", "The upload session was not found");
        }
        if (session.tree.business && !id.equals(query.get("tempauth"))) {
            return error(401, "InvalidAuthenticationToken", "Invalid tempauth");
        }
        Matcher range = Pattern.compile("bytes (\\d+)-(\\d+)/(\\d+)").matcher(String.valueOf(headers.getFirst("Content-Range")));
        if (!range.matches()) {
            return error(400, "invalidRange", "Content-Range is missing or malformed");
        }
        long start = Long.parseLong(range.group(1));
        long end = Long.parseLong(range.group(2));
        long total = Long.parseLong(range.group(3));
        synchronized (session.tree) {
            if (start != session.received.size() || end - start + 1 != body.length) {
                return error(416, "invalidRange", "The fragment does not start at the next expected byte");
            }
            session.received.write(body, 0, body.length);
            if (end + 1 < total) {
                return Server.Reply.json(202, Json.obj("expirationDateTime", CloudTree.time(System.currentTimeMillis() + 3600_000L, false),
                        "nextExpectedRanges", List.of((end + 1) + "-")));
            }
            synchronized (this) {
                sessions.remove(id);
            }
            CloudTree.Node existing = session.tree.child(session.parent, session.name);
            CloudTree.Node file = session.tree.putFile(session.parent, session.name, session.received.toByteArray());
            return Server.Reply.json(existing == null ? 201 : 200, item(session.tree, file));
        }
    }

    private static Server.Reply error(int status, String code, String message) {
        return Server.Reply.json(status, Json.obj("error", Json.obj("code", code, "message", message)));
    }
}
