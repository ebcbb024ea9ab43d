package com.vallavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;

/** Another app on the device (a mail app, a player, the documents app): the device starts it for the intents it is installed for. */
public class OtherApp extends Activity {

    /**
     * Installs an app of that package with one activity answering the filter's intents, which the
     * user has chosen to handle them always (so the device does not ask between it and this app).
     */
    @SuppressWarnings("deprecation")
    public static void install(Context context, String packageName, IntentFilter filter) {
        ComponentName app = new ComponentName(packageName, OtherApp.class.getName());
        shadowOf(context.getPackageManager()).addActivityIfNotPresent(app);
        shadowOf(context.getPackageManager()).addIntentFilterForActivity(app, filter);
        context.getPackageManager().addPreferredActivity(filter, IntentFilter.MATCH_CATEGORY_TYPE, null, app);
    }
}
