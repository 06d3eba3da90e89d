/*
 * Gson model for a license check reply, mapping the JSON keys status and license to read-only
 * string fields.
 */
package com.syretor.amy.online.impl.models;

import com.google.gson.annotations.SerializedName;

public class LicenseVerificationResult {

    @SerializedName("status")
    private String status;

    @SerializedName("license")
    private String license;

    public LicenseVerificationResult(String status, String license) {
        this.status = status;
        this.license = license;
    }

    public String getStatus() {
        return status;
    }

    public String getLicense() {
        return license;
    }
}
