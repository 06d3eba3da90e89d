package com.syretor.amy.online.impl.models;

import com.google.gson.annotations.SerializedName;

/**
 * Gson model for the token reply of a client-credentials request.
 */
public class OAuthToken {

    /**
     * The JSON keys of the reply map to these fields through SerializedName, not through the Java
     * names.
     */
    @SerializedName("access_token")
    private String accessToken;

    @SerializedName("token_type")
    private String tokenType;

    // seconds from the reply
    @SerializedName("expires_in")
    private int expiresIn;

    public OAuthToken(String accessToken, String tokenType, int expiresIn) {
        this.accessToken = accessToken;
        this.tokenType = tokenType;
        this.expiresIn = expiresIn;
    }

    /**
     * Seconds, as the reply gives them; 0 when the reply has no expires_in.
     */
    public int getExpiresIn() {
        return expiresIn;
    }

    /**
     * Value of the Authorization header, for example "Bearer abc".
     */
    public String getAuthorization() {
        return tokenType + " " + accessToken;
    }
}
