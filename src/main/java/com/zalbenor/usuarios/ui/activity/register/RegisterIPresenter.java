/*
 * Registration presenter contract: submit sign-up data, fetch settings, check an email and phone,
 * verify a mobile's OTP, and verify an email.
 */
package com.zalbenor.usuarios.ui.activity.register;

import com.zalbenor.usuarios.base.MvpPresenter;

import java.util.HashMap;

public interface RegisterIPresenter<V extends RegisterIView> extends MvpPresenter<V> {
    void register(HashMap<String, Object> data);

    void getSettings();

    void verifyCredentials(String email, String phone);

    void verifyotp(String mobile, String otp);
    void verifyEmail(String email);
}
