/*
 * Callbacks through which a presenter reports failures or results back to its view.
 */
package com.zalbenor.usuarios.ui.fragment.upcoming_trip;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.Datum;

import java.util.List;

public interface UpcomingTripIView extends MvpView {

    @Override
    void onError(Throwable e);

    void onSuccess(List<Datum> pastBookingList);

    /**
     * Overload resolution is static: only an argument typed as List<Datum> reaches the other
     * onSuccess; anything else lands here.
     */
    void onSuccess(Object object);
}
