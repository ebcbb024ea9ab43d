// Part of the company-server stand-in (see Server.java): the web portal's side of the cloud
// accounts a company account links on the portal. A linked cloud account is a mount (mount id,
// provider slug, the provider's account id); the portal serves its files (an online view of a file:
// a download task and a URL serving the file's bytes to the same account's auth token), and keeps
// the folders made available offline ("versioned views": a version that the portal bumps and a
// topic the devices subscribe to for push messages).
//
// Linking: providers/<slug>/uids/<uid>/?autologin=true answers the mount when that account is
// linked, else an autologin page (Base64 HTML) whose link goes through the cloud's own sign-in
// (Box's authorize page, with the portal's redirect URI) back to cloudwebportal/link/, which links
// the account signed in there and reports to the app's vallaVioSSOLogin.result bridge (its
// "Cancel" link reports error-code 1). Requests carry the device's auth token as NCC-AUTH-TOKEN or
// "Authorization: NCC token=..."; all calls run under State's lock.
package standin.server;

import com.sun.net.httpserver.Headers;

import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

final class Portal {

    /** A cloud account linked to a company account on the portal. */
    static final class Mount {
        final String id = "mnt-" + UUID.randomUUID();
        String email;
        String slug;
        CloudTree tree;
    }

    /** A folder of a mount made available offline, with its version and push topic. */
    static final class Versioned {
        final String topic = "topic-" + UUID.randomUUID();
        boolean on = true;
        int version = 1;
        /** Auth tokens of the subscribed devices. */
        final Set<String> devices = new LinkedHashSet<>();
    }

    /** A linking started from an autologin page, for one company account. */
    static final class Link {
        String email;
        String slug;
        String redirectUri;
    }

    /** A file of a mount the portal serves to the account at its preview URL. */
    static final class Download {
        String email;
        CloudTree tree;
        String nodeId;
        String mimetype;
    }

    /** Sign-in page and OAuth client the portal links each provider's accounts with. */
    private static final Map<String, String[]> SIGN_IN = Map.of(
            "box", new String[] {"https://app.box.com/api/oauth2/authorize", Box.CLIENT_ID});

    private final Function<String, State.Device> devices;
    private final List<Mount> mounts = new ArrayList<>();
    private final Map<String, Versioned> versioned = new LinkedHashMap<>();
    private final Map<String, Link> links = new HashMap<>();
    private final Map<String, Download> downloads = new HashMap<>();

    /** devices: auth token to device, or null. */
    Portal(Function<String, State.Device> devices) {
        this.devices = devices;
    }

    // ---------------------------------------------------------------- seeds

    /**
     * portal.link(email, provider, login): links the cloud account, returns the mount id;
     * portal.setOffline(email, provider, login, path, on): returns the folder's topic;
     * portal.bumpVersion(email, provider, login, path): returns the push tokens of the subscribed devices.
     */
    Object admin(String operation, Object[] args) {
        CloudTree tree = CloudTree.account((String) args[1], (String) args[2]);
        if (tree == null) {
            throw new IllegalArgumentException("Unknown cloud account: " + args[2]);
        }
        if ("portal.link".equals(operation)) {
            return link((String) args[0], tree).id;
        }
        Mount mount = mount((String) args[0], tree.provider, tree.accountId);
        if (mount == null) {
            throw new IllegalArgumentException("Not linked on the portal: " + args[2]);
        }
        CloudTree.Node folder;
        synchronized (tree) {
            folder = tree.resolve(tree.root, (String) args[3]);
        }
        if (folder == null || !folder.folder) {
            throw new IllegalArgumentException("No folder " + args[3]);
        }
        String key = mount.id + "\n" + folder.id;
        switch (operation) {
            case "portal.setOffline": {
                Versioned view = versioned.computeIfAbsent(key, k -> new Versioned());
                view.on = (Boolean) args[4];
                return view.topic;
            }
            case "portal.bumpVersion": {
                Versioned view = versioned.get(key);
                if (view == null) {
                    throw new IllegalArgumentException("Not offline: " + args[3]);
                }
                view.version++;
                List<String> tokens = new ArrayList<>();
                for (String token : view.devices) {
                    State.Device device = devices.apply(token);
                    if (device != null && device.pushToken != null) {
                        tokens.add(device.pushToken);
                    }
                }
                return tokens;
            }
            default:
                throw new IllegalArgumentException("Unknown operation: " + operation);
        }
    }

