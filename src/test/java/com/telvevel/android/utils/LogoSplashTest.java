/*
 * Checks the logo splash dialog under Robolectric's paused main looper. show() opens the splash
 * and runs the looper once. idleFor() moves the looper clock forward by an exact number of
 * milliseconds, so each test can check the dialog one millisecond before its timeout and again at
 * the timeout. The tests cover a single timeout, more than one timeout falling back to the
 * default, and a touch closing the dialog early.
 */
package com.telvevel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LogoSplashTest {

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** Shows the splash and lets it lay out, which starts its timer. */
    private Dialog show(int... timeout) {
        LogoSplash.show(activity, R.drawable.cry, timeout);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void showsThePictureUntilTheGivenTimeout() {
        Dialog splash = show(500);
        ImageView picture = splash.findViewById(R.id.logoPicture);
        assertEquals(R.drawable.cry, shadowOf(picture.getDrawable()).getCreatedFromResId());
        // 499 ms and then 1 ms more bracket the 500 ms timeout: the dialog is still up at 499 and
        // gone at exactly 500.
        idleFor(499);
        assertTrue(splash.isShowing());
        idleFor(1);
        assertFalse(splash.isShowing());
    }

    @Test
    public void severalTimeoutsFallBackToTheDefault() {
        // With two values both are ignored, so the check brackets DEFAULT_TIMEOUT instead of 100
        // or 200.
        Dialog splash = show(100, 200);
        idleFor(LogoSplash.DEFAULT_TIMEOUT - 1);
        assertTrue(splash.isShowing());
        idleFor(1);
        assertFalse(splash.isShowing());
    }

    @Test
    public void aTouchClosesItAndOnlyTheFirstDismissActs() {
        Dialog splash = show(500);
        long now = SystemClock.uptimeMillis();
        // An ACTION_DOWN event on the logoPopup view is enough to close the dialog; no ACTION_UP
        // is sent.
        splash.findViewById(R.id.logoPopup).dispatchTouchEvent(
                MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertFalse(splash.isShowing());

        // The dialog is shown again and the clock passes the original 500 ms, so the timeout that
        // was still pending must not close it a second time.
        splash.show();
        idleFor(1000);
        assertTrue(splash.isShowing());
    }
}
