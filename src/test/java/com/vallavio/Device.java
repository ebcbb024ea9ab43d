package com.vallavio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The device's part, under Robolectric: starts the launcher activity, then follows what the app
 * itself does. It idles the main looper, runs each service the app starts, creates each activity
 * the app starts and hands results back to the activity that asked for them, until the app is
 * quiet. The start (StartApp) and the job tests go through it.
 */
public class Device {
    private static final long TIMEOUT_MS = 30000;

    private final Application app = RuntimeEnvironment.getApplication();
    /** Services doing a job that ends with stopSelf (intent and request services). */
    private final List<Service> running = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    private final List<Started> screens = new ArrayList<>();
    private int shots;
    /** The binder each service instance returned from onBind (the system asks once). */
    private final Map<Service, IBinder> binders = new IdentityHashMap<>();
    /** Binds already seen, and the services of new binds whose record as a start is still to skip. */
    private final Set<ServiceConnection> binds = Collections.newSetFromMap(new IdentityHashMap<>());
    private final List<ComponentName> bindStarts = new ArrayList<>();

    public Device() {
        standin.server.Server.ensureStarted();
        Robolectric.setupContentProvider(standin.provider.DeviceMediaProvider.class, "media");
        // A bind reaches the app's own service: the instance a start uses, created if need be.
        try {
            ServiceInfo[] declared = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services;
            for (ServiceInfo info : declared == null ? new ServiceInfo[0] : declared) {
                ComponentName name = new ComponentName(app.getPackageName(), info.name);
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(name), name, new Bound(name));
            }
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The binder Robolectric hands to onServiceConnected for a service of the app. It must exist
     * before the bind, so it stands for the service's own binder: the first use creates or reuses
     * the service, calls its onBind, and goes on to that binder (a Messenger made on it wraps it).
     */
    private class Bound extends Binder {
        private final ComponentName name;

        Bound(ComponentName name) {
            this.name = name;
        }

        private IBinder real() {
            ServiceController<? extends Service> controller = controllerFor(name, new Intent().setComponent(name));
            Service instance = controller.get();
            if (!binders.containsKey(instance)) {
                binders.put(instance, instance.onBind(new Intent().setComponent(name)));
            }
            return binders.get(instance);
        }

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            IBinder real = real();
            return real == null ? null : real.queryLocalInterface(descriptor);
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            return real().transact(code, data, reply, flags);
        }
    }

    private static class Started {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final Intent intent;
        boolean resultDelivered;

        Started(ActivityController<? extends Activity> controller, Activity caller, Intent intent) {
            this.controller = controller;
            this.caller = caller;
            this.intent = intent;
        }
    }

