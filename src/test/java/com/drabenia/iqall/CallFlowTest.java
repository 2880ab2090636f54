package com.drabenia.iqall;

import static com.drabenia.iqall.CallFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.drabenia.stubs.ClickToCallServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.List;

/** Calls from the keypad against the stand-in server: jobs 3 to 7 and 12, and the reply branches. */
@RunWith(RobolectricTestRunner.class)
public class CallFlowTest {

	/**
	 * Only keys 1 to 5 are mapped. dial() indexes this array by digit minus '1', so '3' gives
	 * index 2, keypad_button3.
	 */
	private static final int[] DIGITS = { R.id.keypad_button1, R.id.keypad_button2, R.id.keypad_button3,
			R.id.keypad_button4, R.id.keypad_button5 };

	private ClickToCallServer server;
	private MainActivity activity;

	@Before
	public void setUp() throws Exception {
		server = server();
		activity = start();
	}

	@After
	public void tearDown() {
		// This runs even when a test fails, so the server never outlives its test.
		server.stop();
	}

	private void dial(String digits) {
		for (char ch : digits.toCharArray()) {
			activity.findViewById(DIGITS[ch - '1']).performClick();
		}
	}

	private void press(int id) {
		activity.findViewById(id).performClick();
	}

	private String number() {
		return ((TextView) activity.findViewById(R.id.number_dialed)).getText().toString();
	}

	private List<String> calls() {
		return rows(DrabeniaContentProvider.recentCallsUri, "call_type");
	}

	@Test
	public void placesCallPollsToTheEndAndLogsIt() throws Exception {
		// An empty press with no earlier call only shows a toast; later in this test an empty
		// press puts the last number back.
		press(R.id.keypad_button_call);
		assertEquals("No number dialed", ShadowToast.getTextOfLatestToast());

		dial("345");
		press(R.id.keypad_button_call);
		// The dialled field is cleared as soon as the call starts.
		assertEquals("", number());
		// The queue is kept here so its identity can be compared after the polls.
		RequestQueue queue = CallController.getInstance(activity).requestQueue;
		// The dialog follows the server's states: "Calling your phone", then "Calling the number",
		// then it closes. Each idle(2000) moves the looper clock two seconds so the next poll can
		// run.
		waitForMessage("Calling your phone");
		idle(2000);
		waitForMessage("Calling the number");
		idle(2000);
		waitFor(() -> !dialog().isShowing());
		// the polls reuse the call's queue rather than start new dispatcher threads
		assertSame(queue, CallController.getInstance(activity).requestQueue);

		// One finished call leaves one recent_calls row typed Done with the dialled number, and
		// three system_logs rows, each ok.
		assertEquals(List.of("Done"), calls());
		assertEquals(List.of("345"), rows(DrabeniaContentProvider.recentCallsUri, "phone_number"));
		assertEquals(List.of("ok", "ok", "ok"), rows(DrabeniaContentProvider.systemLogsUri, "error_str"));

		// an empty press puts the last number back
		press(R.id.keypad_button_call);
		assertEquals("345", number());
	}

	@Test
	public void cancelsCallInProgress() throws Exception {
		dial("3");
		press(R.id.keypad_button_call);
		waitForMessage("Calling your phone");

		Button cancel = dialog().getButton(AlertDialog.BUTTON_NEGATIVE);
		// Pressing cancel first shows "Cancelling..." and disables the button. The server's reply
		// then brings "Cancelling" before the dialog closes.
		cancel.performClick();
		assertEquals("Cancelling...", message());
		assertFalse(cancel.isEnabled());
		waitForMessage("Cancelling");
		idle(2000);

		assertFalse(dialog().isShowing());
		assertEquals(List.of("Cancelled"), calls());
	}

	@Test
	public void togglesCallbackWithAFreshCallIdAndNoCallLog() throws Exception {
		// callInfo is private, so reflection reaches the controller's record. Setting callId to
		// "0" shows whether the toggle replaces it.
		java.lang.reflect.Field f = CallController.class.getDeclaredField("callInfo");
		f.setAccessible(true);
		RecordData info = (RecordData) f.get(CallController.getInstance(activity));
		info.callId = "0";

		dial("4");
		press(R.id.keypad_button_toggle);
		// The toggle clears the field as a call does, but writes no recent_calls row and logs a
		// single ok request.
		assertEquals("", number());
		waitFor(() -> !dialog().isShowing());

		assertNotEquals("0", info.callId);
		assertEquals(List.of(), calls());
		assertEquals(List.of("ok"), rows(DrabeniaContentProvider.systemLogsUri, "error_str"));
	}

