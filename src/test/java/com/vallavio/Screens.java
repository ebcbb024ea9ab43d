package com.vallavio;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.AsyncTask;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.concurrent.ThreadPoolExecutor;

/** What a user does that the device loop does not: opens the drawer, taps its entries, leaves a screen and comes back. */
public final class Screens {
    private Screens() {
    }

    /**
     * Opens the main screen's drawer with the toolbar's navigation button; returns its list. Drawer
     * animations never end under Robolectric (nothing draws), so a drawer left open is closed at
     * once first, as it would be by the time the user comes back to it.
     */
    public static ListView openDrawer(Device device, Activity main) {
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START, false);
        }
        Toolbar toolbar = (Toolbar) main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                child.performClick();
            }
        }
        device.settle();
        return (ListView) main.findViewById(R.id.navigation_list);
    }

    /** Taps the drawer entry that shows the text; returns the screen in front once the app is quiet. */
    public static Activity tapDrawer(Device device, Activity main, String text) {
        ListView list = openDrawer(device, main);
        for (int i = 0; i < list.getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (row instanceof TextView && text.contentEquals(((TextView) row).getText())) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                return device.settle();
            }
        }
        throw new AssertionError("No drawer entry " + text);
    }

    /**
     * Runs the app until it is quiet and no AsyncTask is running: the device loop waits for the
     * services the app starts, not for its AsyncTasks (unlink, diagnostics upload).
     */
    public static Activity settleTasks(Device device) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        device.settle();
        long end = System.currentTimeMillis() + 60000;
        while ((pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()) && System.currentTimeMillis() < end) {
            device.settle();
        }
        // A task that ended during the last round has posted its result: run it too.
        return device.settle();
    }

    /** The user leaves the screen (another app in front) and returns: it is paused, then resumed. */
    public static Activity leaveAndReturn(Device device, Activity activity) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.runOnMainSync(() -> instrumentation.callActivityOnPause(activity));
        device.settle();
        instrumentation.runOnMainSync(() -> instrumentation.callActivityOnResume(activity));
        return settleTasks(device);
    }
}
