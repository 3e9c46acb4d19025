/*
 * Location pick job: the point placed on the map and the device's address for it are stored under
 * the s_ keys with RESULT_OK; a destination pick starts at the stored destination, needs an
 * address, and back leaves everything as it was.
 */
package com.zalbenor.usuarios.ui.activity.location_pick;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;
import android.widget.EditText;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.zalbenor.usuarios.MvpApplication;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.TestBackend;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks what the pick screen writes into the shared ride map MvpApplication.RIDE_REQUEST, both
 * when a pick is confirmed and when it is abandoned.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationPickActivityTest {

    @Before
    public void setUp() {
        // RIDE_REQUEST is static and outlives each test, so it is emptied to keep keys from an
        // earlier test from leaking in.
        MvpApplication.RIDE_REQUEST.clear();
    }

    /**
     * The "actionName" extra chooses origin or destination mode; idling the main looper runs work
     * the screen posted during setup.
     */
    private static LocationPickActivity open(String action) {
        Intent i = new Intent(RuntimeEnvironment.getApplication(), LocationPickActivity.class).putExtra("actionName", action);
        LocationPickActivity a = Robolectric.buildActivity(LocationPickActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * getMapAsync delivers the map on the main looper, so the looper is idled before reading; the
     * one-element array lets the lambda hand the map back.
     */
    private static GoogleMap map(LocationPickActivity a) {
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) a.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        shadowOf(Looper.getMainLooper()).idle();
        return map[0];
    }

    @Test
    public void placedPointAndItsAddressBecomeTheOrigin() throws Exception {
        LocationPickActivity a = open("select_source");
        // The device's geocoder knows this street.
        Field f = LocationPickActivity.class.getDeclaredField("geocoder");
        f.setAccessible(true);
        Address found = new Address(new Locale("pt", "BR"));
        found.setAddressLine(0, "Rua Augusta, 2690 - Jardins, São Paulo - SP");
        shadowOf((Geocoder) f.get(a)).setFromLocation(List.of(found));

        // Moving the camera is the only input given; the address then shows up in the field, which
        // the test waits for because it does not appear at once.
        map(a).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-23.5632, -46.6690), 16));
        EditText address = a.findViewById(R.id.address);
        TestBackend.waitFor(() -> address.getText().length() > 0);
        // Confirming stores the origin and closes the screen with RESULT_OK.
        a.findViewById(R.id.done).performClick();

        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertTrue(a.isFinishing());
        assertEquals("Rua Augusta, 2690 - Jardins, São Paulo - SP", MvpApplication.RIDE_REQUEST.get("s_address"));
        // The coordinates are stored as Doubles; the cast unboxes them and 1e-9 is the tolerance.
        assertEquals(-23.5632, (double) MvpApplication.RIDE_REQUEST.get("s_latitude"), 1e-9);
        assertEquals(-46.6690, (double) MvpApplication.RIDE_REQUEST.get("s_longitude"), 1e-9);
        // An origin pick leaves the destination keys untouched.
        assertFalse(MvpApplication.RIDE_REQUEST.containsKey("d_latitude"));
    }

    @Test
    public void destinationStartsAtTheStoredOneNeedsAnAddressAndBackKeepsIt() {
        MvpApplication.RIDE_REQUEST.put("d_address", "Parque Ibirapuera");
        MvpApplication.RIDE_REQUEST.put("d_latitude", -23.5874);
        // The longitude is stored as the String "-46.6576" while the latitude is a Double, and
        // both must still place the camera at the stored point below.
        MvpApplication.RIDE_REQUEST.put("d_longitude", "-46.6576");
        // A copy taken before opening, compared against the map after back to show nothing
        // changed.
        HashMap<String, Object> before = new HashMap<>(MvpApplication.RIDE_REQUEST);
        LocationPickActivity a = open("select_destination");
        EditText address = a.findViewById(R.id.address);
        assertEquals("Parque Ibirapuera", address.getText().toString());
        LatLng start = map(a).getCameraPosition().target;
        assertEquals(-23.5874, start.latitude, 1e-9);
        assertEquals(-46.6576, start.longitude, 1e-9);

        // Whitespace-only text counts as no address: the toast appears and the screen stays open.
        address.setText("  ");
        a.findViewById(R.id.done).performClick();
        assertEquals("Informe o endereço.", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());

        // Back closes with RESULT_CANCELED and leaves the map equal to the snapshot, including the
        // String longitude.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
        assertEquals(before, MvpApplication.RIDE_REQUEST);
    }
}
