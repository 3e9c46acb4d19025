/*
 * Gson model that holds only the status string of an OTP reply.
 */
package com.zalbenor.usuarios.ui.activity.register;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class OtpREsponse {
    @SerializedName("status")
    @Expose
    public String status;
}
