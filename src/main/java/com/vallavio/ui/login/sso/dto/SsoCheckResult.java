package com.vallavio.ui.login.sso.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * Answer of GET /api/2.0/sso/check/?domain=...: whether the e-mail domain signs in through SSO.
 */
@JsonObject
public class SsoCheckResult {

    /**
     * 0 when the check succeeded; the server's other answers use the same "error-code" field.
     */
    @JsonField(name = "error-code")
    public int errorCode;

    @JsonField
    public boolean enabled;

    @JsonField
    public boolean allow_only_sso;

    /**
     * "microsoft" or "google".
     */
    @JsonField
    public String provider;

    @JsonField
    public String type;
}
