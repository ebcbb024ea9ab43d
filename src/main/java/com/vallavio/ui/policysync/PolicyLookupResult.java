/*
 * Immutable pair of a looked-up cloud file and a flag recording whether its policy was inherited;
 * the cache stores these.
 */
package com.vallavio.ui.policysync;

import com.vallavio.cloudprovider.CloudFile;

class PolicyLookupResult {

    private final CloudFile file;
    private final boolean inherited;

    PolicyLookupResult(CloudFile file, boolean inherited) {
        super();
        this.file = file;
        this.inherited = inherited;
    }

    public CloudFile getFile() {
        return file;
    }

    public boolean isInheritedPolicy() {
        return inherited;
    }
}
