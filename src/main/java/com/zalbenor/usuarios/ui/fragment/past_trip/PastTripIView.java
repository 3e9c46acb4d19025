/*
 * Past trips view contract: the loaded trips or the failure.
 */
package com.zalbenor.usuarios.ui.fragment.past_trip;

import com.zalbenor.usuarios.base.MvpView;
import com.zalbenor.usuarios.data.network.model.Datum;

import java.util.List;

public interface PastTripIView extends MvpView {
    void onSuccess(List<Datum> pastTripList);
}