    // ---------------------------------------------------------------- HTTP

    /** The answer for a portal path (no leading slash, ending with one), or null when not the portal's. */
    Server.Reply handle(String method, String path, URI uri, Headers headers, byte[] body, String host) {
        Map<String, String> query = CloudTree.params(uri.getRawQuery());
        if (path.equals("cloudwebportal/link/") && "GET".equals(method)) {
            return linked(query, host);
        }
        String[] p = path.split("/");
        boolean mountItem = path.startsWith("api/3.0/mounts/") && p.length >= 6 && "items".equals(p[4])
                && mountById(p[3]) != null;
        boolean subscription = path.startsWith("api/3.0/subscriptions/versioned-views/");
        boolean download = path.startsWith("cloudwebportal/api/v1/tasks/download/")
                && downloads.containsKey(String.valueOf(query.get("task_id")));
        if (!path.startsWith("cloudwebportal/api/v1/providers/") && !path.startsWith("cloudwebportal/previews/")
                && !mountItem && !subscription && !download) {
            return null;
        }
        String token = token(headers);
        State.Device device = token == null ? null : devices.apply(token);
        if (device == null) {
            return Server.Reply.json(path.startsWith("cloudwebportal/previews/") ? 403 : 401,
                    Json.obj("detail", "Authentication credentials were not provided."));
        }
        String email = device.account.email;
        if (path.startsWith("cloudwebportal/previews/") && "GET".equals(method)) {
            Download d = downloads.get(p[2]);
            if (d == null || !d.email.equals(email)) {
                return Server.Reply.json(403, Json.obj("detail", "You do not have permission to view this file."));
            }
            synchronized (d.tree) {
                CloudTree.Node node = d.tree.get(d.nodeId);
                return node == null ? Server.Reply.json(404, Json.obj("detail", "Not found."))
                        : CloudTree.content(node.content(), headers.getFirst("Range"));
            }
        }
        if (download && "GET".equals(method)) {
            Download d = downloads.get(query.get("task_id"));
            return Server.Reply.json(200, Json.obj("ready", true, "preview_mimetype", d.mimetype));
        }
        if (path.equals("cloudwebportal/api/v1/providers/") && "GET".equals(method)) {
            List<Object> providers = new ArrayList<>();
            for (Mount mount : mounts) {
                if (mount.email.equals(email)) {
                    providers.add(Json.obj("provider_slug", mount.slug, "uid", mount.tree.accountId, "mount_id", mount.id));
                }
            }
            return Server.Reply.json(200, Json.obj("providers", providers));
        }
        if (path.startsWith("cloudwebportal/api/v1/providers/") && p.length >= 7 && "uids".equals(p[5]) && "GET".equals(method)) {
            String slug = p[4];
            Mount mount = mount(email, slug, p[6]);
            if (p.length == 7) {
                return mount != null ? Server.Reply.json(200, Json.obj("provider_slug", slug, "uid", p[6], "mount_id", mount.id))
                        : Server.Reply.json(200, Json.obj("autologin_html", Base64.getEncoder().encodeToString(
                                autologinPage(email, slug, host).getBytes(StandardCharsets.UTF_8))));
            }
            if (!"items".equals(p[7])) {
                return null;
            }
            if (mount == null) {
                return Server.Reply.json(403, Json.obj("detail", "The cloud account is not linked to the portal."));
            }
            return item(email, mount, uri.getRawPath().substring(uri.getRawPath().indexOf("/items") + 6), host);
        }
        if (mountItem) {
            Mount mount = mountById(p[3]);
            if (!mount.email.equals(email)) {
                return Server.Reply.json(401, Json.obj("detail", "The cloud account is not linked to the portal."));
            }
            CloudTree.Node folder;
            synchronized (mount.tree) {
                folder = mount.tree.get(p[5]);
            }
            if (folder == null || !folder.folder) {
                return Server.Reply.json(404, Json.obj("detail", "Not found."));
            }
            Versioned view = versioned.get(mount.id + "\n" + folder.id);
            boolean on = view != null && view.on;
            if (p.length == 7 && "subscribe".equals(p[6]) && "POST".equals(method)) {
                if (!on) {
                    return Server.Reply.json(403, Json.obj("reason", "not_available_offline", "detail", "The folder is not available offline."));
                }
                if (device.pushToken == null) {
                    return Server.Reply.json(403, Json.obj("reason", "push_token_not_found", "detail", "The device has no push token."));
                }
                view.devices.add(device.token);
                return Server.Reply.json(200, Json.obj("topic_id", view.topic));
            }
            if (p.length == 6 && "GET".equals(method)) {
                return Server.Reply.json(200, "true".equals(query.get("include_subfolders"))
                        ? subfolders(mount, folder, on, device.token) : files(mount, folder, on ? view : null));
            }
            return null;
        }
        if (subscription && p.length == 5 && "DELETE".equals(method)) {
            for (Versioned view : versioned.values()) {
                if (view.topic.equals(p[4])) {
                    view.devices.remove(device.token);
                    return Server.Reply.json(200, Json.obj());
                }
            }
            return Server.Reply.json(404, Json.obj("detail", "Not found."));
        }
        return null;
    }

