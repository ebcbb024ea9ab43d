/*
 * Declares the single entry point that injects an auth activity and returns it.
 */
package com.vallavio.cloudprovider.onedrive.auth;

public interface OneDriveAuthComponent {
    OneDriveAuthActivity inject(OneDriveAuthActivity activity);
}
