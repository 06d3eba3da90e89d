/*
 * Gson model for a named configuration: the JSON keys name, configuration and updated map to the
 * fields through SerializedName, and getUpdatedDate turns the updated seconds value into a Date.
 */
package com.syretor.amy.online.impl.models;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class ConfigurationsResult {

    @SerializedName("name")
    private String name;

    @SerializedName("configuration")
    private String configuration;

    @SerializedName("updated")
    private long updated;


    public ConfigurationsResult(String name,
                                String configuration,
                                long updated) {
        this.name = name;
        this.configuration = configuration;
        this.updated = updated;
    }

    public String getName() {
        return name;
    }

    public String getConfiguration() {
        return configuration;
    }

    public long getUpdated() {
        return updated;
    }

    // updated is in seconds
    public Date getUpdatedDate() {
        // Seconds become milliseconds in long arithmetic, e.g. updated 1,700,000,000 gives
        // 1,700,000,000,000 ms with no int overflow.
        return new Date(updated * 1000);
    }
}
