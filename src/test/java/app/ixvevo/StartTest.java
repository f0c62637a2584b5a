/*
 * Robolectric tests of the start path. SplashActivity must record the Base64 SHA-1 of the signing
 * certificate and open MainLogin or MainActivity depending on the isLogin flag. It must also
 * install ErrorHandler as the default uncaught handler, chained to the previous one. MainLogin
 * must require both fields before storing the user, and each main-screen row must open its screen.
 * openedBySplash is shared with StartExample.
 */
package app.ixvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.Signature;
import android.preference.PreferenceManager;
import android.widget.EditText;

import app.ixvevo.fragments.AppScreen;

import com.valderex.xb.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.security.MessageDigest;
import java.util.Base64;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Builds a fresh SplashActivity on each call and returns the class name of the screen it
     * started, so one helper serves both sign-in states.
     */
    static String openedBySplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash thread opens the next screen, then finishes.
        Panel.waitFor(() -> shadowOf(splash).peekNextStartedActivity() != null && splash.isFinishing());
        return shadowOf(splash).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void splashRecordsTheSigningDigestThenOpensLoginOnAFreshInstallAndTheMainScreenOnceSignedIn() throws Exception {
        // Any bytes would do, since the expected digest below is computed from this same array.
        byte[] certificate = {1, 2, 3, 4};
        // Replaces the package's signatures before the splash reads them.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName())
                .signatures = new Signature[]{new Signature(certificate)};
        assertEquals(MainLogin.class.getName(), openedBySplash());
        // Expects Base64 of the 20-byte SHA-1 digest followed by a newline, as held in the static
        // hash_key.
        assertEquals(Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate)) + "\n",
                SplashActivity.hash_key);
        // This is the same default preferences file the splash reads; setting isLogin switches the
        // next start to the main screen.
        prefs.edit().putBoolean("isLogin", true).apply();
        assertEquals(MainActivity.class.getName(), openedBySplash());
    }

    @Test
    public void splashInstallsErrorHandlerWhichHandsOnToThePreviousHandler() {
        Throwable[] handed = new Throwable[1];
        Thread.UncaughtExceptionHandler previous = (thread, throwable) -> handed[0] = throwable;
        // Installed first so that ErrorHandler's constructor captures it as the handler to hand on
        // to.
        Thread.setDefaultUncaughtExceptionHandler(previous);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Thread.UncaughtExceptionHandler installed = Thread.getDefaultUncaughtExceptionHandler();
        assertTrue(installed instanceof ErrorHandler);

        RuntimeException failure = new RuntimeException("boom");
        // Called directly instead of by throwing, so the test thread survives and the hand-off can
        // be checked.
        installed.uncaughtException(Thread.currentThread(), failure);
        assertSame(failure, handed[0]);
        // Resets the process-wide default so later tests do not inherit these handlers.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void signingInNeedsBothFieldsThenRecordsTheUserAndOpensTheMainScreen() {
        MainLogin login = Robolectric.buildActivity(MainLogin.class).setup().get();
        EditText email = login.findViewById(R.id.loginpin);
        EditText password = login.findViewById(R.id.loginpass);

        // With both fields blank only the email toast shows, because email is checked first.
        login.findViewById(R.id.loginbutton).performClick();
        assertEquals("Please enter your email", ShadowToast.getTextOfLatestToast());
        email.setText("user@example.com");
        login.findViewById(R.id.loginbutton).performClick();
        assertEquals("Please enter your password", ShadowToast.getTextOfLatestToast());
        // A failed check starts no screen and leaves isLogin unset.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertFalse(prefs.getBoolean("isLogin", false));

        password.setText("secret1");
        login.findViewById(R.id.loginbutton).performClick();
        assertEquals("user@example.com", prefs.getString("pin_user", ""));
        assertEquals("secret1", prefs.getString("pin_pass", ""));
        assertTrue(prefs.getBoolean("isLogin", false));
        assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        assertTrue(login.isFinishing());
    }

    @Test
    public void mainScreenRowsOpenTheirScreens() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        int[] rows = {R.id.select_server_layout, R.id.select_protocal_layout, R.id.p_exclude, R.id.resetPasswordLayout};
        Class<?>[] screens = {ServerList.class, SelectProtocalActivity.class, AppScreen.class, ResetPasswordActivity.class};
        // Intents are taken one per click, so each click's intent is consumed before the next row
        // is clicked.
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            Intent opened = shadowOf(main).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
        }
    }
}
