/*
 * Past trips presenter contract: a no-argument trip fetch.
 */
package com.zalbenor.usuarios.ui.fragment.past_trip;

import com.zalbenor.usuarios.base.MvpPresenter;

public interface PastTripIPresenter<V extends PastTripIView> extends MvpPresenter<V> {
    void pastTrip();
}
