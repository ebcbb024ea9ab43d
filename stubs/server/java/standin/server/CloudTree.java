// Part of the server stand-in (see Server.java), shared by the cloud API stand-ins (Box, OneDrive,
// Dropbox, Google): one account of a cloud provider with its file tree (folders and files with
// ids, names, parents, content bytes, revisions and modified times), plus the OAuth codes and
// tokens the stand-ins issue for it. Accounts are kept per provider name ("box", "onedrive", ...)
// and login; the seed helpers in Server reach them through admin().
package standin.server;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

final class CloudTree {

    /** A folder or a file. A file's content is its last revision. */
    static final class Node {
        final String id;
        String name;
        Node parent;
        final boolean folder;
        /** A folder shared with collaborators (Box "has_collaborations"). */
        boolean shared;
        final List<Revision> revisions = new ArrayList<>();
        long created = System.currentTimeMillis();
        long modified = created;

        Node(String id, String name, Node parent, boolean folder) {
            this.id = id;
            this.name = name;
            this.parent = parent;
            this.folder = folder;
        }

        byte[] content() {
            return revisions.isEmpty() ? new byte[0] : revisions.get(revisions.size() - 1).content;
        }

        String revision() {
            return revisions.isEmpty() ? "0" : revisions.get(revisions.size() - 1).id;
        }
    }

    static final class Revision {
        final String id;
        final byte[] content;
        final long modified = System.currentTimeMillis();

        Revision(String id, byte[] content) {
            this.id = id;
            this.content = content;
        }
    }

    /** Provider name -> {id prefix, root id} of its accounts' trees; each API registers its own. */
    static final Map<String, String[]> SHAPES = new java.util.concurrent.ConcurrentHashMap<>();

    private static final Map<String, CloudTree> ACCOUNTS = new LinkedHashMap<>();
    private static final Map<String, CloudTree> CODES = new LinkedHashMap<>();
    private static final Map<String, CloudTree> ACCESS_TOKENS = new LinkedHashMap<>();
    private static final Map<String, CloudTree> REFRESH_TOKENS = new LinkedHashMap<>();
    private static final AtomicLong IDS = new AtomicLong(100000);

    final String provider;
    final String login;
    final String password;
    final String name;
    final boolean business;
    final String accountId;
    final Node root;
    private final String idPrefix;
    private final Map<String, Node> nodes = new LinkedHashMap<>();

    private CloudTree(String provider, String login, String password, String name, boolean business,
                      String idPrefix, String rootId) {
        this.provider = provider;
        this.login = login;
        this.password = password;
        this.name = name;
        this.business = business;
        this.idPrefix = idPrefix;
        this.accountId = idPrefix + IDS.incrementAndGet();
        this.root = new Node(rootId, "", null, true);
        nodes.put(rootId, root);
    }

    // ---------------------------------------------------------------- accounts and tokens

    /** A new account of the provider; its ids are idPrefix + a number, its root's id rootId. */
    static synchronized CloudTree addAccount(String provider, String login, String password, String name,
                                             boolean business, String idPrefix, String rootId) {
        CloudTree tree = new CloudTree(provider, login, password, name, business, idPrefix, rootId);
        ACCOUNTS.put(provider + "\n" + login.toLowerCase(Locale.ROOT), tree);
        return tree;
    }

    static synchronized CloudTree account(String provider, String login) {
        return login == null ? null : ACCOUNTS.get(provider + "\n" + login.toLowerCase(Locale.ROOT));
    }

    /** The account whose login and password these are, or null. */
    static synchronized CloudTree signIn(String provider, String login, String password) {
        CloudTree tree = account(provider, login);
        return tree != null && tree.password.equals(password) ? tree : null;
    }

    /** A one-time authorization code for the account, bound to the client and redirect URI. */
    static synchronized String issueCode(CloudTree tree, String clientId, String redirectUri) {
        String code = UUID.randomUUID().toString();
        CODES.put(code + "\n" + clientId + "\n" + redirectUri, tree);
        return code;
    }

