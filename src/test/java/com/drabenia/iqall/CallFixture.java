package com.drabenia.iqall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.drabenia.stubs.ClickToCallServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared steps of the tests that place calls: settings, the stand-in server and waiting for replies. */
class CallFixture {

	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** CallController is a process-wide singleton; each test starts with a fresh one. */
	static void resetController() throws Exception {
		java.lang.reflect.Field f = CallController.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Booleans are stored as booleans, and every other value as its string form; for example, a
	 * port number 8080 becomes "8080".
	 */
	static void set(int key, Object value) {
		android.content.SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app()).edit();
		if (value instanceof Boolean) {
			ed.putBoolean(app().getString(key), (Boolean) value);
		} else {
			ed.putString(app().getString(key), String.valueOf(value));
		}
		// commit writes at once, so the value is in place before the next step reads it.
		ed.commit();
	}

	/** Starts the stand-in server and points the default host at it over HTTP. */
	static ClickToCallServer server() throws Exception {
		resetController();
		ClickToCallServer server = new ClickToCallServer("user", "pass");
		// The HTTP port preference below is taken from httpPort() rather than fixed.
		server.start(0, 0);
		set(R.string.key_callback, "100");
		set(R.string.key_ip_address_default, "127.0.0.1");
		set(R.string.key_port_http_default, server.httpPort());
		set(R.string.key_secure_default, false);
		set(R.string.key_user_name, "user");
		set(R.string.key_password, "pass");
		return server;
	}

	static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Runs the main looper until the condition holds, as replies arrive from the server's threads. */
	static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// The loop runs at most 500 rounds of idle plus a 10 ms sleep, about five seconds, before
		// the assertion below decides.
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		// A condition that never held fails here with an assertion instead of returning quietly.
		assertTrue(condition.getAsBoolean());
	}

	static AlertDialog dialog() {
		// Returns null when no alert dialog has been shown in the test, which tests use to confirm
		// that a call never started.
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	static String message() {
		return message(dialog());
	}

	static String message(android.app.Dialog dialog) {
		return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
	}

	static void waitForMessage(String text) throws InterruptedException {
		waitFor(() -> text.equals(message()));
	}

	static List<String> rows(Uri uri, String column) {
		List<String> list = new ArrayList<>();
		// Sorting by _id returns rows in insertion order, and try-with-resources closes the
		// cursor.
		try (Cursor c = app().getContentResolver().query(uri, null, null, null, "_id")) {
			while (c.moveToNext()) {
				list.add(c.getString(c.getColumnIndex(column)));
			}
		}
		return list;
	}
}
