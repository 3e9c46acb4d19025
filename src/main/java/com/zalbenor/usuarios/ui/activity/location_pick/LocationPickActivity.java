/*
 * Lets the user choose the assistance origin ("select_source") or the destination
 * ("select_destination") on the map: the point is the camera's target, starting at that point's
 * current value in MvpApplication.RIDE_REQUEST or else at the centre of São Paulo. Each time the
 * map stops moving, the framework Geocoder (when present) fills the address field; otherwise the
 * user types the address. Confirming stores address, latitude and longitude under the s_ or d_
 * keys and finishes with RESULT_OK; back finishes without touching RIDE_REQUEST.
 */
package com.zalbenor.usuarios.ui.activity.location_pick;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalbenor.usuarios.MvpApplication;
import com.zalbenor.usuarios.R;

import java.util.List;
import java.util.Locale;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

public class LocationPickActivity extends AppCompatActivity {

    private String prefix;
    private EditText etAddress;
    private GoogleMap map;
    private Geocoder geocoder;
    private Disposable lookup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_pick);
        prefix = "select_destination".equals(getIntent().getStringExtra("actionName")) ? "d_" : "s_";
        ((TextView) findViewById(R.id.title)).setText(
                prefix.equals("d_") ? "Escolha o destino" : "Escolha o local do atendimento");
        etAddress = findViewById(R.id.address);
        geocoder = new Geocoder(this, new Locale("pt", "BR"));

        LatLng start = new LatLng(-23.5505, -46.6333);
        Object lat = MvpApplication.RIDE_REQUEST.get(prefix + "latitude");
        Object lng = MvpApplication.RIDE_REQUEST.get(prefix + "longitude");
        if (lat != null && lng != null) {
            start = new LatLng(Double.parseDouble(String.valueOf(lat)), Double.parseDouble(String.valueOf(lng)));
            Object address = MvpApplication.RIDE_REQUEST.get(prefix + "address");
            if (address != null) etAddress.setText(String.valueOf(address));
        }
        LatLng first = start;
        ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> {
            map = m;
            map.setOnCameraIdleListener(this::lookUpAddress);
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(first, 16));
        });
        findViewById(R.id.done).setOnClickListener(v -> confirm());
    }

    @Override
    protected void onDestroy() {
        if (lookup != null) lookup.dispose();
        super.onDestroy();
    }

    /** Geocodes the new centre off the main thread; no answer or a failure leaves the field as it is. */
    private void lookUpAddress() {
        if (lookup != null) lookup.dispose();
        if (!Geocoder.isPresent()) return;
        LatLng point = map.getCameraPosition().target;
        lookup = Single.fromCallable(() -> geocoder.getFromLocation(point.latitude, point.longitude, 1))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((List<Address> found) -> {
                    if (!found.isEmpty() && found.get(0).getAddressLine(0) != null) {
                        etAddress.setText(found.get(0).getAddressLine(0));
                    }
                }, e -> { });
    }

    private void confirm() {
        String address = etAddress.getText().toString().trim();
        if (map == null) return;
        if (address.isEmpty()) {
            Toast.makeText(this, "Informe o endereço.", Toast.LENGTH_SHORT).show();
            return;
        }
        LatLng point = map.getCameraPosition().target;
        MvpApplication.RIDE_REQUEST.put(prefix + "address", address);
        MvpApplication.RIDE_REQUEST.put(prefix + "latitude", point.latitude);
        MvpApplication.RIDE_REQUEST.put(prefix + "longitude", point.longitude);
        setResult(RESULT_OK);
        finish();
    }
}
