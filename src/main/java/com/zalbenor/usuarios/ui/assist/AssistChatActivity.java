/*
 * Chat screen for one assistance request, identified by the code passed in the launch intent. Each
 * load fetches only messages newer than the last id shown and appends them as bubbles. It then
 * shows either the composer or the closed notice, depending on the server's can_send flag, and
 * schedules the next load on the main-thread handler. Polling runs while the screen is resumed and
 * stops when it pauses. Sending a message triggers an immediate reload, so the new message appears
 * without waiting for the next poll.
 */
package com.zalbenor.usuarios.ui.assist;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.data.network.AssistClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Chat da assistência. Polling a cada 4 s.
 */
public class AssistChatActivity extends AppCompatActivity {

    private static final String EXTRA_CODE = "code";
    private static final long POLL_MS = 4000;

    private final CompositeDisposable disposables = new CompositeDisposable();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * This single Runnable instance is both posted and removed, so removeCallbacks(poll) cancels
     * any pending poll.
     */
    private final Runnable poll = this::load;

    private String code;
    /**
     * Holds the highest message id appended so far, or null before the first message. It is sent
     * to the server so that each poll asks only for newer messages.
     */
    private Long lastId;
    /**
     * Guards against a second send while a request is still in flight; it is cleared on both
     * success and failure.
     */
    private boolean sending;

    private LinearLayout llMessages;
    private ScrollView scroll;
    private EditText etMessage;
    private View composer;
    private View tvClosed;

    public static Intent intent(Context context, String code) {
        return new Intent(context, AssistChatActivity.class).putExtra(EXTRA_CODE, code);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist_chat);

        code = getIntent().getStringExtra(EXTRA_CODE);
        llMessages = findViewById(R.id.llMessages);
        scroll = findViewById(R.id.scroll);
        etMessage = findViewById(R.id.etMessage);
        composer = findViewById(R.id.composer);
        tvClosed = findViewById(R.id.tvClosed);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        findViewById(R.id.btnSend).setOnClickListener(v -> send());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Loads straight away on every resume, which also restarts the polling chain that onPause
        // stopped.
        load();
    }

    @Override
    protected void onPause() {
        // Stops the scheduled poll so that no polling runs while the screen is not visible.
        handler.removeCallbacks(poll);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void load() {
        // Cancels any poll that is already queued, so a manual load such as the one after sending
        // never leaves two timer chains running.
        handler.removeCallbacks(poll);
        disposables.add(AssistClient.get().messages(code, lastId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    for (JsonElement e : Json.arr(response, "data")) {
                        add(e.getAsJsonObject());
                    }
                    boolean canSend = Json.bool(response, "can_send");
                    composer.setVisibility(canSend ? View.VISIBLE : View.GONE);
                    tvClosed.setVisibility(canSend ? View.GONE : View.VISIBLE);
                    // Next poll after 4000 ms on success. On error the delay doubles to 8000 ms,
                    // so a failing server is polled half as often. A reply after onPause posts none.
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        handler.postDelayed(poll, POLL_MS);
                    }
                }, e -> {
                    Toast.makeText(this, AssistErrors.message(e), Toast.LENGTH_SHORT).show();
                    if (getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                        handler.postDelayed(poll, POLL_MS * 2);
                    }
                }));
    }

    private void send() {
        String body = etMessage.getText().toString().trim();
        if (body.isEmpty() || sending) {
            return;
        }

        sending = true;
        JsonObject payload = new JsonObject();
        payload.addProperty("body", body);

        disposables.add(AssistClient.get().sendMessage(code, payload)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> {
                    sending = false;
                    etMessage.setText("");
                    // Reloads at once so the sent message shows, and this also resets the poll
                    // timer.
                    load();
                }, e -> {
                    sending = false;
                    Toast.makeText(this, AssistErrors.message(e), Toast.LENGTH_LONG).show();
                }));
    }

    /** Acrescenta ao fim só mensagens novas. */
    private void add(JsonObject m) {
        // Skips any message whose id is not above lastId, so a message returned twice is never
        // drawn twice. For example, with lastId 7, ids 6 and 7 are dropped and id 8 is appended.
        long id = Json.num(m, "id", 0);
        if (lastId != null && id <= lastId) {
            return;
        }
        lastId = id;

        boolean mine = Json.bool(m, "mine");

        TextView bubble = new TextView(this);
        bubble.setText(Json.str(m, "body", ""));
        bubble.setTextAppearance(R.style.Ds_Text_Body);
        int pad = dp(12);
        bubble.setPadding(pad, dp(8), pad, dp(8));

        GradientDrawable bg = new GradientDrawable();
        bg.setCornerRadius(dp(14));
        bg.setColor(ContextCompat.getColor(this, mine
                ? R.color.ds_primary_light : R.color.ds_surface));
        bubble.setBackground(bg);

        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The user's own messages line up at the end and use the light primary color, while other
        // messages line up at the start on the surface color.
        lp.gravity = mine ? Gravity.END : Gravity.START;
        lp.topMargin = dp(6);
        // Caps a bubble at three quarters of the screen width; on a 1080 px wide screen that is
        // 810 px.
        bubble.setMaxWidth(Math.round(getResources().getDisplayMetrics().widthPixels * 0.75f));
        llMessages.addView(bubble, lp);

        // Posted so that the scroll happens after the new bubble has been laid out; otherwise it
        // would stop short of the new message.
        scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
    }

    /**
     * Converts dp to pixels and rounds the result; at density 2.0, dp(12) gives 24 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
