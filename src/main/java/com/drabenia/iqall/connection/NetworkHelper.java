/*
 * Static helpers tied to the device's network and location state. requestLocationSettings() asks
 * Google Play services to check the location settings and, when a fix is possible, shows the
 * system dialog so the user can turn location on. applyWifiSettings() reads the current Wi-Fi
 * network name and copies one of three stored connection profiles (default, first SSID, second
 * SSID) into the active server address, HTTP and HTTPS port and secure-flag keys of the default
 * shared preferences. The active address key is the same one CallbackSettings.validate() checks,
 * so this should run before validation for the right profile to be checked.
 */
package com.drabenia.iqall.connection;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.drabenia.iqall.R;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class NetworkHelper {

    // asks the user to turn on location when GPS is off
    public static void requestLocationSettings(final Activity activity, Context context) {
        // The dialog is requested only on Android 8.0 (API 26) or later, with fine location
        // granted and the GPS provider off; otherwise the method does nothing.
        if(isOreoOrLater() && hasLocationPermission(context) && !isGpsEnabled(context)) {
            LocationRequest locationRequest = LocationRequest.create();
            locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
            // Intervals are in milliseconds: updates every 30 s, and no faster than every 5 s.
            locationRequest.setInterval(30000);
            locationRequest.setFastestInterval(5000);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder();
            builder.addLocationRequest(locationRequest);
            builder.setAlwaysShow(true);
            Task<LocationSettingsResponse> result =
                    LocationServices.getSettingsClient(activity).checkLocationSettings(builder.build());

            // The callback runs once the settings check ends. Calling getResult with this exception class
            // rethrows the failure so it can be handled below.
            result.addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                @Override
                public void onComplete(Task<LocationSettingsResponse> task) {
                    try {
                        // A successful check returns normally and nothing more happens.
                        task.getResult(ApiException.class);
                    } catch (ApiException exception) {
                        // Only a resolvable failure leads to the dialog; any other status code,
                        // such as settings that cannot be changed, is ignored without a message.
                        if(exception.getStatusCode() == LocationSettingsStatusCodes.RESOLUTION_REQUIRED) {
                            // The outcome of the dialog reaches the activity's onActivityResult
                            // with request code 100; send and cast failures are only logged.
                            try {
                                ((ResolvableApiException) exception).startResolutionForResult(activity, 100);
                            } catch (IntentSender.SendIntentException sendEx) {
                                Log.d("MyActivity", sendEx.getMessage());
                            } catch (ClassCastException ex2) {
                                Log.d("MyActivity", ex2.getMessage());
                            }
                        }
                    }
                }
            });
        }
    }

    public static boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }

    public static boolean hasLocationPermission(Context context) {
        // Coarse location alone is not enough to pass this check.
        return ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static boolean isGpsEnabled(Context context) {
        LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        // Returns whether the GPS provider specifically is on, not whether any location provider
        // is.
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

	public static void applyWifiSettings(Context context) {
        final SharedPreferences preferences =
            PreferenceManager.getDefaultSharedPreferences(context);
        Context appContext = context.getApplicationContext();
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        // getSSID() wraps names in double quotes when they decode as UTF-8; the quotes are
        // stripped so the name can be compared with the stored SSIDs.
        String currentSSID = wm.getConnectionInfo().getSSID();
        if (currentSSID.startsWith("\"") && currentSSID.endsWith("\"")){
            currentSSID = currentSSID.substring(1, currentSSID.length()-1);
        }

        final String ssid_1 =
            preferences.getString(context.getString(R.string.key_ssid_1), "");
        final String ssid_2 =
            preferences.getString(context.getString(R.string.key_ssid_2), "");

		final String ip_address_default =
            preferences.getString(context.getString(R.string.key_ip_address_default), "");
        final String ip_address_1 =
            preferences.getString(context.getString(R.string.key_ip_address_1), "");
        final String ip_address_2 =
            preferences.getString(context.getString(R.string.key_ip_address_2), "");

        // Unset profile values default to ports 80 and 443 and to a secure connection.
        final String port_http_default =
            preferences.getString(context.getString(R.string.key_port_http_default), "80");
        final String port_http_1 =
            preferences.getString(context.getString(R.string.key_port_http_1), "80");
        final String port_http_2 =
            preferences.getString(context.getString(R.string.key_port_http_2), "80");

        final String port_https_default =
            preferences.getString(context.getString(R.string.key_port_https_default), "443");
        final String port_https_1 =
            preferences.getString(context.getString(R.string.key_port_https_1), "443");
        final String port_https_2 =
            preferences.getString(context.getString(R.string.key_port_https_2), "443");

        final boolean secure_default =
            preferences.getBoolean(context.getString(R.string.key_secure_default), true);
        final boolean secure_1 =
            preferences.getBoolean(context.getString(R.string.key_secure_1), true);
        final boolean secure_2 =
            preferences.getBoolean(context.getString(R.string.key_secure_2), true);

		final SharedPreferences.Editor editor = preferences.edit();

		// An empty name or the platform's "<unknown ssid>" placeholder means no usable Wi-Fi, so
		// the default profile applies. Because an empty name is caught here, empty stored SSIDs
		// never match below.
		if("".equals(currentSSID) || "<unknown ssid>".equals(currentSSID)) {
			// no wireless connection use defaults
            editor.putString(context.getString(R.string.key_ip_address),
                    preferences.getString(context.getString(R.string.key_ip_address_default), ""));
            editor.putString(context.getString(R.string.key_port_http), port_http_default);
            editor.putString(context.getString(R.string.key_port_https), port_https_default);
            editor.putBoolean(context.getString(R.string.key_secure), secure_default);
        } else if (currentSSID.equals(ssid_1)) {
            // using ssid_1
            editor.putString(context.getString(R.string.key_ip_address), ip_address_1);
            editor.putString(context.getString(R.string.key_port_http), port_http_1);
            editor.putString(context.getString(R.string.key_port_https), port_https_1);
            editor.putBoolean(context.getString(R.string.key_secure), secure_1);
		} else if (currentSSID.equals(ssid_2)) {
			// using ssid_2
			editor.putString(context.getString(R.string.key_ip_address), ip_address_2);
            editor.putString(context.getString(R.string.key_port_http), port_http_2);
            editor.putString(context.getString(R.string.key_port_https), port_https_2);
            editor.putBoolean(context.getString(R.string.key_secure), secure_2);
		} else {
            // Connected to a network that matches neither stored SSID, so the default profile is
            // used.
            editor.putString(context.getString(R.string.key_ip_address), ip_address_default);
            editor.putString(context.getString(R.string.key_port_http), port_http_default);
            editor.putString(context.getString(R.string.key_port_https), port_https_default);
            editor.putBoolean(context.getString(R.string.key_secure), secure_default);
        }

        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so readers in this process see the new values straight away.
        editor.apply();
    }
}
