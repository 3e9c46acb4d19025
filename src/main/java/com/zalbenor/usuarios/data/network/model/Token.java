/*
 * Gson model of the sign-in reply: the bearer token.
 */
package com.zalbenor.usuarios.data.network.model;

import com.google.gson.annotations.SerializedName;

public class Token {
    @SerializedName("access_token")
    private String accessToken;

    public String getAccessToken() {
        return accessToken;
    }
}
