/*
 * View callbacks for the password-reset result, typed as Object, or for its error.
 */
package com.zalbenor.usuarios.ui.activity.forgot_password;

import com.zalbenor.usuarios.base.MvpView;

public interface ForgotPasswordIView extends MvpView {


    void onSuccess(Object object);

    void onError(Throwable e);
}
