/*
 * Splash presenter contract: load the signed-in user's profile, fetch the service list, and check
 * the app version.
 */
package com.zalbenor.usuarios.ui.activity.splash;

import com.zalbenor.usuarios.base.MvpPresenter;

import java.util.HashMap;

public interface SplashIPresenter<V extends SplashIView> extends MvpPresenter<V> {
    void profile();

    void services();

    void checkVersion(HashMap<String, Object> data);
}
