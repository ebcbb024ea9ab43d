// Part of the server stand-in (see Server.java): Dropbox, as the Dropbox SDK 3.0.2 the app uses
// reaches it (its default hosts).
// - www.dropbox.com/1/connect: the sign-in page the SDK's AuthActivity opens in the browser (app key
//   k, state); its form signs in with login and password and redirects to
//   db-<app key>://1/connect?oauth_token=oauth2:&oauth_token_secret=<access token>&uid=<uid>&state=...
//   as the SDK expects, with a token the stand-in issued.
// - api.dropboxapi.com/2/<route>: RPC calls, JSON argument in the body, JSON result; route errors
//   are 409 {"error_summary", "error"} as the SDK's error unions read them; a token the stand-in did
//   not issue (or revoked) is 401 invalid_access_token.
// - content.dropboxapi.com/2/files/{download,upload}: the argument in the Dropbox-API-Arg header;
//   download answers the metadata in the Dropbox-API-Result header (Range honoured, 206), upload
//   takes the body as the file's content.
// Error values follow the SDK's unions: a union member holding a union is nested under its tag's
// name, one holding a struct (UploadWriteFailed) has the struct's fields inline.
// Paths are "" (the root) or "/a/b" (case-insensitive) or "id:<id>". One file tree per account
// (CloudTree, provider "dropbox").
package standin.server;

