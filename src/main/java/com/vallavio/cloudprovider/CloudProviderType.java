/*
 * Enumerates the cloud sources the app can show. Each constant bundles a display title, three
 * drawable resource IDs, a location string resource ID and three display flags, passed by position
 * to the private constructor. getAvailProviders returns five storage providers and leaves out the
 * two sharing views, and the getters return the stored values unchanged.
 */
package com.vallavio.cloudprovider;

import com.vallavio.R;

public enum CloudProviderType {
    /**
     * Arguments follow the constructor order: title, small icon, active avatar, inactive avatar,
     * location string, then isSupported, showAvatar and showTitle. Swapping two int resource IDs
     * would still compile, so the order must be checked by hand.
     */
    DROPBOX ("Dropbox",
            R.drawable.dropbox_small,
            R.drawable.dropbox_avatar_active,
            R.drawable.dropbox_avatar_inactive,
            R.string.title_private_dropbox,
            true,
            true,
            false),
    BOX ("Box",
            R.drawable.box_small,
            R.drawable.box_avatar_active,
            R.drawable.box_avatar_inactive,
            R.string.title_palm_cloud,
            true,
            true,
            false),
    GOOGLE_DRIVE ("Google Drive",
            R.drawable.google_small,
            R.drawable.gdrive_avatar_active,
            R.drawable.gdrive_avatar_inactive,
            R.string.title_private_drive,
            true,
            true,
            false),
    GOOGLE_TEAMDRIVE ("Google Team",
            R.drawable.google_small,
            R.drawable.gteam_avatar_active,
            R.drawable.gteam_avatar_inactive,
            R.string.title_ncrypted_partner_organization,
            true,
            true,
            false),
    ONEDRIVE ("OneDrive",
            R.drawable.onedrive_small,
            R.drawable.onedrive_avatar_active,
            R.drawable.onedrive_avatar_inactive,
            R.string.title_motorola_cloud,
            true,
            true,
            false),
    /**
     * Only this constant and MYSHARES pass true for showTitle, and both reuse one icon for the
     * small, active and inactive slots.
     */
    SHAREDWITHME ("Shared with me",
            R.drawable.ic_shared_small,
            R.drawable.ic_shared_small,
            R.drawable.ic_shared_small,
            R.string.drive,
            true,
            true,
            true),
    MYSHARES ("My Shares",
            R.drawable.ic_shared_small,
            R.drawable.ic_shared_small,
            R.drawable.ic_shared_small,
            R.string.title_dropbox,
            true,
            true,
            true);

    /**
     * These are Boolean wrappers rather than primitives, but every constant passes a literal and
     * there are no setters, so the getters never return null.
     */
    private Boolean isSupported;
    private String title;
    private int avatarSmall;
    private int avatarActive;
    private int avatarInactive;
    /**
     * String resource ID returned by getLocationStringId, kept apart from the plain-text title.
     */
    private int locationStringId;
    private Boolean showAvatar;
    private Boolean showTitle;

    private CloudProviderType(String title,
                              int avatarSmall, int avatarActive, int avatarInactive,
                              int locationStringId,
                              Boolean isSupported,
                              Boolean _showAvatar,
                              Boolean _showTitle)
    {
        this.title = title;
        this.avatarSmall = avatarSmall;
        this.avatarActive = avatarActive;
        this.avatarInactive = avatarInactive;
        this.locationStringId = locationStringId;
        this.isSupported = isSupported;
        this.showAvatar = _showAvatar;
        this.showTitle = _showTitle;
    }

    /**
     * Builds a new array on each call, so callers may change it freely. Callers receive the
     * constants in the order listed here, and unlike values() the result leaves out SHAREDWITHME
     * and MYSHARES.
     */
    public static CloudProviderType[] getAvailProviders() {
        CloudProviderType[] ret = new CloudProviderType[] {
                CloudProviderType.DROPBOX,
                CloudProviderType.BOX,
                CloudProviderType.GOOGLE_DRIVE,
                CloudProviderType.GOOGLE_TEAMDRIVE,
                CloudProviderType.ONEDRIVE,
        };
        return ret;
    }

    public Boolean getIsSupported() {
        return isSupported;
    }

    public String getTitle() {
        return title;
    }

    public int getAvatarSmall() {
        return avatarSmall;
    }

    public int getAvatarActive() {
        return avatarActive;
    }

    public int getAvatarInactive() {
        return avatarInactive;
    }

    public int getLocationStringId() {
        return locationStringId;
    }

    public Boolean getShowAvatar() {
        return showAvatar;
    }

    public Boolean getShowTitle() {
        return showTitle;
    }
}
