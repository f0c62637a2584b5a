package app.ixvevo;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Opened by ServerList's "VIP Subscription" dialog.
 */
public class UpgradeToVIPActivity extends AppCompatActivity {
}
