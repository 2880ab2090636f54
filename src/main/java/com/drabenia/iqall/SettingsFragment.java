/*
 * Preference screen for three server hosts: default, 1 and 2. onCreate copies legacy single-host
 * values into the default-host keys, inflates the preference XML and shows stored text values as
 * summaries. For each host it then keeps only the HTTPS or the HTTP port entry, depending on that
 * host's secure flag. While the fragment is started, a shared-preference listener checks host
 * addresses and swaps the visible port entry when a secure flag flips. The listener also copies
 * default-host port and secure values back to the legacy keys and refreshes the changed entry's
 * summary.
 */
package com.drabenia.iqall;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.util.Patterns;

import java.util.Map;

public class SettingsFragment extends PreferenceFragment {
    private SharedPreferences preferences;
    private PreferenceCategory defaultHostCategory, host1Category, host2Category;
    /**
     * The references are kept so a removed port entry can be added back later, since once removed
     * it can no longer be found through findPreference.
     */
    private Preference httpPortDefault, httpsPortDefault, httpPort1, httpsPort1, httpPort2, httpsPort2;
    /**
     * Used by both the migration and the listener; each listener call takes a fresh editor and
     * applies it once at the end.
     */
    private SharedPreferences.Editor editor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());

        final String oldIp = preferences.getString(getString(R.string.key_ip_address), "");
        final String newIp = preferences.getString(getString(R.string.key_ip_address_default), "");

        // migrate the single-host settings to the default host settings
        if (!oldIp.equals("") && newIp.equals("")) {
            editor = preferences.edit();
            editor.putString(getString(R.string.key_ip_address_default), oldIp);
            editor.putString(getString(R.string.key_port_http_default), preferences.getString(getActivity().getString(R.string.key_port_http), "80"));
            editor.putString(getString(R.string.key_port_https_default), preferences.getString(getActivity().getString(R.string.key_port_https), "443"));
            editor.putBoolean(getString(R.string.key_secure_default), preferences.getBoolean(getActivity().getString(R.string.key_secure), true));
            // commit writes synchronously, so the migrated values are in place before the
            // preference XML below is inflated and reads them.
            editor.commit();
        }

        addPreferencesFromResource(R.xml.pref_general);

        // Go through all existing preferences and set the summary from the preference values
        Map<String, ?> shared_prefs = preferences.getAll();
        // Only keys with a stored value are visited. Keys absent from the XML give null from
        // findPreference and fail the instanceof check. The password entry is skipped so its text
        // is never shown as a summary.
        for (Map.Entry<String, ?> entry : shared_prefs.entrySet()) {
            Preference pref = findPreference(entry.getKey());
            if (pref instanceof EditTextPreference) {
                EditTextPreference editText = (EditTextPreference) pref;
                if (!getString(R.string.key_password).equals(entry.getKey())) {
                    pref.setSummary(editText.getText());
                }
            }
        }

        defaultHostCategory = (PreferenceCategory) findPreference(getString(R.string.key_host_settings_default));
        httpPortDefault = findPreference(getString(R.string.key_port_http_default));
        httpsPortDefault = findPreference(getString(R.string.key_port_https_default));

        host1Category = (PreferenceCategory) findPreference(getString(R.string.key_host_settings_1));
        httpPort1 = findPreference(getString(R.string.key_port_http_1));
        httpsPort1 = findPreference(getString(R.string.key_port_https_1));

        host2Category = (PreferenceCategory) findPreference(getString(R.string.key_host_settings_2));
        httpPort2 = findPreference(getString(R.string.key_port_http_2));
        httpsPort2 = findPreference(getString(R.string.key_port_https_2));

        // An unset flag counts as secure, so by default the HTTP port entry is removed and the
        // HTTPS one stays.
        boolean defaultCheck = preferences.getBoolean(getString(R.string.key_secure_default), true);
        boolean check1 = preferences.getBoolean(getString(R.string.key_secure_1), true);
        boolean check2 = preferences.getBoolean(getString(R.string.key_secure_2), true);

        if (defaultCheck) {
            defaultHostCategory.removePreference(httpPortDefault);
        } else {
            defaultHostCategory.removePreference(httpsPortDefault);
        }

        if (check1) {
            host1Category.removePreference(httpPort1);
        } else {
            host1Category.removePreference(httpsPort1);
        }

        if (check2) {
            host2Category.removePreference(httpPort2);
        } else {
            host2Category.removePreference(httpsPort2);
        }

        // If the app's own package cannot be looked up, the version summary stays as the XML
        // defines it.
        try {
            PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
            String version = pInfo.versionName;
            Preference appVersion = findPreference(getString(R.string.key_app_version));
            appVersion.setSummary(version);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The listener is registered only between onStart and onStop, so getActivity() inside it
        // runs while the fragment is attached.
        preferences.registerOnSharedPreferenceChangeListener(preferenceListener);
    }


    @Override
    public void onStop() {
        super.onStop();
        preferences.unregisterOnSharedPreferenceChangeListener(preferenceListener);
    }

    /**
     * Held in a field because SharedPreferences keeps its listeners only weakly, and an anonymous
     * instance with no other reference could be collected and stop firing.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            editor = preferences.edit();

            // An empty address, or one that fails Patterns.WEB_URL, only brings up an alert:
            // nothing is queued for the key and the stored value stays as it is. A valid address
            // is queued back unchanged.
            if (key.equals(getString(R.string.key_ip_address_default))) {
                String value = preferences.getString(getActivity().getString(R.string.key_ip_address_default), "");
                if (value.isEmpty() || !Patterns.WEB_URL.matcher(value).matches()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Invalid Input");
                    builder.setMessage("Wrong data format.");

                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                } else {
                    editor.putString(getString(R.string.key_ip_address_default), value);
                }
            }

            if (key.equals(getString(R.string.key_ip_address_1))) {
                String value = preferences.getString(getActivity().getString(R.string.key_ip_address_1), "");
                if (value.isEmpty() || !Patterns.WEB_URL.matcher(value).matches()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Invalid Input");
                    builder.setMessage("Wrong data format.");

                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                } else {
                    editor.putString(getString(R.string.key_ip_address_1), value);
                }
            }

            if (key.equals(getString(R.string.key_ip_address_2))) {
                String value = preferences.getString(getActivity().getString(R.string.key_ip_address_2), "");
                if (value.isEmpty() || !Patterns.WEB_URL.matcher(value).matches()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Invalid Input");
                    builder.setMessage("Wrong data format.");

                    builder.setPositiveButton(android.R.string.ok, null);
                    builder.show();
                } else {
                    editor.putString(getString(R.string.key_ip_address_2), value);
                }
            }

            // Default-host ports are mirrored into the legacy single-host keys, falling back to 80
            // and 443 when unset.
            if(key.equals(getString(R.string.key_port_http_default))) {
                String value = preferences.getString(getActivity().getString(R.string.key_port_http_default), "80");
                editor.putString(getString(R.string.key_port_http), value);
            }
            if(key.equals(getString(R.string.key_port_https_default))) {
                String value = preferences.getString(getActivity().getString(R.string.key_port_https_default), "443");
                editor.putString(getString(R.string.key_port_https), value);
            }

            // The default secure flag is mirrored to the legacy key too. Then the port entry that
            // no longer applies is removed and the one that now applies is added.
            if(key.equals(getString(R.string.key_secure_default))) {
                editor.putBoolean(getString(R.string.key_secure), preferences.getBoolean(getActivity().getString(R.string.key_secure_default), true));
                if (preferences.getBoolean(getString(R.string.key_secure_default), true)) {
                    defaultHostCategory.removePreference(httpPortDefault);
                    defaultHostCategory.addPreference(httpsPortDefault);
                } else {
                    defaultHostCategory.removePreference(httpsPortDefault);
                    defaultHostCategory.addPreference(httpPortDefault);
                }
            }

            // Hosts 1 and 2 only swap the visible port entry; their secure flags are not mirrored
            // anywhere.
            if (key.equals(getString(R.string.key_secure_1))) {
                if (preferences.getBoolean(getString(R.string.key_secure_1), true)) {
                    host1Category.removePreference(httpPort1);
                    host1Category.addPreference(httpsPort1);
                } else {
                    host1Category.removePreference(httpsPort1);
                    host1Category.addPreference(httpPort1);
                }
            }

            if (key.equals(getString(R.string.key_secure_2))) {
                if (preferences.getBoolean(getString(R.string.key_secure_2), true)) {
                    host2Category.removePreference(httpPort2);
                    host2Category.addPreference(httpsPort2);
                } else {
                    host2Category.removePreference(httpsPort2);
                    host2Category.addPreference(httpPort2);
                }
            }

            // All writes queued above are applied together, asynchronously.
            editor.apply();

            // Only the changed key's summary is refreshed, with the same password exclusion as in
            // onCreate.
            Preference pref = findPreference(key);

            if (pref instanceof EditTextPreference) {
                EditTextPreference editText = (EditTextPreference) pref;
                if (!getString(R.string.key_password).equals(key)) {
                    pref.setSummary(editText.getText());
                }
            }
        }
    };
}