    /** Redeems a code once; null unless it was issued to this provider, client and redirect URI. */
    static synchronized CloudTree redeemCode(String provider, String code, String clientId, String redirectUri) {
        CloudTree tree = CODES.remove(code + "\n" + clientId + "\n" + redirectUri);
        return tree != null && tree.provider.equals(provider) ? tree : null;
    }

    /** A new access and refresh token pair for the account: {access, refresh}. */
    static synchronized String[] issueTokens(CloudTree tree) {
        String access = UUID.randomUUID().toString().replace("-", "");
        String refresh = UUID.randomUUID().toString().replace("-", "");
        ACCESS_TOKENS.put(access, tree);
        REFRESH_TOKENS.put(refresh, tree);
        return new String[] {access, refresh};
    }

    /** The account of a bearer token of this provider, or null. */
    static synchronized CloudTree byAccessToken(String provider, String token) {
        CloudTree tree = token == null ? null : ACCESS_TOKENS.get(token);
        return tree != null && tree.provider.equals(provider) ? tree : null;
    }

    /** Redeems a refresh token once (the old access tokens stay valid until revoked). */
    static synchronized CloudTree redeemRefreshToken(String provider, String token) {
        CloudTree tree = token == null ? null : REFRESH_TOKENS.get(token);
        if (tree == null || !tree.provider.equals(provider)) {
            return null;
        }
        REFRESH_TOKENS.remove(token);
        return tree;
    }

    /** Revokes a token (access or refresh) and every token of its account. */
    static synchronized boolean revoke(String provider, String token) {
        CloudTree tree = ACCESS_TOKENS.get(token);
        if (tree == null) {
            tree = REFRESH_TOKENS.get(token);
        }
        if (tree == null || !tree.provider.equals(provider)) {
            return false;
        }
        final CloudTree owner = tree;
        ACCESS_TOKENS.values().removeIf(t -> t == owner);
        REFRESH_TOKENS.values().removeIf(t -> t == owner);
        return true;
    }

    /** Seeds: admin("cloud.addAccount" | "cloud.addFile" | "cloud.addFolder" | "cloud.content" | "cloud.remove" | "cloud.share", ...). */
    static Object admin(String operation, Object[] args) {
        switch (operation) {
            case "cloud.addAccount": {
                String provider = (String) args[0];
                String[] shape = SHAPES.getOrDefault(provider, new String[] {"", "root"});
                return addAccount(provider, (String) args[1], (String) args[2], (String) args[3],
                        (Boolean) args[4], shape[0], shape[1]).accountId;
            }
            case "cloud.addFile":
            case "cloud.addFolder": {
                CloudTree tree = account((String) args[0], (String) args[1]);
                String[] parts = ((String) args[2]).replaceAll("^/+|/+$", "").split("/+");
                synchronized (tree) {
                    Node parent = tree.root;
                    int folders = operation.equals("cloud.addFile") ? parts.length - 1 : parts.length;
                    for (int i = 0; i < folders; i++) {
                        Node next = tree.child(parent, parts[i]);
                        parent = next != null ? next : tree.mkdir(parent, parts[i]);
                    }
                    return folders == parts.length ? parent.id
                            : tree.putFile(parent, parts[parts.length - 1], (byte[]) args[3]).id;
                }
            }
            case "cloud.content": {
                CloudTree tree = account((String) args[0], (String) args[1]);
                synchronized (tree) {
                    Node node = tree.resolve(tree.root, (String) args[2]);
                    return node == null || node.folder ? null : node.content().clone();
                }
            }
            case "cloud.share": {
                CloudTree tree = account((String) args[0], (String) args[1]);
                synchronized (tree) {
                    tree.resolve(tree.root, (String) args[2]).shared = true;
                    return null;
                }
            }
            case "cloud.remove": {
                CloudTree tree = account((String) args[0], (String) args[1]);
                synchronized (tree) {
                    Node node = tree.resolve(tree.root, (String) args[2]);
                    if (node != null && node != tree.root) {
                        tree.delete(node);
                    }
                    return node != null && node != tree.root;
                }
            }
            default:
                throw new IllegalArgumentException("unknown seed operation " + operation);
        }
    }

