/*
 * Lets the user change their password by checking three text fields, posting the change to the
 * server and passing on to OTP verification when it succeeds. The reset button's listener checks
 * the fields in a fixed order and shows a toast for the first problem it finds. Only when every
 * check passes does it show the progress dialog and send the stored "pin_user" email with the
 * trimmed old and new passwords. Both response callbacks dismiss that dialog. On success the new
 * password is saved as "pin_pass"; on error the server's message is shown.
 */
package app.ixvevo;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.valderex.xb.R;

import org.json.JSONObject;

public class ResetPasswordActivity extends AppCompatActivity {

    /**
     * Read by the click listener and the success callback; set once in onCreate after
     * setContentView.
     */
    EditText oldPasswordEditText, newPasswordEditText, confirmNewPasswordEditText;
    /**
     * Default shared preferences: supplies "pin_user" for the request and receives "pin_pass" on
     * success.
     */
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reset_password);
        Window window = this.getWindow();
        // Clearing translucency and enabling system bar backgrounds is what lets setStatusBarColor
        // take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(ResetPasswordActivity.this, R.color.blue));
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        oldPasswordEditText = findViewById(R.id.oldPasswordEditText);
        newPasswordEditText = findViewById(R.id.newPasswordEditText);
        confirmNewPasswordEditText = findViewById(R.id.confirmNewPasswordEditText);

        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Calls the superclass back handling directly, so any onBackPressed override in
                // this class is bypassed.
                ResetPasswordActivity.super.onBackPressed();
            }
        });

        findViewById(R.id.resetPasswordButtonImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Order matters: the all-empty case comes first so one combined toast is shown,
                // and the length check runs before the confirm field is looked at. For example,
                // new "abc12" (5 chars after trim) is rejected even if the confirm field is empty.
                // Match and length compare trimmed text, so " abc123 " and "abc123" count as
                // equal.
                if (oldPasswordEditText.getText().toString().isEmpty() && newPasswordEditText.getText().toString().isEmpty() && confirmNewPasswordEditText.getText().toString().isEmpty())
                    Toast.makeText(ResetPasswordActivity.this, "Please enter passwords", Toast.LENGTH_SHORT).show();
                else if (oldPasswordEditText.getText().toString().isEmpty())
                    Toast.makeText(ResetPasswordActivity.this, "Please enter your old password", Toast.LENGTH_SHORT).show();
                else if (newPasswordEditText.getText().toString().isEmpty())
                    Toast.makeText(ResetPasswordActivity.this, "Please enter your new password", Toast.LENGTH_SHORT).show();
                else if (newPasswordEditText.getText().toString().trim().length() < 6)
                    Toast.makeText(ResetPasswordActivity.this, "Password should be atleast of 6 characters", Toast.LENGTH_SHORT).show();
                else if (confirmNewPasswordEditText.getText().toString().isEmpty())
                    Toast.makeText(ResetPasswordActivity.this, "Please confirm your new password", Toast.LENGTH_SHORT).show();
                else if (!newPasswordEditText.getText().toString().trim().equals(confirmNewPasswordEditText.getText().toString().trim()))
                    Toast.makeText(ResetPasswordActivity.this, "Password does not match!", Toast.LENGTH_SHORT).show();
                else {
                    // Shown before the request starts; each callback below dismisses it, so both
                    // paths must keep that call.
                    RegisterationActivity.showProgressDialog(ResetPasswordActivity.this);
                    Log.e("CHECK_EMAIL", "onClick: " + prefs.getString("pin_user", ""));
                    // A missing "pin_user" preference sends an empty email rather than stopping
                    // the request.
                    AndroidNetworking.post("https://panel.example/api/reset_password")
                            .addBodyParameter("email", prefs.getString("pin_user", ""))
                            .addBodyParameter("old_pass", oldPasswordEditText.getText().toString().trim())
                            .addBodyParameter("user_pass", newPasswordEditText.getText().toString().trim())
                            .setTag("Reset Password")
                            .setPriority(Priority.MEDIUM)
                            .build()
                            .getAsJSONObject(new JSONObjectRequestListener() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    RegisterationActivity.dismissProgressDialog();
                                    // Saves the trimmed new password, the same value sent as
                                    // user_pass.
                                    prefs.edit().putString("pin_pass", "" + newPasswordEditText.getText().toString().trim()).apply();
                                    // The "reset" flag and both passwords go on as extras, taken
                                    // untrimmed from the fields, unlike the request body.
                                    startActivity(new Intent(ResetPasswordActivity.this, OTP_VerificationActivity.class)
                                            .putExtra("reset", "1").putExtra("old_pass", oldPasswordEditText.getText().toString())
                                            .putExtra("user_pass", newPasswordEditText.getText().toString()));
                                    // finish() only schedules teardown, so the fields can still be
                                    // cleared on the following lines.
                                    finish();
                                    oldPasswordEditText.setText("");
                                    newPasswordEditText.setText("");
                                    confirmNewPasswordEditText.setText("");
                                }

                                @Override
                                public void onError(ANError anError) {
                                    RegisterationActivity.dismissProgressDialog();
                                    // The error body is parsed as JSON to pull out "message".
                                    // Catching Throwable also covers a null body, non-JSON text
                                    // and a missing "message" key; in those cases the raw body is
                                    // shown instead.
                                    try {
                                        JSONObject jsonObject = new JSONObject(anError.getErrorBody());
                                        Log.e("ResetPasswordERROR", jsonObject.toString());
                                        RegisterationActivity.errorDialog(ResetPasswordActivity.this, "Error", jsonObject.getString("message"));
                                    } catch (Throwable tx) {
                                        Log.e("ResetPasswordERROR", "Could not parse malformed JSON: \"" + anError.getErrorBody() + "\"");
                                        RegisterationActivity.errorDialog(ResetPasswordActivity.this, "Error", anError.getErrorBody());
                                    }
                                }
                            });
                }
            }
        });
    }
}
