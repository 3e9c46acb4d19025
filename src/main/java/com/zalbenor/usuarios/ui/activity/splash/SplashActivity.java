/*
 * Launch screen that fades in the brand, logs diagnostics, and after a fixed delay decides where
 * to send the user. In release builds it first warns when the driver app is on the same device.
 * Then a stored logged_in flag either starts a profile fetch through the presenter, raced against
 * a timeout, or goes straight to onboarding. The presenter's callbacks save the profile through
 * SharedHelper and open MainActivity, or fall back when there is an error. A single navigated
 * flag, plus clearing the main-thread handler, means only the first of goToMain or goToOnBoard
 * takes effect, whichever delayed callback, dialog or reply fires first.
 */
package com.zalbenor.usuarios.ui.activity.splash;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.TextView;

import com.zalbenor.usuarios.BuildConfig;
import com.zalbenor.usuarios.MvpApplication;
import com.zalbenor.usuarios.R;
import com.zalbenor.usuarios.base.BaseActivity;
import com.zalbenor.usuarios.data.SharedHelper;
import com.zalbenor.usuarios.data.network.model.CheckVersion;
import com.zalbenor.usuarios.data.network.model.Service;
import com.zalbenor.usuarios.data.network.model.User;
import com.zalbenor.usuarios.ui.activity.OnBoardActivity;
import com.zalbenor.usuarios.ui.activity.main.MainActivity;

import java.security.MessageDigest;
import java.util.List;

public class SplashActivity extends BaseActivity implements SplashIView {

    private static final String TAG = "SplashActivity";

    /**
     * Delay before proceedFromSplash runs, so the 700 ms brand animation finishes and stays on
     * screen for a while.
     */
    private static final long SPLASH_DELAY_MS = 2200L;

    /**
     * How long to wait for the profile reply before opening MainActivity anyway; it counts from
     * redirectionToHome, so about 10.2 s after initView once the 2.2 s splash delay is added.
     */
    private static final long PROFILE_TIMEOUT_MS = 8_000L;

    private final SplashPresenter<SplashActivity> presenter = new SplashPresenter<>();

    /**
     * Bound to the main looper so every delayed step runs on the UI thread; goToMain, goToOnBoard
     * and onDestroy clear all its pending callbacks at once.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    TextView note;

    /**
     * One-shot guard: it is set once navigation starts or the activity is destroyed, and every
     * later callback then returns early.
     */
    private boolean navigated;

    @Override
    public int getLayoutId() {
        // requestWindowFeature only takes effect before the content view is added, so these window
        // settings sit here rather than in initView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        return R.layout.activity_splash;
    }

    @Override
    public void initView() {
        note = findViewById(R.id.note);
        // Attached before anything is posted, so presenter replies can reach this view.
        presenter.attachView(this);
        if (note != null) {
            note.setText(getString(R.string.version, BuildConfig.VERSION_NAME));
        }
        playBrandIntro();
        logKeyHash();
        Log.d(TAG, "FCM Token: " + SharedHelper.getKey(baseActivity(), "device_token"));
        handler.postDelayed(this::proceedFromSplash, SPLASH_DELAY_MS);
    }

    private void playBrandIntro() {
        View brand = findViewById(R.id.splashBrand);
        if (brand == null) {
            return;
        }
        // The brand starts invisible, 24 px lower and at 96% scale, then eases to its resting
        // state over 700 ms.
        brand.setAlpha(0f);
        brand.setTranslationY(24f);
        brand.setScaleX(0.96f);
        brand.setScaleY(0.96f);
        brand.animate()
                .alpha(1f)
                .translationY(0f)
                .scaleX(1f)
                .scaleY(1f)
                .setDuration(700L)
                .setInterpolator(new DecelerateInterpolator())
                .start();
    }

    private void logKeyHash() {
        try {
            // Each digest() call resets the MessageDigest, so every signer is hashed on its own;
            // if any step throws, it is only logged and the splash flow goes on.
            MessageDigest md = MessageDigest.getInstance("SHA");
            // From Android P the signing certificates come from signingInfo; older releases use
            // the signatures array, looked up by a fixed package name.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
                Signature[] signatures = packageInfo.signingInfo.getApkContentsSigners();
                for (Signature signature : signatures) {
                    md.update(signature.toByteArray());
                    Log.d("KeyHash:", new String(Base64.encode(md.digest(), Base64.DEFAULT)));
                }
            } else {
                PackageInfo info = getPackageManager().getPackageInfo("com.zalbenor.usuarios", PackageManager.GET_SIGNATURES);
                for (Signature signature : info.signatures) {
                    md.update(signature.toByteArray());
                    Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "KeyHash unavailable", e);
        }
    }

    private void proceedFromSplash() {
        if (isFinishing() || navigated) {
            return;
        }
        // Debug builds skip the driver-app check; in release builds, finding that app shows a
        // non-cancelable warning whose only button continues to home.
        if (!BuildConfig.DEBUG && isPackageExisted(this)) {
            showWarningAlert(getString(R.string.user_provider_app_warning));
        } else {
            redirectionToHome();
        }
    }

