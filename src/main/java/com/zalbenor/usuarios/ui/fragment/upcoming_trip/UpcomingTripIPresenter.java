/*
 * Presenter contract tied to UpcomingTripIView: a no-argument trip fetch plus a cancel call taking
 * a string-keyed parameter map.
 */
package com.zalbenor.usuarios.ui.fragment.upcoming_trip;

import com.zalbenor.usuarios.base.MvpPresenter;

import java.util.HashMap;

public interface UpcomingTripIPresenter<V extends UpcomingTripIView> extends MvpPresenter<V> {
    void upcomingTrip();

    void cancelRequest(HashMap<String, Object> mparams);

}
