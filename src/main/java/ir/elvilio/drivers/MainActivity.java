/*
 * Hosts the Capacitor bridge: it registers both plugins and applies the stored night mode before
 * super.onCreate builds the bridge and the activity, then pins the WebView text zoom.
 */
package ir.elvilio.drivers;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatDelegate;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(GeoAvailabilityPlugin.class);
        registerPlugin(SystemBarsPlugin.class);
        // Must run before super.onCreate so the activity is created with the chosen mode.
        applyStoredNightMode();
        super.onCreate(savedInstanceState);
        // At 100, web content does not scale with the system font size setting.
        getBridge().getWebView().getSettings().setTextZoom(100);
    }

    /**
     * Reads the value written by SystemBarsPlugin.persistTheme; a missing value or anything other
     * than "dark" or "light" follows the system setting.
     */
    private void applyStoredNightMode() {
        String theme = getSharedPreferences(SystemBarsPlugin.PREFS_NAME, MODE_PRIVATE)
            .getString(SystemBarsPlugin.KEY_THEME, null);

        if ("dark".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else if ("light".equals(theme)) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
        }
    }
}
