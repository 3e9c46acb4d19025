/*
 * Splash presenter: loads the profile, the service list and the version check from the backend
 * and hands each reply, or the failure, to the view.
 */
package com.zalbenor.usuarios.ui.activity.splash;

import com.zalbenor.usuarios.base.BasePresenter;
import com.zalbenor.usuarios.data.network.ApiClient;

import java.util.HashMap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class SplashPresenter<V extends SplashIView> extends BasePresenter<V> implements SplashIPresenter<V> {

    @Override
    public void profile() {
        disposables.add(ApiClient.get().profile()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(user -> getMvpView().onSuccess(user), e -> getMvpView().onError(e)));
    }

    @Override
    public void services() {
        disposables.add(ApiClient.get().services()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> getMvpView().onSuccess(list), e -> getMvpView().onError(e)));
    }

    @Override
    public void checkVersion(HashMap<String, Object> data) {
        disposables.add(ApiClient.get().checkVersion(data)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(version -> getMvpView().onSuccess(version), e -> getMvpView().onError(e)));
    }
}
