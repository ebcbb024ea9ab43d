// Stand-in for the Radaee PDF SDK's com.radaee.pdf.Document (commercial SDK, not served by any
// registry): only the members the app calls, written from its callers. It reads and checks the
// file (header, trailer, standard-security password) and the strings its pages show, but renders
// nothing.
package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * A PDF document read from a PDFStream. OpenStream returns 0 when opened, -1 when a password is
 * needed or the given one is wrong, -2 for an unknown security handler, -3 for a damaged or non-PDF
 * file, -10 when the stream is not open, and the negated HTTP status when the server refused.
 */
public class Document {

    /** A random-access byte source the document is read from. */
    public interface PDFStream {
        /** 0 when readable, else the code OpenStream returns for it. */
        int get_error();

        long get_size();

        boolean seek(long pos);

        /** Reads up to data.length bytes at the current position; -1 at the end or on failure. */
        int read(byte[] data);
    }

    private static final byte[] PAD = {
            (byte) 0x28, (byte) 0xBF, (byte) 0x4E, (byte) 0x5E, (byte) 0x4E, (byte) 0x75, (byte) 0x8A, (byte) 0x41,
            (byte) 0x64, (byte) 0x00, (byte) 0x4E, (byte) 0x56, (byte) 0xFF, (byte) 0xFA, (byte) 0x01, (byte) 0x08,
            (byte) 0x2E, (byte) 0x2E, (byte) 0x00, (byte) 0xB6, (byte) 0xD0, (byte) 0x68, (byte) 0x3E, (byte) 0x80,
            (byte) 0x2F, (byte) 0x0C, (byte) 0xA9, (byte) 0xFE, (byte) 0x64, (byte) 0x53, (byte) 0x69, (byte) 0x7A};

    private int mPageCount;
    /** The text of each page that is a plain object of an unencrypted file, in file order. */
    private final List<String> mPageTexts = new ArrayList<>();

