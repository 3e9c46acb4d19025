/*
 * Settings screen callbacks: the language change result, the address list, an untyped address
 * result, and errors.
 */
package com.zalbenor.usuarios.ui.activity.setting;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.AddressResponse;

public interface SettingsIView extends MvpView {

    void onLanguageChanged(Object response);

    void onError(Throwable e);

    void onSuccess(AddressResponse response);

    void onSuccessAddress(Object response);
}
