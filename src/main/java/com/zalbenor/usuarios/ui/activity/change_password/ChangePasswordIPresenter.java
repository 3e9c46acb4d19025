/*
 * Presenter contract for changing the password. The request fields arrive as a HashMap of names to
 * values.
 */
package com.zalbenor.usuarios.ui.activity.change_password;

import com.zalbenor.usuarios.base.MvpPresenter;

import java.util.HashMap;

public interface ChangePasswordIPresenter<V extends ChangePasswordIView> extends MvpPresenter<V> {


    void changePassword(HashMap<String, Object> jsonObject);

}
