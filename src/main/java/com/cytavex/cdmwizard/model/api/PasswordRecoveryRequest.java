/*
 * Request body for password recovery, which Gson writes as a JSON object with the keys email and
 * app_id.
 */
package com.cytavex.cdmwizard.model.api;

import com.google.gson.annotations.SerializedName;

public class PasswordRecoveryRequest {

    @SerializedName("email")
    private String email;

    @SerializedName("app_id")
    private int appId;

    public PasswordRecoveryRequest(String email, int appId) {

        this.email = email;
        this.appId = appId;
    }

    public String email() {
        return email;
    }

    public int appId() {
        return appId;
    }
}
