// Starts the app under Robolectric, its host here: MainActivity built and resumed with the stand-in
// contacts provider and click-to-call server. Run: mvn -q test -Dtest=AppLauncher
package com.drabenia.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.widget.TextView;

import com.drabenia.iqall.DrabeniaContentProvider;
import com.drabenia.iqall.MainActivity;
import com.drabenia.iqall.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

	@Test
	public void start() throws Exception {
		ClickToCallServer server = new ClickToCallServer("user", "pass");
		server.start(0, 0);

		Application app = RuntimeEnvironment.getApplication();
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
		ContentValues contact = new ContentValues();
		contact.put("display_name", "Alice");
		long id = Long.parseLong(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, contact)
				.getLastPathSegment());
		ContentValues phone = new ContentValues();
		phone.put("contact_id", id);
		phone.put("data1", "5551234");
		phone.put("data2", 2);
		app.getContentResolver().insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, phone);

		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(app).edit();
		ed.putString(app.getString(R.string.key_callback), "100");
		ed.putString(app.getString(R.string.key_ip_address_default), "127.0.0.1");
		ed.putString(app.getString(R.string.key_port_https_default), String.valueOf(server.httpsPort()));
		ed.putBoolean(app.getString(R.string.key_secure_default), true);
		ed.putString(app.getString(R.string.key_user_name), "user");
		ed.putString(app.getString(R.string.key_password), "pass");
		ed.commit();
		shadowOf(app).grantPermissions(android.Manifest.permission.READ_CONTACTS,
				android.Manifest.permission.ACCESS_FINE_LOCATION);

		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println("Started " + activity.getTitle());

		for (int key : new int[] { R.id.keypad_button5, R.id.keypad_button5, R.id.keypad_button5,
				R.id.keypad_button1, R.id.keypad_button2, R.id.keypad_button3, R.id.keypad_button4 }) {
			activity.findViewById(key).performClick();
		}
		System.out.println("Dialled " + ((TextView) activity.findViewById(R.id.number_dialed)).getText());
		activity.findViewById(R.id.keypad_button_call).performClick();

		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		TextView message = dialog.findViewById(android.R.id.message);
		String shown = "";
		for (int i = 0; i < 200 && dialog.isShowing(); i++) {
			if (!shown.equals(message.getText().toString())) {
				shown = message.getText().toString();
				System.out.println("Dialog: " + shown);
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(20);
		}
		System.out.println("Dialog closed: " + !dialog.isShowing());
		android.database.Cursor calls = app.getContentResolver().query(DrabeniaContentProvider.recentCallsUri, null, null,
				null, "call_date DESC");
		while (calls.moveToNext()) {
			System.out.println("Recent call: " + calls.getString(calls.getColumnIndex("phone_number")) + " "
					+ calls.getString(calls.getColumnIndex("call_type")));
		}
		server.stop();
	}
}
