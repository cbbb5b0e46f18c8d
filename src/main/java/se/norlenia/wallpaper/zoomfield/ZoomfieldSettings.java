/*
 * Builds the settings screen from R.xml.settings, first pointing the preference manager at the
 * file named by ZoomfieldWallpaper.SHARED_PREFS_NAME, so every entry reads and writes there.
 */
package se.norlenia.wallpaper.zoomfield;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * The wallpaper's settings screen; it writes the preferences that CubeEngine listens to.
 */
public class ZoomfieldSettings extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        getPreferenceManager().setSharedPreferencesName(ZoomfieldWallpaper.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.settings);
    }
}
