/*
 * View callbacks for the change-password result, given as an untyped Object, or for its failure.
 */
package com.zalbenor.usuarios.ui.activity.change_password;

import com.zalbenor.usuarios.base.MvpView;

public interface ChangePasswordIView extends MvpView {

    void onSuccess(Object changePasswordResponse);

    void onError(Throwable e);

}
