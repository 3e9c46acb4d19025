/*
 * Add-card presenter: sends a card token to the backend and reports the result to the view.
 */
package com.zalbenor.usuarios.ui.activity.add_card;

import com.zalbenor.usuarios.base.BasePresenter;
import com.zalbenor.usuarios.data.network.ApiClient;

import java.util.HashMap;

public class AddCardPresenter<V extends AddCardIView> extends BasePresenter<V> implements AddCardIPresenter<V> {

    @Override
    public void card(String cardToken) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("stripe_token", cardToken);
        call(ApiClient.get().card(params), o -> getMvpView().onSuccess(o));
    }
}