    // ---------------------------------------------------------------- the tree (callers hold the tree's lock)

    String newId() {
        return idPrefix + IDS.incrementAndGet();
    }

    Node get(String id) {
        return nodes.get(id);
    }

    List<Node> children(Node folder) {
        List<Node> children = new ArrayList<>();
        for (Node node : nodes.values()) {
            if (node.parent == folder) {
                children.add(node);
            }
        }
        return children;
    }

    /** The child of that name (names compare ignoring case, as the cloud stores do), or null. */
    Node child(Node folder, String name) {
        for (Node node : children(folder)) {
            if (node.name.equalsIgnoreCase(name)) {
                return node;
            }
        }
        return null;
    }

    /** The node at a slash-separated path below base, or null. */
    Node resolve(Node base, String path) {
        Node node = base;
        for (String part : path.split("/")) {
            if (!part.isEmpty()) {
                node = node == null || !node.folder ? null : child(node, part);
            }
        }
        return node;
    }

    /** The node's ancestors, root first, without the node itself. */
    List<Node> ancestors(Node node) {
        List<Node> path = new ArrayList<>();
        for (Node up = node.parent; up != null; up = up.parent) {
            path.add(0, up);
        }
        return path;
    }

    /** "/a/b/name"; the root is "/". */
    String path(Node node) {
        StringBuilder sb = new StringBuilder();
        for (Node up = node; up != null && up != root; up = up.parent) {
            sb.insert(0, "/" + up.name);
        }
        return sb.length() == 0 ? "/" : sb.toString();
    }

    Node mkdir(Node parent, String name) {
        Node folder = new Node(newId(), name, parent, true);
        nodes.put(folder.id, folder);
        touch(parent);
        return folder;
    }

    /** A new file, or a new revision of the file of that name in parent. */
    Node putFile(Node parent, String name, byte[] content) {
        Node file = child(parent, name);
        if (file == null || file.folder) {
            file = new Node(newId(), name, parent, false);
            nodes.put(file.id, file);
        }
        addRevision(file, content);
        touch(parent);
        return file;
    }

    void addRevision(Node file, byte[] content) {
        file.revisions.add(new Revision(Long.toHexString(IDS.incrementAndGet()), content));
        file.modified = System.currentTimeMillis();
    }

    void delete(Node node) {
        for (Node child : children(node)) {
            delete(child);
        }
        nodes.remove(node.id);
        if (node.parent != null) {
            touch(node.parent);
        }
    }

    void move(Node node, Node parent, String name) {
        touch(node.parent);
        node.parent = parent;
        node.name = name;
        node.modified = System.currentTimeMillis();
        touch(parent);
    }

    /** A deep copy of node under parent with the given name. */
    Node copy(Node node, Node parent, String name) {
        Node copy;
        if (node.folder) {
            copy = mkdir(parent, name);
            for (Node child : children(node)) {
                copy(child, copy, child.name);
            }
        } else {
            copy = putFile(parent, name, node.content().clone());
        }
        return copy;
    }

    /** Nodes whose name contains text (ignoring case), in creation order. */
    List<Node> search(String text) {
        List<Node> found = new ArrayList<>();
        String lower = text.toLowerCase(Locale.ROOT);
        for (Node node : nodes.values()) {
            if (node != root && node.name.toLowerCase(Locale.ROOT).contains(lower)) {
                found.add(node);
            }
        }
        return found;
    }

