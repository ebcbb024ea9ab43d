package com.vallavio.ui.policysync;

import android.view.View;

import com.vallavio.cloudprovider.CloudFile;

/**
 * Builds one policy request: load(folder), optionally tag(...), then into(rowView).
 */
public class PolicySyncRequestCreator {

    private final PolicySync policySync;
    private final Request.Builder data;
    private Object tag;

    PolicySyncRequestCreator(PolicySync policySync, CloudFile cloudFile) {
        this.policySync = policySync;
        this.data = new Request.Builder(cloudFile);
    }

    /** A tag for cancelTag, usually the screen that shows the rows. */
    public PolicySyncRequestCreator tag(Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Tag must not be null.");
        }
        this.tag = tag;
        return this;
    }

    /**
     * Binds the row view to this request, replacing its earlier one. A known policy is shown at
     * once; otherwise it is shown when the lookup finishes, if the row is still bound to it.
     */
    public void into(View target) {
        if (target == null) {
            throw new IllegalArgumentException("Target must not be null.");
        }
        policySync.enqueue(data.build(), target, tag);
    }
}
