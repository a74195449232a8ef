/*
 * Checks that Utils.cry opens an alert with the crying picture, an "Oops" title, the given message
 * and an OK button that dismisses it. The message can be a plain string or a string resource. Each
 * call opens a new dialog, so the latest dialog is read right after each call.
 */
package com.telvevel.android.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void cryShowsTheMessageUntilOkIsPressed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // An empty message is shown as an empty text, not rejected.
        Utils.cry(activity, "");
        assertEquals("", message(ShadowDialog.getLatestDialog()));

        // The resource overload resolves the id, so app_name appears as its text "Woo".
        Utils.cry(activity, R.string.app_name);
        Dialog alert = ShadowDialog.getLatestDialog();
        assertTrue(alert.isShowing());
        assertEquals("Oops", shadowOf(alert).getTitle().toString());
        assertEquals("Woo", message(alert));
        ImageView picture = alert.findViewById(R.id.cryingPicture);
        assertEquals(R.drawable.cry, shadowOf(picture.getDrawable()).getCreatedFromResId());

        Button ok = alert.findViewById(R.id.okButton);
        assertEquals("OK", ok.getText().toString());
        ok.performClick();
        assertFalse(alert.isShowing());
    }

    private static String message(Dialog alert) {
        return ((TextView) alert.findViewById(R.id.alertMessage)).getText().toString();
    }
}
