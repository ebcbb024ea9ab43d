/*
 * Helpers for cloud file names and paths, plus small UI and formatting utilities. getFilePath and
 * buildPath both build a slash-separated path by walking a file's parents upward and prepending
 * each name until they reach a root. getFilePath walks CloudFile.getParent objects and decodes
 * each name with NccClientAndroid.getNameFromTracking, while buildPath looks up each parent by row
 * id in the CloudStorage content provider. getUniqueName uses the private bracket helpers to
 * append or raise a " (n)" suffix until the name is no longer in the given list.
 */
package com.vallavio.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderType;
import com.vallavio.nativelib.NccClientAndroid;
import com.vallavio.provider.NccContent.CloudStorage;

import java.security.SecureRandom;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Utils {
    public static void setValueOrHide(String text, TextView textView) {
        if (!TextUtils.isEmpty(text))  {
            textView.setText(text);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
    }

    public static String modifyFileName(String fileName, CloudFile item) {
        // && binds tighter than ||, so this is true either for a .zip name of an NCryptedBox item
        // or for any name shaped like x.ext.zip. "report.pdf.zip" becomes "report.pdf"; an
        // NCryptedBox "photos.zip" strips to "photos", which has no dot, so item.getName() is used
        // instead.
        if (fileName.length() > 4 && fileName.endsWith(".zip") && item.isNCryptedBox() ||
                fileName.matches(".+\\.[a-z_0-9_A-Z]+\\.zip")) {
            String zippedName = fileName.substring(0, fileName.length() - 4);
            if (zippedName.contains("."))  {
                fileName = zippedName;
            } else {
                fileName = item.getName();
            }
        }
        return fileName;
    }

    public static String getFilePath(Context context, CloudFile item) {
        String path = "";
        // Shared items get only their own decoded name, with no parent folders.
        if (item.getProviderType().equals("Shared")) {
            path = NccClientAndroid.getNameFromTracking(item.getName());
        } else {
            // valueOf throws IllegalArgumentException for an unknown type name, and enum values
            // missing from the switch leave the path empty.
            CloudProviderType type = CloudProviderType.valueOf(item.getProviderType());
            switch (type) {
                case DROPBOX:
                    path = item.getFileId();
                    break;
                case ONEDRIVE:
                case BOX:
                case GOOGLE_TEAMDRIVE:
                case GOOGLE_DRIVE: {
                    StringBuilder sb = new StringBuilder();
                    sb.append("/").append(Utils.modifyFileName(NccClientAndroid.getNameFromTracking(item.getName()), item));
                    CloudFile parent = item.getParent(context);
                    // The walk stops at a null parent or at the one whose id is "root", so the
                    // root's name is never included: root > Docs > a.txt gives /Docs/a.txt.
                    while (parent != null && !parent.getFileId().equals("root")) {
                        sb.insert(0, NccClientAndroid.getNameFromTracking(parent.getName()));
                        sb.insert(0, "/");
                        parent = parent.getParent(context);
                    }
                    path = sb.toString();
                    break;
                }
            }
        }
        return path;
    }

    /**
     * Example: with the list [a, a (1)] and the name "a", the first pass has no suffix and makes
     * "a (1)"; that is taken, so the " (1)" suffix is read and the name becomes "a (2)". Any
     * exception returns the original name.
     */
    public static String getUniqueName(List<String> uniqueNames, String name) {
        String originalString = new String(name);
        try {
            for (int fileSuffix=0; uniqueNames.contains(name); ) {
                String suffix = findNumberInBrackets(name);
                if (suffix != null) {
                    fileSuffix = getNumberInBrackets(suffix);
                    // The pattern is anchored at the end, so only the trailing " (n)" is replaced.
                    name = name.replaceAll("( \\(\\d+\\))$", surroundNumberWithBrackets(fileSuffix+1));
                }
                else {
                    name = name + surroundNumberWithBrackets(++fileSuffix);
                }
            }
        } catch (Exception e) {
            name = originalString;
        }
        return name;
    }

    public static String humanReadableByteCount(long bytes, boolean si) {
        int unit = si ? 1000 : 1024;
        if (bytes < unit) return bytes + " B";
        // Example: 1536 bytes with si false gives unit 1024, exp 1 and prefix "Ki", so the result
        // is "1.5 KiB". String.format uses the default locale, so the decimal separator may be a
        // comma.
        int exp = (int) (Math.log(bytes) / Math.log(unit));
        String pre = (si ? "kMGTPE" : "KMGTPE").charAt(exp-1) + (si ? "" : "i");
        return String.format("%.1f %sB", bytes / Math.pow(unit, exp), pre);
    }

    private static String findNumberInBrackets(String string) {
        Pattern pattern = Pattern.compile("( \\(\\d+\\))$");
        Matcher matcher = pattern.matcher(string);
        if (matcher.find()) {
            return matcher.group();
        }
        return null;
    }

    /**
     * Returns the first run of digits; its only caller passes the " (n)" match, so this yields n.
     */
    private static int getNumberInBrackets(String string) {
        Pattern compile = Pattern.compile("(\\d+)");
        Matcher matcher = compile.matcher(string);
        if (matcher.find()) {
            return Integer.parseInt(matcher.group());
        }
        return -1;
    }

    private static String surroundNumberWithBrackets(int num) {
        return " (" + num + ")";
    }

    static public String preparePath(Context ctx, CloudProvider cloudProvider, CloudFile folder) {
        CloudProviderType type = CloudProviderType.valueOf(folder.getProviderType());
        // Dropbox uses the file id as its path; the other four types build the path from the
        // content provider, and any other type throws.
        switch (type) {
            case DROPBOX:
                return folder.getFileId();
            case GOOGLE_TEAMDRIVE:
            case GOOGLE_DRIVE:
                return buildPath(ctx, cloudProvider, folder);
            case ONEDRIVE:
            case BOX:
                return buildPath(ctx, cloudProvider, folder);
        }

        throw new UnsupportedOperationException("Not Implemented");
    }

    static public String buildPath(Context ctx, CloudProvider cloudProvider, CloudFile folder) {
        ContentResolver resolver = ctx.getContentResolver();
        // The provider's root folder maps to "/".
        if (!cloudProvider.getRootFileId().equals(folder.getFileId()))  {
            StringBuilder path = new StringBuilder("/").append(folder.getName());
            String[] args = new String[1];
            String where = CloudStorage.Columns.ID.getName() + " = ? ";
            long parentID = folder.getParentId();

            // Climbs by parent row id and stops when the id is not positive, when the row is
            // missing, or when the parent is the provider root, whose name is left out.
            while (parentID > 0) {
                Cursor cursor = null;
                args[0] =  String.valueOf(parentID);
                try {
                    cursor = resolver.query(CloudStorage.CONTENT_URI, CloudStorage.PROJECTION, where, args, null);
                    if (cursor != null && cursor.moveToFirst()) {
                        String fileId = cursor.getString(CloudStorage.Columns.FILE_ID.getIndex());
                        if (cloudProvider.getRootFileId().equals(fileId)) {
                            break;
                        }

                        String folderName = cursor.getString(CloudStorage.Columns.NAME.getIndex());
                        path.insert(0, folderName).insert(0, "/");
                        parentID = cursor.getLong(CloudStorage.Columns.PARENT_ID.getIndex());
                    } else {
                        break;
                    }
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
            }
            return path.toString();
        }
        return "/";
    }

    static public String createStateToken() {
        byte[] bytes = new byte[16];
        SecureRandom secureRandom = new SecureRandom();
        secureRandom.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (int bCount = 0; bCount < 16; bCount++) {
            // Masking with 0xff turns a negative byte such as -1 into 255, printed as ff, so 16
            // bytes always give 32 lowercase hex characters.
            sb.append(String.format("%02x", bytes[bCount] & 0xff));
        }
        return sb.toString();
    }
}
