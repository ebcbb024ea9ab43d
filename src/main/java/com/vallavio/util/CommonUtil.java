package com.vallavio.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;

import org.json.JSONObject;
import org.w3c.dom.CDATASection;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Small helpers shared by the whole app: string tests, ids, network state, XML/JSON reading,
 * dates and device facts.
 */
public class CommonUtil {

    private static final String TAG = CommonUtil.class.getSimpleName();

    /** The value the provider queries put in OfflineFilePath / IsFavouriteFile when there is none. */
    private static final String EMPTY_MARK = "empty";

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    public static boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    /** Whether the OfflineFilePath of a listed file names a local copy. */
    public static boolean isOffline(String offlineFilePath) {
        return !isEmpty(offlineFilePath) && !EMPTY_MARK.equals(offlineFilePath);
    }

    /** Whether the IsFavouriteFile of a listed file marks it as a favourite. */
    public static boolean isFavourite(String isFavouriteFile) {
        return !isEmpty(isFavouriteFile) && !EMPTY_MARK.equals(isFavouriteFile);
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /** A new id in the form the policies use: "{XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX}". */
    public static String generateGUID() {
        return "{" + UUID.randomUUID().toString().toUpperCase(Locale.US) + "}";
    }

    /** A new id usable as a file or folder name: 32 hex digits. */
    public static String generateGUIDForFiles() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /** The string under key, or null when the key is missing or null. */
    public static String getStringfromJson(JSONObject json, String key) {
        if (json == null || key == null || !json.has(key) || json.isNull(key)) {
            return null;
        }
        return json.optString(key, null);
    }

    /** The text of the first element with this tag, or null when there is none. */
    public static String getTextFromNode(Document document, String tagName) {
        if (document == null) {
            return null;
        }
        NodeList nodes = document.getElementsByTagName(tagName);
        if (nodes == null || nodes.getLength() == 0) {
            return null;
        }
        return nodes.item(0).getTextContent();
    }

    /**
     * The CDATA content of the first element with this tag, or its text when it holds no CDATA
     * section; null when there is no such element.
     */
    public static String getCDATAFromNode(Document document, String tagName) {
        if (document == null) {
            return null;
        }
        NodeList nodes = document.getElementsByTagName(tagName);
        if (nodes == null || nodes.getLength() == 0) {
            return null;
        }
        Node element = nodes.item(0);
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child.getNodeType() == Node.CDATA_SECTION_NODE) {
                return ((CDATASection) child).getData();
            }
        }
        return element.getTextContent();
    }

    /**
     * The document as indented XML text, starting with exactly
     * {@code <?xml version="1.0" encoding="UTF-8"?>} (no standalone attribute).
     */
    public static String prettyPrint(Document document) throws TransformerException {
        document.setXmlStandalone(true);
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString();
    }

    /** The URL, or null when the text is not one. */
    public static URL convertStringToUrl(String url) {
        try {
            return new URL(url);
        } catch (MalformedURLException e) {
            L.e(TAG, e);
            return null;
        }
    }

    /**
     * Percent-encodes the characters a URL may not hold as they are (spaces, non-ASCII, ...),
     * leaving the URL's own delimiters and existing escapes alone.
     */
    public static String stringByAddingPercentEscapesUsingEncoding(String url) {
        if (url == null) {
            return null;
        }
        return Uri.encode(url, ":/?#[]@!$&'()*+,;=%-._~");
    }

    /** Reads the stream to its end and closes it; null for a null stream or a read error. */
    public static byte[] convertInputStreamToByte(InputStream inputStream) {
        if (inputStream == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = inputStream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } catch (IOException e) {
            L.e(TAG, e);
            return null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                L.e(TAG, e);
            }
        }
    }

    /** The MD5 of the bytes in lower-case hex. */
    public static String calculateMD5(byte[] bytes) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            return toHex(digest.digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static String toHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[2 * i] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[2 * i + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    /**
     * The date in the given SimpleDateFormat pattern, in UTC when the pattern ends with a literal
     * 'Z' (ISO time), otherwise in the local time zone.
     */
    public static String getDate(Date date, String format) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(format, Locale.US);
        if (format.endsWith("'Z'")) {
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
        return dateFormat.format(date);
    }

    /** Manufacturer and model, e.g. "Samsung SM-G930F"; only the model when it already names the maker. */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        if (model.toLowerCase(Locale.US).startsWith(manufacturer.toLowerCase(Locale.US))) {
            return capitalize(model);
        }
        return capitalize(manufacturer) + " " + model;
    }

    private static String capitalize(String s) {
        if (isEmpty(s)) {
            return "";
        }
        return Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** The API level of the device. */
    public static int getOSVersion() {
        return Build.VERSION.SDK_INT;
    }

    /** The app's version code, 0 when it cannot be read. */
    public static int getPackageCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            L.e(TAG, e);
            return 0;
        }
    }

    /** Entry index of the string-array resource arrayId; null when the index is out of range. */
    public static String getStringFromStringArrayResource(Resources resources, int arrayId, int index) {
        String[] values = resources.getStringArray(arrayId);
        if (index < 0 || index >= values.length) {
            return null;
        }
        return values[index];
    }
}
