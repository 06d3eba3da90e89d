/*
 * Lazily builds one Retrofit client whose OkHttp interceptor adds an Authorization header to every
 * request, fetching an OAuth token with the client-credentials grant when none is held or it has
 * expired. The token request goes through the same client and interceptor. refreshToken first
 * clears the token and sets refreshingToken, so the nested interceptor call skips refreshing and
 * signs that request with basic credentials from Settings. token, expirationTime and
 * refreshingToken are shared by all calls, and refreshToken is synchronized so one thread at a
 * time runs a refresh.
 */
package com.syretor.amy.online.impl;

import com.syretor.amy.Settings;
import com.syretor.amy.online.impl.models.ErrorResponse;
import com.syretor.amy.online.impl.models.OAuthToken;
import com.syretor.logging.Logger;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class AmyOnlineApiHolder {
    private static final String GRANT_TYPE = "client_credentials";
    /**
     * Upper bound on token requests per refresh; failed attempts are retried until this is reached
     * unless the server reports invalid_client.
     */
    private static final int REQUEST_TOKEN_ATTEMPTS = 5;

    private AmyOnlineApi amyOnlineApi;
    private OAuthToken token;
    private Date expirationTime;
    /**
     * True while refreshToken is fetching, so the interceptor's nested call for the token request
     * itself does not start another refresh.
     */
    private boolean refreshingToken = false;

    private Settings settings;
    private Logger logger;

    public AmyOnlineApiHolder(Settings settings, Logger logger) {
        this.settings = settings;
        this.logger = logger;
    }

    /**
     * Connect, read and write each get their own 30-second timeout; the base URL is read from
     * Settings when this first runs.
     */
    private void buildAmyOnlineApi() {
        TokenInterceptor tokenInterceptor = new TokenInterceptor();

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .connectTimeout(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(30, TimeUnit.SECONDS)
                .addInterceptor(tokenInterceptor)
                .build();

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(settings.getServerURL())
                .client(okHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        amyOnlineApi = retrofit.create(AmyOnlineApi.class);
    }

    private String getCredentials() {
        return Credentials.basic(settings.getUserName(), settings.getPassword());
    }

    public AmyOnlineApi getAmyOnlineApi() {
        if (amyOnlineApi == null) {
            buildAmyOnlineApi();
        }
        return amyOnlineApi;
    }

    private synchronized void refreshToken() throws IOException {
        // If refreshingToken is false and the token is invalid
        if (!refreshingToken && isTokenInvalid()) {
            // Clear token and mark the refresh as in progress
            token = null;
            refreshingToken = true;

                Response<OAuthToken> response = null;
                IOException lastException = null;

                int requestAttempts = 0;
                // The loop ends once a successful response is kept or the attempt count hits the
                // limit; a failure resets response to null so the next pass retries.
                while (response == null && requestAttempts < REQUEST_TOKEN_ATTEMPTS){
                    requestAttempts ++;
                    try{
                        // Actively waits for token response in the same thread
                        response = getAmyOnlineApi()
                                .postCredentials(GRANT_TYPE)
                                .execute();
                        if (response.isSuccessful()) {
                            // Sets up new access token
                            token = response.body();

                            // Saves token expire time
                            Calendar calendar = Calendar.getInstance();
                            // Expiry is now plus getExpiresIn() seconds, e.g. 3600 puts it one
                            // hour ahead, after which isTokenInvalid reports true.
                            calendar.add(Calendar.SECOND, token.getExpiresIn());
                            expirationTime = calendar.getTime();
                            lastException = null;
                        } else {
                            ErrorResponse errorResponse = null;
                            if (response.errorBody() != null){
                                // A parse failure is swallowed and leaves errorResponse null, so
                                // only the HTTP code and message go into the error text.
                                try {
                                    //If this is json, it gets extra info like server error message above and beyond what HTTP error code provides.
                                    errorResponse = new Gson().fromJson(response.errorBody().string(), ErrorResponse.class);
                                }catch(Exception ex){}
                            }

                            String error = "RequestTokenCallback Error Code: " + response.code();
                            if (!response.message().isEmpty()){
                                error = error + " Message: " + response.message();
                            }
                            if (errorResponse != null && errorResponse.getHasError()){
                                error = error + " Server Error: " + errorResponse.getErrorMessage();
                            }
                            logger.debug(error);
                            response = null;
                            lastException = new IOException(error);
                            // Breaking here keeps lastException set, so the caller gets the built
                            // error message without further attempts.
                            if (errorResponse != null && errorResponse.getHasError() && errorResponse.getErrorMessage().equals("invalid_client")){ //No need to try again... bad settings.
                                break;
                            }
                        }
                    } catch (IOException ex) {
                        lastException = ex;
                        ex.printStackTrace();
                        logger.error("RequestTokenCallback Error ", ex);
                    }
                }
            // Cleared before rethrowing so a later request can try a fresh refresh; the exception
            // reaches the interceptor and fails that request.
            refreshingToken = false;

            // Pass the last error on to the caller
            if (lastException != null){
                throw lastException;
            }
        }
    }

    /**
     * The token counts as expired from the exact expiry instant on, since compareTo returns 0 for
     * equal dates.
     */
    private boolean isTokenInvalid() {
        return  token == null ||
                expirationTime == null ||
                new Date().compareTo(expirationTime) >= 0;
    }

    private class TokenInterceptor implements Interceptor {
        public TokenInterceptor() {
        }

        @Override
        public okhttp3.Response intercept(Chain chain) throws IOException {
                // Runs before each request and returns at once when the token is still valid or
                // this thread is already inside a refresh.
                refreshToken();

            // Get the request from the chain
            Request request = chain.request();

            // Add authorization header with the current auth token (or basic credentials) and proceed
            return chain.proceed(
                    request.newBuilder().header(
                            "Authorization", //Header key
                            token != null ? token.getAuthorization() : getCredentials())
                        .build());
        }
    }
}
