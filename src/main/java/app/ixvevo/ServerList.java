/*
 * Lets the user pick a server from a scrolling list and records the choice in the default shared
 * preferences. onCreate sets up the window and the RecyclerView, then loadServers builds
 * ServerModel entries either from the list TinyDB returns for "servers_list" or, when that list is
 * empty, from the "Servers" array of a JSON response fetched over HTTP. Both paths refill the one
 * serversList and attach a new ServerAdapter, which draws each row's flag, name, VIP badge and
 * selection mark. Tapping a row saves the server and closes the screen for subscribed users or
 * FREE servers; any other server opens the subscription dialog instead.
 */
package app.ixvevo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.androidnetworking.AndroidNetworking;
import com.androidnetworking.common.Priority;
import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.JSONObjectRequestListener;
import com.valderex.xb.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServerList extends Activity {
    /**
     * Default shared preferences; the adapter reads isSubscribed and prof_name from it when
     * binding rows and writes the chosen server's prof_name, prof_flag and prof_int on a tap.
     */
    private SharedPreferences prefs;
    /**
     * Replaced by a new adapter each time loadServers finishes building the list.
     */
    ServerAdapter serverAdapter;
    /**
     * Local store read by loadServers; a non-empty "servers_list" entry there skips the network
     * request.
     */
    TinyDB tinyDB;
    /**
     * One list shared with the adapter, which keeps the same reference; loadServers clears it
     * before refilling so a repeat load does not double the rows.
     */
    private ArrayList<ServerModel> serversList;
    private RecyclerView recyclerViewServers;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.server_screen);

        Window window = this.getWindow();

        // Clearing the translucent flag and asking the window to draw system bar backgrounds are
        // both needed for setStatusBarColor to take effect.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(ContextCompat.getColor(this, R.color.blue));

        // tinyDB and prefs are created before loadServers, which reads tinyDB, and before any row
        // binds, since binding reads prefs.
        tinyDB = new TinyDB(this);

        prefs = PreferenceManager.getDefaultSharedPreferences(this);


        ImageView backImageView = findViewById(R.id.backImageView);
        // The back arrow closes the screen without saving any selection.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        recyclerViewServers = findViewById(R.id.recyclerViewServers);
        // Vertical and not reversed, so the first server is drawn at the top.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerViewServers.setLayoutManager(linearLayoutManager);

        // Created before loadServers, which clears and fills it in either branch.
        serversList = new ArrayList<>();

        loadServers();
    }

    // Uses the cached server list if present, otherwise fetches it from the server
    private void loadServers() {
        // A cached list of any length other than zero wins, so once cached entries exist this
        // screen makes no network request.
        if (tinyDB.getListObject("servers_list", JSONObject.class).size() != 0) {
            try {
                // Each cached entry must carry all five string keys; a missing one makes getString
                // throw, the loop stops and the catch runs before setAdapter, so no rows appear.
                serversList.clear();
                for (int i = 0; i < tinyDB.getListObject("servers_list", JSONObject.class).size(); i++) {
                    JSONObject obj = (JSONObject) tinyDB.getListObject("servers_list", JSONObject.class).get(i);
                    ServerModel model = new ServerModel();
                    model.setServer_name(obj.getString("server_name"));
                    model.setIp(obj.getString("ip"));
                    model.setSsl_port(obj.getString("ssl_port"));
                    model.setServer_type(obj.getString("server_type"));
                    model.setFlag(obj.getString("flag"));
                    serversList.add(model);
                }
                // The adapter is attached only after the whole list is built, so a partly built
                // list is never shown.
                serverAdapter = new ServerAdapter(ServerList.this, serversList);
                recyclerViewServers.setAdapter(serverAdapter);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

        } else {
            // Only reached when the cache is empty; the callback fills the list later, so the
            // screen shows no rows until the response arrives.
            AndroidNetworking.get("https://console.vpnprovider.example/api/server_info")
                    .setTag("Get Servers")
                    .setPriority(Priority.MEDIUM)
                    .build()
                    .getAsJSONObject(new JSONObjectRequestListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.e("SERVERS", "onResponse: " + response);
                            try {
                                serversList.clear();
                                // Expects a top-level "Servers" array whose objects have the same
                                // five keys as the cached entries; a missing array or key throws
                                // JSONException and leaves no adapter attached, as in the cached
                                // branch.
                                for (int i = 0; i < response.getJSONArray("Servers").length(); i++) {
                                    JSONObject obj = (JSONObject) response.getJSONArray("Servers").get(i);
                                    ServerModel model = new ServerModel();
                                    model.setServer_name(obj.getString("server_name"));
                                    model.setIp(obj.getString("ip"));
                                    model.setSsl_port(obj.getString("ssl_port"));
                                    model.setServer_type(obj.getString("server_type"));
                                    model.setFlag(obj.getString("flag"));
                                    serversList.add(model);
                                }
                                serverAdapter = new ServerAdapter(ServerList.this, serversList);
                                recyclerViewServers.setAdapter(serverAdapter);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onError(ANError anError) {
                            // The static dismissProgressDialog of RegisterationActivity is called
                            // first, then an error dialog shows the server's response when one
                            // came back, otherwise the error message.
                            RegisterationActivity.dismissProgressDialog();
                            Log.e("SERVERS", "onError: " + anError.getMessage());
                            RegisterationActivity.errorDialog(ServerList.this, "Error",
                                    anError.getResponse() != null ? anError.getResponse().toString() : anError.getMessage());
                        }
                    });

        }
    }



    /**
     * Builds a new JSONArray of only the elements that are JSON objects; any other element makes
     * getJSONObject throw and is skipped. For example [{"a":1}, 5, {"b":2}] gives
     * [{"a":1},{"b":2}], and an empty array gives an empty one.
     */
    public JSONArray copyJsonObjects(JSONArray array) {
        List<JSONObject> jsons = new ArrayList<JSONObject>();
        for (int i = 0; i < array.length(); i++) {
            try {
                jsons.add(array.getJSONObject(i));
            } catch (JSONException e) {
            }
        }
        return new JSONArray(jsons);
    }



    class loadAllServers extends AsyncTask<String, Void, Boolean> {
        private String aa = "";

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... f_url) {
            return false;
        }

        protected void onProgressUpdate(final int... progress) {
        }

        @Override
        protected void onPostExecute(final Boolean result) {
        }
    }

    /**
     * Plain holder of a name, a flag string and a count, starting as empty strings and zero, with
     * a getter and setter for each.
     */
    public class Datamodel {
        public String pname = "";
        public String flag = "";
        public int count = 0;

        public String getFlag() {
            return flag;
        }

        public void setFlag(String flag) {
            this.flag = flag;
        }

        public String getPname() {
            return pname;
        }

        public void setPname(String pname) {
            this.pname = pname;
        }

        public void setCount(int _count) {
            count = _count;
        }

        public int getCount() {
            return count;
        }
    }

    /**
     * Shown to non-subscribed users who tap a server whose type is not FREE; Subscribe opens
     * UpgradeToVIPActivity with this screen still open beneath it, Cancel only closes the prompt.
     */
    private void subscriptionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(ServerList.this, R.style.AppCompatAlertDialogStyle);

        builder.setTitle("VIP Subscription");
        // Not cancelable, so back or a tap outside does not dismiss it; one of the two buttons
        // must be pressed.
        builder.setCancelable(false);
        builder.setMessage("Please subscribe to our VIP plan to access this server!");
        builder.setPositiveButton("Subscribe",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(new Intent(getApplicationContext(), UpgradeToVIPActivity.class));
                    }

                });
        builder.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
        AlertDialog alert = builder.create();
        // The buttons exist only once the dialog is shown, so their color and casing are set in
        // the show listener rather than right after create.
        alert.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ServerList.this.getResources().getColor(R.color.blue));
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ServerList.this.getResources().getColor(R.color.blue));
                alert.getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                alert.getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            }
        });
        alert.show();
    }


    /**
     * Reads a file from the app's private files directory into one string, adding a line break
     * after every line, the last one included: a file holding "a" and "b" on two lines gives
     * "a\nb\n". On an IOException the error is printed and the text read so far is returned, which
     * is empty when the file cannot be opened.
     */
    public String loadJSONFromDir(String jsonfile) {
        StringBuilder text = new StringBuilder();
        try {
            String path = getApplicationContext().getFilesDir().getAbsolutePath();
            path += "/" + jsonfile;
            File file = new File(path);
            // try-with-resources closes the reader even when readLine throws.
            try (BufferedReader br = new BufferedReader(new FileReader(file))) {
                String line;
                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return text.toString();
    }

    // Returns the input unchanged if decryption fails
    private String dec(String text) {
        String result = text;
        try {
            result = PhCyber.decrypt("admin", "admin", text);
        } catch (GeneralSecurityException e) {
        }
        return result;

    }



    /**
     * Inner class rather than static: rows read prefs and call finish and subscriptionDialog of
     * the enclosing ServerList.
     */
    class ServerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        Context context;

        /**
         * The same list object loadServers filled; the adapter reads it but never changes it.
         */
        ArrayList<ServerModel> data;

        public ServerAdapter(Context context, ArrayList<ServerModel> data) {
            this.context = context;
            this.data = data;
        }

        /**
         * Looks up the row's views once per inflated row so rebinding a recycled row does not
         * search the layout again.
         */
        public class ViewHolder extends RecyclerView.ViewHolder {

            ImageView vipImageView, server_flag, radioImageView;
            TextView server_name;
            RelativeLayout itemLayout;

            public ViewHolder(@NonNull View itemView) {
                super(itemView);
                server_flag = itemView.findViewById(R.id.server_flag);
                vipImageView = itemView.findViewById(R.id.vipImageView);
                radioImageView = itemView.findViewById(R.id.radioImageView);
                server_name = itemView.findViewById(R.id.server_name);
                itemLayout = itemView.findViewById(R.id.itemLayout);
            }
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // attachToRoot is false because RecyclerView adds the row to the list itself.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_server_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The cast holds because onCreateViewHolder only ever makes this ViewHolder.
            ViewHolder viewHolder = (ViewHolder) holder;

            ServerModel serverModel = data.get(position);

            // Locale.ROOT keeps the lowering independent of the device language: under a Turkish
            // locale "IN" would become a dotless-i string and miss the India branch.
            String flagCode = serverModel.getFlag().toLowerCase(Locale.ROOT);
            // A two-letter code must be the whole flag, so that a name such as "russia" is not
            // taken for "us"; longer codes and names may appear anywhere in it. Branches run top
            // to bottom and the first match wins.
            if (flagCode.equals("uk") || flagCode.equals("gb")) {
                viewHolder.server_flag.setImageResource(R.drawable.uk);
            } else if (flagCode.equals("us") || flagCode.contains("usa")) {
                viewHolder.server_flag.setImageResource(R.drawable.usa);
            } else if (flagCode.contains("germany") || flagCode.equals("de")) {
                viewHolder.server_flag.setImageResource(R.drawable.germany);
            } else if (flagCode.equals("sg") || flagCode.contains("singapore")) {
                // Reached for "Singapore": lowered to "singapore", it fails the three earlier
                // branches and matches here through contains.
                viewHolder.server_flag.setImageResource(R.drawable.singapore);
            } else if (flagCode.contains("iran")) {
                viewHolder.server_flag.setImageResource(R.drawable.iran);
            } else if (flagCode.equals("no") || flagCode.contains("norway")) {
                viewHolder.server_flag.setImageResource(R.drawable.norway);
            } else if (flagCode.equals("kr")) {
                viewHolder.server_flag.setImageResource(R.drawable.south_korea);
            } else if (flagCode.contains("dprk")) {
                viewHolder.server_flag.setImageResource(R.drawable.north_korea);
            } else if (flagCode.contains("argentina") || flagCode.equals("ar")) {
                viewHolder.server_flag.setImageResource(R.drawable.argentina);
            } else if (flagCode.contains("australia") || flagCode.equals("au")) {
                viewHolder.server_flag.setImageResource(R.drawable.australia);
            } else if (flagCode.contains("austria") || flagCode.equals("at")) {
                viewHolder.server_flag.setImageResource(R.drawable.austria);
            } else if (flagCode.contains("belgium") || flagCode.equals("be")) {
                viewHolder.server_flag.setImageResource(R.drawable.belgium);
            } else if (flagCode.contains("brazil") || flagCode.equals("br")) {
                viewHolder.server_flag.setImageResource(R.drawable.brazil);
            } else if (flagCode.contains("canada") || flagCode.equals("ca")) {
                viewHolder.server_flag.setImageResource(R.drawable.canada);
            } else if (flagCode.contains("china") || flagCode.equals("cn")) {
                viewHolder.server_flag.setImageResource(R.drawable.china);
            } else if (flagCode.contains("denmark") || flagCode.equals("dk")) {
                viewHolder.server_flag.setImageResource(R.drawable.denmark);
            } else if (flagCode.contains("egypt") || flagCode.equals("eg")) {
                viewHolder.server_flag.setImageResource(R.drawable.egypt);
            } else if (flagCode.contains("finland") || flagCode.equals("fi")) {
                viewHolder.server_flag.setImageResource(R.drawable.finland);
            } else if (flagCode.contains("france") || flagCode.equals("fr")) {
                viewHolder.server_flag.setImageResource(R.drawable.france);
            } else if (flagCode.contains("india") || flagCode.equals("in")) {
                viewHolder.server_flag.setImageResource(R.drawable.india);
            } else if (flagCode.contains("israel") || flagCode.equals("il")) {
                viewHolder.server_flag.setImageResource(R.drawable.israel);
            } else if (flagCode.contains("japan") || flagCode.equals("jp")) {
                viewHolder.server_flag.setImageResource(R.drawable.japan);
            } else if (flagCode.contains("italy") || flagCode.equals("it")) {
                viewHolder.server_flag.setImageResource(R.drawable.italy);
            } else if (flagCode.contains("malaysia") || flagCode.equals("my")) {
                viewHolder.server_flag.setImageResource(R.drawable.malaysia);
            } else if (flagCode.contains("mexico") || flagCode.equals("mx")) {
                viewHolder.server_flag.setImageResource(R.drawable.mexico);
            } else if (flagCode.contains("netherlands") || flagCode.equals("nl")) {
                viewHolder.server_flag.setImageResource(R.drawable.netherlands);
            } else if (flagCode.contains("pakistan") || flagCode.equals("pk")) {
                viewHolder.server_flag.setImageResource(R.drawable.pakistan);
            } else if (flagCode.contains("philippines") || flagCode.equals("ph")) {
                viewHolder.server_flag.setImageResource(R.drawable.philippines);
            } else if (flagCode.contains("portugal") || flagCode.equals("pt")) {
                viewHolder.server_flag.setImageResource(R.drawable.portugal);
            } else if (flagCode.contains("qatar") || flagCode.equals("qa")) {
                viewHolder.server_flag.setImageResource(R.drawable.qatar);
            } else if (flagCode.contains("romania") || flagCode.equals("ro")) {
                viewHolder.server_flag.setImageResource(R.drawable.romania);
            } else if (flagCode.contains("russia") || flagCode.equals("ru")) {
                viewHolder.server_flag.setImageResource(R.drawable.russia);
            } else if (flagCode.contains("saudi arabia") || flagCode.equals("sa")) {
                viewHolder.server_flag.setImageResource(R.drawable.saudi_arabia);
            } else if (flagCode.contains("serbia") || flagCode.equals("rs")) {
                viewHolder.server_flag.setImageResource(R.drawable.serbia);
            } else if (flagCode.contains("south africa") || flagCode.equals("za")) {
                viewHolder.server_flag.setImageResource(R.drawable.south_africa);
            } else if (flagCode.contains("spain") || flagCode.equals("es")) {
                viewHolder.server_flag.setImageResource(R.drawable.spain);
            } else if (flagCode.contains("sweden") || flagCode.equals("se")) {
                viewHolder.server_flag.setImageResource(R.drawable.sweden);
            } else if (flagCode.contains("thailand") || flagCode.equals("th")) {
                viewHolder.server_flag.setImageResource(R.drawable.thailand);
            } else if (flagCode.contains("tunisia") || flagCode.equals("tn")) {
                viewHolder.server_flag.setImageResource(R.drawable.tunisia);
            } else if (flagCode.contains("turkey") || flagCode.equals("tr")) {
                viewHolder.server_flag.setImageResource(R.drawable.turkey);
            } else if (flagCode.contains("ukraine") || flagCode.equals("ua")) {
                viewHolder.server_flag.setImageResource(R.drawable.ukraine);
            } else if (flagCode.contains("uruguay") || flagCode.equals("uy")) {
                viewHolder.server_flag.setImageResource(R.drawable.uruguay);
            } else if (flagCode.contains("hk")) {
                // Reached when "hk" appears anywhere in the flag, unlike the other two-letter
                // codes which must match whole; a flag matching no branch sets no image.
                viewHolder.server_flag.setImageResource(R.drawable.hk);
            }




            viewHolder.server_name.setText(serverModel.getServer_name());

            // Subscribed users never see the VIP badge; for others it shows only when server_type
            // is exactly "VIP", case included.
            if (prefs.getBoolean("isSubscribed", false)) {
                viewHolder.vipImageView.setVisibility(View.GONE);
            } else {
                if (serverModel.getServer_type().equals("VIP")) {
                    viewHolder.vipImageView.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.vipImageView.setVisibility(View.GONE);
                }
            }

            // A row is marked selected when its name equals the stored prof_name; an empty or
            // missing prof_name marks no row, and rows sharing that name are all marked.
            if (!prefs.getString("prof_name", "").isEmpty()) {
                if (prefs.getString("prof_name", "").equals(serverModel.getServer_name())) {
                    viewHolder.radioImageView.setImageResource(R.drawable.radio_sel);
                } else {
                    viewHolder.radioImageView.setImageResource(R.drawable.radio_unsel);
                }
            } else {
                viewHolder.radioImageView.setImageResource(R.drawable.radio_unsel);
            }

            // A tap saves the server and closes the screen for subscribed users on any server, and
            // for others only on type "FREE"; any other type, not only "VIP", opens the
            // subscription dialog.
            viewHolder.itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (prefs.getBoolean("isSubscribed", false)) {
                        prefs.edit().putString("prof_name", serverModel.getServer_name()).apply();
                        prefs.edit().putString("prof_flag", serverModel.getFlag()).apply();
                        // prof_int is the row position counted from one: the first row stores 1,
                        // the third stores 3.
                        prefs.edit().putInt("prof_int", position + 1).apply();
                        finish();
                    } else {
                        if (serverModel.getServer_type().equals("FREE")) {
                            prefs.edit().putString("prof_name", serverModel.getServer_name()).apply();
                            prefs.edit().putString("prof_flag", serverModel.getFlag()).apply();
                            prefs.edit().putInt("prof_int", position + 1).apply();
                            finish();
                        } else {
                            // The stored selection is left as it was and this screen stays open.
                            subscriptionDialog();
                        }
                    }
                }
            });
        }
    }

}
