/*
 * Robolectric tests that launch MainActivity through the package's launcher intent and drive its
 * Capacitor bridge the way the page does, by posting JSON messages to the WebView's
 * "androidBridge" interface. A shadowed service worker controller and an installed WebView package
 * are what let the bridge start under Robolectric. Each call gets its own callback id, and its
 * answer is found by idling the main looper until the evaluated script names that id. Theme tests
 * depend on state that outlives one activity: the theme kept in shared preferences and
 * AppCompatDelegate's static default night mode, which the next launch sets from it.
 */
package ir.elvilio.drivers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.os.Looper;
import android.view.Window;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.view.WindowCompat;

import com.getcapacitor.MessageHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowServiceWorkerController.class)
public class MainActivityTest {
    /** The host's part: a device hands WebView a service worker controller, Robolectric has none. */
    @Implements(ServiceWorkerController.class)
    public static class ShadowServiceWorkerController {
        @Implementation
        protected static ServiceWorkerController getInstance() {
            // Each call builds a new stub controller whose settings getter returns null and whose
            // client setter ignores its argument.
            return new ServiceWorkerController() {
                @Override
                public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
                    return null;
                }

                @Override
                public void setServiceWorkerClient(ServiceWorkerClient client) {
                }
            };
        }
    }

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * JUnit makes a new test instance for every test, so ids restart at "c1" in each test.
     */
    private int callbackId;

    /**
     * Runs before every test, so each launch finds a current WebView package.
     */
    @Before
    public void installWebView() {
        // The host's part: a device has a WebView package installed.
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
    }

    private MainActivity launch() {
        Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails early if the manifest's launcher entry points at any activity other than
        // MainActivity.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the bridge and its
        // WebView exist on return.
        return Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
    }

    /** Posts a call as the web page does and returns the script that answers it. */
    private String call(MainActivity activity, String plugin, String method, String options) throws Exception {
        ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
        // The counter is incremented before use, so the first call is "c1" and the second is "c2".
        String id = "c" + ++callbackId;
        ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
            "{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"" + plugin
                + "\",\"methodName\":\"" + method + "\",\"options\":" + options + "}");
        // Up to 1000 passes with a 10 ms sleep each, roughly ten seconds. Each pass idles the main
        // looper so that answers posted from other threads can run.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = webView.getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                // A rejected call fails the test here, with the whole script as the message.
                assertTrue(js, js.startsWith("window.Capacitor.fromNative(") && js.contains("\"success\":true"));
                return js;
            }
            Thread.sleep(10);
        }
        // fail throws, so the return below only satisfies the return type.
        fail("no answer to " + method);
        return null;
    }

    /** Sets the device's location state and checks that the call answers with it. */
    private void assertLocationAnswer(MainActivity activity, String method, boolean enabled) throws Exception {
        // The plugin reads this state during the call. For example, false expects
        // "data":{"enabled":false} in the answer.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(enabled);
        String js = call(activity, "GeoAvailability", method, "{}");
        assertTrue(js, js.contains("\"data\":{\"enabled\":" + enabled + "}"));
    }

    private String storedTheme() {
        return context.getSharedPreferences(SystemBarsPlugin.PREFS_NAME, Context.MODE_PRIVATE)
            .getString(SystemBarsPlugin.KEY_THEME, null);
    }

    @Test
    public void startsTheBridgeWithBothPlugins() {
        MainActivity activity = launch();
        assertNotNull(activity.getBridge().getPlugin("GeoAvailability"));
        assertNotNull(activity.getBridge().getPlugin("SystemBars"));
        // Text zoom must stay at 100, so the page is not scaled by the system font size.
        assertEquals(100, activity.getBridge().getWebView().getSettings().getTextZoom());
    }

    @Test
    public void opensInTheThemeThatSetThemeStored() throws Exception {
        call(launch(), "SystemBars", "setTheme", "{\"theme\":\"dark\"}");
        // The second launch reads the "dark" theme stored by the first activity's call.
        MainActivity activity = launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(Configuration.UI_MODE_NIGHT_YES,
            activity.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK);
    }

    @Test
    public void storedLightGivesDayAndAnythingElseFollowsTheSystem() {
        launch();
        // With nothing stored, the default night mode follows the system.
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
        SystemBarsPlugin.persistTheme(context, "light");
        launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
        // Any stored value other than "light" or "dark", such as "sepia", falls back to following
        // the system.
        SystemBarsPlugin.persistTheme(context, "sepia");
        launch();
        assertEquals(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM, AppCompatDelegate.getDefaultNightMode());
    }

    @Test
    public void reportsWhetherLocationIsOn() throws Exception {
        MainActivity activity = launch();
        assertLocationAnswer(activity, "isLocationEnabled", true);
        assertLocationAnswer(activity, "isLocationEnabled", false);
    }

    @Test
    public void promptAnswersAtOnceWhenOnAndWhenTheSettingsCheckFailsWhenOff() throws Exception {
        MainActivity activity = launch();
        assertLocationAnswer(activity, "promptEnableLocation", true);
        // No Play services app here: the settings check fails unresolvably, so no dialog opens.
        assertLocationAnswer(activity, "promptEnableLocation", false);
    }

    @Test
    public void setThemeStoresItAndStylesTheNavigationBar() throws Exception {
        MainActivity activity = launch();
        Window window = activity.getWindow();
        // Saved before the call to show that, on this test's default SDK, the color argument
        // leaves the bar color unchanged. Meanwhile, contrast enforcement is switched off.
        int colour = window.getNavigationBarColor();
        call(activity, "SystemBars", "setTheme", "{\"theme\":\"light\",\"color\":\"#112233\"}");
        assertEquals("light", storedTheme());
        assertTrue(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());
        assertFalse(window.isNavigationBarContrastEnforced());
        assertEquals(colour, window.getNavigationBarColor());
        // "dim" is stored as given and counts as not light, so the light-bar flag is cleared.
        call(activity, "SystemBars", "setTheme", "{\"theme\":\"dim\"}");
        assertEquals("dim", storedTheme());
        assertFalse(WindowCompat.getInsetsController(window, window.getDecorView()).isAppearanceLightNavigationBars());
    }

    @Test
    @Config(sdk = 34)
    public void setThemeColoursTheNavigationBarBelowApi35UnlessTheColourFailsToParse() throws Exception {
        MainActivity activity = launch();
        call(activity, "SystemBars", "setTheme", "{\"theme\":\"light\",\"color\":\"#112233\"}");
        // "#112233" carries no alpha, so the parsed color is opaque: 0xFF112233.
        assertEquals(0xFF112233, activity.getWindow().getNavigationBarColor());
        // The call still answers with success, but a color that fails to parse keeps the previous
        // bar color.
        call(activity, "SystemBars", "setTheme", "{\"theme\":\"light\",\"color\":\"not a colour\"}");
        assertEquals(0xFF112233, activity.getWindow().getNavigationBarColor());
    }
}
