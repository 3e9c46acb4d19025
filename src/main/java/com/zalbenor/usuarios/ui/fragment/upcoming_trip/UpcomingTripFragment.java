/*
 * Second page of Your trips: the user's scheduled trips, or the empty text. Each row can cancel
 * its trip after a confirmation; the list reloads once the backend accepts the cancel.
 */
package com.zalbenor.usuarios.ui.fragment.upcoming_trip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.data.network.model.Datum;
import com.zalbenor.usuarios.ui.assist.AssistErrors;
import com.zalbenor.usuarios.ui.fragment.TripAdapter;

import java.util.HashMap;
import java.util.List;

/**
 * Scheduled-trips page whose presenter field is created once with the fragment, attached in
 * onCreateView and detached in onDestroyView, so a recreated view reattaches the same presenter.
 */
public class UpcomingTripFragment extends Fragment implements UpcomingTripIView {

    private final UpcomingTripPresenter<UpcomingTripFragment> presenter = new UpcomingTripPresenter<>();
    private RecyclerView list;
    private TextView empty;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_upcoming_trip, container, false);
        // Both view fields point into the view inflated here and are only meaningful between
        // onCreateView and onDestroyView.
        list = view.findViewById(R.id.upcoming_trip_rv);
        empty = view.findViewById(R.id.tvNoData);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The presenter's reply lambdas call getMvpView(), so the view is attached before the
        // first load is started.
        presenter.attachView(this);
        presenter.upcomingTrip();
        return view;
    }

    @Override
    public void onSuccess(List<Datum> pastBookingList) {
        // Each load builds a new adapter, replacing every old row; the row action passed in is
        // confirmCancel, so a row only asks and never cancels by itself.
        list.setAdapter(new TripAdapter(pastBookingList, R.layout.list_item_upcoming_trip, this::confirmCancel));
        // The empty text follows the list size: 0 trips gives VISIBLE, 3 trips gives GONE, while
        // the RecyclerView keeps its adapter either way.
        empty.setVisibility(pastBookingList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the Yes button sends a cancel; No passes a null listener, so the dialog just closes and
     * no request is made.
     */
    private void confirmCancel(Datum trip) {
        new AlertDialog.Builder(requireContext())
                .setMessage(R.string.are_sure_you_want_to_cancel_the_request)
                .setPositiveButton(R.string.yes, (d, w) -> {
                    HashMap<String, Object> params = new HashMap<>();
                    // The cancel body carries the trip's id under the single key "id".
                    params.put("id", trip.getId());
                    presenter.cancelRequest(params);
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /**
     * Gets the cancel reply, since Java picks this overload by the argument's static type (Object
     * rather than List). The reply's content is ignored and the whole list is fetched again, so
     * the shown rows come from the backend's answer.
     */
    @Override
    public void onSuccess(Object object) {
        presenter.upcomingTrip();
    }

    /**
     * Failures of either the list load or the cancel end here as a short toast with AssistErrors'
     * text, and the current rows stay as they were.
     */
    @Override
    public void onError(Throwable e) {
        Toast.makeText(getContext(), AssistErrors.message(e), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        // The presenter lets go of the view before the fragment's view is torn down.
        presenter.onDetach();
        super.onDestroyView();
    }
}
