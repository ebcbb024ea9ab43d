package com.vallavio.cloudprovider.box.api.dto;

import com.bluelinelabs.logansquare.annotation.JsonField;
import com.bluelinelabs.logansquare.annotation.JsonObject;

/**
 * The signed-in Box user. Box sends the e-mail address as "login", which is why the users/me
 * request asks for the fields id, name and login.
 */
@JsonObject
public class User {
    @JsonField
    public String id;

    @JsonField
    public String name;

    @JsonField(name = "login")
    public String email;
}
