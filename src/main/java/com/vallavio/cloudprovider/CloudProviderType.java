package com.vallavio.cloudprovider;

public enum CloudProviderType {
    DROPBOX ("Dropbox",
            2130837743,
            2130837657,
            2130837658,
            2131362045,
            true,
            true,
            false),
    BOX ("Box",
            2130837742,
            2130837598,
            2130837599,
            2131361955,
            true,
            true,
            false),
    GOOGLE_DRIVE ("Google Drive",
            2130837745,
            2130837669,
            2130837670,
            2131362102,
            true,
            true,
            false),
    GOOGLE_TEAMDRIVE ("Google Team",
            2130837745,
            2130837673,
            2130837674,
            2131362103,
            true,
            true,
            false),
    ONEDRIVE ("OneDrive",
            2130837748,
            2130837820,
            2130837821,
            2131362192,
            true,
            true,
            false),
    SHAREDWITHME ("Shared with me",
            2130837760,
            2130837760,
            2130837760,
            2131362256,
            true,
            true,
            true),
    MYSHARES ("My Shares",
            2130837760,
            2130837760,
            2130837760,
            2131362164,
            true,
            true,
            true);

    private Boolean isSupported;
    private String title;
    private int avatarSmall;
    private int avatarActive;
    private int avatarInactive;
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
