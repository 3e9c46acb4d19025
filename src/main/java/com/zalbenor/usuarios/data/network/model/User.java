/*
 * Gson model of the signed-in user's profile, with the fields that the splash saves.
 */
package com.zalbenor.usuarios.data.network.model;

import com.google.gson.annotations.SerializedName;

/**
 * Gson fills these fields by reflection. id, currency, language and measurement use their own
 * names as JSON keys, and the rest map snake_case keys. A key absent from the reply leaves its
 * field null, so every getter can return null.
 */
public class User {
    private Integer id;
    private String currency;
    private String language;
    private String measurement;
    @SerializedName("wallet_balance")
    private Double walletBalance;
    @SerializedName("stripe_publishable_key")
    private String stripePublishableKey;
    @SerializedName("app_contact")
    private String appContact;
    @SerializedName("referral_unique_id")
    private String referral_unique_id;
    @SerializedName("referral_count")
    private String referral_count;
    @SerializedName("ride_otp")
    private String ride_otp;

    public Integer getId() {
        return id;
    }

    public String getCurrency() {
        return currency;
    }

    public String getLanguage() {
        return language;
    }

    public String getMeasurement() {
        return measurement;
    }

    public Double getWalletBalance() {
        return walletBalance;
    }

    public String getStripePublishableKey() {
        return stripePublishableKey;
    }

    public String getAppContact() {
        return appContact;
    }

    public String getReferral_unique_id() {
        return referral_unique_id;
    }

    public String getReferral_count() {
        return referral_count;
    }

    public String getRide_otp() {
        return ride_otp;
    }
}
