// Stand-in for the device's WebView cookie store (the host's part). Robolectric's own cookie
// manager throws on CookieManager.setCookie(url, null); a device's WebView ignores a null value
// (logs it and sets nothing). This one does the same and otherwise is Robolectric's.
// Registered in robolectric.properties.
package standin.webkit;

import android.webkit.CookieManager;
import android.webkit.RoboCookieManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowCookieManager;

@Implements(CookieManager.class)
public class ShadowDeviceCookieManager extends ShadowCookieManager {

    private static CookieManager instance;

    @Implementation
    protected static CookieManager getInstance() {
        if (instance == null) {
            instance = new RoboCookieManager() {
                @Override
                public void setCookie(String url, String value) {
                    if (value != null) {
                        super.setCookie(url, value);
                    }
                }
            };
        }
        return instance;
    }

    @Resetter
    public static void reset() {
        instance = null;
    }
}
