// Part of the company-server stand-in (see Server.java): trusted shares. A share belongs to the
// company account that made it and lists its recipients, options and expiry; its files live on a
// mount of their own (folders and files with ids, names and bytes). The owner sees it in "My
// Shares" (api/3.0/shares/by-me/), each recipient in "Shared with me" (api/3.0/shares/with-me/),
// once it is sent; a share past its expiry stays listed with its expires_at, and its files are no
// longer served to the recipients.
//
// Shares are made two ways: a collaboration (collaborations/api/v1/collaborations/) of items of a
// cloud account linked on the web portal (Portal; its mount id is the provider_hash), whose files
// are copied from the cloud account; or a share initialized with api/3.0/shares/ (action
// "initialize"), filled through api/3.0/uploads/ (an upload id, then chunks <n>/ and a last <n>-/,
// each with the MD5 hex "checksum" of its bytes) and sent (action "send"). Uploads and downloads
// are server tasks, done when first polled (cloudwebportal/api/v1/tasks/, .../tasks/download/).
// Requests carry the device's auth token as NCC-AUTH-TOKEN or "Authorization: NCC token=..."; all
// calls run under State's lock.
package standin.server;

import com.sun.net.httpserver.Headers;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

/**
 * Keeps shares, their items, pending uploads and tasks in four maps keyed by random UUIDs, and
 * answers the share paths that handle() matches, returning null for any other path. Items point
 * back to their Share and parent id, so a folder or file is found by scanning all items for that
 * share, parent and name, and putFile replaces the content of a same-named file instead of adding
 * a second one. An upload accepts chunks only in order from 0; its last chunk turns it into an
 * item plus a task id, which task polls and downloads look up. send() marks a share as listed and
 * gives its owner and recipients that have accounts one new list revision.
 */
final class Shares {

    static final class Share {
        final String id = UUID.randomUUID().toString();
        final String mountId = "shm-" + UUID.randomUUID();
        final String messageId = UUID.randomUUID().toString();
        /** The id of the mount's top folder (the parent_id of its top items). */
        final String rootId = UUID.randomUUID().toString();
        String owner;
        String identityId;
        String name;
        List<String> recipients = new ArrayList<>();
        Map<String, Object> options = new LinkedHashMap<>();
        long created = System.currentTimeMillis();
        /** Milliseconds, or null when it never expires. */
        Long expiresAt;
        boolean sent;
    }

    static final class Item {
        final String id = UUID.randomUUID().toString();
        Share share;
        String parentId;
        String name;
        boolean folder;
        byte[] content = new byte[0];
        String revision = UUID.randomUUID().toString();
        long modified = System.currentTimeMillis();
    }

    static final class Upload {
        final String id = UUID.randomUUID().toString();
        Share share;
        String parentId;
        String name;
        long size;
        int nextChunk;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();
    }

    private final Function<String, State.Device> devices;
    private final Function<String, State.Account> accounts;
    private final Portal portal;
    private final Map<String, Share> shares = new LinkedHashMap<>();
    private final Map<String, Item> items = new LinkedHashMap<>();
    private final Map<String, Upload> uploads = new HashMap<>();
    /** Task id -> the item it made (upload) or serves (download). */
    private final Map<String, Item> tasks = new HashMap<>();

    /** devices: auth token to device, or null; accounts: e-mail to account, or null. */
    Shares(Function<String, State.Device> devices, Function<String, State.Account> accounts, Portal portal) {
        this.devices = devices;
        this.accounts = accounts;
        this.portal = portal;
    }

    // ---------------------------------------------------------------- seeds

