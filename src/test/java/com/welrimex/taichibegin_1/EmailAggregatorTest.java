/*
 * Checks the first-start email question against a host started with the app id and a chosen key. A
 * valid address is registered and the question is not asked again. Malformed addresses are refused
 * without anything being sent. A key other than the app's own gives an error toast and leaves the
 * question pending. Each test starts through startWithOntraportKey, which turns the question back
 * on, and the host is shut down afterwards.
 */
package com.welrimex.taichibegin_1;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.EditText;

import com.welrimex.taichibegin_1.standin.HttpsHostsStandIn;

import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EmailAggregatorTest extends AppTestBase {

    /**
     * Only the opening of the dialog message; send compares it with startsWith.
     */
    static final String Question = "Please give your email for app update notifications,";

    HttpsHostsStandIn mOntraport;

    MainActivity startWithOntraportKey(String key) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        mOntraport = new HttpsHostsStandIn(null, app.getString(R.string.ontraport_app_id), key);
        mOntraport.start();
        // The base class's @Before has already cleared this flag, so it is set again here for the
        // question to appear at startup.
        MainActivity.mFirstStart = true;
        return startApp();
    }

    @After
    public void stopOntraport() throws Exception {
        mOntraport.shutdown();
    }

    static void send(String email) {
        assertTrue(dialogMessage().startsWith(Question));
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(email);
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
    }

    static boolean doneEmailQuestion(MainActivity activity) {
        // The flag that stops the question from being asked again, read from the app's private
        // preferences.
        return activity.getSharedPreferences("prefName", Context.MODE_PRIVATE)
                .getBoolean("done_email_question", false);
    }

    @Test
    public void validEmailIsRegisteredAndNotAskedAgain() throws Exception {
        MainActivity activity = startWithOntraportKey(
                RuntimeEnvironment.getApplication().getString(R.string.ontraport_app_key));
        send("student@example.com");
        waitForAsyncTasks();

        assertEquals("student@example.com", mOntraport.getContacts().get(0).get("E-Mail"));
        assertEquals("Your E-Mail was successfully registered. Thank you!", ShadowToast.getTextOfLatestToast());
        assertTrue(doneEmailQuestion(activity));

        // Clearing the latest dialog lets the null check prove that show() opened none.
        ShadowAlertDialog.reset();
        activity.mEmailAggregator.show();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void emptyOrMalformedEmailIsRefusedBeforeSending() throws Exception {
        MainActivity activity = startWithOntraportKey(
                RuntimeEnvironment.getApplication().getString(R.string.ontraport_app_key));
        send("");
        assertEquals("Wrong E-Mail address provided, please try again.", dialogMessage());
        // Confirming the error leads back to the question, which the next send checks; cancelling
        // the second error ends it.
        clickDialogButton(AlertDialog.BUTTON_POSITIVE);
        send("student@");
        assertEquals("Wrong E-Mail address provided, please try again.", dialogMessage());
        clickDialogButton(AlertDialog.BUTTON_NEGATIVE);

        waitForAsyncTasks();
        assertTrue(mOntraport.getContacts().isEmpty());
        assertFalse(doneEmailQuestion(activity));
    }

    @Test
    public void refusedKeyShowsTheErrorAndAsksAgainNextTime() throws Exception {
        // The host gets a key different from the ontraport_app_key string, so the registration is
        // refused.
        MainActivity activity = startWithOntraportKey("another key");
        send("student@example.com");
        waitForAsyncTasks();

        assertEquals("An error ocurred while sending the E-Mail address.", ShadowToast.getTextOfLatestToast());
        assertTrue(mOntraport.getContacts().isEmpty());
        assertFalse(doneEmailQuestion(activity));
    }
}
