/*
 * Robolectric tests of the app-exclusion screen. Three apps are installed before each test, one
 * flagged as a system app, and the list must show only non-system apps, sorted by label ignoring
 * case. Each tap toggles an app in the newline-separated exclude_apps string in preferences
 * straight away. A later visit must check the boxes of the stored apps.
 */
package app.ixvevo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.valderex.xb.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AppScreenTest {

    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    /**
     * Registers a package with Robolectric's package manager. nonLocalizedLabel is the label the
     * list shows, and flags decides whether the app counts as a system app.
     */
    private static void install(String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    @Before
    public void installApps() {
        install("com.example.banana", "Banana", 0);
        // The lower-case label tests the case-insensitive sort: in plain string order "Banana"
        // would come before "apple".
        install("com.example.apple", "apple", 0);
        install("com.example.system", "System", ApplicationInfo.FLAG_SYSTEM);
    }

    /**
     * Returns the activity through the array so a test can reach it too. The idle lets the app
     * list load and lay out before rows are read.
     */
    private static ListView open(AppScreen[] screen) {
        screen[0] = Robolectric.buildActivity(AppScreen.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen[0].findViewById(R.id.list);
    }

    private static List<String> rows(ListView list) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            labels.add(((TextView) list.getChildAt(i).findViewById(R.id.a)).getText().toString());
        }
        return labels;
    }

    /** A tap, then the redraw that follows it. */
    private static void tap(ListView list, int row) {
        list.performItemClick(list.getChildAt(row), row, 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean checked(ListView list, int row) {
        return ((CheckBox) list.getChildAt(row).findViewById(R.id.b)).isChecked();
    }

    @Test
    public void listsNonSystemAppsByLabelIgnoringCase() {
        ListView list = open(new AppScreen[1]);
        // This app itself is installed too; its label is "VPN".
        assertEquals(List.of("apple", "Banana", "VPN"), rows(list));
    }

    @Test
    public void tapsToggleAndStoreAtOnceAndBackSavesAndCloses() {
        AppScreen[] screen = new AppScreen[1];
        ListView list = open(screen);
        // Row 1 is Banana after sorting. Each chosen package name is followed by a newline, in tap
        // order, and a second tap on a package removes just its entry.
        tap(list, 1);
        assertEquals("com.example.banana\n", prefs.getString("exclude_apps", null));
        tap(list, 0);
        assertEquals("com.example.banana\ncom.example.apple\n", prefs.getString("exclude_apps", null));
        tap(list, 1);
        assertEquals("com.example.apple\n", prefs.getString("exclude_apps", null));

        // Back leaves the stored string as it was and closes the screen.
        screen[0].findViewById(R.id.app_back).performClick();
        assertEquals("com.example.apple\n", prefs.getString("exclude_apps", null));
        assertTrue(screen[0].isFinishing());

        // A fresh screen reads the stored string, so apple in row 0 is checked and Banana in row 1
        // is not.
        ListView again = open(screen);
        assertTrue(checked(again, 0));
        assertFalse(checked(again, 1));
    }
}
