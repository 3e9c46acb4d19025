/*
 * Presenter contract for the wallet screen: it fetches a Braintree token and adds money through
 * one of two payment paths.
 */
package com.zalbenor.usuarios.ui.activity.wallet;

import com.zalbenor.usuarios.base.MvpPresenter;

import java.util.HashMap;

public interface WalletIPresenter<V extends WalletIView> extends MvpPresenter<V> {

    void getBrainTreeToken();

    void addMoney(HashMap<String, Object> stringObjectHashMap);

    void addMoneyPaytm(HashMap<String, Object> stringObjectHashMap);
}