    /** The device's auth token a request carries, as NCC-AUTH-TOKEN or "Authorization: NCC token=...". */
    static String token(Headers headers) {
        String authorization = headers.getFirst("Authorization");
        if (authorization != null && authorization.startsWith("NCC token=")) {
            return authorization.substring(10).trim();
        }
        return headers.getFirst("NCC-AUTH-TOKEN");
    }

    /** A file's online view: a download task, ready when first polled, and its preview URL. */
    private Server.Reply item(String email, Mount mount, String rawPath, String host) {
        String path = CloudTree.decode(rawPath);
        CloudTree.Node node;
        synchronized (mount.tree) {
            // Box items are named by id (the app sends "/<id>", after the host's working folder under Robolectric)
            node = "box".equals(mount.slug) ? mount.tree.get(path.substring(path.lastIndexOf('/') + 1))
                    : mount.tree.resolve(mount.tree.root, path);
        }
        if (node == null || node.folder) {
            return Server.Reply.json(404, Json.obj("detail", "Not found."));
        }
        Download d = new Download();
        d.email = email;
        d.tree = mount.tree;
        d.nodeId = node.id;
        String mimetype = URLConnection.guessContentTypeFromName(node.name);
        d.mimetype = mimetype != null ? mimetype : "application/octet-stream";
        String task = UUID.randomUUID().toString();
        downloads.put(task, d);
        return Server.Reply.json(200, Json.obj("task_id", task, "ready", false, "preview_mimetype", d.mimetype,
                "preview_url", "https://" + host + "/cloudwebportal/previews/" + task + "/" + CloudTree.encode(node.name)));
    }

    /**
     * include_subfolders=true: whether the folder is offline, and its subfolders' (with the topic
     * when the asking device is subscribed to it: the app keeps it as its subscription).
     */
    private Map<String, Object> subfolders(Mount mount, CloudTree.Node folder, boolean on, String deviceToken) {
        List<Object> subfolders = new ArrayList<>();
        synchronized (mount.tree) {
            for (CloudTree.Node child : mount.tree.children(folder)) {
                if (child.folder) {
                    Versioned view = versioned.get(mount.id + "\n" + child.id);
                    boolean childOn = view != null && view.on;
                    Map<String, Object> entry = Json.obj("id", child.id, "is_versioned", childOn,
                            "version_id", childOn ? "v" + view.version : null);
                    if (childOn && view.devices.contains(deviceToken)) {
                        entry.put("version_update_topic_id", view.topic);
                    }
                    subfolders.add(entry);
                }
            }
        }
        return Json.obj("metadata", Json.obj("is_versioned", on), "subfolders", subfolders);
    }

