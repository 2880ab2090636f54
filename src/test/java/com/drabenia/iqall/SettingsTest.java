/*
 * Opens SettingsActivity and inspects its PreferenceFragment. The tests check that each host
 * category shows only the port field its secure switch selects, and that summaries show the user
 * name but not the password. They also check that old unsuffixed keys are copied into the default
 * profile and that an invalid address brings up an error dialog.
 */
package com.drabenia.iqall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.preference.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	PreferenceFragment f;

	/**
	 * Builds a fresh activity on each call, so a second open runs the screen's start-up steps
	 * again.
	 */
	void open() {
		f = (PreferenceFragment) Robolectric.buildActivity(SettingsActivity.class).setup().get()
				.getFragmentManager().findFragmentById(android.R.id.content);
	}

	// which port field the host's category holds
	String port(String host) {
		PreferenceCategory c = (PreferenceCategory) f.findPreference("host_settings_" + host);
		return (c.findPreference("port_http_" + host) != null ? "http" : "")
				+ (c.findPreference("port_https_" + host) != null ? "https" : "");
	}

	@Test
	public void settingsScreen() {
		p.edit().putString("user_name", "bob").putString("password", "s3cret").commit();
		open();
		assertEquals("https", port("default"));
		((SwitchPreference) f.findPreference("secure_default")).setChecked(false);
		assertEquals("http", port("default"));
		// Switching the default host also writes the unsuffixed "secure" key, unlike host 1 in the
		// next test.
		assertFalse(p.getBoolean("secure", true));
		assertEquals("bob", f.findPreference("user_name").getSummary());
		assertNull(f.findPreference("password").getSummary());
		assertEquals("1.0", f.findPreference("app_version").getSummary());
	}

	@Test
	public void hostOneSwitchSwapsOnlyItsOwnField() {
		open();
		((SwitchPreference) f.findPreference("secure_1")).setChecked(false);
		assertEquals("http", port("1"));
		assertEquals("https", port("default"));
		assertFalse(p.contains("secure"));
	}

	@Test
	public void oldKeysMigratedOnlyIntoEmptyDefault() {
		// The old keys are copied into the empty _default keys on open. After ip_address changes,
		// a second open leaves ip_address_default as it was.
		p.edit().putString("ip_address", "127.0.0.1").putString("port_http", "8080")
				.putString("port_https", "8443").putBoolean("secure", false).commit();
		open();
		assertEquals("127.0.0.1 8080 8443 false", p.getString("ip_address_default", "") + " "
				+ p.getString("port_http_default", "") + " " + p.getString("port_https_default", "") + " "
				+ p.getBoolean("secure_default", true));
		assertEquals("http", port("default"));
		assertEquals("127.0.0.1", f.findPreference("ip_address_default").getSummary());
		p.edit().putString("ip_address", "127.0.0.2").commit();
		open();
		assertEquals("127.0.0.1", p.getString("ip_address_default", ""));
	}

	@Test
	public void onlyBadAddressShowsDialogAndPasswordStaysHidden() {
		open();
		((EditTextPreference) f.findPreference("ip_address_default")).setText("127.0.0.3");
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("127.0.0.3", f.findPreference("ip_address_default").getSummary());
		((EditTextPreference) f.findPreference("ip_address_default")).setText("pbx");
		assertEquals("Wrong data format.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		((EditTextPreference) f.findPreference("password")).setText("s3cret");
		assertNull(f.findPreference("password").getSummary());
	}
}
