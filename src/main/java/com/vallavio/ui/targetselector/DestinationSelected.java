/*
 * Immutable event payload describing a chosen destination: the source file, the target folder, the
 * cloud provider holding it and a numeric location id, all exposed as public final fields.
 */
package com.vallavio.ui.targetselector;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;

public class DestinationSelected {
    public final CloudFile source;
    public final CloudFile target;
    public final CloudProvider provider;
    public final int locationId;

    public DestinationSelected(CloudFile source, CloudFile target, CloudProvider provider, int locationId) {
        this.source = source;
        this.target = target;
        this.locationId = locationId;
        this.provider = provider;
    }
}
