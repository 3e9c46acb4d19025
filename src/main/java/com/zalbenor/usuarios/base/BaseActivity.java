/*
 * Base of the MVP screens: sets the layout given by getLayoutId, binds ButterKnife views, then
 * calls initView. Offers a loading dialog, error messages, and the bitmap helpers that the splash
 * uses to keep service markers.
 */
package com.zalbenor.usuarios.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.ui.assist.AssistErrors;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import butterknife.ButterKnife;

/**
 * Subclasses supply a layout and a setup hook, and onCreate runs them in a fixed order. One field
 * holds the loading dialog, which is shown and dismissed around requests. handleError closes that
 * dialog before its message appears.
 */
public abstract class BaseActivity extends AppCompatActivity {

    private ProgressDialog loading;

    public abstract int getLayoutId();

    public abstract void initView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The content must be set before ButterKnife.bind, and bind must run before initView, so
        // that @BindView fields are already filled when the subclass first uses them.
        setContentView(getLayoutId());
        ButterKnife.bind(this);
        initView();
    }

    public Activity baseActivity() {
        return this;
    }

    public void showLoading() {
        // Closing any open dialog first keeps at most one on screen. The new dialog is
        // indeterminate and not cancelable, so only hideLoading removes it.
        hideLoading();
        loading = ProgressDialog.show(this, null, getString(R.string.please_wait), true, false);
    }

    public void hideLoading() {
        if (loading != null && loading.isShowing()) loading.dismiss();
        loading = null;
    }

    public void handleError(Throwable e) {
        hideLoading();
        Toast.makeText(this, AssistErrors.message(e), Toast.LENGTH_SHORT).show();
    }

    public Bitmap getBitmapFromURL(String src) {
        try {
            // This runs on the calling thread. Any exception while connecting or reading returns
            // null, and a body that is not an image also decodes to null.
            HttpURLConnection connection = (HttpURLConnection) new URL(src).openConnection();
            try (InputStream input = connection.getInputStream()) {
                return BitmapFactory.decodeStream(input);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public String encodeBase64(Bitmap image) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality 100 has no effect, and Base64.DEFAULT breaks the encoded
        // text into lines.
        image.compress(Bitmap.CompressFormat.PNG, 100, out);
        return Base64.encodeToString(out.toByteArray(), Base64.DEFAULT);
    }
}
