/*
 * Shows the phone numbers stored for one contact in a list built in code, and places a call to the
 * number that is tapped. The contact id comes in as an intent extra. The phone rows for that id
 * are queried from the contacts provider and passed to ContactDetailsAdapter. The click handler
 * asks that same adapter for the value at the tapped position. Before dialling, the handler may
 * run a location check, then applies the Wi-Fi settings and passes the number and contact id to
 * the CallController singleton.
 */
package com.drabenia.iqall;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.drabenia.iqall.connection.NetworkHelper;

/**
 * The phone numbers of the contact that CallListFragment passes; a tap on one dials it.
 */
public class ContactDetailsActivity extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A missing extra yields -1, and the query below still runs with that id.
		final long contactId = getIntent().getLongExtra(getString(R.string.key_selected_contact), -1);

		// These three columns are what the adapter receives, in this order.
		String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER,
				ContactsContract.CommonDataKinds.Phone.TYPE, ContactsContract.CommonDataKinds.Phone.LABEL };
		// The id is bound to the ? placeholder rather than joined into the SQL text.
		final ContactDetailsAdapter adapter = new ContactDetailsAdapter(this,
				getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection,
						ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
						new String[] { String.valueOf(contactId) }, null));

		ListView list = new ListView(this);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The same location gate as the keypad.
				SharedPreferences sharedPreferences = PreferenceManager
						.getDefaultSharedPreferences(ContactDetailsActivity.this);
				String primarySsid = sharedPreferences.getString(getString(R.string.key_ssid_1), "");
				String secondarySsid = sharedPreferences.getString(getString(R.string.key_ssid_2), "");
				// The gate applies only when both SSID preferences are set; if either is empty,
				// the tap goes straight to the Wi-Fi step.
				if (!"".equals(primarySsid) && !"".equals(secondarySsid)) {
					// This request is made every time the gate runs, whether or not the check
					// below then stops the call.
					NetworkHelper.requestLocationSettings(ContactDetailsActivity.this, ContactDetailsActivity.this);
					// When isOreoOrLater is false, permission and GPS are not examined and
					// dialling goes on.
					if (NetworkHelper.isOreoOrLater() && (!NetworkHelper.hasLocationPermission(ContactDetailsActivity.this)
							|| !NetworkHelper.isGpsEnabled(ContactDetailsActivity.this))) {
						Toast.makeText(ContactDetailsActivity.this, "Please turn on GPS and give Location Permission",
								Toast.LENGTH_SHORT).show();
						// Returning here leaves the Wi-Fi settings unapplied and places no call.
						return;
					}
				}
				NetworkHelper.applyWifiSettings(ContactDetailsActivity.this);

				// With no callback number set, this call ends in the toast "Callback number not
				// specified", as ContactsTest shows.
				CallController.getInstance(ContactDetailsActivity.this).makeCall(adapter.getValue(position), "", "",
						contactId);
			}
		});
		setContentView(list);
	}
}
