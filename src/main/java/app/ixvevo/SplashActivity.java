/*
 * Shows the splash layout for three seconds, then opens the login screen or the main screen,
 * choosing by the isLogin preference, and closes itself. Before that it installs a default handler
 * for uncaught exceptions and stores a Base64 hash of the app's signing certificate in the static
 * hash_key. The wait runs on a separate thread so the layout stays on screen, and onDestroy
 * interrupts that thread to cancel the pending switch.
 */
package app.ixvevo;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import com.valderex.xb.R;

import java.security.MessageDigest;

public class SplashActivity extends Activity {
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Window window = this.getWindow();

        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue));

        // Set before super.onCreate, so exceptions from here on, on any thread without its own
        // handler, reach ErrorHandler.
        Thread.setDefaultUncaughtExceptionHandler(new ErrorHandler(this));

        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash);

        try {
            // With more than one signer the loop keeps only the last signature's hash; any failure
            // is printed and hash_key keeps its previous value, empty at first.
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : packageInfo.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // "SHA" gives a 20-byte SHA-1 digest. With Base64.DEFAULT the string is 28
                // characters plus a trailing line break.
                hash_key = new String(Base64.encode(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Must be set before the thread starts, since run reads isLogin from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        this.editor = prefs.edit();

        splashThread = new Thread() {
            public void run() {
                try {
                    sleep(3000);
                    // A missing or false isLogin sends the user to MainLogin, true sends them to
                    // MainActivity; either way this screen finishes so back does not return to it.
                    if (!prefs.getBoolean("isLogin", false)) {
                        startActivityForResult(new Intent(
                                SplashActivity.this, MainLogin.class).setFlags(
                                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 0);
                        finish();
                    } else {
                        startActivityForResult(new Intent(SplashActivity.this, MainActivity.class).setFlags(
                                Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 0);
                        finish();
                    }
                    finish();
                } catch (Exception e) {
                }
            }
        };
        splashThread.start();
    }

    private Thread splashThread;

    // Back before the wait ends interrupts the sleep, so the thread opens no screen.
    @Override
    protected void onDestroy() {
        // Interrupting a thread that has already finished has no effect, so this also runs without
        // harm after the switch.
        splashThread.interrupt();
        super.onDestroy();
    }

    private SharedPreferences.Editor editor;

    /**
     * Public and static, so it is readable from other classes; empty until a signature hash is
     * computed in onCreate.
     */
    public static String hash_key = "";

    private void startSplash() {
        new SplashScreen().execute("");
    }

    @SuppressLint("StaticFieldLeak")
    private class SplashScreen extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(String... args) {

            int cnt = 0;

            while (cnt < 2) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    Thread.interrupted();
                }
                cnt++;
            }
            return "splash";
        }

        @Override
        protected void onPostExecute(String response) {
            if (prefs.getString("pin_user", "").isEmpty()) {
                startActivityForResult(new Intent(SplashActivity.this, MainLogin.class).setFlags(
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 0);
                finish();
            } else {
                startActivityForResult(new Intent(SplashActivity.this, MainActivity.class).setFlags(
                        Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT), 0);
                finish();
            }
        }

        @Override
        protected void onProgressUpdate(Void... values) {
        }
    }
}
