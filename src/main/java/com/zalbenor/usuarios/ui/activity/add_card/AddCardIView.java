/*
 * View callbacks for the add-card flow: a success result typed as Object, or an error.
 */
package com.zalbenor.usuarios.ui.activity.add_card;

import com.zalbenor.usuarios.base.MvpView;

public interface AddCardIView extends MvpView {

    void onSuccess(Object customer);

    void onError(Throwable e);

}
