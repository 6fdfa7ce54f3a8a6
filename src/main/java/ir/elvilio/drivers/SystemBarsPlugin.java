/*
 * Lets the web layer set the navigation bar appearance and color, and persists the theme name so
 * MainActivity can apply the matching night mode at the next launch. setTheme stores the theme,
 * then changes the window on the UI thread.
 */
package ir.elvilio.drivers;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "SystemBars")
public class SystemBarsPlugin extends Plugin {
    static final String PREFS_NAME = "system_bars";
    static final String KEY_THEME = "theme";

    @PluginMethod
    public void setTheme(PluginCall call) {
        // Defaults apply when the caller omits a key.
        String theme = call.getString("theme", "light");
        String color = call.getString("color", "#F5F7FD");
        // Any theme other than "light", including "dark" or an unknown name, gives light bar
        // icons.
        boolean lightNavigation = "light".equals(theme);
        // The raw string is stored, so an unknown name makes the next launch follow the system
        // mode.
        persistTheme(getContext(), theme);
        applyAppearance(lightNavigation, color);
        // Resolves right away, even when there is no activity or the color fails to parse.
        call.resolve(new JSObject());
    }

    static void persistTheme(Context context, String theme) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_THEME, theme)
            .apply();
    }

    private void applyAppearance(boolean lightNavigation, String color) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // Window changes must run on the UI thread.
        activity.runOnUiThread(() -> {
            Window window = activity.getWindow();
            WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
            controller.setAppearanceLightNavigationBars(lightNavigation);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Stops the system adding a contrast scrim over the chosen color.
                window.setNavigationBarContrastEnforced(false);
            }
            // Below API 35 only; the bar color is not set on newer versions.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
                try {
                    // An unparseable string such as "blue-ish" throws, leaving the current color
                    // unchanged.
                    window.setNavigationBarColor(Color.parseColor(color));
                } catch (IllegalArgumentException ignored) {
                }
            }
        });
    }
}
