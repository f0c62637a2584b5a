/*
 * Checks that SelectProtocalActivity lists the two protocols the panel sends. A tap on one must
 * store its index, SNI, port and name in preferences and close the screen. A second visit must
 * list from the cached copy straight away and mark the stored choice.
 */
package app.ixvevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valderex.xb.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SelectProtocalActivityTest {

    @Rule
    public final Panel panel = new Panel();

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Reads a row's visible label. getChildAt counts only laid-out rows, so the row must be on
     * screen.
     */
    private static String name(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.protocal_name)).getText().toString();
    }

    /**
     * Gives the resource id the radio image was created from, which tells radio_sel from
     * radio_unsel.
     */
    private static int radio(ListView list, int row) {
        return shadowOf(((ImageView) list.getChildAt(row).findViewById(R.id.radioImageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fetchedProtocolIsChosenByATapAndALaterVisitUsesTheCache() {
        SelectProtocalActivity first = Robolectric.buildActivity(SelectProtocalActivity.class).setup().get();
        ListView list = first.findViewById(R.id.protocalsview);
        // Rows appear only after the panel answers on another thread, hence the wait for two
        // children.
        Panel.waitFor(() -> list.getChildCount() == 2);
        assertEquals("SSL Direct", name(list, 0));
        assertEquals("SSL Tunnel", name(list, 1));

        // Taps row 1, SSL Tunnel; its stored index is 1, and its SNI and port are the values the
        // panel sends for it.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(1, prefs.getInt("ssl_selected", -1));
        assertEquals("cdn.example.net", prefs.getString("ssl_sni", ""));
        assertEquals("8443", prefs.getString("ssl_port", ""));
        assertEquals("SSL Tunnel", prefs.getString("protocal", ""));
        assertTrue(first.isFinishing());

        SelectProtocalActivity later = Robolectric.buildActivity(SelectProtocalActivity.class).setup().get();
        ListView cached = later.findViewById(R.id.protocalsview);
        // Listed at once, before any answer could come.
        assertEquals(2, cached.getAdapter().getCount());
        // Idling lays out the cached rows so getChildAt can reach them; the stored ssl_selected of
        // 1 should then show as row 1 selected.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, cached.getChildCount());
        assertEquals(R.drawable.radio_unsel, radio(cached, 0));
        assertEquals(R.drawable.radio_sel, radio(cached, 1));
    }
}
