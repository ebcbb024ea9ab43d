package com.vallavio.ui.policysync;

import android.text.TextUtils;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;
import com.vallavio.cloudprovider.CloudProviderFactory;
import com.vallavio.cloudprovider.Properties;
import com.vallavio.dao.DaoNCryptedBox;
import com.vallavio.util.L;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Looks up the policy of one folder on a PolicySync thread. The folder's own policy file in the
 * cloud comes first (it is then stored, as LoadNcryptedBoxOperation does); without one, the
 * nearest stored parent policy is inherited. The result goes into the cache and is handed to the
 * main thread for the rows waiting on it.
 */
class PrivacyPolicyHunter implements Runnable {

    private static final String TAG = PrivacyPolicyHunter.class.getSimpleName();

    final PolicySync policySync;
    final Request request;
    final String key;
    /** Submission order, which breaks ties between equal priorities. */
    final int sequence;

    /** Main thread only. */
    private final List<PolicyAction> actions = new ArrayList<PolicyAction>(1);
    Future<?> future;
    private volatile boolean cancelled;
    private volatile PolicyLookupResult result;

    PrivacyPolicyHunter(PolicySync policySync, Request request, String key) {
        this.policySync = policySync;
        this.request = request;
        this.key = key;
        this.sequence = policySync.nextSequence();
    }

    PolicySync.Priority getPriority() {
        return request.priority;
    }

    void attach(PolicyAction action) {
        actions.add(action);
    }

    void detach(PolicyAction action) {
        actions.remove(action);
    }

    boolean hasNoActions() {
        return actions.isEmpty();
    }

    List<PolicyAction> getActions() {
        return actions;
    }

    PolicyLookupResult getResult() {
        return result;
    }

    void cancel() {
        cancelled = true;
        if (future != null) {
            future.cancel(false);
        }
    }

    @Override
    public void run() {
        if (cancelled) {
            return;
        }
        CloudFile folder = request.cloudFile;
        try {
            PolicyLookupResult cached = readCache();
            if (cached != null) {
                result = cached;
            } else {
                String ownPolicy = fetchOwnPolicy(folder);
                if (cancelled) {
                    return;
                }
                result = resolve(folder, ownPolicy);
            }
        } catch (Exception e) {
            L.e(TAG, e);
        }
        if (!cancelled) {
            policySync.mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    policySync.complete(PrivacyPolicyHunter.this);
                }
            });
        }
    }

    private PolicyLookupResult readCache() {
        policySync.cacheReadLock().lock();
        try {
            return policySync.cache.get(key);
        } finally {
            policySync.cacheReadLock().unlock();
        }
    }

    /** The content of the folder's own policy file in the cloud, or null when it has none. */
    private String fetchOwnPolicy(CloudFile folder) {
        CloudProvider provider = CloudProviderFactory.getCloudProvider(folder);
        if (provider == null) {
            return null;
        }
        try {
            String content = provider.getNCryptedBoxFileContent(folder.getFileId());
            return TextUtils.isEmpty(content) ? null : content;
        } catch (Exception e) {
            L.w(TAG, "no policy file for " + request.getName() + ": " + e);
            return null;
        }
    }

    /**
     * Under the cache read lock, so a listing refresh is not rewriting the stored folders: an own
     * policy is parsed into the folder and stored; otherwise the nearest stored parent policy is
     * parsed into a copy of the folder, marked inherited; otherwise the folder has no policy.
     */
    private PolicyLookupResult resolve(CloudFile folder, String ownPolicy) {
        policySync.cacheReadLock().lock();
        try {
            PolicyLookupResult lookup;
            if (ownPolicy != null) {
                folder.parsePolicy(policySync.context, ownPolicy);
                DaoNCryptedBox.getInstance(policySync.context).savePolicy(folder);
                lookup = new PolicyLookupResult(folder, false);
            } else {
                String parentPolicy = folder.getPolicyFromParents2(policySync.context);
                CloudFile holder = folder.copy();
                holder.setProperties(new Properties());
                holder.parsePolicy(policySync.context, parentPolicy);
                lookup = new PolicyLookupResult(holder, !TextUtils.isEmpty(parentPolicy));
            }
            if (!cancelled) {
                policySync.cache.set(key, lookup);
            }
            return lookup;
        } finally {
            policySync.cacheReadLock().unlock();
        }
    }
}