    // True when the driver app is installed on the same device
    private boolean isPackageExisted(Context context) {
        // getPackageInfo throws NameNotFoundException when the package is absent, and that case
        // becomes false.
        try {
            context.getPackageManager().getPackageInfo("com.zalbenor.conductor", PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    private void showWarningAlert(String message) {
        try {
            new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.warning))
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton(getResources().getString(R.string.continue_app),
                            (dialog, id) -> redirectionToHome())
                    .show();
        } catch (Exception e) {
            // If the dialog cannot be shown, the user is sent on instead of being left on the
            // splash screen.
            Log.e(TAG, "Warning dialog failed", e);
            redirectionToHome();
        }
    }

    private void redirectionToHome() {
        if (navigated || isFinishing()) {
            return;
        }
        // Defaults to false, so a fresh install goes to onboarding.
        boolean loggedIn = SharedHelper.getBoolKey(this, "logged_in", false);
        Log.d(TAG, "logged_in=" + loggedIn);

        if (loggedIn) {
            // The timeout is posted before profile() starts, so a reply that never arrives still
            // ends in MainActivity; goToMain and goToOnBoard remove it once either of them runs.
            handler.postDelayed(() -> {
                if (!navigated) {
                    Log.w(TAG, "Profile timeout — abrindo MainActivity");
                    goToMain();
                }
            }, PROFILE_TIMEOUT_MS);
            try {
                presenter.profile();
            } catch (Exception e) {
                Log.e(TAG, "profile() failed to start", e);
                goToOnBoard();
            }
        } else {
            goToOnBoard();
        }
    }

    private void goToMain() {
        if (navigated || isFinishing()) {
            return;
        }
        // The flag is set and pending callbacks are dropped before the activity starts, so the
        // timeout or a late presenter reply cannot launch a second screen.
        navigated = true;
        handler.removeCallbacksAndMessages(null);
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    private void goToOnBoard() {
        if (navigated || isFinishing()) {
            return;
        }
        navigated = true;
        handler.removeCallbacksAndMessages(null);
        Intent nextScreen = new Intent(this, OnBoardActivity.class);
        // Clearing the task and calling finishAffinity leaves onboarding as the only screen, so
        // Back cannot return here; MainActivity is opened with a plain finish instead.
        nextScreen.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(nextScreen);
        finishAffinity();
    }

    @Override
    public void onSuccess(User response) {
        // Profile fields are copied through SharedHelper for other screens; if any step throws,
        // the rest is skipped, but the user still goes to MainActivity.
        try {
            if (MvpApplication.DATUM != null) {
                MvpApplication.DATUM.setUser(response);
            }
            SharedHelper.putKey(this, "stripe_publishable_key", response.getStripePublishableKey());
            SharedHelper.putKey(this, "user_id", String.valueOf(response.getId()));
            SharedHelper.putKey(this, "appContact", response.getAppContact());
            SharedHelper.putKey(this, "currency", response.getCurrency());
            SharedHelper.putKey(this, "lang", response.getLanguage());
            SharedHelper.putKey(this, "walletBalance", String.valueOf(response.getWalletBalance()));
            SharedHelper.putKey(this, "logged_in", true);
            SharedHelper.putKey(this, "measurementType", response.getMeasurement());
            SharedHelper.putKey(this, "referral_code", response.getReferral_unique_id());
            SharedHelper.putKey(this, "referral_count", response.getReferral_count());
            // The OTP display is enabled only when ride_otp is exactly "1"; null or any other
            // value disables it.
            MvpApplication.showOTP = response.getRide_otp() != null && response.getRide_otp().equals("1");
        } catch (Exception e) {
            Log.e(TAG, "Error saving profile", e);
        }
        goToMain();
    }

    @Override
    public void onError(Throwable e) {
        Log.e(TAG, "Splash error", e);
        // handleError is guarded so a failure inside it cannot block the fallback navigation
        // below.
        try {
            handleError(e);
        } catch (Exception ignored) {
        }
        if (!navigated) {
            // A stored access token counts as a session, so a failed profile request still opens
            // MainActivity; with no token the logged_in flag is reset and onboarding opens.
            String token = SharedHelper.getKey(this, "access_token", null);
            if (!TextUtils.isEmpty(token)) {
                goToMain();
            } else {
                SharedHelper.putKey(this, "logged_in", false);
                goToOnBoard();
            }
        }
    }

    @Override
    public void onSuccess(CheckVersion response) {
        try {
            // With no forced update the flow goes on after a 500 ms pause, and the navigated check
            // in proceedFromSplash stops this from repeating the first delayed call; with a forced
            // update the dialog only opens the URL and this path never navigates.
            if (!response.getForceUpdate()) {
                handler.postDelayed(this::proceedFromSplash, 500L);
            } else {
                showAlertDialog(response.getUrl());
            }
        } catch (Exception e) {
            Log.e(TAG, "checkVersion parse error", e);
            // Any exception while reading the reply drops through to the normal splash flow.
            proceedFromSplash();
        }
    }

    private void showAlertDialog(String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.new_version_update));
        builder.setMessage(getString(R.string.update_version_message));
        builder.setPositiveButton(getString(R.string.update), (dialog, which) -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_NO_ANIMATION);
            startActivity(intent);
        });
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // Marking the activity as navigated and clearing the handler stops delayed steps and late
        // presenter replies from starting activities after destruction.
        navigated = true;
        handler.removeCallbacksAndMessages(null);
        presenter.onDetach();
        super.onDestroy();
    }

    @Override
    public void onSuccess(List<Service> services) {
        // Marker images are downloaded off the UI thread; each non-empty marker URL that yields a
        // bitmap is stored Base64-encoded under the service name followed by its id, so name Sedan
        // with id 3 gives the key Sedan3. Any exception ends the loop.
        AsyncTask.execute(() -> {
            try {
                for (Service service : services) {
                    if (!TextUtils.isEmpty(service.getMarker())) {
                        Bitmap bitmap = getBitmapFromURL(service.getMarker());
                        if (bitmap != null) {
                            SharedHelper.putKey(SplashActivity.this,
                                    service.getName() + service.getId(), encodeBase64(bitmap));
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
    }
}
