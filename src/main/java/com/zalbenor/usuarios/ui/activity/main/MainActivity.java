/*
 * Home screen: opens a new assistance request and the list of the user's requests; its menu opens
 * Your trips, FAQ, Terms, Privacy and Add card. Tracking's "go home" lands here.
 */
package com.zalbenor.usuarios.ui.activity.main;

import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.base.BaseActivity;
import com.zalbenor.usuarios.ui.activity.FaqActivity;
import com.zalbenor.usuarios.ui.activity.PrivacyActivity;
import com.zalbenor.usuarios.ui.activity.TermsActivity;
import com.zalbenor.usuarios.ui.activity.add_card.AddCardActivity;
import com.zalbenor.usuarios.ui.activity.your_trips.YourTripActivity;
import com.zalbenor.usuarios.ui.assist.AssistHistoryActivity;
import com.zalbenor.usuarios.ui.assist.AssistRequestActivity;

/**
 * Two buttons and a menu each start another screen, and this activity stays underneath in the back
 * stack. Unknown menu items are left to the superclass.
 */
public class MainActivity extends BaseActivity {

    @Override
    public int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    public void initView() {
        // Both assist screens build their own Intent through a static intent(Context) factory.
        findViewById(R.id.btnAssist).setOnClickListener(v -> startActivity(AssistRequestActivity.intent(this)));
        findViewById(R.id.cardAssist).setOnClickListener(v -> startActivity(AssistHistoryActivity.intent(this)));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The drawer menu resource is inflated into the options menu, and returning true lets it
        // show.
        getMenuInflater().inflate(R.menu.activity_main_drawer, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Class<?> screen;
        // Each known id picks a screen class, and one startActivity below opens it. For example,
        // nav_payment opens AddCardActivity.
        switch (item.getItemId()) {
            case R.id.nav_your_trips: screen = YourTripActivity.class; break;
            case R.id.nav_help: screen = FaqActivity.class; break;
            case R.id.nav_terms: screen = TermsActivity.class; break;
            case R.id.nav_privacy: screen = PrivacyActivity.class; break;
            case R.id.nav_payment: screen = AddCardActivity.class; break;
            // Ids not listed here fall through to the superclass, which reports whether it handled
            // them.
            default: return super.onOptionsItemSelected(item);
        }
        startActivity(new Intent(this, screen));
        // Returning true marks the selection as consumed.
        return true;
    }
}
