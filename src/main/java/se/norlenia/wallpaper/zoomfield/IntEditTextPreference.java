/*
 * Bridges a text entry and an integer preference: persistString parses the typed text and saves it
 * with persistInt, and getPersistedString turns the stored int back into text for the field.
 */
package se.norlenia.wallpaper.zoomfield;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * A text entry that stores its value as an int, since the engine reads it with getInt. A
 * non-number entry is not stored.
 */
public class IntEditTextPreference extends EditTextPreference {

    public IntEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected boolean persistString(String value) {
        try {
            return persistInt(Integer.parseInt(value));
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    protected String getPersistedString(String defaultReturnValue) {
        // The passed default is ignored; with nothing stored yet the field shows 0.
        return String.valueOf(getPersistedInt(0));
    }
}
