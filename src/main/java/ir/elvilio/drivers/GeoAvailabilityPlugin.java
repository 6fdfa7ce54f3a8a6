/*
 * Reports to the web layer whether device location services are on, and can ask the user to turn
 * them on through the Google Play services settings dialog. promptEnableLocation keeps its call
 * alive and stores it in pendingPromptCall. The settings check then either answers at once or
 * opens the resolution dialog through the launcher registered in load, whose result callback
 * answers the stored call. Every path ends in resolvePrompt, which re-reads the current state, so
 * the answer reflects whether location is on afterwards, not which dialog button was pressed.
 */
package ir.elvilio.drivers;

import android.content.Context;
import android.location.LocationManager;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.location.LocationManagerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.Priority;

@CapacitorPlugin(name = "GeoAvailability")
public class GeoAvailabilityPlugin extends Plugin {
    private ActivityResultLauncher<IntentSenderRequest> resolutionLauncher;
    private PluginCall pendingPromptCall;

    @Override
    public void load() {
        super.load();
        // The activity result code is ignored; the callback only answers the stored call by
        // re-reading location state.
        resolutionLauncher = getActivity().registerForActivityResult(
            new ActivityResultContracts.StartIntentSenderForResult(),
            result -> {
                // Null when no prompt is waiting, or when the call was already answered by another
                // path.
                if (pendingPromptCall != null) {
                    resolvePrompt(pendingPromptCall);
                    pendingPromptCall = null;
                }
            }
        );
    }

    @PluginMethod
    public void isLocationEnabled(PluginCall call) {
        JSObject result = new JSObject();
        result.put("enabled", isEnabled());
        call.resolve(result);
    }

    @PluginMethod
    public void promptEnableLocation(PluginCall call) {
        // Already on: answer immediately without building a settings request.
        if (isEnabled()) {
            resolvePrompt(call);
            return;
        }

        // Describes the settings a balanced-power request every 10000 ms would need; no location
        // updates are requested here.
        LocationRequest locationRequest = new LocationRequest.Builder(Priority.PRIORITY_BALANCED_POWER_ACCURACY, 10000)
            .build();
        LocationSettingsRequest settingsRequest = new LocationSettingsRequest.Builder()
            .addLocationRequest(locationRequest)
            .build();
        // Stored and kept alive so the call outlives this method and the launcher callback can
        // answer it after the dialog closes.
        pendingPromptCall = call;
        call.setKeepAlive(true);

        LocationServices.getSettingsClient(getContext()).checkLocationSettings(settingsRequest)
            .addOnSuccessListener(response -> resolvePrompt(call))
            .addOnFailureListener(error -> {
                // Only a resolvable failure carries a dialog the user can act on.
                if (error instanceof ResolvableApiException) {
                    try {
                        IntentSenderRequest request = new IntentSenderRequest.Builder(
                            ((ResolvableApiException) error).getResolution()
                        ).build();
                        // Returning leaves the call pending until the launcher callback answers
                        // it.
                        resolutionLauncher.launch(request);
                        return;
                    } catch (Exception ignored) {
                    }
                }

                // Reached for non-resolvable failures or a failed launch, answering with the
                // current state.
                resolvePrompt(call);
            });
    }

    /**
     * Clears the pending call so a later dialog result cannot answer it twice, and releases the
     * kept-alive call from the bridge once answered.
     */
    private void resolvePrompt(PluginCall call) {
        pendingPromptCall = null;
        JSObject result = new JSObject();
        result.put("enabled", isEnabled());
        call.resolve(result);
        call.release(getBridge());
    }

    private boolean isEnabled() {
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        // The compat helper gives one check across API levels.
        return LocationManagerCompat.isLocationEnabled(manager);
    }
}
