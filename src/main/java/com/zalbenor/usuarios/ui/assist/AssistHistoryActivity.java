/*
 * Lists the user's assistance requests page by page. Each resume clears the list and loads page 1,
 * and a "more" button appends the next page while the server reports more pages. Each row shows
 * the category, status, address, code, date and amount, and tapping it opens tracking for that
 * request's code. On failure, the state text shows the error, and tapping it retries the same
 * page.
 */
package com.zalbenor.usuarios.ui.assist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.data.network.AssistClient;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

/** Meus chamados, com paginação. */
public class AssistHistoryActivity extends AppCompatActivity {

    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * The last page that loaded successfully. It changes only on success, so a failed "more"
     * request leaves it unchanged and the next tap asks for the same page again.
     */
    private int page = 1;

    private LinearLayout llItems;
    private TextView tvState;
    private MaterialButton btnMore;

    public static Intent intent(Context context) {
        return new Intent(context, AssistHistoryActivity.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_assist_history);

        llItems = findViewById(R.id.llItems);
        tvState = findViewById(R.id.tvState);
        btnMore = findViewById(R.id.btnMore);

        findViewById(R.id.btnBack).setOnClickListener(v -> finish());
        btnMore.setOnClickListener(v -> load(page + 1));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the list, drops any page still loading and hides "more" before reloading page 1,
        // so returning to the screen shows fresh data rather than appending duplicates.
        disposables.clear();
        llItems.removeAllViews();
        btnMore.setVisibility(View.GONE);
        load(1);
    }

    @Override
    protected void onDestroy() {
        disposables.clear();
        super.onDestroy();
    }

    private void load(int target) {
        // The loading text appears only for the first page; a later page loads with no status
        // text.
        tvState.setVisibility(target == 1 ? View.VISIBLE : View.GONE);
        tvState.setText(R.string.assist_loading);
        tvState.setOnClickListener(null);
        // Disabled during a request so that repeated taps cannot load the same next page twice.
        btnMore.setEnabled(false);

        disposables.add(AssistClient.get().requests(target)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    page = target;

                    JsonArray data = Json.arr(r, "data");
                    for (JsonElement e : data) {
                        llItems.addView(row(e.getAsJsonObject()));
                    }

                    // The empty text appears only when page 1 has no items; an empty later page
                    // just hides the state text.
                    if (target == 1 && data.size() == 0) {
                        tvState.setText(R.string.assist_history_empty);
                    } else {
                        tvState.setVisibility(View.GONE);
                    }

                    JsonObject meta = Json.obj(r, "meta");
                    // Reads last_page from meta, then from the top level, and otherwise uses the
                    // current page, which hides the button. For example, target 2 with a last_page
                    // of 3 shows "more", while target 3 hides it.
                    long last = Json.num(meta, "last_page", Json.num(r, "last_page", target));
                    btnMore.setVisibility(target < last ? View.VISIBLE : View.GONE);
                    btnMore.setEnabled(true);
                }, e -> {
                    tvState.setVisibility(View.VISIBLE);
                    tvState.setText(AssistErrors.message(e) + "\n"
                            + getString(R.string.assist_retry));
                    // Tapping the error text retries the same page that failed.
                    tvState.setOnClickListener(v -> load(target));
                    btnMore.setEnabled(true);
                }));
    }

    private View row(JsonObject r) {
        View v = getLayoutInflater().inflate(R.layout.item_assist_history, llItems, false);

        JsonObject category = Json.obj(r, "category");
        ((TextView) v.findViewById(R.id.tvService))
                .setText(Json.str(category, "name", "Assistência"));
        ((TextView) v.findViewById(R.id.tvStatus))
                .setText(Json.str(r, "status_label", Json.str(r, "status", "")));
        JsonObject origin = Json.obj(r, "origin");
        ((TextView) v.findViewById(R.id.tvAddress))
                .setText(Json.str(origin, "address", ""));

        JsonObject amounts = Json.obj(r, "amounts");
        // Uses final_cents, then current_cents, then estimate_cents, and 0 if none of them is
        // present.
        long cents = Json.num(amounts, "final_cents",
                Json.num(amounts, "current_cents", Json.num(amounts, "estimate_cents", 0)));
        String date = Json.str(r, "created_at", "");
        // Rearranges a value that begins year-month-day, taking characters 0–3, 5–6 and 8–9, into
        // day/month/year. A value shorter than 10 characters is shown as it is.
        if (date.length() >= 10) {
            date = date.substring(8, 10) + "/" + date.substring(5, 7) + "/" + date.substring(0, 4);
        }
        ((TextView) v.findViewById(R.id.tvMeta))
                .setText(Json.str(r, "code", "") + "  ·  " + date + "  ·  " + Json.money(cents));

        ((ImageView) v.findViewById(R.id.ivIcon))
                .setImageResource(AssistRequestActivity.iconFor(Json.str(category, "code")));

        // The request code is read once so the click opens tracking for exactly this row.
        String code = Json.str(r, "code");
        v.setOnClickListener(x -> startActivity(AssistTrackingActivity.intent(this, code)));
        return v;
    }
}
