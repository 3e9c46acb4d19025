/*
 * Results the splash presenter sends back: the user profile, the service list, a version check, or
 * an error; the three onSuccess overloads differ only by argument type.
 */
package com.zalbenor.usuarios.ui.activity.splash;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.CheckVersion;
import com.zalbenor.usuarios.data.network.model.Service;
import com.zalbenor.usuarios.data.network.model.User;

import java.util.List;

public interface SplashIView extends MvpView {
    void onSuccess(User response);

    void onError(Throwable e);

    void onSuccess(List<Service> response);

    void onSuccess(CheckVersion response);
}
