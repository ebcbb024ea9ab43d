// Part of the server stand-in (see Server.java): the Box API for the calls the app makes, answered
// from the account's CloudTree. Hosts: api.box.com (/2.0/ files, folders, search, users/me,
// content with ranges), upload.box.com (/api/2.0/files/content multipart uploads: a "parent_id"
// part and one file part), app.box.com and account.box.com (/api/oauth2/: the authorize page, a
// login form that redirects to redirect_uri with code and state, and the token and revoke
// endpoints). Only the app's registered client (CLIENT_ID, CLIENT_SECRET) is accepted; codes and
// tokens are the ones issued here. Errors: {type:"error", status, code, message}; 401 for a
// missing or unknown bearer token.
package standin.server;

import com.sun.net.httpserver.Headers;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

final class Box implements Server.Api {

    static final String PROVIDER = "box";
    static final String CLIENT_ID = "vallavio-box";
    static final String CLIENT_SECRET = "vallavio-box-secret";

    private Box() {
    }

    static void register() {
        CloudTree.SHAPES.put(PROVIDER, new String[] {"", "0"});
        Box box = new Box();
        for (String host : new String[] {"api.box.com", "upload.box.com", "app.box.com", "account.box.com"}) {
            Server.APIS.put(host, box);
        }
    }

    @Override
    public Server.Reply handle(String method, URI uri, Headers headers, byte[] body) {
        String path = uri.getRawPath();
        if (path.startsWith("/api/oauth2/")) {
            return oauth(method, path.substring("/api/oauth2/".length()), uri, headers, body);
        }
        String prefix = path.startsWith("/api/2.0/") ? "/api/2.0/" : "/2.0/";
        if (!path.startsWith(prefix)) {
            return error(404, "not_found", "Not found");
        }
        CloudTree tree = CloudTree.byAccessToken(PROVIDER, CloudTree.bearer(headers));
        if (tree == null) {
            return error(401, "unauthorized", "Unauthorized");
        }
        String[] p = path.substring(prefix.length()).split("/");
        for (int i = 0; i < p.length; i++) {
            p[i] = CloudTree.decode(p[i]);
        }
        Map<String, String> query = CloudTree.params(uri.getRawQuery());
        synchronized (tree) {
            return api(tree, method, p, query, headers, body);
        }
    }

    // ---------------------------------------------------------------- OAuth

