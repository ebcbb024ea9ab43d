package com.vallavio.util;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ShortcutManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import com.vallavio.NccApplication;
import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.nativelib.NccClientAndroid;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The app's local file layout and file helpers. Everything lives in app-private storage:
 * <pre>
 * files/favorites/&lt;provider type&gt;/&lt;account id&gt;/&lt;file id hash&gt;/&lt;name&gt;   offline copies of single files
 * files/offline_folders/&lt;provider type&gt;/&lt;account id&gt;/&lt;provider path&gt;  offline folders, mirrored
 * files/audit/                                                      audit records and policy files to upload
 * files/keystore/                                                   key storage files
 * cache/ncc/                                                        working cache (cleared on start)
 * cache/ncc/temp, cache/ncc/shared, cache/ncc/saf_open, ...          temporary copies
 * </pre>
 * The directories are set by initialize(Context); a getter used before that initializes from the
 * application context.
 */
public class FileUtil {

    private static final String TAG = FileUtil.class.getSimpleName();

    private static final String FAVORITE_DIRECTORY = "favorites";
    private static final String OFFLINE_FOLDER_DIRECTORY = "offline_folders";
    private static final String AUDIT_DIRECTORY = "audit";
    private static final String KEY_STORAGE_DIRECTORY = "keystore";
    private static final String CACHE_DIRECTORY = "ncc";
    private static final String TEMP_DIRECTORY = "temp";
    private static final String SHARED_DIRECTORY = "shared";
    private static final String FAVORITE_DECRYPT_DIRECTORY = "favorites_decrypted";
    private static final String OFFLINE_SYNC_DIRECTORY = "offline_sync";
    private static final String SAF_OPEN_DIRECTORY = "saf_open";
    private static final String SAF_UPLOAD_DIRECTORY = "saf_upload";

    /** A file name "report.pdf.zip": a name, one extension and the ".zip" of the container. */
    private static final Pattern DOUBLE_EXTENSION = Pattern.compile(".+\\.[a-z_0-9A-Z]+\\.zip");
    /** A trailing counter " (3)" of a name without its extension. */
    private static final Pattern COUNTER = Pattern.compile("^(.*) \\((\\d+)\\)$");

