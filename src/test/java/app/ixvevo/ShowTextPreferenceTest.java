/*
 * Checks that ShowTextPreference.setText writes through the preference's own shared preferences,
 * storing a given string unchanged and null as an empty string.
 */
package app.ixvevo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class ShowTextPreferenceTest {

    @Test
    public void setTextStoresTheTextUnderItsKeyAndNullAsEmpty() {
        Context context = RuntimeEnvironment.getApplication();
        // PreferenceManager's constructor is not public, so it is called by reflection. Adding the
        // preference to a screen from this manager attaches it to the preferences it then writes
        // to.
        PreferenceManager manager = ReflectionHelpers.callConstructor(PreferenceManager.class,
                ClassParameter.from(Context.class, context));
        ShowTextPreference preference = new ShowTextPreference(context);
        preference.setKey("shown_text");
        manager.createPreferenceScreen(context).addPreference(preference);

        preference.setText("abc");
        assertEquals("abc", manager.getSharedPreferences().getString("shown_text", null));
        // The read passes null as its default, so getting "" back shows an empty string was
        // actually stored, not that the key was absent.
        preference.setText(null);
        assertEquals("", manager.getSharedPreferences().getString("shown_text", null));
    }
}
