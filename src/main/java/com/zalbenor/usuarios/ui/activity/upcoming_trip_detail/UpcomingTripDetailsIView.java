/*
 * View contract for upcoming-trip details, which receives either the loaded list of trip entries
 * or the failure.
 */
package com.zalbenor.usuarios.ui.activity.upcoming_trip_detail;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.Datum;

import java.util.List;

public interface UpcomingTripDetailsIView extends MvpView {
    public void onSuccess(List<Datum> upcomingTripDetails);
    public void onError(Throwable e);
}