    private Server.Reply oauth(String method, String endpoint, URI uri, Headers headers, byte[] body) {
        Map<String, String> form = "POST".equals(method)
                ? CloudTree.params(new String(body, StandardCharsets.UTF_8)) : CloudTree.params(uri.getRawQuery());
        switch (endpoint) {
            case "authorize": {
                if (!CLIENT_ID.equals(form.get("client_id")) || !"code".equals(form.get("response_type"))
                        || form.get("redirect_uri") == null) {
                    return Server.Reply.html(400, "<html><body><p>invalid_request: unknown client or response type</p></body></html>");
                }
                if (!"POST".equals(method)) {
                    return Server.Reply.html(200, loginPage(form, null));
                }
                CloudTree tree = CloudTree.signIn(PROVIDER, form.get("login"), String.valueOf(form.get("password")));
                if (tree == null) {
                    return Server.Reply.html(200, loginPage(form, "Invalid login credentials"));
                }
                String code = CloudTree.issueCode(tree, CLIENT_ID, form.get("redirect_uri"));
                String location = form.get("redirect_uri") + "?code=" + CloudTree.encode(code)
                        + (form.get("state") != null ? "&state=" + CloudTree.encode(form.get("state")) : "");
                return Server.Reply.html(302, "").header("Location", location);
            }
            case "token": {
                if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
                    return Server.Reply.json(400, Json.obj("error", "invalid_client", "error_description", "The client credentials are invalid"));
                }
                CloudTree tree;
                if ("authorization_code".equals(form.get("grant_type"))) {
                    tree = CloudTree.redeemCode(PROVIDER, String.valueOf(form.get("code")), CLIENT_ID, form.get("redirect_uri"));
                } else if ("refresh_token".equals(form.get("grant_type"))) {
                    tree = CloudTree.redeemRefreshToken(PROVIDER, form.get("refresh_token"));
                } else {
                    return Server.Reply.json(400, Json.obj("error", "unsupported_grant_type", "error_description", "Grant type is not supported"));
                }
                if (tree == null) {
                    return Server.Reply.json(400, Json.obj("error", "invalid_grant", "error_description", "Auth code or refresh token is invalid"));
                }
                String[] tokens = CloudTree.issueTokens(tree);
                return Server.Reply.json(200, Json.obj("access_token", tokens[0], "expires_in", 3600L,
                        "restricted_to", new ArrayList<>(), "refresh_token", tokens[1], "token_type", "bearer"));
            }
            case "revoke": {
                if (!CLIENT_ID.equals(form.get("client_id")) || !CLIENT_SECRET.equals(form.get("client_secret"))) {
                    return Server.Reply.json(400, Json.obj("error", "invalid_client", "error_description", "The client credentials are invalid"));
                }
                CloudTree.revoke(PROVIDER, String.valueOf(form.get("token")));
                return new Server.Reply(200, "application/json", new byte[0]);
            }
            default:
                return error(404, "not_found", "Not found");
        }
    }

    private static String loginPage(Map<String, String> form, String error) {
        StringBuilder sb = new StringBuilder("<html><head><title>Box | Log In</title></head><body>");
        if (error != null) {
            sb.append("<p class=\"error\">").append(CloudTree.html(error)).append("</p>");
        }
        sb.append("<form method=\"post\" action=\"https://app.box.com/api/oauth2/authorize\">");
        for (String hidden : new String[] {"response_type", "client_id", "redirect_uri", "state"}) {
            if (form.get(hidden) != null) {
                sb.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"")
                        .append(CloudTree.html(form.get(hidden))).append("\">");
            }
        }
        sb.append("<input type=\"email\" name=\"login\"><input type=\"password\" name=\"password\">")
                .append("<button type=\"submit\">Authorize</button></form></body></html>");
        return sb.toString();
    }

    // ---------------------------------------------------------------- API (caller holds the tree's lock)

    private Server.Reply api(CloudTree tree, String method, String[] p, Map<String, String> query, Headers headers, byte[] body) {
        String resource = p[0];
        CloudTree.Node node = p.length > 1 ? tree.get(p[1]) : null;
        // The user object carries only type, id, name and login; the users/me reply from Box holds
        // many more fields, such as space_amount and created_at.
        if ("users".equals(resource) && p.length == 2 && "me".equals(p[1]) && "GET".equals(method)) {
            return Server.Reply.json(200, Json.obj("type", "user", "id", tree.accountId, "name", tree.name, "login", tree.login));
        }
        // Search ignores any offset and limit in the query and returns every match at once,
        // reporting the match count as the limit (30 when nothing matches); Box pages search
        // results by those parameters.
        if ("search".equals(resource) && "GET".equals(method)) {
            List<Object> entries = new ArrayList<>();
            for (CloudTree.Node found : tree.search(String.valueOf(query.get("query")))) {
                Map<String, Object> item = item(tree, found);
                List<Object> path = new ArrayList<>();
                for (CloudTree.Node up : tree.ancestors(found)) {
                    path.add(mini(tree, up));
                }
                item.put("path_collection", Json.obj("total_count", (long) path.size(), "entries", path));
                entries.add(item);
            }
            return Server.Reply.json(200, page(entries, 0, entries.size() == 0 ? 30 : entries.size(), entries.size()));
        }
        if ("folders".equals(resource)) {
            if (p.length == 1 && "POST".equals(method)) {
                Map<String, Object> request = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
                CloudTree.Node parent = tree.get(Json.str(Json.map(request.get("parent")), "id"));
                String name = Json.str(request, "name");
                if (parent == null || !parent.folder) {
                    return error(404, "not_found", "Not Found");
                }
                if (name == null || name.isEmpty()) {
                    return error(400, "bad_request", "Bad Request");
                }
                if (tree.child(parent, name) != null) {
                    return error(409, "item_name_in_use", "Item with the same name already exists");
                }
                return Server.Reply.json(201, item(tree, tree.mkdir(parent, name)));
            }
            if (node == null || !node.folder) {
                return error(404, "not_found", "Not Found");
            }
            if (p.length == 3 && "items".equals(p[2]) && "GET".equals(method)) {
                List<CloudTree.Node> children = tree.children(node);
                int offset = Integer.parseInt(query.getOrDefault("offset", "0"));
                int limit = Integer.parseInt(query.getOrDefault("limit", "100"));
                List<Object> entries = new ArrayList<>();
                for (int i = offset; i < children.size() && i < offset + limit; i++) {
                    entries.add(item(tree, children.get(i)));
                }
                return Server.Reply.json(200, page(entries, offset, limit, children.size()));
            }
            if (p.length == 2) {
                switch (method) {
                    case "GET": {
                        Map<String, Object> item = item(tree, node);
                        List<Object> entries = new ArrayList<>();
                        for (CloudTree.Node child : tree.children(node)) {
                            entries.add(mini(tree, child));
                        }
                        // Every child goes into item_collection even though it reports a limit of
                        // 100; Box returns at most that many here and leaves the rest to
                        // folders/{id}/items.
                        item.put("item_collection", page(entries, 0, 100, entries.size()));
                        return Server.Reply.json(200, item);
                    }
                    case "PUT":
                        return update(tree, node, body);
                    case "DELETE":
                        if (node == tree.root) {
                            return error(403, "access_denied_insufficient_permissions", "Access denied");
                        }
                        if (!tree.children(node).isEmpty() && !"true".equals(query.get("recursive"))) {
                            return error(400, "folder_not_empty", "Cannot delete - folder not empty");
                        }
                        tree.delete(node);
                        return new Server.Reply(204, "application/json", new byte[0]);
                    default:
                        break;
                }
            }
            // A request for folders/{id}/copy, which Box offers, is not handled and ends here with
            // 405.
            return error(405, "method_not_allowed", "Method Not Allowed");
        }
        if ("files".equals(resource)) {
            if (p.length == 2 && "content".equals(p[1]) && "POST".equals(method)) {
                return upload(tree, null, headers, body);
            }
            if (node == null || node.folder) {
                return error(404, "not_found", "Not Found");
            }
            if (p.length == 3 && "content".equals(p[2])) {
                if ("GET".equals(method)) {
                    // The bytes are served directly, as 200 or 206; Box answers this request with
                    // a 302 redirect to a download host instead.
                    return CloudTree.content(node.content(), headers.getFirst("Range"));
                }
                if ("POST".equals(method)) {
                    return upload(tree, node, headers, body);
                }
            }
            if (p.length == 3 && "copy".equals(p[2]) && "POST".equals(method)) {
                Map<String, Object> request = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
                CloudTree.Node parent = tree.get(Json.str(Json.map(request.get("parent")), "id"));
                String name = Json.str(request, "name") != null ? Json.str(request, "name") : node.name;
                if (parent == null || !parent.folder) {
                    return error(404, "not_found", "Not Found");
                }
                if (tree.child(parent, name) != null) {
                    return error(409, "item_name_in_use", "Item with the same name already exists");
                }
                return Server.Reply.json(201, item(tree, tree.copy(node, parent, name)));
            }
            if (p.length == 2) {
                switch (method) {
                    case "GET":
                        return Server.Reply.json(200, item(tree, node));
                    case "PUT":
                        return update(tree, node, body);
                    case "DELETE":
                        tree.delete(node);
                        return new Server.Reply(204, "application/json", new byte[0]);
                    default:
                        break;
                }
            }
            return error(405, "method_not_allowed", "Method Not Allowed");
        }
        return error(404, "not_found", "Not Found");
    }

    /** PUT folders/{id} or files/{id}: a new name and/or parent. */
    private static Server.Reply update(CloudTree tree, CloudTree.Node node, byte[] body) {
        Map<String, Object> request = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
        String name = Json.str(request, "name") != null ? Json.str(request, "name") : node.name;
        String parentId = Json.str(Json.map(request.get("parent")), "id");
        CloudTree.Node parent = parentId != null ? tree.get(parentId) : node.parent;
        if (node == tree.root || parent == null || !parent.folder) {
            return error(404, "not_found", "Not Found");
        }
        CloudTree.Node clash = tree.child(parent, name);
        if (clash != null && clash != node) {
            return error(409, "item_name_in_use", "Item with the same name already exists");
        }
        tree.move(node, parent, name);
        return Server.Reply.json(200, item(tree, node));
    }

    /** files/content (file null: a new file in parent_id) or files/{id}/content (a new version). */
    private static Server.Reply upload(CloudTree tree, CloudTree.Node file, Headers headers, byte[] body) {
        Map<String, Object[]> parts = CloudTree.multipart(headers.getFirst("Content-Type"), body);
        Object[] content = null;
        for (Object[] part : parts.values()) {
            if (part[0] != null) {
                content = part;
            }
        }
        if (content == null) {
            return error(400, "bad_request", "No file part");
        }
        if (file == null) {
            Object[] parentPart = parts.get("parent_id");
            CloudTree.Node parent = parentPart == null ? null : tree.get(new String((byte[]) parentPart[1], StandardCharsets.UTF_8).trim());
            if (parent == null || !parent.folder) {
                return error(404, "not_found", "Not Found");
            }
            String name = new String(((String) content[0]).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            if (tree.child(parent, name) != null) {
                return error(409, "item_name_in_use", "Item with the same name already exists");
            }
            file = tree.putFile(parent, name, (byte[]) content[1]);
        } else {
            tree.addRevision(file, (byte[]) content[1]);
        }
        List<Object> entries = new ArrayList<>();
        entries.add(item(tree, file));
        return Server.Reply.json(201, Json.obj("total_count", 1L, "entries", entries));
    }

    private static Map<String, Object> page(List<Object> entries, int offset, int limit, int total) {
        return Json.obj("total_count", (long) total, "entries", entries, "offset", (long) offset, "limit", (long) limit);
    }

    private static Map<String, Object> mini(CloudTree tree, CloudTree.Node node) {
        Map<String, Object> item = Json.obj("type", node.folder ? "folder" : "file", "id", node.id,
                "etag", node.folder ? "0" : node.revision(), "name", node == tree.root ? "All Files" : node.name);
        if (!node.folder) {
            item.put("sha1", CloudTree.sha1(node.content()));
        }
        return item;
    }

    private static Map<String, Object> item(CloudTree tree, CloudTree.Node node) {
        Map<String, Object> item = mini(tree, node);
        long size = 0;
        if (node.folder) {
            // A folder's size adds up only the files directly inside it and skips the contents of
            // subfolders; Box reports the total size of everything below the folder.
            for (CloudTree.Node child : tree.children(node)) {
                size += child.folder ? 0 : child.content().length;
            }
        } else {
            size = node.content().length;
        }
        item.put("size", (double) size);
        item.put("parent", node.parent == null ? null : mini(tree, node.parent));
        item.put("content_modified_at", CloudTree.time(node.modified, true));
        item.put("modified_at", CloudTree.time(node.modified, true));
        item.put("has_collaborations", node.shared);
        return item;
    }

    private static Server.Reply error(int status, String code, String message) {
        return Server.Reply.json(status, Json.obj("type", "error", "status", (long) status, "code", code, "message", message));
    }
}
