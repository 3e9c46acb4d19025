/*
 * Callbacks from the profile presenter to its screen: the loaded profile, the saved profile,
 * general errors, and the phone check's result or failure.
 */
package com.zalbenor.usuarios.ui.activity.profile;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.User;

public interface ProfileIView extends MvpView {
    void onSuccess(User response);

    void onUpdateSuccess(User response);

    void onError(Throwable e);

    void onSuccessPhoneNumber(Object response);

    void onVerifyPhoneNumberError(Throwable e);
}
