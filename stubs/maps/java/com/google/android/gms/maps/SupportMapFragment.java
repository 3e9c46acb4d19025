/* Stand-in for the Google Maps SDK's SupportMapFragment: a plain "Mapa" placeholder and one GoogleMap. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private GoogleMap map;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle state) {
        TextView view = new TextView(inflater.getContext());
        view.setText("Mapa");
        view.setGravity(Gravity.BOTTOM | Gravity.START);
        view.setBackgroundColor(0xFFE8EAD8);
        return view;
    }

    /** Hands the map over on the main thread once the view exists, as the real one does. */
    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (map == null) map = new GoogleMap(requireView());
            callback.onMapReady(map);
        });
    }
}
