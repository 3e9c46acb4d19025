/*
 * Presenter contract for the card list screen, with a single no-argument card() call.
 */
package com.zalbenor.usuarios.ui.activity.card;

import com.zalbenor.usuarios.base.MvpPresenter;

public interface CardsIPresenter<V extends CardsIView> extends MvpPresenter<V> {


    void card();

}
