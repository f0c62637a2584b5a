/*
 * Robolectric tests of ResetPasswordActivity against a running panel. Each test starts with a
 * signed-in user whose stored password is secret1, fills the three password fields and clicks the
 * reset button. A good reset must change the password both on the panel and in preferences, then
 * open verification with the old and new passwords. A wrong old password must leave both untouched
 * and replace the progress dialog with the panel's error. Each invalid input must stop at a toast
 * before any dialog or request.
 */
package app.ixvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.valderex.xb.R;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ResetPasswordActivityTest {

    @Rule
    public final Panel panel = new Panel();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ResetPasswordActivity activity;

    @Before
    public void signedIn() {
        // Seeded before the activity is built so it finds a signed-in user. The wrong-password
        // test relies on the panel also holding secret1 for this email.
        prefs.edit().putString("pin_user", "user@example.com").putString("pin_pass", "secret1").apply();
        activity = Robolectric.buildActivity(ResetPasswordActivity.class).setup().get();
    }

    private void submit(String oldPassword, String newPassword, String confirm) {
        ((EditText) activity.findViewById(R.id.oldPasswordEditText)).setText(oldPassword);
        ((EditText) activity.findViewById(R.id.newPasswordEditText)).setText(newPassword);
        ((EditText) activity.findViewById(R.id.confirmNewPasswordEditText)).setText(confirm);
        // Input checks run during this click. Any request answers later, so callers wait with
        // Panel.waitFor.
        activity.findViewById(R.id.resetPasswordButtonImageView).performClick();
    }

    @Test
    public void goodResetChangesThePasswordAndOpensVerification() throws Exception {
        submit("secret1", "newpass1", "newpass1");
        // Uses peek so the intent stays queued for getNextStartedActivity below.
        Panel.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);

        Intent verification = shadowOf(activity).getNextStartedActivity();
        assertEquals(OTP_VerificationActivity.class.getName(), verification.getComponent().getClassName());
        assertEquals("1", verification.getStringExtra("reset"));
        assertEquals("secret1", verification.getStringExtra("old_pass"));
        assertEquals("newpass1", verification.getStringExtra("user_pass"));
        assertEquals("newpass1", prefs.getString("pin_pass", ""));
        // Reads the panel's copied data files, which shows the change reached the panel and not
        // only the local preferences.
        assertEquals("newpass1", panel.password("user@example.com"));
        assertTrue(activity.isFinishing());
        // The latest dialog is the progress dialog, and it must be dismissed once the answer
        // arrives.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void wrongOldPasswordShowsThePanelsMessage() throws Exception {
        submit("wrong12", "newpass1", "newpass1");
        // Taken right after the click, this is the progress dialog (ProgressDialog extends
        // AlertDialog). The wait ends once a different alert dialog, the error, becomes the
        // latest.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        Panel.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != progress);

        assertFalse(progress.isShowing());
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(progress, error);
        assertEquals("Error", shadowOf(error).getTitle().toString());
        assertEquals("Old password is incorrect", shadowOf(error).getMessage().toString());
        assertEquals("secret1", panel.password("user@example.com"));
        assertEquals("secret1", prefs.getString("pin_pass", ""));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void eachInputCheckShowsItsToastAndSendsNothingAndBackCloses() {
        // Each row holds the old, new and confirm text plus the expected toast. The rows follow
        // the order of the checks: all blank, then each field blank, then a new password under 6
        // characters ("abc" has 3), then a mismatch.
        String[][] cases = {
                {"", "", "", "Please enter passwords"},
                {"", "newpass1", "newpass1", "Please enter your old password"},
                {"secret1", "", "newpass1", "Please enter your new password"},
                {"secret1", "abc", "abc", "Password should be atleast of 6 characters"},
                {"secret1", "newpass1", "", "Please confirm your new password"},
                {"secret1", "newpass1", "newpass2", "Password does not match!"},
        };
        for (String[] input : cases) {
            submit(input[0], input[1], input[2]);
            assertEquals(input[3], ShadowToast.getTextOfLatestToast());
        }
        // No row got past its input check, so no dialog was shown and no screen was started.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivity());

        activity.findViewById(R.id.backImageView).performClick();
        assertTrue(activity.isFinishing());
    }
}