    /**
     * shares.add(owner, name, recipients (comma-separated), canDownload, path, text, ...): a sent
     * share of those files (slash-separated paths), returns its id; shares.expire(owner, name):
     * the share's expiry passes; shares.recipients(owner, name): its recipients; shares.files(owner,
     * name): the names of its files once sent; shares.option(owner, name, option): an option's value.
     */
    Object admin(String operation, Object[] args) {
        switch (operation) {
            case "shares.add": {
                Share share = newShare((String) args[0], null, (String) args[1],
                        java.util.Arrays.asList(((String) args[2]).split(",")));
                share.options.put("can_read", true);
                share.options.put("can_download", args[3]);
                for (int i = 4; i + 1 < args.length; i += 2) {
                    String[] parts = ((String) args[i]).split("/");
                    String parent = share.rootId;
                    for (int j = 0; j < parts.length - 1; j++) {
                        parent = folder(share, parent, parts[j]).id;
                    }
                    putFile(share, parent, parts[parts.length - 1], ((String) args[i + 1]).getBytes(StandardCharsets.UTF_8));
                }
                send(share);
                return share.id;
            }
            case "shares.expire":
                share((String) args[0], (String) args[1]).expiresAt = System.currentTimeMillis() - 60000;
                return null;
            case "shares.recipients":
                return new ArrayList<>(share((String) args[0], (String) args[1]).recipients);
            case "shares.files": {
                Share share = share((String) args[0], (String) args[1]);
                List<String> files = new ArrayList<>();
                for (Item item : items.values()) {
                    if (item.share == share && !item.folder && share.sent) {
                        files.add(item.name);
                    }
                }
                return files;
            }
            case "shares.option":
                return share((String) args[0], (String) args[1]).options.get((String) args[2]);
            default:
                throw new IllegalArgumentException("Unknown operation: " + operation);
        }
    }

    private Share share(String owner, String name) {
        for (Share share : shares.values()) {
            if (share.owner.equals(owner.toLowerCase(Locale.US)) && share.name.equals(name)) {
                return share;
            }
        }
        throw new IllegalArgumentException("No share " + name + " of " + owner);
    }

    // ---------------------------------------------------------------- HTTP

    /** The answer for a shares path (no leading slash, ending with one), or null when not one. */
    Server.Reply handle(String method, String path, URI uri, Headers headers, byte[] body, String host) {
        String[] p = path.split("/");
        Map<String, String> query = CloudTree.params(uri.getRawQuery());
        boolean providerHash = path.startsWith("cloudwebportal/api/v1/providers/") && p.length == 8
                && "provider_hash".equals(p[7]);
        boolean mount = path.startsWith("api/3.0/mounts/") && p.length >= 5 && mountShare(p[3]) != null;
        boolean task = path.equals("cloudwebportal/api/v1/tasks/") || path.equals("cloudwebportal/api/v1/tasks/download/")
                || path.startsWith("api/3.0/downloads/");
        if (!providerHash && !mount && !task && !path.equals("collaborations/api/v1/collaborations/")
                && !path.startsWith("api/3.0/shares/") && !path.startsWith("api/3.1/shares/")
                && !path.startsWith("api/3.0/uploads/") && !path.equals("api/2.0/autologin/")) {
            return null;
        }
        if (path.equals("api/2.0/autologin/") && "POST".equals(method)) {
            return autologin(body, host);
        }
        String token = Portal.token(headers);
        State.Device device = token == null ? null : devices.apply(token);
        if (device == null) {
            return Server.Reply.json(401, Json.obj("detail", "Authentication credentials were not provided."));
        }
        String email = device.account.email;
        if (providerHash && "GET".equals(method)) {
            Portal.Mount linked = portal.linked(email, p[4], p[6]);
            return linked == null
                    ? Server.Reply.json(400, Json.obj("message", "The cloud account is not linked to the web portal."))
                    : Server.Reply.json(200, Json.obj("data", Json.obj("provider_hash", linked.id)));
        }
        if (path.equals("collaborations/api/v1/collaborations/") && "POST".equals(method)) {
            return Server.Reply.json(200, collaboration(email, json(body)));
        }
        if (path.equals("api/3.0/shares/by-me/") && "GET".equals(method)) {
            return Server.Reply.json(200, list(email, true, host));
        }
        if (path.equals("api/3.0/shares/with-me/") && "GET".equals(method)) {
            return Server.Reply.json(200, list(email, false, host));
        }
        if (path.startsWith("api/3.0/shares/by-me/") && p.length == 5 && "GET".equals(method)) {
            Share share = shares.get(p[4]);
            if (share == null || !share.owner.equals(email)) {
                return Server.Reply.json(404, Json.obj("detail", "Not found."));
            }
            List<Object> recipients = new ArrayList<>();
            for (String recipient : share.recipients) {
                recipients.add(Json.obj("email", recipient));
            }
            return Server.Reply.json(200, Json.obj("share", Json.obj("id", share.id, "name", share.name,
                    "identity_id", share.identityId, "recipients", recipients)));
        }
        if (path.startsWith("api/3.1/shares/") && p.length == 4 && "PATCH".equals(method)) {
            return patch(email, shares.get(p[3]), json(body));
        }
        if (path.equals("api/3.0/shares/") && "POST".equals(method)) {
            return shareAction(email, json(body));
        }
        if (path.equals("api/3.0/uploads/") && "POST".equals(method)) {
            return newUpload(email, json(body));
        }
        if (path.startsWith("api/3.0/uploads/") && p.length == 5 && "POST".equals(method)) {
            return chunk(email, uploads.get(p[3]), p[4], headers, body);
        }
        if (path.equals("cloudwebportal/api/v1/tasks/") && "GET".equals(method)) {
            String id = String.valueOf(query.get("task_id"));
            Item item = tasks.get(id);
            return item == null ? Server.Reply.json(404, Json.obj("detail", "Not found."))
                    : Server.Reply.json(200, Json.obj("task_results", Json.obj(id,
                            Json.obj("ready", true, "state", "SUCCESS", "result", Json.obj()))));
        }
        if (path.equals("cloudwebportal/api/v1/tasks/download/") && "GET".equals(method)) {
            return tasks.containsKey(String.valueOf(query.get("task_id"))) ? Server.Reply.json(200, Json.obj("ready", true))
                    : Server.Reply.json(404, Json.obj("detail", "Not found."));
        }
        if (path.startsWith("api/3.0/downloads/") && p.length == 4 && "GET".equals(method)) {
            Item item = tasks.get(p[3]);
            if (item == null || !readable(item.share, email)) {
                return Server.Reply.json(403, Json.obj("detail", "You do not have permission to download this file."));
            }
            return CloudTree.content(item.content, headers.getFirst("Range"));
        }
        if (mount) {
            return mountRequest(email, mountShare(p[3]), method, p, body, host);
        }
        return null;
    }

