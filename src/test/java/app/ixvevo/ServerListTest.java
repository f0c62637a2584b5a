/*
 * Robolectric tests of ServerList against the panel. The panel's three servers must be shown with
 * name, flag and VIP badge, and a tap on a free server must store it as the chosen profile and
 * close the list. A VIP server either prompts a non-subscriber with a dialog leading to
 * UpgradeToVIPActivity, or is chosen outright for a subscriber. One test fills the TinyDB cache
 * under servers_list to check that full country names map to flags. Another points panel.url at a
 * closed port to bring up the error dialog.
 */
package app.ixvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.valderex.xb.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    @Rule
    public final Panel panel = new Panel();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    private ServerList screen;

    /** Opens ServerList and waits for its rows. */
    private RecyclerView open() {
        screen = Robolectric.buildActivity(ServerList.class).setup().get();
        RecyclerView servers = screen.findViewById(R.id.recyclerViewServers);
        // Three rows means the panel's answer arrived and was bound to the list.
        Panel.waitFor(() -> servers.getChildCount() == 3);
        return servers;
    }

    private static View row(RecyclerView servers, int position) {
        // Assumes the position is bound; findViewHolderForAdapterPosition returns null otherwise,
        // and this line then throws NullPointerException.
        return servers.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void showsThePanelsServersAndATapOnAFreeOneChoosesIt() {
        RecyclerView servers = open();
        String[] names = {"London", "Frankfurt", "Singapore"};
        int[] flags = {R.drawable.uk, R.drawable.germany, R.drawable.singapore};
        // Only Singapore, the VIP server, shows the badge, because no subscription is stored.
        int[] badges = {View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 3; i++) {
            assertEquals(names[i], ((TextView) row(servers, i).findViewById(R.id.server_name)).getText().toString());
            ImageView flag = row(servers, i).findViewById(R.id.server_flag);
            assertEquals(flags[i], shadowOf(flag.getDrawable()).getCreatedFromResId());
            assertEquals(badges[i], row(servers, i).findViewById(R.id.vipImageView).getVisibility());
        }

        // Frankfurt sits at position 1 but prof_int is expected to be 2, one more than the
        // position (Singapore at 2 gives 3 below). prof_flag keeps the panel's short code "de".
        row(servers, 1).findViewById(R.id.itemLayout).performClick();
        assertEquals("Frankfurt", prefs.getString("prof_name", ""));
        assertEquals("de", prefs.getString("prof_flag", ""));
        assertEquals(2, prefs.getInt("prof_int", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fullCountryNamesGetTheirOwnFlags() throws Exception {
        String[] names = {"Ukraine", "Australia", "Austria", "Russia", "Qatar", "Uruguay"};
        int[] flags = {R.drawable.ukraine, R.drawable.australia, R.drawable.austria, R.drawable.russia, R.drawable.qatar, R.drawable.uruguay};
        // Six servers are written straight into the cache, each with its full name as the flag.
        // The names are chosen so that prefixes could collide: Ukraine against the uk flag, and
        // Australia against Austria.
        JSONArray cached = new JSONArray();
        for (String name : names) {
            cached.put(new JSONObject().put("server_name", name).put("ip", "192.0.2.20").put("ssl_port", "443")
                    .put("server_type", "FREE").put("flag", name));
        }
        new TinyDB(RuntimeEnvironment.getApplication()).putListObject("servers_list", cached);
        // Rows are read without waiting, so the cached list must already be bound during setup.
        screen = Robolectric.buildActivity(ServerList.class).setup().get();
        RecyclerView servers = screen.findViewById(R.id.recyclerViewServers);
        for (int i = 0; i < names.length; i++) {
            ImageView flag = row(servers, i).findViewById(R.id.server_flag);
            // The country name is the assertion message, so a failure says which flag was wrong.
            assertEquals(names[i], flags[i], shadowOf(flag.getDrawable()).getCreatedFromResId());
        }
    }

    @Test
    public void vipServerAsksANonSubscriberToSubscribe() {
        RecyclerView servers = open();
        row(servers, 2).findViewById(R.id.itemLayout).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("VIP Subscription", shadowOf(dialog).getTitle().toString());
        // Nothing is stored and the list stays open while the dialog waits for an answer.
        assertFalse(prefs.contains("prof_name"));
        assertFalse(screen.isFinishing());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Dialog button clicks are delivered through a posted message, so the looper is idled
        // first. The started intent is read from the application's queue, not the screen's.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(UpgradeToVIPActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void subscriberChoosesAVipServer() {
        // Set before opening, so the rows are bound for a subscriber: no badge, and VIP servers
        // are chosen directly.
        prefs.edit().putBoolean("isSubscribed", true).apply();
        RecyclerView servers = open();
        assertEquals(View.GONE, row(servers, 2).findViewById(R.id.vipImageView).getVisibility());

        row(servers, 2).findViewById(R.id.itemLayout).performClick();
        assertEquals("Singapore", prefs.getString("prof_name", ""));
        assertEquals(3, prefs.getInt("prof_int", 0));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noServerAnsweringShowsTheErrorDialog() throws Exception {
        // Binding port 0 yields a free port, and closing the socket leaves it with no listener, so
        // requests to it fail. This replaces the URL the Panel rule set.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("panel.url", "http://127.0.0.1:" + closed.getLocalPort());
        }
        screen = Robolectric.buildActivity(ServerList.class).setup().get();
        // The error dialog is shown from the failed request's callback; the extra idle lets that
        // show finish before the checks.
        Panel.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