    /** Launches the app from its launcher entry and runs it until it is quiet. */
    public Activity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return start(intent);
    }

    /** Starts the activity of the intent as the system would, then runs the app until it is quiet. */
    public Activity start(Intent intent) {
        open(null, intent);
        return settle();
    }

    /** Runs the app until it is quiet and returns the activity in front. */
    public Activity settle() {
        long end = SystemClock.uptimeMillis() + TIMEOUT_MS;
        long realEnd = System.currentTimeMillis() + TIMEOUT_MS;
        int quiet = 0;
        while (quiet < 5 && System.currentTimeMillis() < realEnd) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = step();
            for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
                if (shadowOf(controller.get()).isStoppedBySelf()) {
                    running.remove(controller.get());
                    services.remove(controller);
                    controller.destroy();
                    busy = true;
                }
            }
            if (busy || !running.isEmpty()) {
                quiet = 0;
                sleep();
                continue;
            }
            // Nothing left but delayed main-thread work (debounces, short timers): let time pass.
            Duration next = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime();
            if (next.toMillis() > 0 && next.toMillis() - SystemClock.uptimeMillis() <= 1000
                    && SystemClock.uptimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).runToNextTask();
                quiet = 0;
                continue;
            }
            quiet++;
            sleep();
        }
        return front();
    }

    /** Turns the device: the system makes the screen again, as on any configuration change, and returns the new one. */
    public Activity rotate(Activity activity) {
        controllerOf(activity).recreate();
        return settle();
    }

    /** The activity in front: the last one started that is not finishing. */
    public Activity front() {
        for (int i = screens.size() - 1; i >= 0; i--) {
            Activity activity = screens.get(i).controller.get();
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                return activity;
            }
        }
        return null;
    }

    /** One round of the host's work; true when something happened. */
    private boolean step() {
        boolean busy = false;
        Intent service;
        while ((service = shadowOf(app).getNextStoppedService()) != null) {
            for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
                if (controller.get().getClass().getName().equals(service.getComponent().getClassName())) {
                    services.remove(controller);
                    running.remove(controller.get());
                    controller.destroy();
                }
            }
            busy = true;
        }
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // Robolectric records each bind as a start too; a bind is no start. The binds are read for each record:
            // creating a service runs the main looper's work, which may start and bind another one.
            for (Map.Entry<ServiceConnection, ComponentName> bind : connections().entrySet()) {
                if (binds.add(bind.getKey())) {
                    bindStarts.add(bind.getValue());
                }
            }
            if (!bindStarts.remove(service.getComponent())) {
                runService(service);
            }
            busy = true;
        }
        ShadowActivity.IntentForResult next;
        while ((next = shadowOf(app).getNextStartedActivityForResult()) != null) {
            shadowOf(app).getNextStartedActivity();
            open(next.requestCode >= 0 ? front() : null, next.intent); // only a screen started for a result hands one back
            busy = true;
        }
        for (Started started : screens) {
            Activity activity = started.controller.get();
            if (activity.isFinishing() && !activity.isDestroyed()) {
                ShadowActivity shadow = shadowOf(activity);
                if (started.caller != null && !started.resultDelivered) {
                    started.resultDelivered = true;
                    shadowOf(started.caller).receiveResult(started.intent, shadow.getResultCode(), shadow.getResultIntent());
                }
                started.controller.pause().stop().destroy();
                busy = true;
            }
        }
        return busy;
    }

    @SuppressWarnings("unchecked")
    private void open(Activity caller, Intent intent) {
        ComponentName component = intent.resolveActivity(app.getPackageManager());
        if (component == null) {
            System.out.println("[device] no activity for " + intent);
            return;
        }
        Class<? extends Activity> type;
        try {
            type = (Class<? extends Activity>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!getClass().getClassLoader().equals(type.getClassLoader())) {
            throw new IllegalStateException("class loader mismatch for " + type);
        }
        System.out.println("[device] start " + component.getClassName());
        Activity previous = front();
        // the screen gets the resolved component; the result goes back under the intent as the caller sent it
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, new Intent(intent).setComponent(component));
        screens.add(new Started(controller, caller, intent));
        if (previous != null) {
            shadowOf(Looper.getMainLooper()).idle();
        }
        controller.setup();
        if (previous != null && !previous.isFinishing()) {
            ActivityController<? extends Activity> back = controllerOf(previous);
            if (back != null) {
                back.pause().stop();
            }
        }
    }

    private ActivityController<? extends Activity> controllerOf(Activity activity) {
        for (Started started : screens) {
            if (started.controller.get() == activity) {
                return started.controller;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private void runService(Intent intent) {
        ComponentName component = intent.getComponent();
        if (component == null) {
            android.content.pm.ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
            component = info == null ? null : new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
        }
        if (component == null) {
            System.out.println("[device] no service for " + intent);
            return;
        }
        Service instance = controllerFor(component, intent).get();
        instance.onStartCommand(intent, 0, 1);
        if ((instance instanceof android.app.IntentService
                || instance instanceof com.foxykeep.datadroid.service.RequestService) && !running.contains(instance)) {
            running.add(instance);
        }
    }

    /** The connections of the binds made so far, with the component each was connected to (Robolectric's record). */
    private static Map<ServiceConnection, ComponentName> connections() {
        Map<ServiceConnection, ComponentName> connections = new IdentityHashMap<>();
        try {
            java.lang.reflect.Field field = ShadowInstrumentation.class.getDeclaredField("serviceConnectionDataForServiceConnection");
            field.setAccessible(true);
            for (Map.Entry<?, ?> bind : ((Map<?, ?>) field.get(Shadow.extract(ShadowInstrumentation.getInstrumentation()))).entrySet()) {
                java.lang.reflect.Field name = bind.getValue().getClass().getField("componentNameForBindService");
                name.setAccessible(true);
                connections.put((ServiceConnection) bind.getKey(), (ComponentName) name.get(bind.getValue()));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return connections;
    }

    /** The service's running instance, or a new one (created) when it has none. */
    @SuppressWarnings("unchecked")
    private ServiceController<? extends Service> controllerFor(ComponentName component, Intent intent) {
        Class<? extends Service> type;
        try {
            type = (Class<? extends Service>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        // A started service keeps one instance; each start is one more onStartCommand.
        ServiceController<? extends Service> controller = null;
        for (ServiceController<? extends Service> known : services) {
            if (known.get().getClass() == type) {
                controller = known;
            }
        }
        if (controller != null && shadowOf(controller.get()).isStoppedBySelf()) {
            // It stopped itself before this start reached it: the system makes a new instance.
            services.remove(controller);
            running.remove(controller.get());
            controller.destroy();
            controller = null;
        }
        if (controller == null) {
            controller = Robolectric.buildService(type, intent).create();
            services.add(controller);
        }
        return controller;
    }

    private static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** The texts a user sees on the activity's window and on the dialog in front of it. */
    public static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            collect(dialog.getWindow().getDecorView(), texts);
        }
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text == null || text.length() == 0) {
                text = ((TextView) view).getHint();
            }
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    /** Prints the screen's activity and texts and saves a PNG of its window under target/screens/. */
    public File show(Activity activity) {
        System.out.println("[screen] " + activity.getClass().getName());
        for (String text : texts(activity)) {
            System.out.println("    " + text);
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            dialog.getWindow().getDecorView().draw(new Canvas(bitmap));
        }
        File file = new File(System.getProperty("basedir", "."), "target/screens/" + String.format("%02d-%s.png", ++shots, activity.getClass().getSimpleName()));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        return file;
    }
}