    // ---------------------------------------------------------------- making shares

    /** A collaboration of items of a linked cloud account: a new sent share of copies of them. */
    private Map<String, Object> collaboration(String email, Map<String, Object> request) {
        List<String> recipients = strings(request.get("recipients"));
        List<Object> requested = request.get("items") instanceof List ? (List<Object>) request.get("items") : new ArrayList<>();
        if (recipients.isEmpty() || requested.isEmpty()) {
            return Json.obj("error_code", 400, "message", "A share needs recipients and items.");
        }
        List<CloudTree.Node> nodes = new ArrayList<>();
        CloudTree tree = null;
        for (Object entry : requested) {
            Map<String, Object> item = Json.map(entry);
            Portal.Mount linked = portal.linked(String.valueOf(Json.str(item, "provider_hash")));
            if (linked == null || !linked.email.equals(email)) {
                return Json.obj("error_code", 403, "message", "The cloud account is not linked to the web portal.");
            }
            tree = linked.tree;
            String fullPath = String.valueOf(Json.str(item, "full_path"));
            CloudTree.Node node;
            synchronized (tree) {
                // Box items are named by id ("/<id>/" for folders), the others by path
                node = "box".equals(linked.slug) ? tree.get(fullPath.replace("/", "")) : tree.resolve(tree.root, fullPath);
            }
            if (node == null) {
                return Json.obj("error_code", 404, "message", "The item " + Json.str(item, "original_name") + " no longer exists.");
            }
            nodes.add(node);
        }
        String name = Json.str(request, "share_name");
        Share share = newShare(email, null, name != null ? name : nodes.get(0).name, recipients);
        options(share, Json.map(request.get("options")));
        synchronized (tree) {
            for (CloudTree.Node node : nodes) {
                copy(share, share.rootId, tree, node);
            }
        }
        send(share);
        return Json.obj("error_code", 0, "collaboration_id", share.id);
    }

    /** api/3.0/shares/: "initialize" a share to upload into, or "send" it. */
    private Server.Reply shareAction(String email, Map<String, Object> request) {
        String action = String.valueOf(Json.str(request, "action"));
        if ("initialize".equals(action)) {
            List<String> recipients = strings(request.get("recipients"));
            if (recipients.isEmpty()) {
                return Server.Reply.json(400, Json.obj("detail", "At least one recipient is required."));
            }
            Share share = newShare(email, Json.str(request, "identity_id"), Json.str(request, "share_name"), recipients);
            options(share, Json.map(request.get("options")));
            return Server.Reply.json(201, Json.obj("share_id", share.id, "mount_id", share.mountId,
                    "parent_id", share.rootId, "share_message_id", share.messageId, "provider_privacy_override", true));
        }
        Share share = shares.get(String.valueOf(Json.str(request, "share_id")));
        if (!"send".equals(action) || share == null || !share.owner.equals(email)) {
            return Server.Reply.json(400, Json.obj("detail", "Unknown share or action."));
        }
        if (Json.str(request, "share_name") != null) {
            share.name = Json.str(request, "share_name");
        }
        send(share);
        return Server.Reply.json(200, Json.obj("share_id", share.id));
    }

