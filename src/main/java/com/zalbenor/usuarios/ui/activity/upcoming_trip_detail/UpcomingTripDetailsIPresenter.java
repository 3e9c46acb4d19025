/*
 * Presenter contract that asks for the details of one upcoming trip, identified by its order id.
 */
package com.zalbenor.usuarios.ui.activity.upcoming_trip_detail;

import com.zalbenor.usuarios.base.MvpPresenter;

public interface UpcomingTripDetailsIPresenter<V extends UpcomingTripDetailsIView> extends MvpPresenter<V> {
    public void getUpcomingTripDetails(Integer order_id);
}
