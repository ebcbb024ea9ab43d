/*
 * Holds the two tokens read from the token endpoint's JSON reply; other fields in the reply are
 * ignored.
 */
package com.vallavio.cloudprovider.box.auth.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

@JsonObject
public class RedeemAuthCodeResponse {

    @JsonField(name = "access_token")
    public String accessToken;

    @JsonField(name = "refresh_token")
    public String refreshToken;
}