    /** include_subfolders=false: the folder's version (null when not offline) and its files. */
    private Map<String, Object> files(Mount mount, CloudTree.Node folder, Versioned view) {
        List<Object> files = new ArrayList<>();
        synchronized (mount.tree) {
            for (CloudTree.Node child : mount.tree.children(folder)) {
                if (!child.folder) {
                    files.add(Json.obj("id", child.id, "revision", child.revision(), "size", (long) child.content().length,
                            "cloud_provider", mount.slug, "original_name", child.name, "guid", child.id));
                }
            }
        }
        return Json.obj("metadata", Json.obj("version_id", view == null ? null : "v" + view.version), "files", files);
    }

    // ---------------------------------------------------------------- linking

    private String autologinPage(String email, String slug, String host) {
        String[] signIn = SIGN_IN.get(slug);
        if (signIn == null) {
            return "<html><body><p>Linking " + CloudTree.html(slug) + " accounts is not offered here.</p></body></html>";
        }
        String state = UUID.randomUUID().toString();
        Link link = new Link();
        link.email = email;
        link.slug = slug;
        link.redirectUri = "https://" + host + "/cloudwebportal/link/";
        links.put(state, link);
        String authorize = signIn[0] + "?response_type=code&client_id=" + CloudTree.encode(signIn[1])
                + "&redirect_uri=" + CloudTree.encode(link.redirectUri) + "&state=" + state;
        return "<html><body><h1>Link your cloud account to the web portal</h1>"
                + "<p><a id=\"link\" href=\"" + CloudTree.html(authorize) + "\">Link account</a></p>"
                + "<p><a id=\"cancel\" href=\"" + CloudTree.html(link.redirectUri + "?error=access_denied&state=" + state)
                + "\">Cancel</a></p></body></html>";
    }

    /** The cloud's sign-in returns here: links the account signed in there and reports to the app. */
    private Server.Reply linked(Map<String, String> query, String host) {
        Link link = links.remove(String.valueOf(query.get("state")));
        if (link == null) {
            return Server.Reply.html(400, "<html><body>Unknown linking request</body></html>");
        }
        String result;
        CloudTree tree = query.get("code") == null ? null
                : CloudTree.redeemCode(link.slug, query.get("code"), SIGN_IN.get(link.slug)[1], link.redirectUri);
        if (tree == null) {
            result = Json.write(Json.obj("error-code", 1, "message", Json.obj("detail", "The linking was cancelled.")));
        } else {
            link(link.email, tree);
            result = Json.write(Json.obj("error-code", 0, "message", Json.obj("account-id", tree.accountId)));
        }
        return Server.Reply.html(200, "<html><body><script>window.vallaVioSSOLogin.result('"
                + result.replace("\"", "&quot;") + "');</script></body></html>");
    }

    private Mount link(String email, CloudTree tree) {
        Mount mount = mount(email, tree.provider, tree.accountId);
        if (mount == null) {
            mount = new Mount();
            mount.email = email;
            mount.slug = tree.provider;
            mount.tree = tree;
            mounts.add(mount);
        }
        return mount;
    }

    private Mount mount(String email, String slug, String uid) {
        for (Mount mount : mounts) {
            if (mount.email.equals(email) && mount.slug.equals(slug) && mount.tree.accountId.equals(uid)) {
                return mount;
            }
        }
        return null;
    }

    private Mount mountById(String id) {
        for (Mount mount : mounts) {
            if (mount.id.equals(id)) {
                return mount;
            }
        }
        return null;
    }

    /** For trusted shares (Shares): the account's mount of that cloud account, or null when not linked. */
    Mount linked(String email, String slug, String uid) {
        return mount(email, slug, uid);
    }

    /** For trusted shares (Shares): the mount of that id (a provider_hash), or null. */
    Mount linked(String id) {
        return mountById(id);
    }
}
