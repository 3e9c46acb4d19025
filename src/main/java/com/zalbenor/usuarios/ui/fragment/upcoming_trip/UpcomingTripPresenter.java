/*
 * Upcoming trips presenter: loads the scheduled trips and cancels one; the cancel reply reaches
 * the view through onSuccess(Object).
 */
package com.zalbenor.usuarios.ui.fragment.upcoming_trip;

import com.zalbenor.usuarios.base.BasePresenter;
import com.zalbenor.usuarios.data.network.ApiClient;

import java.util.HashMap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class UpcomingTripPresenter<V extends UpcomingTripIView> extends BasePresenter<V> implements UpcomingTripIPresenter<V> {

    @Override
    public void upcomingTrip() {
        disposables.add(ApiClient.get().upcomingTrip()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> getMvpView().onSuccess(list), e -> getMvpView().onError(e)));
    }

    @Override
    public void cancelRequest(HashMap<String, Object> mparams) {
        disposables.add(ApiClient.get().cancelRequest(mparams)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(o -> getMvpView().onSuccess(o), e -> getMvpView().onError(e)));
    }
}