import com.sun.net.httpserver.Headers;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Dropbox implements Server.Api {

    static final String PROVIDER = "dropbox";
    /** App keys the stand-in knows (as in the app's CloudProviderFactory.setConfig). */
    private static final Map<String, String> APPS = Map.of("vallavio", "vallavio-dropbox-secret");
    /**
     * Each list page holds at most this many entries, and files/list_folder never reads the
     * request's limit argument, unlike Dropbox, which uses that argument to cap how many entries a
     * page returns.
     */
    private static final int PAGE = 500;

    static void register() {
        CloudTree.SHAPES.put(PROVIDER, new String[] {"", "root"});
        Dropbox api = new Dropbox();
        Server.APIS.put("www.dropbox.com", api);
        Server.APIS.put("api.dropboxapi.com", api);
        Server.APIS.put("content.dropboxapi.com", api);
    }

    @Override
    public Server.Reply handle(String method, URI uri, Headers headers, byte[] body) {
        String host = String.valueOf(headers.getFirst("Host")).replaceFirst(":\\d+$", "");
        String path = uri.getPath();
        if ("www.dropbox.com".equals(host)) {
            if (!"/1/connect".equals(path)) {
                return Server.Reply.html(404, "<html><body><p>Not found</p></body></html>");
            }
            Map<String, String> form = CloudTree.params("POST".equals(method)
                    ? new String(body, StandardCharsets.UTF_8) : uri.getRawQuery());
            return connect(method, form);
        }
        if (!path.startsWith("/2/")) {
            return new Server.Reply(404, "text/plain", "Unknown API function".getBytes(StandardCharsets.UTF_8));
        }
        String route = path.substring(3);
        String token = CloudTree.bearer(headers);
        CloudTree tree = CloudTree.byAccessToken(PROVIDER, token);
        if (tree == null) {
            return Server.Reply.json(401, Json.obj("error_summary", "invalid_access_token/",
                    "error", tag("invalid_access_token")));
        }
        boolean content = "content.dropboxapi.com".equals(host);
        String argText = content ? headers.getFirst("Dropbox-API-Arg") : new String(body, StandardCharsets.UTF_8);
        Map<String, Object> arg;
        try {
            // A missing or empty argument, including an absent Dropbox-API-Arg header on a content
            // call, is read as JSON null and then replaced by an empty object, so the call goes
            // ahead with empty fields. Dropbox instead rejects a content request that has no
            // argument.
            arg = Json.map(Json.parse(argText == null || argText.isEmpty() ? "null" : argText));
        } catch (IllegalArgumentException e) {
            return badRequest(route, "could not decode input as JSON");
        }
        if (arg == null) {
            arg = new java.util.LinkedHashMap<>();
        }
        synchronized (tree) {
            if (content) {
                switch (route) {
                    case "files/download": return download(tree, arg, headers.getFirst("Range"));
                    case "files/upload": return upload(tree, arg, body);
                    default: return badRequest(route, "Unknown API function");
                }
            }
            switch (route) {
                case "auth/token/revoke":
                    CloudTree.revoke(PROVIDER, token);
                    return Server.Reply.json(200, null);
                case "users/get_current_account": return Server.Reply.json(200, account(tree));
                case "files/get_metadata": return getMetadata(tree, arg);
                // Only path and recursive are read here. Arguments such as limit or
                // include_deleted are ignored, whereas Dropbox applies them.
                case "files/list_folder": return listFolder(tree, str(arg, "path"), 0, Boolean.TRUE.equals(arg.get("recursive")));
                case "files/list_folder/continue": return listFolderContinue(tree, str(arg, "cursor"));
                case "files/create_folder": return createFolder(tree, arg);
                case "files/delete": return delete(tree, arg);
                case "files/move": return relocate(tree, arg, true);
                case "files/copy": return relocate(tree, arg, false);
                case "files/list_revisions": return listRevisions(tree, arg);
                case "files/search": return search(tree, arg);
                default: return badRequest(route, "Unknown API function");
            }
        }
    }

    // ---------------------------------------------------------------- sign-in (the browser's page)

    private static Server.Reply connect(String method, Map<String, String> form) {
        String appKey = form.get("k");
        if (appKey == null || !APPS.containsKey(appKey)) {
            return Server.Reply.html(400, "<html><body><p>Invalid app key (" + CloudTree.html(appKey)
                    + "). Check your app's configuration to make sure everything is correct.</p></body></html>");
        }
        if (!"POST".equals(method)) {
            return Server.Reply.html(200, signInPage(form, null));
        }
        CloudTree tree = CloudTree.signIn(PROVIDER, form.get("login"), String.valueOf(form.get("password")));
        if (tree == null) {
            return Server.Reply.html(200, signInPage(form, "Invalid email or password"));
        }
        String token = CloudTree.issueTokens(tree)[0];
        return Server.Reply.html(302, "").header("Location", "db-" + appKey + "://1/connect?oauth_token=oauth2%3A"
                + "&oauth_token_secret=" + CloudTree.encode(token) + "&uid=" + CloudTree.encode(uid(tree))
                + "&state=" + CloudTree.encode(String.valueOf(form.get("state"))));
    }

    private static String signInPage(Map<String, String> form, String error) {
        StringBuilder sb = new StringBuilder("<html><head><title>Dropbox - API Request Authorization</title></head><body>");
        if (error != null) {
            sb.append("<p class=\"error\">").append(CloudTree.html(error)).append("</p>");
        }
        sb.append("<p>Sign in to allow the app access to your Dropbox</p>");
        sb.append("<form method=\"post\" action=\"https://www.dropbox.com/1/connect\">");
        for (String hidden : new String[] {"k", "n", "api", "state", "locale"}) {
            if (form.get(hidden) != null) {
                sb.append("<input type=\"hidden\" name=\"").append(hidden).append("\" value=\"")
                        .append(CloudTree.html(form.get(hidden))).append("\">");
            }
        }
        sb.append("<input type=\"email\" name=\"login\" value=\"").append(CloudTree.html(form.get("login"))).append("\">")
                .append("<input type=\"password\" name=\"password\"><button type=\"submit\">Allow</button></form></body></html>");
        return sb.toString();
    }

    // ---------------------------------------------------------------- users

    /** The v1 user id the redirect carries (the account's number). */
    private static String uid(CloudTree tree) {
        return tree.accountId.replaceAll("\\D", "");
    }

    /** The v2 account id: "dbid:" and 35 more characters, as the SDK checks. */
    private static String accountId(CloudTree tree) {
        String id = "AA" + uid(tree);
        return "dbid:" + "A".repeat(Math.max(0, 35 - id.length())) + id;
    }

    private static Map<String, Object> account(CloudTree tree) {
        String display = tree.name == null || tree.name.isEmpty() ? tree.login : tree.name;
        int space = display.indexOf(' ');
        String given = space < 0 ? display : display.substring(0, space);
        String surname = space < 0 ? "" : display.substring(space + 1);
        StringBuilder initials = new StringBuilder();
        for (String word : display.split("\\s+")) {
            if (!word.isEmpty()) {
                initials.append(Character.toUpperCase(word.charAt(0)));
            }
        }
        // The locale, country, email_verified, disabled and is_paired values are always the same
        // fixed values here, whereas Dropbox reports each account's own settings.
        Map<String, Object> account = Json.obj(
                "account_id", accountId(tree),
                "name", Json.obj("given_name", given, "surname", surname, "familiar_name", given,
                        "display_name", display, "abbreviated_name", initials.toString()),
                "email", tree.login,
                "email_verified", true,
                "disabled", false,
                "locale", "en",
                "referral_link", "https://db.tt/" + uid(tree),
                "is_paired", false,
                "account_type", tag(tree.business ? "business" : "basic"),
                "country", "US");
        if (tree.business) {
            String team = tree.login.substring(tree.login.indexOf('@') + 1);
            account.put("team", Json.obj("id", "dbtid:" + team, "name", team, "sharing_policies", Json.obj(
                    "shared_folder_member_policy", tag("anyone"),
                    "shared_folder_join_policy", tag("from_anyone"),
                    "shared_link_create_policy", tag("default_public"))));
            account.put("team_member_id", "dbmid:" + uid(tree));
        }
        return account;
    }

    // ---------------------------------------------------------------- files

    private Server.Reply getMetadata(CloudTree tree, Map<String, Object> arg) {
        String path = str(arg, "path");
        if (path.isEmpty()) {
            return badRequest("files/get_metadata", "request body: path: The root folder is unsupported.");
        }
        CloudTree.Node node = lookup(tree, path);
        if (node == null) {
            return routeError("path/not_found/", Json.obj(".tag", "path", "path", tag("not_found")));
        }
        return Server.Reply.json(200, metadata(tree, node));
    }

    private Server.Reply listFolder(CloudTree tree, String path, int start, boolean recursive) {
        CloudTree.Node folder = lookup(tree, path);
        if (folder == null || !folder.folder) {
            String error = folder == null ? "not_found" : "not_folder";
            return routeError("path/" + error + "/", Json.obj(".tag", "path", "path", tag(error)));
        }
        List<CloudTree.Node> all = new ArrayList<>();
        collect(tree, folder, recursive, all);
        List<Object> entries = new ArrayList<>();
        for (int i = start; i < all.size() && i < start + PAGE; i++) {
            entries.add(metadata(tree, all.get(i)));
        }
        int next = Math.min(all.size(), start + PAGE);
        String cursor = Base64.getUrlEncoder().withoutPadding().encodeToString(
                (folder.id + "\n" + next + "\n" + recursive).getBytes(StandardCharsets.UTF_8));
        return Server.Reply.json(200, Json.obj("entries", entries, "cursor", cursor, "has_more", next < all.size()));
    }

    private Server.Reply listFolderContinue(CloudTree tree, String cursor) {
        String[] parts;
        try {
            parts = new String(Base64.getUrlDecoder().decode(cursor), StandardCharsets.UTF_8).split("\n");
        } catch (IllegalArgumentException e) {
            parts = new String[0];
        }
        if (parts.length != 3 || tree.get(parts[0]) == null) {
            return routeError("reset/", tag("reset"));
        }
        return listFolder(tree, "id:" + parts[0], Integer.parseInt(parts[1]), Boolean.parseBoolean(parts[2]));
    }

    private static void collect(CloudTree tree, CloudTree.Node folder, boolean recursive, List<CloudTree.Node> into) {
        for (CloudTree.Node child : tree.children(folder)) {
            into.add(child);
            if (recursive && child.folder) {
                collect(tree, child, true, into);
            }
        }
    }

    private Server.Reply download(CloudTree tree, Map<String, Object> arg, String range) {
        CloudTree.Node node = lookup(tree, str(arg, "path"));
        if (node == null || node.folder) {
            String error = node == null ? "not_found" : "not_file";
            return routeError("path/" + error + "/", Json.obj(".tag", "path", "path", tag(error)));
        }
        Server.Reply reply = CloudTree.content(node.content(), range);
        return reply.header("Dropbox-API-Result", headerSafe(Json.write(metadata(tree, node))));
    }

    private Server.Reply upload(CloudTree tree, Map<String, Object> arg, byte[] content) {
        String path = str(arg, "path");
        Map<String, Object> mode = union(arg.get("mode"), "add");
        boolean autorename = Boolean.TRUE.equals(arg.get("autorename"));
        String parentPath = path.substring(0, Math.max(0, path.lastIndexOf('/')));
        String name = path.substring(path.lastIndexOf('/') + 1);
        CloudTree.Node parent = makeFolders(tree, parentPath);
        if (parent == null || name.isEmpty()) {
            return routeError("path/malformed_path/", Json.obj(".tag", "path",
                    "reason", tag("malformed_path"), "upload_session_id", ""));
        }
        CloudTree.Node existing = tree.child(parent, name);
        if (existing != null) {
            String tag = str(mode, ".tag");
            boolean replace = !existing.folder && ("overwrite".equals(tag)
                    || "update".equals(tag) && rev(existing.revision()).equals(str(mode, "update")));
            if (!existing.folder && "add".equals(tag) && java.util.Arrays.equals(existing.content(), content)) {
                return Server.Reply.json(200, metadata(tree, existing));
            }
            if (!replace) {
                if (!autorename) {
                    String kind = existing.folder ? "folder" : "file";
                    return routeError("path/conflict/" + kind + "/", Json.obj(".tag", "path",
                            "reason", Json.obj(".tag", "conflict", "conflict", tag(kind)), "upload_session_id", ""));
                }
                name = freeName(tree, parent, name);
            }
        }
        return Server.Reply.json(200, metadata(tree, tree.putFile(parent, name, content)));
    }

    private Server.Reply createFolder(CloudTree tree, Map<String, Object> arg) {
        String path = str(arg, "path");
        String parentPath = path.substring(0, Math.max(0, path.lastIndexOf('/')));
        String name = path.substring(path.lastIndexOf('/') + 1);
        CloudTree.Node parent = makeFolders(tree, parentPath);
        if (parent == null || name.isEmpty()) {
            return routeError("path/malformed_path/", Json.obj(".tag", "path", "path", tag("malformed_path")));
        }
        CloudTree.Node existing = tree.child(parent, name);
        if (existing != null) {
            if (!Boolean.TRUE.equals(arg.get("autorename"))) {
                String kind = existing.folder ? "folder" : "file";
                return routeError("path/conflict/" + kind + "/", Json.obj(".tag", "path", "path",
                        Json.obj(".tag", "conflict", "conflict", tag(kind))));
            }
            name = freeName(tree, parent, name);
        }
        return Server.Reply.json(200, metadata(tree, tree.mkdir(parent, name)));
    }

    private Server.Reply delete(CloudTree tree, Map<String, Object> arg) {
        CloudTree.Node node = lookup(tree, str(arg, "path"));
        if (node == null || node == tree.root) {
            return routeError("path_lookup/not_found/", Json.obj(".tag", "path_lookup", "path_lookup", tag("not_found")));
        }
        Map<String, Object> metadata = metadata(tree, node);
        tree.delete(node);
        return Server.Reply.json(200, metadata);
    }

    /** files/move (move true) and files/copy. */
    private Server.Reply relocate(CloudTree tree, Map<String, Object> arg, boolean move) {
        CloudTree.Node node = lookup(tree, str(arg, "from_path"));
        if (node == null || node == tree.root) {
            return routeError("from_lookup/not_found/", Json.obj(".tag", "from_lookup", "from_lookup", tag("not_found")));
        }
        String to = str(arg, "to_path");
        String parentPath = to.substring(0, Math.max(0, to.lastIndexOf('/')));
        String name = to.substring(to.lastIndexOf('/') + 1);
        CloudTree.Node target = lookup(tree, parentPath);
        for (CloudTree.Node up = target; up != null; up = up.parent) {
            if (up == node) {
                return routeError("cant_move_folder_into_itself/", tag("cant_move_folder_into_itself"));
            }
        }
        CloudTree.Node parent = makeFolders(tree, parentPath);
        if (parent == null || name.isEmpty()) {
            return routeError("to/malformed_path/", Json.obj(".tag", "to", "to", tag("malformed_path")));
        }
        CloudTree.Node existing = tree.child(parent, name);
        if (existing != null && existing != node) {
            if (!Boolean.TRUE.equals(arg.get("autorename"))) {
                String kind = existing.folder ? "folder" : "file";
                return routeError("to/conflict/" + kind + "/", Json.obj(".tag", "to", "to",
                        Json.obj(".tag", "conflict", "conflict", tag(kind))));
            }
            name = freeName(tree, parent, name);
        }
        if (move) {
            tree.move(node, parent, name);
            return Server.Reply.json(200, metadata(tree, node));
        }
        return Server.Reply.json(200, metadata(tree, tree.copy(node, parent, name)));
    }

    private Server.Reply listRevisions(CloudTree tree, Map<String, Object> arg) {
        CloudTree.Node node = lookup(tree, str(arg, "path"));
        if (node == null || node.folder) {
            String error = node == null ? "not_found" : "not_file";
            return routeError("path/" + error + "/", Json.obj(".tag", "path", "path", tag(error)));
        }
        long limit = arg.get("limit") instanceof Long ? (Long) arg.get("limit") : 10;
        List<Object> entries = new ArrayList<>();
        for (int i = node.revisions.size() - 1; i >= 0 && entries.size() < limit; i--) {
            entries.add(fileMetadata(tree, node, node.revisions.get(i)));
        }
        return Server.Reply.json(200, Json.obj("is_deleted", false, "entries", entries));
    }

    private Server.Reply search(CloudTree tree, Map<String, Object> arg) {
        CloudTree.Node base = lookup(tree, str(arg, "path"));
        if (base == null || !base.folder) {
            String error = base == null ? "not_found" : "not_folder";
            return routeError("path/" + error + "/", Json.obj(".tag", "path", "path", tag(error)));
        }
        String[] terms = str(arg, "query").toLowerCase(Locale.ROOT).trim().split("\\s+");
        long start = arg.get("start") instanceof Long ? (Long) arg.get("start") : 0;
        long max = arg.get("max_results") instanceof Long ? (Long) arg.get("max_results") : 100;
        String mode = str(union(arg.get("mode"), "filename"), ".tag");
        List<CloudTree.Node> below = new ArrayList<>();
        collect(tree, base, true, below);
        List<Object> matches = new ArrayList<>();
        int found = 0;
        for (CloudTree.Node node : below) {
            String name = node.name.toLowerCase(Locale.ROOT);
            boolean hit = terms.length > 0 && !terms[0].isEmpty();
            for (String term : terms) {
                hit &= name.contains(term);
            }
            // Matching only ever checks names, so filename_and_content behaves like filename. The
            // deleted_filename mode always finds nothing, whereas Dropbox matches the names of
            // deleted files in that mode.
            if (!hit || "deleted_filename".equals(mode)) {
                continue;
            }
            if (found++ >= start && matches.size() < max) {
                matches.add(Json.obj("match_type", tag("filename"), "metadata", metadata(tree, node)));
            }
        }
        return Server.Reply.json(200, Json.obj("matches", matches, "more", found > start + matches.size(),
                "start", start + matches.size()));
    }

    // ---------------------------------------------------------------- tree helpers

    /** "" (root), "/a/b" or "id:<id>"; null when there is nothing there. */
    private static CloudTree.Node lookup(CloudTree tree, String path) {
        if (path == null || path.isEmpty() || "/".equals(path)) {
            return tree.root;
        }
        if (path.startsWith("id:")) {
            return tree.get(path.substring(3));
        }
        return path.startsWith("/") ? tree.resolve(tree.root, path) : null;
    }

    /** The folder at path, making the missing ones (as uploads and new folders do); null if a file is in the way. */
    private static CloudTree.Node makeFolders(CloudTree tree, String path) {
        if (path.startsWith("id:")) {
            CloudTree.Node node = tree.get(path.substring(3));
            return node != null && node.folder ? node : null;
        }
        CloudTree.Node folder = tree.root;
        for (String part : path.split("/")) {
            if (part.isEmpty()) {
                continue;
            }
            CloudTree.Node next = tree.child(folder, part);
            if (next == null) {
                next = tree.mkdir(folder, part);
            } else if (!next.folder) {
                return null;
            }
            folder = next;
        }
        return folder;
    }

    /** "name (1).ext", "name (2).ext", ... the first not taken in the folder. */
    private static String freeName(CloudTree tree, CloudTree.Node parent, String name) {
        int dot = name.lastIndexOf('.');
        String stem = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            String candidate = stem + " (" + i + ")" + ext;
            if (tree.child(parent, candidate) == null) {
                return candidate;
            }
        }
    }

    private static Map<String, Object> metadata(CloudTree tree, CloudTree.Node node) {
        if (!node.folder) {
            return fileMetadata(tree, node, node.revisions.isEmpty() ? null : node.revisions.get(node.revisions.size() - 1));
        }
        String path = tree.path(node);
        return Json.obj(".tag", "folder", "name", node.name, "id", "id:" + node.id,
                "path_lower", path.toLowerCase(Locale.ROOT), "path_display", path);
    }

    private static Map<String, Object> fileMetadata(CloudTree tree, CloudTree.Node node, CloudTree.Revision revision) {
        String path = tree.path(node);
        // Both client_modified and server_modified come from this one stored time. The
        // client_modified argument of an upload is never read, unlike Dropbox, which reports the
        // time the client sent.
        long modified = revision == null ? node.modified : revision.modified;
        // File metadata here carries no content_hash field, which Dropbox includes in the metadata
        // of each file.
        return Json.obj(".tag", "file", "name", node.name, "id", "id:" + node.id,
                "client_modified", CloudTree.time(modified, false), "server_modified", CloudTree.time(modified, false),
                "rev", rev(revision == null ? "0" : revision.id),
                "size", (long) (revision == null ? 0 : revision.content.length),
                "path_lower", path.toLowerCase(Locale.ROOT), "path_display", path);
    }

    /** A revision id as Dropbox writes it: at least 9 hex digits. */
    private static String rev(String id) {
        return id.length() >= 9 ? id : "000000000".substring(id.length()) + id;
    }

    // ---------------------------------------------------------------- JSON helpers

    private static Map<String, Object> tag(String tag) {
        return Json.obj(".tag", tag);
    }

    /** A union value as the SDK writes it: "tag" for a void member, {".tag": ...} otherwise. */
    private static Map<String, Object> union(Object value, String fallback) {
        if (value instanceof String) {
            return tag((String) value);
        }
        Map<String, Object> map = Json.map(value);
        return map != null && map.get(".tag") != null ? map : tag(fallback);
    }

    private static String str(Map<String, Object> map, String key) {
        String value = Json.str(map, key);
        return value == null ? "" : value;
    }

    private static Server.Reply routeError(String summary, Map<String, Object> error) {
        return Server.Reply.json(409, Json.obj("error_summary", summary, "error", error));
    }

    private static Server.Reply badRequest(String route, String message) {
        return new Server.Reply(400, "text/plain; charset=utf-8",
                ("Error in call to API function \"" + route + "\": " + message).getBytes(StandardCharsets.UTF_8));
    }

    /** JSON with every non-ASCII character escaped, fit for an HTTP header. */
    private static String headerSafe(String json) {
        StringBuilder sb = new StringBuilder();
        for (char c : json.toCharArray()) {
            sb.append(c < 0x80 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        return sb.toString();
    }
}
