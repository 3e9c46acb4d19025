/*
 * Your trips job: the past and upcoming pages list the account's trips from the backend, and
 * cancelling an upcoming trip reloads the list without it; the toolbar's Up arrow goes back home.
 */
package com.zalbenor.usuarios.ui.activity.your_trips;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.zalbenor.stubs.backend.BackendServer;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.TestBackend;
import com.zalbenor.usuarios.ui.activity.main.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class YourTripActivityTest {

    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = TestBackend.start();
        // Signs in against the server that was just started, so the trip pages load the trips of a
        // signed-in account.
        TestBackend.signIn();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsPastAndUpcomingTripsAndCancelsOne() throws Exception {
        YourTripActivity activity = Robolectric.buildActivity(YourTripActivity.class).setup().get();
        assertEquals(activity.getString(R.string.your_trips), activity.getTitle().toString());
        RecyclerView past = activity.findViewById(R.id.past_trip_rv);
        // The list loads asynchronously, so the test waits until the adapter is set and at least
        // one row is laid out before it reads any child.
        TestBackend.waitFor(() -> past.getAdapter() != null && past.getChildCount() > 0);
        assertTrue(past.getAdapter().getItemCount() >= 2);
        assertTrue(text(past.getChildAt(0), R.id.booking_id).startsWith("TRP"));

        ((ViewPager) activity.findViewById(R.id.container)).setCurrentItem(1);
        // The upcoming list is looked up after the ViewPager moves to page 1, where its
        // RecyclerView lives.
        RecyclerView upcoming = activity.findViewById(R.id.upcoming_trip_rv);
        TestBackend.waitFor(() -> upcoming.getAdapter() != null && upcoming.getChildCount() > 0);
        // The count is kept so that the wait below can detect exactly one removal, for example 3
        // rows becoming 2.
        int before = upcoming.getAdapter().getItemCount();
        // The first row's booking id is kept so the test can check that this trip is gone after
        // the reload.
        String cancelled = text(upcoming.getChildAt(0), R.id.booking_id);
        assertEquals("SCHEDULED", text(upcoming.getChildAt(0), R.id.status));

        // Cancel asks for confirmation first; pressing the positive button of the latest dialog
        // confirms it and starts the reload.
        upcoming.getChildAt(0).findViewById(R.id.cancel).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.waitFor(() -> upcoming.getAdapter().getItemCount() == before - 1);
        // Only the laid-out children are checked; with a short list these are every remaining row.
        for (int i = 0; i < upcoming.getChildCount(); i++) {
            assertTrue(!cancelled.equals(text(upcoming.getChildAt(i), R.id.booking_id)));
        }
    }

    @Test
    public void upArrowGoesBackHome() {
        YourTripActivity activity = Robolectric.buildActivity(YourTripActivity.class).setup().get();
        // clickMenuItem returns true only when the activity handles the home item.
        assertTrue(shadowOf(activity).clickMenuItem(android.R.id.home));
        // The test checks the parent intent that Up navigation targets, not an activity that was
        // actually started.
        assertEquals(MainActivity.class.getName(),
                activity.getSupportParentActivityIntent().getComponent().getClassName());
    }

    /**
     * Finds the view with the given id inside one row and reads its text; the test uses it for the
     * booking id and status cells.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
