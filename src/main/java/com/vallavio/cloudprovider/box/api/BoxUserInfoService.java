/*
 * Fetches the current user's id, name and login through a single Retrofit call.
 */
package com.vallavio.cloudprovider.box.api;

import com.vallavio.cloudprovider.box.api.dto.User;

import retrofit2.Call;
import retrofit2.http.GET;

public interface BoxUserInfoService {

    @GET("users/me?fields=id,name,login")
    Call<User> userInfo();
}
