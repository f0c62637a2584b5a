/*
 * Checks that the email and password fields are not blank, then records both in the default
 * preferences with a signed-in flag and moves on to the main screen. Nothing is checked against a
 * server here. The stored values are the trimmed field text, so leading and trailing spaces never
 * reach the preferences.
 */
package app.ixvevo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.valderex.xb.R;

/**
 * Records the user that SplashActivity and ResetPasswordActivity read: "pin_user" (the email),
 * "pin_pass" and "isLogin".
 */
public class MainLogin extends AppCompatActivity {

    /**
     * Bound once in onCreate and read again on each click, so the values used are those present
     * when the button is pressed.
     */
    EditText loginpin, loginpass;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_layout);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        loginpin = findViewById(R.id.loginpin);
        loginpass = findViewById(R.id.loginpass);

        findViewById(R.id.loginbutton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Email is checked before password, so with both blank only the email toast shows;
                // text made only of spaces counts as blank.
                if (loginpin.getText().toString().trim().isEmpty())
                    Toast.makeText(MainLogin.this, "Please enter your email", Toast.LENGTH_SHORT).show();
                else if (loginpass.getText().toString().trim().isEmpty())
                    Toast.makeText(MainLogin.this, "Please enter your password", Toast.LENGTH_SHORT).show();
                else {
                    // apply updates the in-memory preferences at once and writes to disk later, so
                    // the screen started next already sees these values.
                    prefs.edit().putString("pin_user", loginpin.getText().toString().trim())
                            .putString("pin_pass", loginpass.getText().toString().trim())
                            .putBoolean("isLogin", true).apply();
                    startActivity(new Intent(MainLogin.this, MainActivity.class));
                    // Finishing removes the login screen from the back stack, so Back from the
                    // main screen does not come back here.
                    finish();
                }
            }
        });
    }
}
