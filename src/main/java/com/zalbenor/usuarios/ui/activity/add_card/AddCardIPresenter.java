/*
 * Presenter contract for adding a card, given a card token to submit.
 */
package com.zalbenor.usuarios.ui.activity.add_card;

import com.zalbenor.usuarios.base.MvpPresenter;

interface AddCardIPresenter<V extends AddCardIView> extends MvpPresenter<V> {


    void card(String cardToken);

}
