/*
 * Immutable event posted when a provider is picked as a save-to destination, carrying the
 * provider, an offline flag and the root folder to start browsing from.
 */
package com.vallavio.ui.targetselector;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;

public class SaveToTargetProviderSelected {
	public final CloudProvider provider;
	public final boolean offline;
	public final CloudFile root;

	public SaveToTargetProviderSelected(CloudProvider provider, boolean offline, CloudFile root) {
		this.provider = provider;
		this.offline = offline;
		this.root = root;
	}
}
