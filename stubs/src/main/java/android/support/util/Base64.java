// Stand-in for android.support.util.Base64 (no served support artifact has this class): only the
// members the app calls; it delegates to android.util.Base64.
package android.support.util;

public final class Base64 {

    private Base64() {
    }

    public static byte[] decode(byte[] input, int flags) {
        return android.util.Base64.decode(input, flags);
    }

    public static byte[] decode(String str, int flags) {
        return android.util.Base64.decode(str, flags);
    }
}
