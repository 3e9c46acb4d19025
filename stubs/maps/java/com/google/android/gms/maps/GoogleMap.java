/*
 * Stand-in for the Google Maps SDK's GoogleMap: draws nothing but keeps markers, lines, padding and
 * camera, fits bounds to the view's size like the real map, and calls the idle listener on the main
 * thread after each camera move. getMarkers/getPolylines/getPadding exist only here, for tests.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final View view;
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private int[] padding = new int[4];
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2);
    private OnCameraIdleListener idleListener;

    GoogleMap(View view) { this.view = view; }

    public UiSettings getUiSettings() { return uiSettings; }

    public void setPadding(int left, int top, int right, int bottom) { padding = new int[]{left, top, right, bottom}; }

    public int[] getPadding() { return padding.clone(); }

    public Marker addMarker(MarkerOptions options) {
        markers.add(new Marker(options));
        return markers.get(markers.size() - 1);
    }

    public Polyline addPolyline(PolylineOptions options) {
        polylines.add(new Polyline(options, polylines));
        return polylines.get(polylines.size() - 1);
    }

    public List<Marker> getMarkers() { return new ArrayList<>(markers); }

    public List<Polyline> getPolylines() { return new ArrayList<>(polylines); }

    public void clear() {
        markers.clear();
        polylines.clear();
    }

    public CameraPosition getCameraPosition() { return camera; }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) { idleListener = listener; }

    public void moveCamera(CameraUpdate update) {
        camera = update.bounds == null ? new CameraPosition(update.target, update.zoom) : fit(update.bounds, update.padding);
        new Handler(Looper.getMainLooper()).post(() -> {
            if (idleListener != null) idleListener.onCameraIdle();
        });
    }

    /** No animation: the camera lands at once. */
    public void animateCamera(CameraUpdate update) { moveCamera(update); }

    /** Centre of the bounds at the largest zoom (2 to 21) that shows them inside the padded view. */
    private CameraPosition fit(LatLngBounds b, int pad) {
        int w = view.getWidth() - padding[0] - padding[2] - 2 * pad;
        int h = view.getHeight() - padding[1] - padding[3] - 2 * pad;
        if (w <= 0 || h <= 0) throw new IllegalStateException("Map size can't be 0 once padding is applied.");
        // The world is 256 dp * 2^zoom wide; spans are fractions of it (Mercator for latitude).
        double world = Math.min(w * 360 / (b.northeast.longitude - b.southwest.longitude),
                h * 2 * Math.PI / (mercator(b.northeast.latitude) - mercator(b.southwest.latitude)));
        double zoom = Math.log(world / (256 * view.getResources().getDisplayMetrics().density)) / Math.log(2);
        return new CameraPosition(b.getCenter(), (float) Math.max(2, Math.min(21, zoom)));
    }

    private static double mercator(double latitude) {
        return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
    }
}
