/*
 * Wires each row of the menu layout to the screen it opens. onCreate sets the content view first,
 * because the rows can only be found once the layout is inflated, and then gives each of the four
 * rows a click listener that starts its activity.
 */
package app.ixvevo;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import app.ixvevo.fragments.AppScreen;

import com.valderex.xb.R;

/**
 * The main screen: a row for each of the settings screens.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        opens(R.id.select_server_layout, ServerList.class);
        opens(R.id.select_protocal_layout, SelectProtocalActivity.class);
        opens(R.id.p_exclude, AppScreen.class);
        opens(R.id.resetPasswordLayout, ResetPasswordActivity.class);
    }

    /**
     * Looks the row up in the content view set in onCreate, so it must run after setContentView; a
     * row id missing from the layout makes findViewById return null and this call throw.
     */
    private void opens(int rowId, final Class<?> screen) {
        findViewById(rowId).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(MainActivity.this, screen));
            }
        });
    }
}
