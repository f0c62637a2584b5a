/*
 * A preference that does nothing on click and only persists text given through setText, then tells
 * dependent preferences to recheck their enabled state.
 */
package app.ixvevo;

import android.content.Context;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public class ShowTextPreference extends DialogPreference {

    public ShowTextPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public ShowTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShowTextPreference(Context context) {
        this(context, null);
    }

    @Override
    protected void onClick() { }

    public void setText(String text) {
        // Null becomes empty so persistString always gets a string.
        if(text == null) text = "";

        persistString(text);

        notifyDependencyChange(shouldDisableDependents());

    }

}