	@Test
	public void callsVoiceMailWhenKeyOneIsHeld() throws Exception {
		// A long press on key one calls voice mail. Its row stores contact_id -4 and the phone
		// number text Voice Mail.
		activity.findViewById(R.id.keypad_button1).performLongClick();
		waitForMessage("Calling voice mail");
		idle(2000);
		waitFor(() -> !dialog().isShowing());

		assertEquals(List.of("-4"), rows(DrabeniaContentProvider.recentCallsUri, "contact_id"));
		assertEquals(List.of("Voice Mail"), rows(DrabeniaContentProvider.recentCallsUri, "phone_number"));
	}

	@Test
	public void missingSettingsAndServerErrorsEndTheCall() throws Exception {
		set(R.string.key_callback, "");
		// An empty callback number stops the call with a toast, before any dialog appears.
		dial("3");
		press(R.id.keypad_button_call);
		assertEquals("Callback number not specified", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());

		set(R.string.key_callback, "100");
		set(R.string.key_password, "wrong");
		// With a wrong password, the server's refusal shows in the dialog and the negative button
		// reads Close.
		dial("3");
		press(R.id.keypad_button_call);
		waitForMessage("Wrong user or password");
		assertEquals("Close", dialog().getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

		// a first request to a malformed address ends at once
		set(R.string.key_password, "pass");
		set(R.string.key_ip_address_default, "pbx");
		dial("3");
		press(R.id.keypad_button_call);
		// No wait is needed here; the message is read right after the press.
		assertEquals("Request failed", message());

		// server down
		set(R.string.key_ip_address_default, "127.0.0.1");
		// With the server stopped, the test waits only until the message leaves the Sending state,
		// and the dialog stays open.
		server.stop();
		dial("3");
		press(R.id.keypad_button_call);
		waitFor(() -> !message().startsWith("Sending"));
		assertTrue(dialog().isShowing());

		// Each failed call still writes a recent_calls row holding its message. The third row's
		// text comes from the connection error, so it is compared with the dialog's message. Only
		// two requests reach the system log: ok, then Request failed.
		List<String> calls = calls();
		assertEquals(List.of("Wrong user or password", "Request failed"), calls.subList(0, 2));
		assertEquals(message(), calls.get(2));
		assertEquals(List.of("ok", "Request failed"), rows(DrabeniaContentProvider.systemLogsUri, "error_str"));
	}

	@Test
	public void callTimesOutWhenNoFinalStateComes() throws Exception {
		set(R.string.key_poll_period, "60");
		set(R.string.key_failure_timeout, "10");
		// With polling set to 60 and the failure timeout to 10, ten seconds of looper time pass
		// before any poll, so the timeout fires first.
		dial("3");
		press(R.id.keypad_button_call);
		waitForMessage("Calling your phone");
		idle(10000);

		assertEquals("Timed out", message());
		assertEquals(List.of("Timed out"), calls());
	}

	@Test
	public void wifiProfileAndLocationGateComeBeforeDialling() throws Exception {
		set(R.string.key_ssid_1, "office");
		set(R.string.key_ssid_2, "home");
		set(R.string.key_ip_address_1, "127.0.0.1");
		set(R.string.key_port_http_1, server.httpPort());
		set(R.string.key_secure_1, false);
		set(R.string.key_ip_address_default, "pbx");
		// Both SSIDs are set, so the location gate applies. Profile 1 points at the server while
		// the default host is the malformed pbx, so reaching the server shows that profile 1 was
		// chosen for the connected SSID office. The activity is rebuilt after these settings.
		activity = start();
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setSSID("office");
		shadowOf((WifiManager) app().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(app()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);

		// First attempt: the location permission is denied, so the toast appears.
		dial("3");
		press(R.id.keypad_button_call);
		assertEquals("Please turn on GPS and give Location Permission", ShadowToast.getTextOfLatestToast());

		shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
		// Second attempt: the permission is granted but GPS is off, so the call is still blocked
		// and no dialog opens.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ShadowToast.reset();
		press(R.id.keypad_button_call);
		assertEquals("Please turn on GPS and give Location Permission", ShadowToast.getTextOfLatestToast());
		assertNull(dialog());

		// Third attempt: permission and GPS are both present, so the call goes through profile 1.
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		press(R.id.keypad_button_call);
		// the settings check found no Play services and showed its own dialog over the call's
		AlertDialog call = (AlertDialog) org.robolectric.shadows.ShadowDialog.getShownDialogs().get(0);
		// message(call) reads the call's own dialog, since the latest dialog is the settings one.
		waitFor(() -> "Calling your phone".equals(message(call)));
	}
}
