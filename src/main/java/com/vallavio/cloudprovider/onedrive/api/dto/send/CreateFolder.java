package com.vallavio.cloudprovider.onedrive.api.dto.send;

import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The folder facet sent when creating a folder. It has no fields and is written as {}.
 */
@JsonObject
public class CreateFolder {
}
