package jp.norrilor.kurousa.android.livewallpaper.DeviceInfoEx;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Settings screen named in the wallpaper's metadata; it edits the preferences file the service
 * reads.
 */
public class DeviceInfoExWallpaperSettings extends PreferenceActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(DeviceInfoExWallpaperService.SHARED_PREFS_NAME);
        addPreferencesFromResource(R.xml.settings);
    }
}
