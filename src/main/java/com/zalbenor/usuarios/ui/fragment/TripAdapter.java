/*
 * List of trips for the Your trips pages: one row per trip with its booking code, date, status and
 * addresses; rows whose layout has a cancel button hand the trip to the given listener.
 */
package com.zalbenor.usuarios.ui.fragment;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.data.network.model.Datum;

import java.util.List;

/**
 * The adapter inflates one row layout chosen by the caller and fills it from a trip. The cancel
 * click is wired per binding to whatever listener was passed in.
 */
public class TripAdapter extends RecyclerView.Adapter<TripAdapter.Holder> {

    public interface OnCancel {
        void cancel(Datum trip);
    }

    /**
     * The caller's list is stored by reference, so changes to it show only when the adapter is
     * notified or replaced.
     */
    private final List<Datum> trips;
    /**
     * This row layout must contain TextViews with every id that onBindViewHolder fills.
     */
    private final int layout;
    /**
     * This may be null, as it is for the past trips page.
     */
    private final OnCancel onCancel;

    public TripAdapter(List<Datum> trips, int layout, OnCancel onCancel) {
        this.trips = trips;
        this.layout = layout;
        this.onCancel = onCancel;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder h, int position) {
        Datum trip = trips.get(position);
        h.text(R.id.booking_id, trip.getBookingId());
        // A finished trip shows finished_at, and otherwise the scheduled time. For example, a trip
        // with only schedule_at set shows that value.
        h.text(R.id.schedule_at, trip.getFinishedAt() != null ? trip.getFinishedAt() : trip.getScheduleAt());
        h.text(R.id.status, trip.getStatus());
        h.text(R.id.s_address, trip.getSAddress());
        h.text(R.id.d_address, trip.getDAddress());
        // Rows whose layout has no cancel view skip wiring.
        View cancel = h.itemView.findViewById(R.id.cancel);
        // The listener captures this binding's trip. A recycled row gets a new listener on rebind,
        // so a click always cancels the trip now shown.
        if (cancel != null) cancel.setOnClickListener(v -> onCancel.cancel(trip));
    }

    @Override
    public int getItemCount() {
        return trips.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        Holder(View v) {
            super(v);
        }

        /**
         * The id must name a TextView in the row. A null value shows empty text.
         */
        void text(int id, String value) {
            ((TextView) itemView.findViewById(id)).setText(value);
        }
    }
}