    /** api/3.0/uploads/: an upload into a folder of the share (path: a folder made below parent_id). */
    private Server.Reply newUpload(String email, Map<String, Object> request) {
        Share share = mountShare(String.valueOf(Json.str(request, "mount_id")));
        if (share == null || !share.owner.equals(email)) {
            return Server.Reply.json(403, Json.obj("detail", "You are not allowed to upload to this folder"));
        }
        String parent = Json.str(request, "parent_id") == null ? share.rootId : Json.str(request, "parent_id");
        String path = Json.str(request, "path");
        if (path != null) {
            for (String part : path.split("/")) {
                if (!part.isEmpty()) {
                    parent = folder(share, parent, part).id;
                }
            }
        }
        Upload upload = new Upload();
        upload.share = share;
        upload.parentId = parent;
        upload.name = Json.str(request, "file_name");
        upload.size = Json.str(request, "size") == null ? 0 : Long.parseLong(Json.str(request, "size"));
        uploads.put(upload.id, upload);
        return Server.Reply.json(201, Json.obj("upload_id", upload.id, "parent_id", parent));
    }

    /** api/3.0/uploads/<id>/<n>/ (or <n>-/ for the last): one chunk, in order, with its MD5 checksum. */
    private Server.Reply chunk(String email, Upload upload, String order, Headers headers, byte[] body) {
        if (upload == null || !upload.share.owner.equals(email)) {
            return Server.Reply.json(404, Json.obj("detail", "Unknown upload."));
        }
        boolean last = order.endsWith("-");
        Map<String, Object[]> parts = CloudTree.multipart(headers.getFirst("Content-Type"), body);
        Object[] chunk = parts.get("chunk");
        Object[] checksum = parts.get("checksum");
        if (chunk == null || !String.valueOf(upload.nextChunk).equals(last ? order.substring(0, order.length() - 1) : order)) {
            return Server.Reply.json(400, Json.obj("detail", "Chunk " + order + " is out of order."));
        }
        byte[] data = (byte[]) chunk[1];
        if (checksum == null || !md5(data).equalsIgnoreCase(new String((byte[]) checksum[1], StandardCharsets.UTF_8).trim())) {
            return Server.Reply.json(400, Json.obj("detail", "The checksum of chunk " + order + " does not match."));
        }
        upload.data.write(data, 0, data.length);
        upload.nextChunk++;
        if (!last) {
            return Server.Reply.json(200, Json.obj("size", upload.data.size()));
        }
        uploads.remove(upload.id);
        Item item = putFile(upload.share, upload.parentId, upload.name, upload.data.toByteArray());
        String task = UUID.randomUUID().toString();
        tasks.put(task, item);
        return Server.Reply.json(200, Json.obj("size", upload.data.size(), "task_id", task));
    }

    /**
     * PATCH api/3.1/shares/<id>: the owner adds recipients; addresses the share already has are
     * refused, listed after "exist:" (comma-separated).
     */
    private Server.Reply patch(String email, Share share, Map<String, Object> request) {
        if (share == null || !share.owner.equals(email)) {
            return Server.Reply.json(404, Json.obj("detail", "Not found."));
        }
        List<String> recipients = strings(request.get("recipients"));
        if (recipients.isEmpty()) {
            return Server.Reply.json(400, Json.obj("detail", "At least one recipient is required."));
        }
        List<String> existing = new ArrayList<>();
        for (String recipient : recipients) {
            if (share.recipients.contains(recipient)) {
                existing.add(recipient);
            }
        }
        if (!existing.isEmpty()) {
            return Server.Reply.json(400, Json.obj("detail", "These recipients already exist:" + String.join(",", existing)));
        }
        share.recipients.addAll(recipients);
        send(share);
        return Server.Reply.json(200, Json.obj("id", share.id));
    }

    private Share newShare(String owner, String identityId, String name, List<String> recipients) {
        Share share = new Share();
        share.owner = owner.toLowerCase(Locale.US);
        State.Account account = accounts.apply(share.owner);
        share.identityId = identityId != null ? identityId : account == null ? null : account.personalIdentityId;
        share.name = name == null || name.isEmpty() ? "Secure Mail" : name;
        for (String recipient : recipients) {
            share.recipients.add(recipient.trim().toLowerCase(Locale.US));
        }
        shares.put(share.id, share);
        return share;
    }

