/*
 * Splash presenter: loads the profile, the service list and the version check from the backend
 * and hands each reply, or the failure, to the view.
 */
package com.zalbenor.usuarios.ui.activity.splash;

import com.zalbenor.usuarios.base.BasePresenter;
import com.zalbenor.usuarios.data.network.ApiClient;

import java.util.HashMap;

public class SplashPresenter<V extends SplashIView> extends BasePresenter<V> implements SplashIPresenter<V> {

    @Override
    public void profile() {
        call(ApiClient.get().profile(), user -> getMvpView().onSuccess(user));
    }

    @Override
    public void services() {
        call(ApiClient.get().services(), list -> getMvpView().onSuccess(list));
    }

    @Override
    public void checkVersion(HashMap<String, Object> data) {
        call(ApiClient.get().checkVersion(data), version -> getMvpView().onSuccess(version));
    }
}
