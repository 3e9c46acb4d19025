/*
 * Receives the outcome of a social sign-in: an auth token on success, otherwise the error.
 */
package com.zalbenor.usuarios.ui.activity.social;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.Token;

public interface SocialIView extends MvpView {

    void onSuccess(Token response);

    void onError(Throwable e);

}
