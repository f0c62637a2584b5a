/*
 * Shows a list of protocol payload names and saves the chosen one's settings. The names come from
 * the TinyDB list "ssl_list" when it has entries; otherwise they are fetched from the server's
 * "PAYLOADS" array, which is then cached under that key. The same names list is bound to
 * MyAdapter, so the response callback fills it in place and calls notifyDataSetChanged. Tapping a
 * row stores its position, SNI, SSL_Port and Name in default preferences and closes the screen.
 * Rows are marked by comparing each name with the saved "protocal".
 */
package app.ixvevo;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.valderex.xb.R;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class SelectProtocalActivity extends AppCompatActivity {

    private SharedPreferences prefs;
    /**
     * Assigned in loadPayloadJs after the network request is issued; the response callback uses it
     * to refresh the list.
     */
    private MyAdapter _adapter;
    private ListView protocalsview;
    /**
     * Index i here must match entry i of "ssl_list", because a click looks up the cached object by
     * list position.
     */
    private ArrayList<String> names;
    TinyDB tinyDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_protocal);
        Window window = this.getWindow();
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(SelectProtocalActivity.this, R.color.blue));
        tinyDB = new TinyDB(getApplicationContext());
        prefs = PreferenceManager.getDefaultSharedPreferences(SelectProtocalActivity.this);
        protocalsview = findViewById(R.id.protocalsview);
        findViewById(R.id.backImageView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SelectProtocalActivity.super.onBackPressed();
            }
        });
        // Runs every time the screen is created, so the cache decides whether a network call
        // happens.
        loadPayloadJs();
    }

    public void loadPayloadJs() {
        names = new ArrayList<>();

        // Use the cached protocol list if present, otherwise fetch it from the server
        if (tinyDB.getListObject("ssl_list", JSONObject.class).size() != 0) {
            // The cached list is fetched again from TinyDB on each pass of this loop and once more
            // for each item.
            for (int i = 0; i < tinyDB.getListObject("ssl_list", JSONObject.class).size(); i++) {
                JSONObject jObj = (JSONObject) tinyDB.getListObject("ssl_list", JSONObject.class).get(i);
                String name = null;
                try {
                    // If "Name" is missing, name stays null and null is still added, keeping
                    // positions aligned with "ssl_list".
                    name = jObj.getString("Name");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                names.add(name);
            }
        } else {
            AndroidNetworking.get("https://panel.example/updater/edfd5c057e0ca93180cdde5ace907e")
                    .setTag("Get Protocals")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("PROTOCALS", "onResponse: " + response);
                            try {
                                // An exception on any entry stops the loop and skips the caching
                                // on the next lines. Names added before it stay, and
                                // notifyDataSetChanged still runs because it sits outside the try.
                                for (int i = 0; i < response.getJSONArray("PAYLOADS").length(); i++) {
                                    JSONObject jObj = (JSONObject) response.getJSONArray("PAYLOADS").get(i);
                                    names.add(jObj.getString("Name"));
                                }
                                tinyDB.putListObject("ssl_list", response.getJSONArray("PAYLOADS"));
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            _adapter.notifyDataSetChanged();
                        }

                        @Override
                        public void onError(ANError anError) {
                            Log.e("PROTOCALS", "onError: " + anError.getMessage());
                        }
                    });
        }
        // The adapter wraps the same names instance, so later additions from the callback show up
        // after notifyDataSetChanged.
        _adapter = new MyAdapter(getApplicationContext(), names);
        protocalsview.setAdapter(_adapter);
        protocalsview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                // The position is saved before the lookup, so it is stored even if reading the
                // cached entry fails.
                prefs.edit().putInt("ssl_selected", pos).apply();
                try {
                    // pos indexes the cached list directly; with nothing cached yet, the lookup
                    // has no entry to return.
                    JSONObject jObj = (JSONObject) tinyDB.getListObject("ssl_list", JSONObject.class).get(pos);
                    String SNI = jObj.getString("SNI");
                    String Name = jObj.getString("Name");
                    String ssl_port = jObj.getString("SSL_Port");
                    prefs.edit().putString("ssl_sni", SNI).apply();
                    prefs.edit().putString("ssl_port", ssl_port).apply();
                    prefs.edit().putString("protocal", Name).apply();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Closes the screen whether or not the three settings were saved.
                finish();
            }
        });
    }

    /**
     * Package name used to build the private files path in loadJSONFromDir.
     */
    private String pkg = "com.valderex.xb";

    // Reads a file from the app's private files directory; returns what was read so far on error
    public String loadJSONFromDir(String file) {
        StringBuilder sb = new StringBuilder();
        try (BufferedReader jsonbuffer = new BufferedReader(new FileReader("/data/data/" + pkg + "/files/" + file))) {
            String line = null;
            while ((line = jsonbuffer.readLine()) != null) {
                sb.append(line).append('\n');
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * getItem returns the position itself and getItemId is always 0; rows are drawn only from
     * data.
     */
    public class MyAdapter extends BaseAdapter {
        Context _ctx;
        public ArrayList<String> data;
        LayoutInflater inflater;

        public MyAdapter(Context ctx, ArrayList<String> d) {
            _ctx = ctx;
            data = d;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int index) {
            return 0;
        }

        @Override
        public View getView(int index, View view, ViewGroup group) {
            // Inflates a new row on every call and ignores the recycled view argument.
            inflater = (LayoutInflater) _ctx.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View itemview = inflater.inflate(R.layout.item_protocal, group, false);
            ImageView radioImageView = itemview.findViewById(R.id.radioImageView);
            TextView protocol_name = itemview.findViewById(R.id.protocal_name);
            protocol_name.setText(data.get(index));

            // With no saved "protocal" every row shows unselected; otherwise each row whose text
            // equals it is marked, so two equal names would both show as selected.
            if (!prefs.getString("protocal", "").isEmpty()) {
                if (prefs.getString("protocal", "").equals(data.get(index)))
                    radioImageView.setImageResource(R.drawable.radio_sel);
                else
                    radioImageView.setImageResource(R.drawable.radio_unsel);
            } else
                radioImageView.setImageResource(R.drawable.radio_unsel);
            return itemview;
        }
    }
}
