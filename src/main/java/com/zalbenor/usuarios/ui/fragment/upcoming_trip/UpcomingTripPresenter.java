/*
 * Upcoming trips presenter: loads the scheduled trips and cancels one; the cancel reply reaches
 * the view through onSuccess(Object).
 */
package com.zalbenor.usuarios.ui.fragment.upcoming_trip;

import com.zalbenor.usuarios.base.BasePresenter;
import com.zalbenor.usuarios.data.network.ApiClient;

import java.util.HashMap;

public class UpcomingTripPresenter<V extends UpcomingTripIView> extends BasePresenter<V> implements UpcomingTripIPresenter<V> {

    @Override
    public void upcomingTrip() {
        call(ApiClient.get().upcomingTrip(), list -> getMvpView().onSuccess(list));
    }

    @Override
    public void cancelRequest(HashMap<String, Object> mparams) {
        call(ApiClient.get().cancelRequest(mparams), o -> getMvpView().onSuccess(o));
    }
}