    /** Extensions the web site can show (secure view). */
    private static final Set<String> WEB_READABLE_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "rtf", "odt", "ods", "odp", "txt", "csv",
            "jpg", "jpeg", "png", "gif", "bmp"));
    /** Extensions the server can stamp with a watermark. */
    private static final Set<String> WATERMARK_EXTENSIONS = new HashSet<String>(Arrays.asList(
            "pdf", "doc", "docx", "xls", "xlsx", "ppt", "pptx", "jpg", "jpeg", "png"));

    private static volatile File sRootDirectory;
    private static File sFavoriteDirectory;
    private static File sOfflineFolderDirectory;
    private static File sAuditDirectory;
    private static File sKeyStorageDirectory;
    private static File sCacheDirectory;
    private static File sTempDirectory;
    private static File sSharedDirectory;
    private static File sFavoriteDecryptDirectory;
    private static File sOfflineSyncDirectory;
    private static File sSafOpenDirectory;
    private static File sSafUploadDirectory;

    /**
     * Sets the directories from the context's private storage and creates them. Safe to call
     * again, for example after unlink removed them.
     */
    public static synchronized void initialize(Context context) {
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        File root = appContext.getFilesDir();
        sFavoriteDirectory = new File(root, FAVORITE_DIRECTORY);
        sOfflineFolderDirectory = new File(root, OFFLINE_FOLDER_DIRECTORY);
        sAuditDirectory = new File(root, AUDIT_DIRECTORY);
        sKeyStorageDirectory = new File(root, KEY_STORAGE_DIRECTORY);
        sCacheDirectory = new File(appContext.getCacheDir(), CACHE_DIRECTORY);
        sTempDirectory = new File(sCacheDirectory, TEMP_DIRECTORY);
        sSharedDirectory = new File(sCacheDirectory, SHARED_DIRECTORY);
        sFavoriteDecryptDirectory = new File(sCacheDirectory, FAVORITE_DECRYPT_DIRECTORY);
        sOfflineSyncDirectory = new File(sCacheDirectory, OFFLINE_SYNC_DIRECTORY);
        sSafOpenDirectory = new File(sCacheDirectory, SAF_OPEN_DIRECTORY);
        sSafUploadDirectory = new File(sCacheDirectory, SAF_UPLOAD_DIRECTORY);

        File[] dirs = {sFavoriteDirectory, sOfflineFolderDirectory, sAuditDirectory, sKeyStorageDirectory,
                sCacheDirectory, sTempDirectory, sSharedDirectory, sFavoriteDecryptDirectory};
        for (File dir : dirs) {
            mkdirs(dir);
        }
        sRootDirectory = root;
    }

    private static synchronized void ensureInitialized() {
        if (sRootDirectory == null) {
            Context context = NccApplication.getAppContext();
            if (context == null) {
                throw new IllegalStateException("FileUtil is not initialized");
            }
            initialize(context);
        }
    }

    private static File mkdirs(File dir) {
        if (!dir.exists() && !dir.mkdirs()) {
            L.w(TAG, "cannot create " + dir.getAbsolutePath());
        }
        return dir;
    }

    // ----------------------------------------------------------------------------------------
    // Directories

    /**
     * The local copy of a single file kept offline. A file already recorded as offline keeps the
     * path stored with it; otherwise the path is built from the provider, the account and the file
     * id, under the favorites directory.
     */
    public static File getOfflineFile(Context context, CloudFile cloudFile) throws IOException {
        return getOfflineFile(context, cloudFile, false);
    }

    /**
     * With ignoreStoredPath, the path is always built from the file's identity, as when offline
     * records are created from scratch.
     */
    public static File getOfflineFile(Context context, CloudFile cloudFile, boolean ignoreStoredPath) throws IOException {
        if (sRootDirectory == null) {
            initialize(context);
        }
        if (!ignoreStoredPath && CommonUtil.isOffline(cloudFile.offlineFilePath)) {
            return new File(cloudFile.offlineFilePath);
        }
        File accountDir = getAccountDirectory(sFavoriteDirectory, cloudFile.getProviderType(), cloudFile.getAccountId());
        // A file without an id yet (one being saved offline from outside) is placed by its name.
        File fileDir = TextUtils.isEmpty(cloudFile.getFileId()) ? accountDir
                : new File(accountDir, Hash.sha256(cloudFile.getFileId()).substring(0, 32));
        if (!fileDir.exists() && !fileDir.mkdirs()) {
            throw new IOException("cannot create " + fileDir.getAbsolutePath());
        }
        return new File(fileDir, safeName(cloudFile.getName()));
    }

    /**
     * A folder kept offline is mirrored with its provider path under the account's offline folder
     * directory; its files and subfolders lie at their own provider paths inside it.
     */
    public static File getOfflineFolderFile(CloudFile cloudFile) throws IOException {
        ensureInitialized();
        File accountDir = getAccountDirectory(sOfflineFolderDirectory, cloudFile.getProviderType(), cloudFile.getAccountId());
        File file = new File(accountDir, relativeCloudPath(cloudFile));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getAbsolutePath());
        }
        return file;
    }

    /**
     * Where an offline folder's file is downloaded during a sync, before it replaces the offline
     * copy: the same relative path in the cache.
     */
    public static File getTempOfflineFolderFile(CloudFile cloudFile) throws IOException {
        ensureInitialized();
        File accountDir = getAccountDirectory(sOfflineSyncDirectory, cloudFile.getProviderType(), cloudFile.getAccountId());
        File file = new File(accountDir, relativeCloudPath(cloudFile));
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getAbsolutePath());
        }
        return file;
    }

    private static File getAccountDirectory(File base, String providerType, String accountId) {
        return new File(new File(base, safeName(providerType)), safeName(accountId));
    }

    /** The file's path in the cloud ("/Docs/a.txt", its provider path), or its name when unknown. */
    private static String relativeCloudPath(CloudFile cloudFile) {
        String path = cloudFile.providerPath;
        if (TextUtils.isEmpty(path) || "/".equals(path)) {
            path = cloudFile.getName();
        }
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.length() == 0 || ".".equals(part) || "..".equals(part)) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append('/');
            }
            sb.append(safeName(part));
        }
        return sb.toString();
    }

    /**
     * A name usable as one path element: separators and characters not allowed in file names are
     * replaced by '_'.
     */
    private static String safeName(String name) {
        if (TextUtils.isEmpty(name)) {
            return "_";
        }
        String res = name.replaceAll("[/\\\\:*?\"<>|\\x00]", "_");
        if (".".equals(res) || "..".equals(res)) {
            res = "_";
        }
        return res;
    }

    /**
     * A temporary local file with the given name. Copies meant for other apps (mail, MMS, a
     * decrypted file to open) go to the shared directory, other working copies to the temp
     * directory. Both are in the cache and are cleared on start. The location does not depend on
     * the cloud file, which may be null.
     */
    public static File getFilePath(String fileName, CloudFile cloudFile, boolean shared) {
        ensureInitialized();
        File dir = mkdirs(shared ? sSharedDirectory : sTempDirectory);
        return new File(dir, safeName(fileName));
    }

    /** The file the document provider opens for a client, by display name. */
    public static File getSafOpenFilePath(String displayName) {
        ensureInitialized();
        return new File(mkdirs(sSafOpenDirectory), safeName(displayName));
    }

    /** The file a document provider client writes before it is uploaded, by display name. */
    public static File getSafUploadFilePath(String displayName) {
        ensureInitialized();
        return new File(mkdirs(sSafUploadDirectory), safeName(displayName));
    }

    /** Where favourite (offline) files are decrypted for viewing; removed on every start. */
    public static File getFavoriteDecryptDirectory() {
        ensureInitialized();
        return mkdirs(sFavoriteDecryptDirectory);
    }

    /** The directory of the offline (favourite) file copies. */
    public static File getsFavoriteDirectory() {
        ensureInitialized();
        return sFavoriteDirectory;
    }

    public static String getCacheDirectoryPath() {
        ensureInitialized();
        return mkdirs(sCacheDirectory).getAbsolutePath();
    }

    public static File getAuditDirectory() {
        ensureInitialized();
        return mkdirs(sAuditDirectory);
    }

    public static File getAuditFile(String name) {
        return new File(getAuditDirectory(), name);
    }

    /** A new, unused path for a key storage file. */
    public static String generateKeyStoragePath(Context context) {
        if (sRootDirectory == null) {
            initialize(context);
        }
        File dir = mkdirs(sKeyStorageDirectory);
        File file;
        do {
            file = new File(dir, CommonUtil.generateGUIDForFiles() + ".kst");
        } while (file.exists());
        return file.getAbsolutePath();
    }

    /** Empties the working cache, including the temporary copies of earlier sessions. */
    public static void clearCache() {
        ensureInitialized();
        clearDir(sCacheDirectory);
    }

    /** Deletes everything inside dir and keeps dir itself. A null or missing dir is ignored. */
    public static void clearDir(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return;
        }
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
    }

    /** Deletes a file, or a directory with its whole content. A null or missing file is ignored. */
    public static void delete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        if (file.isDirectory()) {
            clearDir(file);
        }
        if (!file.delete()) {
            L.w(TAG, "cannot delete " + file.getAbsolutePath());
        }
    }

    /**
     * Removes the local data of every account: offline files and folders, audit records, key
     * storage files, shares in progress and the cache.
     */
    public static void unlink(Context context) {
        if (sRootDirectory == null) {
            initialize(context);
        }
        delete(sFavoriteDirectory);
        delete(sOfflineFolderDirectory);
        delete(sAuditDirectory);
        delete(sKeyStorageDirectory);
        clearDir(NccApplication.shareFolder);
        clearDir(sCacheDirectory);
        initialize(context);
    }

    /** Removes the offline files and folders of one account. */
    public static void unlink(CloudProvider cloudProvider) throws IOException {
        ensureInitialized();
        String type = cloudProvider.getCloudProviderType().name();
        String accountId = cloudProvider.getAccountId();
        File[] dirs = {getAccountDirectory(sFavoriteDirectory, type, accountId),
                getAccountDirectory(sOfflineFolderDirectory, type, accountId),
                getAccountDirectory(sOfflineSyncDirectory, type, accountId)};
        for (File dir : dirs) {
            delete(dir);
            if (dir.exists()) {
                throw new IOException("cannot delete " + dir.getAbsolutePath());
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Content helpers

    /** Copies the file's bytes to target, creating its folder; a failure is logged. */
    public static void copyFile(File source, File target) {
        OutputStream out = null;
        try {
            File parent = target.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                throw new IOException("cannot create " + parent.getAbsolutePath());
            }
            out = new FileOutputStream(target);
            copy(source, out);
        } catch (IOException e) {
            L.e(TAG, e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    L.e(TAG, e);
                }
            }
        }
    }

    /** Writes the file's bytes to out, which stays open; a failure is logged. */
    public static void copyFile(File source, OutputStream out) {
        try {
            copy(source, out);
        } catch (IOException e) {
            L.e(TAG, e);
        }
    }

    private static void copy(File source, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            out.flush();
        } finally {
            in.close();
        }
    }

    /** Replaces the file's content with the text in UTF-8. */
    public static void writeToFile(File file, String content) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create " + parent.getAbsolutePath());
        }
        Writer writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        try {
            writer.write(content == null ? "" : content);
        } finally {
            writer.close();
        }
    }

    /** The MD5 of the file's content in lower-case hex, or null when it cannot be read. */
    public static String calculateMD5(File file) {
        InputStream in = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
            return CommonUtil.toHex(digest.digest());
        } catch (Exception e) {
            L.e(TAG, e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    L.e(TAG, e);
                }
            }
        }
    }

    // ----------------------------------------------------------------------------------------
    // Types and icons

    /** The last extension in lower case, without the dot; "" when there is none. */
    private static String getExtension(String fileName) {
        if (fileName == null) {
            return "";
        }
        int slash = fileName.lastIndexOf('/');
        String name = slash >= 0 ? fileName.substring(slash + 1) : fileName;
        int dot = name.lastIndexOf('.');
        return dot > 0 && dot < name.length() - 1 ? name.substring(dot + 1).toLowerCase(Locale.US) : "";
    }

    /**
     * The extension including the ".zip" of an encrypted container: "a.pdf.zip" gives "pdf.zip",
     * "a.pdf" gives "pdf", and "a" gives "".
     */
    public static String getFullExtension(String fileName) {
        String ext = getExtension(fileName);
        if ("zip".equals(ext) && DOUBLE_EXTENSION.matcher(fileName).matches()) {
            return getExtension(fileName.substring(0, fileName.length() - 4)) + ".zip";
        }
        return ext;
    }

    /** The MIME type for the file name's extension, application/octet-stream when unknown. */
    public static String getFileMimeType(String fileName) {
        String ext = getExtension(fileName);
        String type = null;
        if (ext.length() > 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        }
        if (type == null && fileName != null) {
            type = URLConnection.guessContentTypeFromName(fileName);
        }
        return type == null ? "application/octet-stream" : type;
    }

    /** Whether the server's secure viewer shows files of this MIME type. */
    public static boolean mimetypeSupportedByServer(String mimeType) {
        if (mimeType == null) {
            return false;
        }
        String type = mimeType.toLowerCase(Locale.US);
        return type.startsWith("image/")
                || type.equals("application/pdf")
                || type.equals("text/plain")
                || type.equals("text/csv")
                || type.equals("application/rtf")
                || type.equals("application/msword")
                || type.equals("application/vnd.ms-excel")
                || type.equals("application/vnd.ms-powerpoint")
                || type.startsWith("application/vnd.openxmlformats-officedocument.")
                || type.startsWith("application/vnd.oasis.opendocument.");
    }

    public static boolean canAddWatermark(CloudFile cloudFile) {
        return !cloudFile.isDirectory() && WATERMARK_EXTENSIONS.contains(getExtension(modifyFileName(cloudFile)));
    }

    public static boolean canWebSiteReadFile(CloudFile cloudFile) {
        return !cloudFile.isDirectory() && WEB_READABLE_EXTENSIONS.contains(getExtension(modifyFileName(cloudFile)));
    }

    private enum FileType {PDF, WORD, EXCEL, POWERPOINT, IMAGE, AUDIO, VIDEO, TEXT, ARCHIVE, OTHER}

    /** Sorts a file by its name's extension, then by its MIME type. */
    private static FileType getFileType(String fileName, String mimeType) {
        String name = fileName == null ? "" : fileName;
        if (name.endsWith(".zip") && DOUBLE_EXTENSION.matcher(name).matches()) {
            name = name.substring(0, name.length() - 4);
        }
        String ext = getExtension(name);
        if (ext.equals("pdf")) return FileType.PDF;
        if (ext.equals("doc") || ext.equals("docx") || ext.equals("odt") || ext.equals("rtf")) return FileType.WORD;
        if (ext.equals("xls") || ext.equals("xlsx") || ext.equals("ods") || ext.equals("csv")) return FileType.EXCEL;
        if (ext.equals("ppt") || ext.equals("pptx") || ext.equals("odp")) return FileType.POWERPOINT;
        if (ext.equals("txt") || ext.equals("log") || ext.equals("md") || ext.equals("xml") || ext.equals("json")) return FileType.TEXT;
        if (ext.equals("zip") || ext.equals("rar") || ext.equals("7z") || ext.equals("tar") || ext.equals("gz")) return FileType.ARCHIVE;

        String type = TextUtils.isEmpty(mimeType) ? (ext.length() > 0 ? getFileMimeType(name) : "") : mimeType;
        if (type.startsWith("image/")) return FileType.IMAGE;
        if (type.startsWith("audio/")) return FileType.AUDIO;
        if (type.startsWith("video/")) return FileType.VIDEO;
        if (type.startsWith("text/")) return FileType.TEXT;
        if (type.equals("application/pdf")) return FileType.PDF;
        return FileType.OTHER;
    }

    /** The list icon for a file, from its (lower-case) name and MIME type. */
    public static int getDrawableResourceIcon(String fileName, String mimeType) {
        switch (getFileType(fileName, mimeType)) {
            case PDF: return R.drawable.ic_file_pdf;
            case WORD: return R.drawable.ic_file_word;
            case EXCEL: return R.drawable.ic_file_excel;
            case POWERPOINT: return R.drawable.ic_file_powerpoint;
            case IMAGE: return R.drawable.ic_file_image;
            case AUDIO: return R.drawable.ic_file_audio;
            case VIDEO: return R.drawable.ic_file_video;
            case TEXT: return R.drawable.ic_file_text;
            case ARCHIVE: return R.drawable.ic_file_archive;
            default: return R.drawable.ic_file_other;
        }
    }

    /** The launcher-shortcut icon for a file, from its name and MIME type. */
    public static int getNewDrawableResourceIcon(String fileName, String mimeType) {
        String name = fileName == null ? "" : fileName.toLowerCase(Locale.US);
        switch (getFileType(name, mimeType)) {
            case PDF: return R.drawable.ic_shortcut_pdf;
            case WORD: return R.drawable.ic_shortcut_word;
            case EXCEL: return R.drawable.ic_shortcut_excel;
            case POWERPOINT: return R.drawable.ic_shortcut_powerpoint;
            case IMAGE: return R.drawable.ic_shortcut_image;
            case AUDIO: return R.drawable.ic_shortcut_audio;
            case VIDEO: return R.drawable.ic_shortcut_video;
            case TEXT: return R.drawable.ic_shortcut_text;
            case ARCHIVE: return R.drawable.ic_shortcut_archive;
            default: return R.drawable.ic_shortcut_other;
        }
    }

    /** Disables the pinned shortcut of the file ("accountId_fileId") and drops its dynamic one. */
    @TargetApi(Build.VERSION_CODES.N_MR1)
    public static void removeShortcut(Context context, CloudFile cloudFile) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N_MR1) {
            return;
        }
        ShortcutManager shortcutManager = context.getSystemService(ShortcutManager.class);
        if (shortcutManager == null) {
            return;
        }
        String shortcutID = cloudFile.getAccountId() + "_" + cloudFile.getFileId();
        try {
            shortcutManager.removeDynamicShortcuts(Arrays.asList(shortcutID));
            shortcutManager.disableShortcuts(Arrays.asList(shortcutID));
        } catch (Exception e) {
            L.e(TAG, e);
        }
    }

    // ----------------------------------------------------------------------------------------
    // Names

    /** The name shown to the user: without the tracking id, and without the ".zip" of encryption. */
    public static String modifyFileName(CloudFile cloudFile) {
        return modifyFileName(cloudFile.getName(), cloudFile.isNCryptedBox());
    }

    /**
     * Strips the tracking id, then the ".zip" suffix when the file is in an encrypted box or the
     * name carries an extension before it ("report.pdf.zip" gives "report.pdf"). A name that would
     * be left without any extension keeps its ".zip".
     */
    public static String modifyFileName(String fileName, boolean nCrypted) {
        if (fileName == null) {
            return null;
        }
        String name = nameWithoutTrackindID(fileName);
        if (name.length() > 4 && name.endsWith(".zip") && (nCrypted || DOUBLE_EXTENSION.matcher(name).matches())) {
            String zippedName = name.substring(0, name.length() - 4);
            if (zippedName.contains(".")) {
                name = zippedName;
            }
        }
        return name;
    }

    /** The name without its tracking id; a name without one is returned as it is. */
    public static String nameWithoutTrackindID(String fileName) {
        String name = NccClientAndroid.getNameFromTracking(fileName);
        return name == null ? fileName : name;
    }

    /** The new plain name, given the tracking id of the current name. */
    public static String renameWithTrackindID(String currentName, String newPlainName) {
        String name = NccClientAndroid.reNameWithTracking(currentName, newPlainName);
        return TextUtils.isEmpty(name) ? newPlainName : name;
    }

    /** Joins a cloud folder path and a name with one '/'. */
    public static String appendToPath(String path, String name) {
        if (TextUtils.isEmpty(path)) {
            return "/" + name;
        }
        return path.endsWith("/") ? path + name : path + "/" + name;
    }

    /** Splits off the full extension, with its dot: {"a", ".pdf.zip"}. */
    private static String[] splitName(String fileName) {
        String ext = getFullExtension(fileName);
        if (ext.length() == 0) {
            return new String[]{fileName, ""};
        }
        return new String[]{fileName.substring(0, fileName.length() - ext.length() - 1),
                fileName.substring(fileName.length() - ext.length() - 1)};
    }

    /** "a.pdf" gives "a (1).pdf", "a (1).pdf" gives "a (2).pdf". */
    public static String incrementFileName(String fileName) {
        String[] parts = splitName(fileName);
        Matcher matcher = COUNTER.matcher(parts[0]);
        if (matcher.matches()) {
            long next = Long.parseLong(matcher.group(2)) + 1;
            return matcher.group(1) + " (" + next + ")" + parts[1];
        }
        return parts[0] + " (1)" + parts[1];
    }

    /** Sets the counter of the name: "a.pdf" or "a (4).pdf" with 2 gives "a (2).pdf". */
    public static String incrementFileName(String fileName, int counter) {
        String[] parts = splitName(fileName);
        Matcher matcher = COUNTER.matcher(parts[0]);
        String base = matcher.matches() ? matcher.group(1) : parts[0];
        return base + " (" + counter + ")" + parts[1];
    }

    /** "a.pdf" gives "a (conflicted copy 2017-03-01).pdf". */
    public static String generateConflictedCopyFile(String fileName) {
        String[] parts = splitName(fileName);
        String date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        return parts[0] + " (conflicted copy " + date + ")" + parts[1];
    }

    /**
     * The display name of the content, then its size when known: one or two entries, empty when
     * nothing can be read.
     */
    public static ArrayList<String> getFileNameFromUri(Context context, Uri uri) {
        ArrayList<String> result = new ArrayList<String>(2);
        if (uri == null) {
            return result;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            File file = new File(uri.getPath());
            result.add(file.getName());
            if (file.exists()) {
                result.add(String.valueOf(file.length()));
            }
            return result;
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (nameIndex != -1 && !cursor.isNull(nameIndex)) {
                    result.add(cursor.getString(nameIndex));
                    if (sizeIndex != -1 && !cursor.isNull(sizeIndex)) {
                        result.add(String.valueOf(cursor.getLong(sizeIndex)));
                    }
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (result.isEmpty() && uri.getLastPathSegment() != null) {
            result.add(uri.getLastPathSegment());
        }
        return result;
    }

    /** The file system path behind the uri, or null when the content has none. */
    public static String getRealPathFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            return uri.getPath();
        }
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index != -1 && !cursor.isNull(index)) {
                    return cursor.getString(index);
                }
            }
        } catch (Exception e) {
            L.e(TAG, e);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }
}
