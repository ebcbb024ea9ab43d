package com.vallavio.ui.policysync;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.vallavio.R;
import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * Loads the privacy policy of folders in the background and shows it on list rows, in the manner
 * of an image loader: {@code PolicySync.with(ctx).load(folder).tag(ctx).into(rowView)}.
 * <p>
 * Results are kept in an {@link LruCache} keyed by provider, account and file id. A row bound to a
 * request gets the result on the main thread, unless it was bound to another file or cancelled
 * in between. A listing refresh holds the cache write lock, during which lookups neither read nor
 * fill the cache.
 */
public class PolicySync {

    private static final String TAG = PolicySync.class.getSimpleName();

    /** Cache budget, in sizeOf units (two per policy character). */
    private static final int CACHE_SIZE = 2 * 1024 * 1024;

    /** Waiting lookups run by priority, the highest ordinal first. */
    public enum Priority {
        LOW,
        NORMAL,
        HIGH
    }

    private static volatile PolicySync singleton = null;

    final Context context;
    final LruCache cache;
    final Handler mainHandler;
    private final PolicySyncExecutorService service;
    private final ReentrantReadWriteLock cacheLock = new ReentrantReadWriteLock();
    private final AtomicInteger requestCounter = new AtomicInteger();
    private final AtomicInteger sequenceCounter = new AtomicInteger();
    private final StringBuilder mainKeyBuilder = new StringBuilder();

    /** Main thread only: the action bound to each row view. */
    private final Map<View, PolicyAction> targetToAction = new WeakHashMap<View, PolicyAction>();
    /** Main thread only: the running lookup of each key. */
    private final Map<String, PrivacyPolicyHunter> hunterMap = new HashMap<String, PrivacyPolicyHunter>();

