package app.ixvevo;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by ResetPasswordActivity after a reset, with extras "reset", "old_pass" and "user_pass".
 */
public class OTP_VerificationActivity extends AppCompatActivity {
}
