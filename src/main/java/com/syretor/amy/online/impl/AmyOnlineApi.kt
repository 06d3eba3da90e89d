/*
 * Declares the Retrofit endpoints of the online service as form-encoded POSTs, with paths relative
 * to the client's base URL; each returns a Call that the caller must execute.
 */
package com.syretor.amy.online.impl

import com.syretor.amy.online.impl.models.ConfigurationsResult
import com.syretor.amy.online.impl.models.LicenseVerificationResult
import com.syretor.amy.online.impl.models.OAuthToken
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST

interface AmyOnlineApi {

    @FormUrlEncoded
    @POST("api/v1/token")
    fun postCredentials(@Field("grant_type") grantType: String): Call<OAuthToken>

    /**
     * updated_after carries epoch milliseconds; the response is an array with one entry per
     * configuration.
     */
    @FormUrlEncoded
    @POST("api/v1/configurations")
    fun getConfigurations(@Field("updated_after") updatedAfter: Long): Call<Array<ConfigurationsResult>>

    /**
     * The sha1 field carries the hex SHA-1 of the license code rather than the code itself.
     */
    @FormUrlEncoded
    @POST("api/v1/license")
    fun verifyLicence(@Field("sha1") licenseCodeSha1: String): Call<LicenseVerificationResult>
}