    private PolicySync(Context context) {
        this.context = context;
        this.cache = new LruCache(CACHE_SIZE);
        this.mainHandler = new Handler(Looper.getMainLooper());
        this.service = new PolicySyncExecutorService();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            service.adjustThreadCount(cm.getActiveNetworkInfo());
        }
    }

    public static PolicySync with(Context context) {
        if (singleton == null) {
            synchronized (PolicySync.class) {
                if (singleton == null) {
                    singleton = new PolicySync(context.getApplicationContext() != null ? context.getApplicationContext() : context);
                }
            }
        }
        return singleton;
    }

    /** Starts a request for the folder's policy; finish it with into(View). */
    public PolicySyncRequestCreator load(CloudFile cloudFile) {
        return new PolicySyncRequestCreator(this, cloudFile);
    }

    /** Unbinds the view: a pending result is no longer shown on it. */
    public void cancelRequest(View view) {
        PolicyAction action = targetToAction.remove(view);
        if (action != null) {
            detach(action);
        }
    }

    /** Cancels every request made with this tag. */
    public void cancelTag(Object tag) {
        Iterator<Map.Entry<View, PolicyAction>> iterator = targetToAction.entrySet().iterator();
        while (iterator.hasNext()) {
            PolicyAction action = iterator.next().getValue();
            if (tag.equals(action.tag)) {
                iterator.remove();
                detach(action);
            }
        }
    }

    /**
     * Taken by a listing refresh while it rewrites the stored folders. Lookups wait for it before
     * they read or fill the cache.
     */
    public void acquireCacheWriteLock() {
        cacheLock.writeLock().lock();
    }

    /** Releases the write lock if the calling thread holds it; a second call does nothing. */
    public void releaseCacheWriteLock() {
        if (cacheLock.isWriteLockedByCurrentThread()) {
            cacheLock.writeLock().unlock();
        }
    }

    ReentrantReadWriteLock.ReadLock cacheReadLock() {
        return cacheLock.readLock();
    }

    int nextSequence() {
        return sequenceCounter.incrementAndGet();
    }

    // ----------------------------------------------------------------------------------------
    // Main-thread side

    /** Called by the request creator on the main thread. */
    void enqueue(Request request, View target, Object tag) {
        PolicyAction previous = targetToAction.remove(target);
        if (previous != null) {
            detach(previous);
        }

        request.id = requestCounter.incrementAndGet();
        request.started = System.nanoTime();
        String key = Utils.createKey(request.cloudFile, mainKeyBuilder);

        PolicyLookupResult result = quickLookup(request.cloudFile, key);
        if (result != null) {
            L.d(TAG, request.logId() + " from cache " + request.getName());
            show(target, result);
            return;
        }

        PolicyAction action = new PolicyAction(target, tag, key);
        targetToAction.put(target, action);
        PrivacyPolicyHunter hunter = hunterMap.get(key);
        if (hunter == null) {
            hunter = new PrivacyPolicyHunter(this, request, key);
            hunterMap.put(key, hunter);
            hunter.future = service.submit(hunter);
            L.d(TAG, request.logId() + " submitted " + request.getName());
        }
        hunter.attach(action);
    }

    /**
     * A folder that already carries its own policy needs no lookup; otherwise the cache is used
     * when it is not being rewritten. Null means a lookup is needed.
     */
    private PolicyLookupResult quickLookup(CloudFile cloudFile, String key) {
        if (!TextUtils.isEmpty(cloudFile.getProperties().getPolicy())) {
            PolicyLookupResult own = new PolicyLookupResult(cloudFile, false);
            if (cacheLock.readLock().tryLock()) {
                try {
                    cache.set(key, own);
                } finally {
                    cacheLock.readLock().unlock();
                }
            }
            return own;
        }
        if (cacheLock.readLock().tryLock()) {
            try {
                return cache.get(key);
            } finally {
                cacheLock.readLock().unlock();
            }
        }
        return null;
    }

    private void detach(PolicyAction action) {
        action.cancelled = true;
        PrivacyPolicyHunter hunter = hunterMap.get(action.key);
        if (hunter != null) {
            hunter.detach(action);
            if (hunter.hasNoActions()) {
                hunter.cancel();
                hunterMap.remove(action.key);
            }
        }
    }

    /** Posted by a finished hunter: shows the result on the rows still bound to it. */
    void complete(PrivacyPolicyHunter hunter) {
        if (hunterMap.get(hunter.key) == hunter) {
            hunterMap.remove(hunter.key);
        }
        PolicyLookupResult result = hunter.getResult();
        List<PolicyAction> actions = new ArrayList<PolicyAction>(hunter.getActions());
        L.d(TAG, hunter.request.logId() + " done " + hunter.request.getName());
        for (PolicyAction action : actions) {
            View target = action.target.get();
            if (action.cancelled || target == null || targetToAction.get(target) != action) {
                continue;
            }
            targetToAction.remove(target);
            if (result != null) {
                show(target, result);
            }
        }
    }

    /**
     * Shows the policy on a file list row: the security level icon with the organization mark,
     * and the sensitivity icon, as the list adapter does for a stored policy.
     */
    private static void show(View row, PolicyLookupResult result) {
        Properties props = result.getFile().getProperties();
        ImageView security = (ImageView) row.findViewById(R.id.mSecurityLevelImageView);
        ImageView organization = (ImageView) row.findViewById(R.id.mIsOrganizationImageView);
        ImageView sensitivity = (ImageView) row.findViewById(R.id.mSensitivityLevelImageView);

        if (security != null) {
            switch (props.getSecurityLevel()) {
                case PRIVATE:
                    security.setVisibility(View.VISIBLE);
                    security.setImageResource(R.drawable.ic_security_private);
                    break;
                case PRIVATE_SHARED:
                    security.setVisibility(View.VISIBLE);
                    security.setImageResource(R.drawable.ic_security_private_shared);
                    break;
                default:
                    security.setVisibility(View.GONE);
                    break;
            }
        }
        if (organization != null) {
            boolean secured = props.getSecurityLevel() == Properties.SecurityLevel.PRIVATE
                    || props.getSecurityLevel() == Properties.SecurityLevel.PRIVATE_SHARED;
            organization.setVisibility(secured && props.isOrganization() ? View.VISIBLE : View.GONE);
        }
        if (sensitivity != null) {
            switch (props.getSensetivity()) {
                case LOW:
                    sensitivity.setVisibility(View.VISIBLE);
                    sensitivity.setImageResource(R.drawable.ic_sensitivity_low);
                    break;
                case MEDIUM:
                    sensitivity.setVisibility(View.VISIBLE);
                    sensitivity.setImageResource(R.drawable.ic_sensitivity_medium);
                    break;
                case HIGH:
                    sensitivity.setVisibility(View.VISIBLE);
                    sensitivity.setImageResource(R.drawable.ic_sensitivity_high);
                    break;
                case TOP:
                    sensitivity.setVisibility(View.VISIBLE);
                    sensitivity.setImageResource(R.drawable.ic_sensitivity_top);
                    break;
                default:
                    sensitivity.setVisibility(View.GONE);
                    break;
            }
        }
    }
}