    public int OpenStream(PDFStream stream, String password) {
        Close();
        int error = stream.get_error();
        if (error != 0) {
            return error;
        }
        long size = stream.get_size();
        if (size <= 0 || size > Integer.MAX_VALUE || !stream.seek(0)) {
            return -3;
        }
        byte[] data = new byte[(int) size];
        int off = 0;
        byte[] buf = new byte[64 * 1024];
        while (off < data.length) {
            int n = stream.read(buf);
            if (n <= 0) {
                error = stream.get_error();
                return error != 0 ? error : -3;
            }
            n = Math.min(n, data.length - off);
            System.arraycopy(buf, 0, data, off, n);
            off += n;
        }
        // ISO-8859-1 keeps one char per byte, so offsets and binary strings survive.
        String text = new String(data, StandardCharsets.ISO_8859_1);
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            return -3;
        }
        String trailer = trailer(text);
        if (trailer == null) {
            return -3;
        }
        Matcher enc = Pattern.compile("/Encrypt\\s*(?:(\\d+)\\s+(\\d+)\\s+R|(<<))").matcher(trailer);
        boolean encrypted = enc.find();
        if (encrypted) {
            String encrypt;
            if (enc.group(3) != null) {
                encrypt = dict(trailer, enc.start(3));
            } else {
                Matcher obj = Pattern.compile("(?<![0-9])" + enc.group(1) + "\\s+" + enc.group(2) + "\\s+obj").matcher(text);
                int at = -1;
                while (obj.find()) {
                    at = obj.end();
                }
                encrypt = at < 0 ? null : dict(text, at);
            }
            if (encrypt == null) {
                return -3;
            }
            int result = checkPassword(encrypt, trailer, password == null ? "" : password);
            if (result != 0) {
                return result;
            }
        }
        // Pages are counted by matching every "/Type /Page" in the raw file text, plus those
        // inside inflated object streams when the file is not encrypted; the SDK instead takes its
        // pages from the document's page tree, so the two counts can differ for the same file.
        mPageCount = countPages(text);
        // Page text is gathered only for unencrypted files, so once a password opens an encrypted
        // file, every page this stub returns has empty text; the SDK decrypts page content once
        // the file is opened.
        if (!encrypted) {
            pageTexts(data, text);
            // Page objects may sit in compressed object streams (readable when not encrypted).
            Matcher objStm = Pattern.compile("/Type\\s*/ObjStm").matcher(text);
            while (objStm.find()) {
                mPageCount += countPages(inflateStream(data, text, objStm.end()));
            }
        }
        return 0;
    }

    private static int countPages(String text) {
        int count = 0;
        Matcher page = Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(text);
        while (page.find()) {
            count++;
        }
        return count;
    }

    /** The inflated content of the first stream after pos, or "" when it is not Flate data. */
    private static String inflateStream(byte[] data, String text, int pos) {
        Matcher m = Pattern.compile("stream\r?\n").matcher(text);
        if (!m.find(pos)) {
            return "";
        }
        Inflater inflater = new Inflater();
        inflater.setInput(data, m.end(), data.length - m.end());
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException e) {
            return "";
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    public int GetPageCount() {
        return mPageCount;
    }

    public void Close() {
        mPageCount = 0;
        mPageTexts.clear();
    }

    /** The page (0-based), or null when there is none. */
    public Page GetPage(int pageno) {
        if (pageno < 0 || pageno >= mPageCount) {
            return null;
        }
        // Texts are matched to page numbers by the order their page objects appear in the file,
        // not by page-tree order as in the SDK; pages beyond the gathered texts, such as those
        // held in object streams, get empty text.
        return new Page(pageno < mPageTexts.size() ? mPageTexts.get(pageno) : "");
    }

    /** Collects the strings each page's content streams show (Tj/TJ), a space after each showing. */
    private void pageTexts(byte[] data, String text) {
        Matcher obj = Pattern.compile("(?<![0-9])\\d+\\s+\\d+\\s+obj").matcher(text);
        while (obj.find()) {
            String page = dict(text, obj.end());
            if (page == null || !Pattern.compile("/Type\\s*/Page(?![A-Za-z])").matcher(page).find()) {
                continue;
            }
            int at = valueAt(page, "Contents");
            String value = at < 0 ? "" : page.substring(at).trim();
            value = value.startsWith("[") ? value.substring(0, value.indexOf(']') + 1) : value.substring(0, value.indexOf('R') + 1);
            StringBuilder out = new StringBuilder();
            Matcher ref = Pattern.compile("(\\d+)\\s+(\\d+)\\s+R").matcher(value);
            while (ref.find()) {
                Matcher def = Pattern.compile("(?<![0-9])" + ref.group(1) + "\\s+" + ref.group(2) + "\\s+obj").matcher(text);
                int end = -1;
                while (def.find()) {
                    end = def.end();
                }
                String stream = end < 0 ? null : dict(text, end);
                if (stream == null) {
                    continue;
                }
                String content = stream.contains("/FlateDecode") ? inflateStream(data, text, end) : rawStream(text, end);
                for (int i = 0; i < content.length(); ) {
                    if (content.charAt(i) == '(') {
                        out.append(new String(string(content, i), StandardCharsets.ISO_8859_1));
                        i = skipLiteral(content, i);
                    } else if (content.startsWith("Tj", i) || content.startsWith("TJ", i)) {
                        out.append(' ');
                        i += 2;
                    } else {
                        i++;
                    }
                }
            }
            mPageTexts.add(out.toString());
        }
    }

    /** The unfiltered content of the first stream after pos. */
    private static String rawStream(String text, int pos) {
        Matcher m = Pattern.compile("stream\r?\n").matcher(text);
        if (!m.find(pos)) {
            return "";
        }
        int end = text.indexOf("endstream", m.end());
        return end < 0 ? "" : text.substring(m.end(), end);
    }

    /** The newest trailer dictionary: after "trailer", or the dictionary of an xref stream. */
    private static String trailer(String text) {
        int sx = text.lastIndexOf("startxref");
        if (sx >= 0) {
            Matcher m = Pattern.compile("startxref\\s+(\\d+)").matcher(text);
            if (m.find(sx)) {
                long at = Long.parseLong(m.group(1));
                if (at < text.length()) {
                    int pos = (int) at;
                    if (text.startsWith("xref", pos)) {
                        int t = text.indexOf("trailer", pos);
                        return t < 0 ? null : dict(text, t + 7);
                    }
                    Matcher obj = Pattern.compile("\\s*\\d+\\s+\\d+\\s+obj").matcher(text);
                    if (obj.region(pos, text.length()).lookingAt()) {
                        return dict(text, obj.end());
                    }
                }
            }
        }
        int t = text.lastIndexOf("trailer");
        return t < 0 ? null : dict(text, t + 7);
    }

    /** The dictionary "<< ... >>" starting at or after pos (only whitespace before it). */
    private static String dict(String s, int pos) {
        while (pos < s.length() && Character.isWhitespace(s.charAt(pos))) {
            pos++;
        }
        if (!s.startsWith("<<", pos)) {
            return null;
        }
        int depth = 0;
        int i = pos;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '(') {
                i = skipLiteral(s, i);
                continue;
            }
            if (s.startsWith("<<", i)) {
                depth++;
                i += 2;
            } else if (s.startsWith(">>", i)) {
                depth--;
                i += 2;
                if (depth == 0) {
                    return s.substring(pos, i);
                }
            } else {
                i++;
            }
        }
        return null;
    }

    private static int skipLiteral(String s, int i) {
        int depth = 0;
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '\\') {
                i++;
            } else if (c == '(') {
                depth++;
            } else if (c == ')' && --depth == 0) {
                break;
            }
        }
        return i;
    }

    /** Index just after the top-level key in the dictionary, or -1. */
    private static int valueAt(String dict, String key) {
        int depth = 0;
        int i = 0;
        while (i < dict.length()) {
            char c = dict.charAt(i);
            if (c == '(') {
                i = skipLiteral(dict, i);
            } else if (dict.startsWith("<<", i)) {
                depth++;
                i += 2;
            } else if (dict.startsWith(">>", i)) {
                depth--;
                i += 2;
            } else if (c == '/' && depth == 1 && dict.startsWith(key, i + 1)) {
                int end = i + 1 + key.length();
                if (end < dict.length() && !Character.isLetterOrDigit(dict.charAt(end))) {
                    return end;
                }
                i = end;
            } else {
                i++;
            }
        }
        return -1;
    }

    private static String name(String dict, String key) {
        int at = valueAt(dict, key);
        if (at < 0) {
            return null;
        }
        Matcher m = Pattern.compile("\\s*/([A-Za-z0-9]+)").matcher(dict);
        return m.region(at, dict.length()).lookingAt() ? m.group(1) : null;
    }

    private static long number(String dict, String key, long dflt) {
        int at = valueAt(dict, key);
        if (at < 0) {
            return dflt;
        }
        Matcher m = Pattern.compile("\\s*(-?\\d+)").matcher(dict);
        return m.region(at, dict.length()).lookingAt() ? Long.parseLong(m.group(1)) : dflt;
    }

    /** A literal "(...)" or hex "<...>" string at pos (whitespace and "[" skipped). */
    private static byte[] string(String s, int pos) {
        while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == '[')) {
            pos++;
        }
        if (pos >= s.length()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        if (s.charAt(pos) == '<') {
            int end = s.indexOf('>', pos);
            if (end < 0) {
                return null;
            }
            String hex = s.substring(pos + 1, end).replaceAll("\\s", "");
            if (hex.length() % 2 == 1) {
                hex += "0";
            }
            byte[] b = new byte[hex.length() / 2];
            for (int i = 0; i < b.length; i++) {
                b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            return b;
        }
        if (s.charAt(pos) != '(') {
            return null;
        }
        int depth = 1;
        int i = pos + 1;
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case '\r':
                        if (i < s.length() && s.charAt(i) == '\n') {
                            i++;
                        }
                        break;
                    case '\n':
                        break;
                    default:
                        if (e >= '0' && e <= '7') {
                            int v = e - '0';
                            for (int k = 0; k < 2 && i < s.length() && s.charAt(i) >= '0' && s.charAt(i) <= '7'; k++) {
                                v = v * 8 + (s.charAt(i++) - '0');
                            }
                            out.append((char) (v & 0xFF));
                        } else {
                            out.append(e);
                        }
                }
            } else if (c == '(') {
                depth++;
                out.append(c);
            } else if (c == ')') {
                if (--depth == 0) {
                    break;
                }
                out.append(c);
            } else {
                out.append(c);
            }
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    private static byte[] string(String dict, String key) {
        int at = valueAt(dict, key);
        return at < 0 ? null : string(dict, at);
    }

    /** Standard security handler: 0 when the password opens the file as user or owner. */
    private static int checkPassword(String encrypt, String trailer, String password) {
        if (!"Standard".equals(name(encrypt, "Filter"))) {
            return -2;
        }
        int r = (int) number(encrypt, "R", 0);
        byte[] o = string(encrypt, "O");
        byte[] u = string(encrypt, "U");
        if (o == null || u == null) {
            return -3;
        }
        try {
            if (r >= 2 && r <= 4) {
                int p = (int) number(encrypt, "P", 0);
                int length = (int) number(encrypt, "Length", r == 4 ? 128 : 40);
                int n = r == 2 ? 5 : length / 8;
                boolean metadata = !"false".equals(keyword(encrypt, "EncryptMetadata"));
                byte[] id = string(trailer, "ID");
                if (id == null) {
                    id = new byte[0];
                }
                byte[] pw = password.getBytes(StandardCharsets.ISO_8859_1);
                if (isUserPassword(pw, o, u, p, id, r, n, metadata)) {
                    return 0;
                }
                // Owner password: it decrypts /O into the padded user password.
                byte[] key = md5(pad(pw));
                if (r >= 3) {
                    for (int i = 0; i < 50; i++) {
                        key = md5(Arrays.copyOf(key, n));
                    }
                }
                key = Arrays.copyOf(key, n);
                byte[] user = o.clone();
                if (r == 2) {
                    user = rc4(key, user);
                } else {
                    for (int i = 19; i >= 0; i--) {
                        user = rc4(xor(key, i), user);
                    }
                }
                return isUserPassword(user, o, u, p, id, r, n, metadata) ? 0 : -1;
            }
            if (r == 5 || r == 6) {
                byte[] pw = password.getBytes(StandardCharsets.UTF_8);
                if (pw.length > 127) {
                    pw = Arrays.copyOf(pw, 127);
                }
                if (u.length < 48 || o.length < 48) {
                    return -3;
                }
                byte[] userHash = hash(r, pw, Arrays.copyOfRange(u, 32, 40), new byte[0]);
                if (Arrays.equals(userHash, Arrays.copyOf(u, 32))) {
                    return 0;
                }
                byte[] ownerHash = hash(r, pw, Arrays.copyOfRange(o, 32, 40), Arrays.copyOf(u, 48));
                return Arrays.equals(ownerHash, Arrays.copyOf(o, 32)) ? 0 : -1;
            }
        } catch (Exception e) {
            return -3;
        }
        return -2;
    }

    private static String keyword(String dict, String key) {
        int at = valueAt(dict, key);
        if (at < 0) {
            return null;
        }
        Matcher m = Pattern.compile("\\s*([a-z]+)").matcher(dict);
        return m.region(at, dict.length()).lookingAt() ? m.group(1) : null;
    }

    private static boolean isUserPassword(byte[] pw, byte[] o, byte[] u, int p, byte[] id, int r, int n,
                                          boolean metadata) throws Exception {
        MessageDigest md = MessageDigest.getInstance("MD5");
        md.update(pad(pw));
        md.update(o, 0, Math.min(32, o.length));
        md.update(new byte[]{(byte) p, (byte) (p >> 8), (byte) (p >> 16), (byte) (p >> 24)});
        md.update(id);
        if (r >= 4 && !metadata) {
            md.update(new byte[]{(byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF});
        }
        byte[] key = md.digest();
        if (r >= 3) {
            for (int i = 0; i < 50; i++) {
                key = md5(Arrays.copyOf(key, n));
            }
        }
        key = Arrays.copyOf(key, n);
        if (r == 2) {
            return Arrays.equals(rc4(key, PAD), Arrays.copyOf(u, 32));
        }
        md.reset();
        md.update(PAD);
        md.update(id);
        byte[] x = md.digest();
        for (int i = 0; i < 20; i++) {
            x = rc4(xor(key, i), x);
        }
        return u.length >= 16 && Arrays.equals(x, Arrays.copyOf(u, 16));
    }

    private static byte[] pad(byte[] pw) {
        byte[] out = new byte[32];
        int n = Math.min(32, pw.length);
        System.arraycopy(pw, 0, out, 0, n);
        System.arraycopy(PAD, 0, out, n, 32 - n);
        return out;
    }

    private static byte[] xor(byte[] key, int v) {
        byte[] out = new byte[key.length];
        for (int i = 0; i < key.length; i++) {
            out[i] = (byte) (key[i] ^ v);
        }
        return out;
    }

    private static byte[] md5(byte[] in) throws Exception {
        return MessageDigest.getInstance("MD5").digest(in);
    }

    private static byte[] rc4(byte[] key, byte[] data) throws Exception {
        Cipher c = Cipher.getInstance("ARCFOUR");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "ARCFOUR"));
        return c.doFinal(data);
    }

    /** Revision 5: SHA-256; revision 6: the iterated hash of ISO 32000-2 algorithm 2.B. */
    private static byte[] hash(int r, byte[] pw, byte[] salt, byte[] udata) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        sha.update(pw);
        sha.update(salt);
        sha.update(udata);
        byte[] k = sha.digest();
        if (r == 5) {
            return k;
        }
        Cipher aes = Cipher.getInstance("AES/CBC/NoPadding");
        for (int round = 0; ; round++) {
            byte[] k1 = new byte[64 * (pw.length + k.length + udata.length)];
            int at = 0;
            for (int i = 0; i < 64; i++) {
                System.arraycopy(pw, 0, k1, at, pw.length);
                at += pw.length;
                System.arraycopy(k, 0, k1, at, k.length);
                at += k.length;
                System.arraycopy(udata, 0, k1, at, udata.length);
                at += udata.length;
            }
            aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(k, 0, 16, "AES"), new IvParameterSpec(k, 16, 16));
            byte[] e = aes.doFinal(k1);
            int sum = 0;
            for (int i = 0; i < 16; i++) {
                sum += e[i] & 0xFF;
            }
            String alg = sum % 3 == 0 ? "SHA-256" : sum % 3 == 1 ? "SHA-384" : "SHA-512";
            k = MessageDigest.getInstance(alg).digest(e);
            if (round >= 63 && (e[e.length - 1] & 0xFF) <= round - 31) {
                return Arrays.copyOf(k, 32);
            }
        }
    }
}
