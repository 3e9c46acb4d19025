/*
 * First page of Your trips: the user's finished and cancelled trips, or the empty text.
 */
package com.zalbenor.usuarios.ui.fragment.past_trip;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.data.network.model.Datum;
import com.zalbenor.usuarios.ui.assist.AssistErrors;
import com.zalbenor.usuarios.ui.fragment.TripAdapter;

import java.util.List;

/**
 * The fragment creates its presenter with itself and attaches it on each view creation, which also
 * starts a fresh request. It detaches when the view is destroyed. Replies replace the list's
 * adapter or show a short message.
 */
public class PastTripFragment extends Fragment implements PastTripIView {

    /**
     * The presenter lives as long as the fragment, but it is attached only between onCreateView
     * and onDestroyView.
     */
    private final PastTripPresenter<PastTripFragment> presenter = new PastTripPresenter<>();
    private RecyclerView list;
    private TextView empty;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_past_trip, container, false);
        list = view.findViewById(R.id.past_trip_rv);
        empty = view.findViewById(R.id.tvNoData);
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        // Attaching before the request means that a reply always finds a view to call.
        presenter.attachView(this);
        presenter.pastTrip();
        return view;
    }

    @Override
    public void onSuccess(List<Datum> pastTripList) {
        // A new adapter is set on each reply. The null listener leaves no cancel action on past
        // trips.
        list.setAdapter(new TripAdapter(pastTripList, R.layout.list_item_past_trip, null));
        // The empty text shows only when the reply has no trips. For example, a list of 0 makes it
        // visible and hides it otherwise.
        empty.setVisibility(pastTripList.isEmpty() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onError(Throwable e) {
        Toast.makeText(getContext(), AssistErrors.message(e), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroyView() {
        // Detaching clears pending calls, so a late reply does not touch list or empty after their
        // views are gone.
        presenter.onDetach();
        super.onDestroyView();
    }
}
