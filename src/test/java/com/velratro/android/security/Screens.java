package com.velratro.android.security;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.startup.InitializationProvider;
import androidx.work.WorkManager;
import java.time.Clock;
import java.util.function.BooleanSupplier;
import org.junit.Assert;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Test helpers: open the next screen, read and click what a screen shows, wait for background work. */
public final class Screens {

    private Screens() {
    }

    /** Opens the activity that from started last, checks its class and prints what it shows. */
    public static <T extends Activity> T open(Activity from, Class<T> screen) {
        Intent next = Shadows.shadowOf(from).getNextStartedActivity();
        Assert.assertEquals(screen.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(screen, next).setup().get();
        System.out.println(screen.getSimpleName() + " shows:" + shown(activity.getWindow().getDecorView()));
        return activity;
    }

    /** The visible texts under view, one a line. */
    public static String shown(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append("\n  ").append(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** Clicks the view that shows the string text. */
    public static void click(Activity activity, int text) {
        find(activity.getWindow().getDecorView(), RuntimeEnvironment.getApplication().getString(text)).performClick();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** True when the latest toast shows the string text. */
    public static boolean toasted(int text) {
        return RuntimeEnvironment.getApplication().getString(text).equals(ShadowToast.getTextOfLatestToast());
    }

    /** Starts WorkManager as the app's androidx.startup provider does on a device (once per run). */
    public static void startWorkManager() {
        try {
            WorkManager.getInstance(RuntimeEnvironment.getApplication());
        } catch (IllegalStateException notStarted) {
            Robolectric.setupContentProvider(InitializationProvider.class, "com.velratro.android.security.androidx-startup");
        }
    }

    /** Runs the main looper until done holds, for up to 10 s of real time (the test clock stands still). */
    public static void waitUntil(BooleanSupplier done) {
        long end = Clock.systemUTC().millis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (Clock.systemUTC().millis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
