/*
 * Settings presenter contract for switching language and for listing, adding and deleting
 * addresses; a delete takes the address id plus extra request data.
 */
package com.zalbenor.usuarios.ui.activity.setting;

import com.zalbenor.usuarios.base.MvpPresenter;

import java.util.HashMap;

public interface SettingsIPresenter<V extends SettingsIView> extends MvpPresenter<V> {

    void changeLanguage(String string);

    void address();

    void addAddress(HashMap<String, Object> data);

    void deleteAddress(Integer id, HashMap<String, Object> data);

}