    /** bytes [from, to] of content (to inclusive, clipped), or null when from is past the end. */
    static byte[] range(byte[] content, long from, long to) {
        if (from >= content.length && content.length > 0) {
            return null;
        }
        return Arrays.copyOfRange(content, (int) Math.min(from, content.length), (int) Math.min(to + 1, content.length));
    }

    // ---------------------------------------------------------------- HTTP helpers for the API stand-ins

    /** The query (or a form body) as a map of decoded values; a repeated name keeps its first value. */
    static Map<String, String> params(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String name = decode(eq < 0 ? pair : pair.substring(0, eq));
                params.putIfAbsent(name, eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return params;
    }

    static String decode(String s) {
        return java.net.URLDecoder.decode(s, java.nio.charset.StandardCharsets.UTF_8);
    }

    static String encode(String s) {
        return java.net.URLEncoder.encode(s, java.nio.charset.StandardCharsets.UTF_8).replace("+", "%20");
    }

    static String html(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The token of an "Authorization: Bearer ..." header, or null. */
    static String bearer(com.sun.net.httpserver.Headers headers) {
        String value = headers.getFirst("Authorization");
        return value != null && value.regionMatches(true, 0, "Bearer ", 0, 7) ? value.substring(7).trim() : null;
    }

    /**
     * The file's content, or the part a "Range: bytes=a-b" / "bytes=a-" header asks for (206 with
     * Content-Range; 416 when it starts past the end).
     */
    static Server.Reply content(byte[] content, String range) {
        java.util.regex.Matcher m = range == null ? null
                : java.util.regex.Pattern.compile("bytes=(\\d*)-(\\d*)").matcher(range.trim());
        if (m == null || !m.matches() || m.group(1).isEmpty()) {
            return new Server.Reply(200, "application/octet-stream", content);
        }
        long from = Long.parseLong(m.group(1));
        long to = m.group(2).isEmpty() ? Long.MAX_VALUE - 1 : Long.parseLong(m.group(2));
        byte[] part = range(content, from, to);
        if (part == null) {
            return new Server.Reply(416, "application/octet-stream", new byte[0]).header("Content-Range", "bytes */" + content.length);
        }
        return new Server.Reply(206, "application/octet-stream", part)
                .header("Content-Range", "bytes " + from + "-" + (from + part.length - 1) + "/" + content.length);
    }

    /** The parts of a multipart/form-data body: part name -> {filename (or null), content bytes}. */
    static Map<String, Object[]> multipart(String contentType, byte[] body) {
        Map<String, Object[]> parts = new LinkedHashMap<>();
        java.util.regex.Matcher b = java.util.regex.Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(contentType));
        if (!b.find()) {
            return parts;
        }
        String text = new String(body, java.nio.charset.StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        for (String part : text.split(java.util.regex.Pattern.quote(delimiter))) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String head = part.substring(0, headerEnd);
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) {
                continue;
            }
            String data = part.substring(headerEnd + 4, Math.max(headerEnd + 4, part.length() - 2));
            parts.put(name.group(1), new Object[] {file.find() ? file.group(1) : null,
                    data.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1)});
        }
        return parts;
    }

    /** ISO-8601 time in UTC with an offset, as the cloud APIs write it: 2024-01-31T10:00:00Z style. */
    static String time(long millis, boolean colonOffset) {
        return java.time.format.DateTimeFormatter.ofPattern(colonOffset ? "yyyy-MM-dd'T'HH:mm:ssxxx" : "yyyy-MM-dd'T'HH:mm:ss'Z'")
                .format(java.time.Instant.ofEpochMilli(millis).atOffset(java.time.ZoneOffset.UTC));
    }

    static String sha1(byte[] content) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte x : java.security.MessageDigest.getInstance("SHA-1").digest(content)) {
                sb.append(String.format("%02x", x));
            }
            return sb.toString();
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void touch(Node folder) {
        if (folder != null) {
            folder.modified = System.currentTimeMillis();
        }
    }
}
