/*
 * Past trips presenter: loads the finished and cancelled trips.
 */
package com.zalbenor.usuarios.ui.fragment.past_trip;

import com.zalbenor.usuarios.base.BasePresenter;
import com.zalbenor.usuarios.data.network.ApiClient;

public class PastTripPresenter<V extends PastTripIView> extends BasePresenter<V> implements PastTripIPresenter<V> {

    @Override
    public void pastTrip() {
        call(ApiClient.get().pastTrip(), list -> getMvpView().onSuccess(list));
    }
}
