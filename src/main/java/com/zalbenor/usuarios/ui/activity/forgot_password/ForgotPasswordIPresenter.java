/*
 * Presenter contract for resetting a password. The caller passes the reset fields as a HashMap of
 * names to values.
 */
package com.zalbenor.usuarios.ui.activity.forgot_password;

import com.zalbenor.usuarios.base.MvpPresenter;

import java.util.HashMap;

public interface ForgotPasswordIPresenter<V extends ForgotPasswordIView> extends MvpPresenter<V> {

    void resetPassword(HashMap<String, Object> params);
}
