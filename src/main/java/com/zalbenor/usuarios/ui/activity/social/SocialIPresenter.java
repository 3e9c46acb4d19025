/*
 * Presenter contract for signing in through Facebook or Google; each call passes its sign-in data
 * as a field map.
 */
package com.zalbenor.usuarios.ui.activity.social;

import com.zalbenor.usuarios.base.MvpPresenter;

import java.util.HashMap;

public interface SocialIPresenter<V extends SocialIView> extends MvpPresenter<V> {
    void loginFacebook(HashMap<String, Object> data);

    void loginGoogle(HashMap<String, Object> data);
}
