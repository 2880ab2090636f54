/*
 * Tests call rules that read the default SharedPreferences: parsing the server's reply, validating
 * settings, rewriting dialled numbers, mapping state codes, and picking a host profile from the
 * Wi-Fi SSID. Each test writes its preferences through put before calling the code under test.
 */
package com.drabenia.iqall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.net.wifi.*;
import android.preference.PreferenceManager;

import com.drabenia.iqall.connection.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {
	Application app = RuntimeEnvironment.getApplication();
	SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(app);
	CallbackSettings cs = new CallbackSettings(app);

	/**
	 * Takes key, value pairs. commit writes synchronously, so cs sees the values at once.
	 */
	void put(String... kv) {
		SharedPreferences.Editor e = p.edit();
		for (int i = 0; i < kv.length; i += 2)
			e.putString(kv[i], kv[i + 1]);
		e.commit();
	}

	@Test
	public void callResponse() {
		// A "State=25" body gives code 25 and keeps the status passed in. A non-JSON body or a
		// null body gives code 0.
		CallResponse r = new CallResponse("{\"msg\": \"State=25\"}\n", "ok");
		assertEquals("ok 25", r.status + " " + r.code);
		r = new CallResponse("<html>busy</html>", "ok");
		assertEquals("Server internal error 0", r.status + " " + r.code);
		r = new CallResponse(null, "Request failed");
		assertEquals("Request failed 0", r.status + " " + r.code);
		// CallController's success listener turns this into the call's end message
		assertThrows(NumberFormatException.class, () -> new CallResponse("{\"msg\": \"State=x\"}\n", "ok"));
	}

	/**
	 * Resets the toast record so only this call's toast is read. null means validation passed.
	 */
	String check() {
		ShadowToast.reset();
		return cs.validate() ? null : ShadowToast.getTextOfLatestToast();
	}

	@Test
	public void validateToastsFirstProblemOnly() {
		// poll_period 0 and failure_timeout 9 start out invalid. Each following put fixes one
		// field, which shows the check order: callback, server, user, poll period ≥ 1, fail
		// timeout ≥ 10. Only one toast appears per call.
		put("poll_period", "0", "failure_timeout", "9");
		assertEquals("Callback number not specified", check());
		assertEquals(1, ShadowToast.shownToastCount());
		put("callback", "100");
		assertEquals("Server address not specified", check());
		put("ip_address", "127.0.0.1");
		assertEquals("User name not specified", check());
		put("user_name", "u");
		assertEquals("Poll period must be ≥ 1 second", check());
		put("poll_period", "1");
		assertEquals("Fail timeout must be ≥ 10 seconds", check());
		put("failure_timeout", "10");
		assertNull(check());
	}

	@Test
	public void numberRules() {
		// The leading 0 in "0912" can only come from prefix_3, and "9123" losing one digit from
		// remove_1. Spaces, brackets, dashes and "+" are dropped from the results.
		put("pattern_1", "9*", "remove_1", "1", "pattern_2", "912", "pattern_3", "9??", "prefix_3", "0");
		assertEquals("0912", cs.normalizeNumber("+9 (1)-2"));
		assertEquals("123", cs.normalizeNumber("9123"));
		assertEquals("5551234", cs.normalizeNumber("555-1234"));
	}

	@Test
	public void stateCodes() {
		// Code 1 is known and enabled, 30 is known but disabled, and 99 is unknown, so it gets the
		// generic message and is not enabled.
		assertEquals("Wrong user or password", cs.getErrorMessage(1));
		assertTrue(cs.isStateEnabled(1));
		assertFalse(cs.isStateEnabled(30));
		assertEquals("Undefined error code", cs.getErrorMessage(99));
		assertFalse(cs.isStateEnabled(99));
	}

	/**
	 * A null ssid leaves the shadow's default SSID. applyWifiSettings copies the chosen profile
	 * into the unsuffixed keys that are read back here.
	 */
	String profileFor(String ssid) {
		WifiInfo info = ShadowWifiInfo.newInstance();
		if (ssid != null)
			shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		NetworkHelper.applyWifiSettings(app);
		return p.getString("ip_address", "") + " " + p.getString("port_http", "") + " "
				+ p.getString("port_https", "") + " " + p.getBoolean("secure", true);
	}

	@Test
	public void wifiPicksProfile() {
		// Profile k has host "hk", ports "8k" and "44k", and only profile 1 is secure. For
		// example, "home" matches ssid_1, giving "h1 81 441 true". An unknown or absent SSID falls
		// back to default.
		put("ssid_1", "home", "ssid_2", "work");
		String[] s = { "default", "1", "2" };
		for (int k = 0; k < 3; k++) {
			put("ip_address_" + s[k], "h" + k, "port_http_" + s[k], "8" + k, "port_https_" + s[k], "44" + k);
			p.edit().putBoolean("secure_" + s[k], k == 1).commit();
		}
		assertEquals("h0 80 440 false", profileFor(null));
		assertEquals("h1 81 441 true", profileFor("home"));
		assertEquals("h2 82 442 false", profileFor("work"));
		assertEquals("h0 80 440 false", profileFor("cafe"));
	}
}
