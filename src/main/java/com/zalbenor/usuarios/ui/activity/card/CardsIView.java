/*
 * View callbacks for the card list screen. They receive the loaded cards as a List of Card, or an
 * error.
 */
package com.zalbenor.usuarios.ui.activity.card;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.Card;

import java.util.List;

public interface CardsIView extends MvpView {

    void onSuccess(List<Card> cards);

    void onError(Throwable e);

}
