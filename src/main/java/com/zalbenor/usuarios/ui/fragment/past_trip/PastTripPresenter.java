/*
 * Past trips presenter: loads the finished and cancelled trips.
 */
package com.zalbenor.usuarios.ui.fragment.past_trip;

import com.zalbenor.usuarios.base.BasePresenter;
import com.zalbenor.usuarios.data.network.ApiClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

public class PastTripPresenter<V extends PastTripIView> extends BasePresenter<V> implements PastTripIPresenter<V> {

    @Override
    public void pastTrip() {
        disposables.add(ApiClient.get().pastTrip()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(list -> getMvpView().onSuccess(list), e -> getMvpView().onError(e)));
    }
}
