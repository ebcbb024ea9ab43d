package com.vallavio.cloudprovider.onedrive.api.dto.receive.onedrive;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * A resumable upload session. Fragments are PUT to uploadUrl.
 */
@JsonObject
public class UploadSession {
    @JsonField
    public String uploadUrl;
}
