/*
 * Returning null from OkHttp's Authenticator callback makes OkHttp give up on an authentication
 * challenge and hand that response back to the caller.
 */
package com.syretor.amy.online.impl;

import com.syretor.amy.Settings;

import java.io.IOException;

import okhttp3.Authenticator;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

public class TokenAuthenticator implements Authenticator {
    private Settings settings;
    private AmyOnlineApiHolder amyOnlineApiHolder;

    public TokenAuthenticator(Settings settings, AmyOnlineApiHolder amyOnlineApiHolder) {
        this.settings = settings;
        this.amyOnlineApiHolder = amyOnlineApiHolder;
    }

    @Override
    public Request authenticate(Route route, Response response) throws IOException {
        // No re-authentication is attempted
        return null;
    }
}
