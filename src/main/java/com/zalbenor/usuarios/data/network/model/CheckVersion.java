/*
 * Gson model of the version check: whether an update is forced and where to get it.
 */
package com.zalbenor.usuarios.data.network.model;

import com.google.gson.annotations.SerializedName;

public class CheckVersion {
    @SerializedName("force_update")
    private Boolean forceUpdate;
    private String url;

    public Boolean getForceUpdate() {
        return forceUpdate;
    }

    public String getUrl() {
        return url;
    }
}
