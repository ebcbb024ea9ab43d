/*
 * Holds the two token strings read from an auth-code redemption response; either stays null when
 * its key is absent.
 */
package com.vallavio.cloudprovider.onedrive.auth.model;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class RedeemAuthCodeResponse {

    @JsonField(name = "access_token")
    public String accessToken;

    @JsonField(name = "refresh_token")
    public String refreshToken;
}
