/*
 * The app's start here (not part of the test suite): starts the backend stand-in on this machine,
 * launches the manifest's launcher activity under Robolectric, lets the splash run, then prints
 * which screen is shown and its visible texts. Run: mvn -B -q test -Dtest=AppStart
 */
package com.zalbenor.usuarios;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalbenor.stubs.backend.BackendServer;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        BackendServer server = BackendServer.start();
        System.setProperty("api.base.url", server.url());
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Activity shown = null;
        // Follows each screen that the current one opens, up to the one that stays.
        for (int i = 0; i < 3 && intent != null; i++) {
            shown = Robolectric.buildActivity((Class<? extends Activity>)
                    Class.forName(intent.getComponent().getClassName()), intent).setup().get();
            print(shown);
            long deadline = System.currentTimeMillis() + 12_000;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
            while (shadowOf(shown).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            intent = shadowOf(shown).getNextStartedActivity();
        }
        server.stop();
    }

    private static void print(Activity activity) {
        System.out.println("== Tela: " + activity.getClass().getSimpleName()
                + (activity.getTitle() != null ? " (" + activity.getTitle() + ")" : ""));
        texts(activity.getWindow().getDecorView());
    }

    private static void texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null && text.length() > 0) System.out.println("   " + text);
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i));
        }
    }
}
