package com.vallavio.ui.policysync;

import android.view.View;

import java.lang.ref.WeakReference;

/**
 * One row view waiting for the policy of a key. The view is held weakly, so a row dropped by its
 * list is not kept alive by a pending lookup.
 */
final class PolicyAction {
    final WeakReference<View> target;
    final Object tag;
    final String key;
    boolean cancelled;

    PolicyAction(View target, Object tag, String key) {
        this.target = new WeakReference<View>(target);
        this.tag = tag;
        this.key = key;
    }
}