    /** The share's options; an expiration (seconds) sets its expiry, except for a one-time link. */
    private static void options(Share share, Map<String, Object> options) {
        if (options == null) {
            return;
        }
        share.options.putAll(options);
        String expiration = Json.str(options, "expiration");
        if (expiration != null && !"true".equals(Json.str(options, "one_time_link")) && Long.parseLong(expiration) > 0) {
            share.expiresAt = share.created + Long.parseLong(expiration) * 1000;
        }
    }

    /** The share is listed from now on: new share-list revisions for the owner and the recipients. */
    private void send(Share share) {
        share.sent = true;
        String revision = UUID.randomUUID().toString();
        State.Account owner = accounts.apply(share.owner);
        if (owner != null) {
            owner.mySharesRevision = revision;
        }
        for (String recipient : share.recipients) {
            State.Account account = accounts.apply(recipient);
            if (account != null) {
                account.sharedWithMeRevision = revision;
            }
        }
    }

    private void copy(Share share, String parentId, CloudTree tree, CloudTree.Node node) {
        if (node.folder) {
            Item folder = folder(share, parentId, node.name);
            for (CloudTree.Node child : tree.children(node)) {
                copy(share, folder.id, tree, child);
            }
        } else {
            putFile(share, parentId, node.name, node.content().clone());
        }
    }

    private Item folder(Share share, String parentId, String name) {
        Item folder = child(share, parentId, name);
        if (folder == null) {
            folder = new Item();
            folder.share = share;
            folder.parentId = parentId;
            folder.name = name;
            folder.folder = true;
            items.put(folder.id, folder);
        }
        return folder;
    }

    /** A new file, or new content of the file of that name (uploads overwrite). */
    private Item putFile(Share share, String parentId, String name, byte[] content) {
        Item file = child(share, parentId, name);
        if (file == null) {
            file = new Item();
            file.share = share;
            file.parentId = parentId;
            file.name = name;
            items.put(file.id, file);
        }
        file.content = content;
        file.revision = UUID.randomUUID().toString();
        file.modified = System.currentTimeMillis();
        return file;
    }

