/*
 * Gson model for the reply to a Pix charge. It carries the gateway, payment id, status, an
 * optional message and error, and both the copy-and-paste Pix code and the QR code string. It has
 * getters but no setters, so Gson fills the fields by reflection and the rest of the app only
 * reads them.
 */
package com.zalbenor.usuarios.data.network.model;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class PixChargeResponse {

    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("gateway")
    @Expose
    private String gateway;
    @SerializedName("payment_id")
    @Expose
    private String paymentId;
    @SerializedName("pix_copy_paste")
    @Expose
    private String pixCopyPaste;
    @SerializedName("pix_qr_code")
    @Expose
    private String pixQrCode;
    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("error")
    @Expose
    private String error;
    /**
     * When the mock key is missing, this primitive stays false, so such a reply reads as not mock.
     */
    @SerializedName("mock")
    @Expose
    private boolean mock;

    public String getMessage() {
        return message;
    }

    public String getGateway() {
        return gateway;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPixCopyPaste() {
        return pixCopyPaste;
    }

    public String getPixQrCode() {
        return pixQrCode;
    }

    public String getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public boolean isMock() {
        return mock;
    }
}
