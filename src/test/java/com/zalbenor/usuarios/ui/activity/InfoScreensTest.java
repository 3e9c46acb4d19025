/*
 * FAQ, Terms, Privacy and Add card jobs: their texts, the privacy page request, and the add-card
 * notice with its presenter attached while the screen lives.
 */
package com.zalbenor.usuarios.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.base.BasePresenter;
import com.zalbenor.usuarios.ui.activity.add_card.AddCardActivity;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Checks static content screens and the add-card screen's lifecycle without any backend.
 */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void faqAndTermsShowTheirText() {
        // text() joins every TextView on the screen, so each phrase is found wherever it sits in
        // the layout.
        assertTrue(text(Robolectric.buildActivity(FaqActivity.class).setup().get()).contains("Como peço assistência?"));
        assertTrue(text(Robolectric.buildActivity(TermsActivity.class).setup().get()).contains("Ao usar este app"));
    }

    @Test
    public void privacyLoadsThePrivacyPage() {
        PrivacyActivity privacy = Robolectric.buildActivity(PrivacyActivity.class).setup().get();
        WebView web = privacy.findViewById(R.id.web_view);
        // The shadow WebView records the last URL passed for loading; no page is actually fetched.
        assertEquals("https://app.example/privacy", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void addCardShowsItsTitleAndOnlyWarnsOnSubmit() throws Exception {
        // The controller is kept so the test can drive pause, stop and destroy later.
        ActivityController<AddCardActivity> controller = Robolectric.buildActivity(AddCardActivity.class).setup();
        AddCardActivity addCard = controller.get();
        assertEquals(addCard.getString(R.string.add_card_for_payments), addCard.getTitle().toString());
        addCard.findViewById(R.id.submit).performClick();
        // The submit click only shows this toast, and the following check shows the screen stays
        // open.
        assertEquals("Card payment temporarily disabled", ShadowToast.getTextOfLatestToast());
        assertTrue(!addCard.isFinishing());
        // Reflection reaches the private "presenter" field so attach and detach can be observed
        // from outside.
        Field field = AddCardActivity.class.getDeclaredField("presenter");
        field.setAccessible(true);
        BasePresenter<?> presenter = (BasePresenter<?>) field.get(addCard);
        assertEquals(addCard, presenter.getMvpView());
        controller.pause().stop().destroy();
        // After destroy the presenter no longer holds the activity.
        assertNull(presenter.getMvpView());
    }

    private static String text(Activity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.getWindow().getDecorView(), out);
        return out.toString();
    }

    /**
     * Walks the tree depth first with no visibility check, so hidden TextViews and empty texts are
     * included too, each followed by a newline.
     */
    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