    private Item child(Share share, String parentId, String name) {
        for (Item item : items.values()) {
            if (item.share == share && item.parentId.equals(parentId) && item.name.equals(name)) {
                return item;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- reading shares

    /** by-me (the account's sent shares) or with-me (sent shares naming the account). */
    private Map<String, Object> list(String email, boolean byMe, String host) {
        State.Account account = accounts.apply(email);
        List<Object> entries = new ArrayList<>();
        for (Share share : shares.values()) {
            if (share.sent && (byMe ? share.owner.equals(email) : share.recipients.contains(email))) {
                String time = CloudTree.time(share.created, false);
                entries.add(Json.obj("id", share.id, "mount_id", share.mountId, "name", share.name,
                        "url", "https://" + host + "/shares/" + share.id + "/", "created", time, "last_modified", time,
                        "options", new LinkedHashMap<>(share.options), "is_offline", false,
                        "expires_at", share.expiresAt == null ? null : CloudTree.time(share.expiresAt, false)));
            }
        }
        return Json.obj("shares_revision", account == null ? "" : byMe ? account.mySharesRevision : account.sharedWithMeRevision,
                "shares", entries);
    }

    /** api/3.0/mounts/<mount>/items[/<id>[/items]] and .../items/download. */
    private Server.Reply mountRequest(String email, Share share, String method, String[] p, byte[] body, String host) {
        if (!readable(share, email)) {
            return Server.Reply.json(403, Json.obj("detail", share.owner.equals(email) || share.recipients.contains(email)
                    ? "The share has expired." : "You do not have permission to view this share."));
        }
        if (p.length == 5 && "items".equals(p[4]) && "GET".equals(method)) {
            return Server.Reply.json(200, Json.obj("items", children(share, share.rootId, host)));
        }
        if (p.length == 6 && "download".equals(p[5]) && "POST".equals(method)) {
            List<Object> result = new ArrayList<>();
            for (Object entry : (List<Object>) json(body).getOrDefault("items", new ArrayList<>())) {
                Item item = items.get(String.valueOf(Json.str(Json.map(entry), "item_id")));
                if (item == null || item.share != share || item.folder) {
                    result.add(Json.obj("error_message", "Not found.", "ready", false, "download_url", "", "task_id", "", "revision", ""));
                } else if (!share.owner.equals(email) && !"true".equals(Json.str(share.options, "can_download"))) {
                    result.add(Json.obj("error_message", "The share does not allow can_download_raw.", "ready", false,
                            "download_url", "", "task_id", "", "revision", item.revision));
                } else {
                    String task = UUID.randomUUID().toString();
                    tasks.put(task, item);
                    result.add(Json.obj("ready", false, "download_url", "https://" + host + "/api/3.0/downloads/" + task + "/",
                            "task_id", task, "revision", item.revision));
                }
            }
            return Server.Reply.json(200, Json.obj("tasks", result));
        }
        Item item = items.get(CloudTree.decode(p.length > 5 ? p[5] : ""));
        if (item == null || item.share != share) {
            return Server.Reply.json(404, Json.obj("detail", "Not found."));
        }
        if (p.length == 7 && "items".equals(p[6]) && "GET".equals(method)) {
            return Server.Reply.json(200, Json.obj("items", children(share, item.id, host)));
        }
        if (p.length == 6 && "GET".equals(method)) {
            return Server.Reply.json(200, item.folder ? Json.obj("metadata", itemJson(item, host), "files", new ArrayList<>())
                    : Json.obj("files", List.of(itemJson(item, host))));
        }
        return null;
    }

    private List<Object> children(Share share, String parentId, String host) {
        List<Object> result = new ArrayList<>();
        for (Item item : items.values()) {
            if (item.share == share && item.parentId.equals(parentId)) {
                result.add(itemJson(item, host));
            }
        }
        return result;
    }

    private static Map<String, Object> itemJson(Item item, String host) {
        String mimetype = URLConnection.guessContentTypeFromName(item.name);
        return Json.obj("id", item.id, "view_url", "https://" + host + "/shares/" + item.share.id + "/view/" + item.id + "/",
                "is_folder", item.folder, "original_name", item.name, "last_modified", CloudTree.time(item.modified, false),
                "revision", item.revision, "is_zip", item.name.endsWith(".zip"), "size", (long) item.content.length,
                "mimetype", item.folder ? "" : mimetype != null ? mimetype : "application/octet-stream");
    }

    /** api/2.0/autologin/: a page that signs the device's account in and opens the item's online view. */
    private Server.Reply autologin(byte[] body, String host) {
        Map<String, Object> message = Json.map(json(body).get("message"));
        State.Device device = devices.apply(String.valueOf(Json.str(message, "authtoken")));
        if (device == null) {
            return Server.Reply.json(401, Json.obj("detail", "Authentication credentials were not provided."));
        }
        String next = String.valueOf(Json.str(message, "next"));
        Item item = null;
        for (Item candidate : items.values()) {
            if (next.equals(itemJson(candidate, host).get("view_url"))) {
                item = candidate;
            }
        }
        if (item == null || !readable(item.share, device.account.email)) {
            return Server.Reply.json(403, Json.obj("detail", "You do not have permission to view this file."));
        }
        String html = "<html><body><h1>" + CloudTree.html(item.name) + "</h1><p>Shared by " + CloudTree.html(item.share.owner)
                + "</p><pre>" + CloudTree.html(new String(item.content, StandardCharsets.UTF_8)) + "</pre></body></html>";
        return Server.Reply.json(200, Json.obj("message", Json.obj("html",
                Base64.getEncoder().encodeToString(html.getBytes(StandardCharsets.UTF_8)))));
    }

    /** The owner reads a share; a recipient until it expires. */
    private static boolean readable(Share share, String email) {
        return share.owner.equals(email) || share.recipients.contains(email)
                && (share.expiresAt == null || share.expiresAt > System.currentTimeMillis());
    }

    private Share mountShare(String mountId) {
        for (Share share : shares.values()) {
            if (share.mountId.equals(mountId)) {
                return share;
            }
        }
        return null;
    }

    private static Map<String, Object> json(byte[] body) {
        try {
            Map<String, Object> map = Json.map(Json.parse(new String(body, StandardCharsets.UTF_8)));
            return map == null ? new HashMap<>() : map;
        } catch (IllegalArgumentException e) {
            return new HashMap<>();
        }
    }

    private static List<String> strings(Object value) {
        List<String> result = new ArrayList<>();
        if (value instanceof List) {
            for (Object entry : (List<?>) value) {
                if (entry != null && !String.valueOf(entry).trim().isEmpty()) {
                    result.add(String.valueOf(entry).trim().toLowerCase(Locale.US));
                }
            }
        }
        return result;
    }

    private static String md5(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
