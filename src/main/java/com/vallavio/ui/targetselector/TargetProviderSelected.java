/*
 * Immutable event pairing a selected cloud provider with its root folder, without the offline flag
 * of the save-to variant.
 */
package com.vallavio.ui.targetselector;

import com.vallavio.cloudprovider.CloudFile;
import com.vallavio.cloudprovider.CloudProvider;

public class TargetProviderSelected {
	public final CloudProvider provider;
	public final CloudFile root;

	public TargetProviderSelected(CloudProvider provider, CloudFile root) {
		this.provider = provider;
		this.root = root;
	}
}
