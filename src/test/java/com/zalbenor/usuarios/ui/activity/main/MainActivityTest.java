/*
 * Home job: home opens the new request, the user's requests and, from its menu, Your trips, FAQ,
 * Terms, Privacy and Add card.
 */
package com.zalbenor.usuarios.ui.activity.main;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.appcompat.view.menu.MenuBuilder;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.ui.activity.FaqActivity;
import com.zalbenor.usuarios.ui.activity.PrivacyActivity;
import com.zalbenor.usuarios.ui.activity.TermsActivity;
import com.zalbenor.usuarios.ui.activity.add_card.AddCardActivity;
import com.zalbenor.usuarios.ui.activity.your_trips.YourTripActivity;
import com.zalbenor.usuarios.ui.assist.AssistHistoryActivity;
import com.zalbenor.usuarios.ui.assist.AssistRequestActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Checks only which screen each home control starts; no backend is started.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void homeOpensEachOfItsScreens() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Each click is followed by next(), which removes the started intent, so every check sees
        // only the screen that the latest click opened.
        home.findViewById(R.id.btnAssist).performClick();
        assertEquals(AssistRequestActivity.class.getName(), next(home));
        home.findViewById(R.id.cardAssist).performClick();
        assertEquals(AssistHistoryActivity.class.getName(), next(home));

        // Parallel arrays: items[i] must open screens[i]; for example nav_help opens FaqActivity.
        int[] items = {R.id.nav_your_trips, R.id.nav_help, R.id.nav_terms, R.id.nav_privacy, R.id.nav_payment};
        Class<?>[] screens = {YourTripActivity.class, FaqActivity.class, TermsActivity.class,
                PrivacyActivity.class, AddCardActivity.class};
        // A standalone MenuBuilder is filled through onCreateOptionsMenu so each item can be
        // looked up by id and passed to onOptionsItemSelected.
        MenuBuilder menu = new MenuBuilder(home);
        home.onCreateOptionsMenu(menu);
        // The menu has exactly these 5 items and no others.
        assertEquals(items.length, menu.size());
        for (int i = 0; i < items.length; i++) {
            home.onOptionsItemSelected(menu.findItem(items[i]));
            assertEquals(screens[i].getName(), next(home));
        }
    }

    private static String next(MainActivity home) {
        // getNextStartedActivity pops the intent; if nothing was started it returns null and this
        // line throws, failing the test.
        return shadowOf(home).getNextStartedActivity().getComponent().getClassName();
    }
}
