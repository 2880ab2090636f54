/*
 * Runs a click-to-call session against an HTTP(S) endpoint built from shared preferences, with a
 * progress dialog shown while it runs. makeCall, callVoiceMail and toggleCallback each start a
 * session only while callState is 0. Each one sets state 1, shows the dialog, sends one request
 * and arms a failure timeout. Every reply, success or error, goes through onServerResponse, which
 * either ends the session or updates the dialog and schedules a poll request. The Cancel button
 * sends a cancel request and moves to state 2. endCall is the only place that returns state to 0;
 * it also clears timers and queued requests and writes the call log.
 */
package com.drabenia.iqall;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import com.drabenia.iqall.connection.CallbackSettings;
import com.drabenia.iqall.connection.RequestSetup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class CallController {

	/**
	 * Replaced on every getInstance call, so string resources, dialogs and content resolver access
	 * use the most recently passed context.
	 */
	private static Context appContext;
	private static CallController instance = null;

	/**
	 * Created lazily by the first sendRequest and shared by all later requests. endCall and the
	 * Cancel button cancel everything it holds.
	 */
	protected RequestQueue requestQueue;

	private AlertDialog.Builder dialogBuilder;
	private AlertDialog dialog;

	/**
	 * callId is sent as the callid, phoneNumber and contactId go to the call log, and saveToLog
	 * decides whether saveCallLog writes anything.
	 */
	private RecordData callInfo;
	private String installId;
	/**
	 * 0 means no session and 1 means a request flow is running. 2 is set when Cancel is pressed
	 * mid-session. Each posted task checks this value before acting.
	 */
	private int callState = 0;
	private Handler handler;
	private SharedPreferences prefs;
	private CallbackSettings statusHelper;

	private Runnable pollTask;
	private Runnable timeoutTask;
	private Runnable cancelTask;

	/**
	 * Must run after getInstance has stored appContext, since the preferences and the helper are
	 * built from it.
	 */
	private CallController() {
		prefs = PreferenceManager.getDefaultSharedPreferences(appContext);
		statusHelper = new CallbackSettings(appContext);

		installId = prefs.getString(appContext.getString(R.string.key_iqall_app_id), "dummy");

		// The "dummy" default marks a first run. A random id such as "iQall: 417" (number 1..1000)
		// is created and committed, so later runs reuse the stored one.
		if (installId.equals("dummy")) {

			installId = "iQall: " + (new Random().nextInt(1000) + 1);

			SharedPreferences.Editor ed = prefs.edit();
			ed.putString(appContext.getString(R.string.key_iqall_app_id), installId);
			ed.commit();
		}

		int num = (new Random()).nextInt(1000) + 1;

		callInfo = new RecordData();
		callInfo.phoneNumber = "unknown";
		callInfo.callId = String.valueOf(num);

		handler = new Handler();

		// Sends a poll request (cmd 2), but only while the session is still in state 1. It is
		// posted by onServerResponse after each non-final reply.
		pollTask = new Runnable() {
			
			@Override
			public void run() {
				if (1 == callState)
					sendRequest(2, "", true);
			}
		};

		// Ends the session with a visible "Timed out" unless a progress reply reposts it first or
		// endCall removes it. It does nothing in state 2, where cancelTask takes over.
		timeoutTask = new Runnable() {

			@Override
			public void run() {

				if (1 == callState) {
					Log.e("TAG", "in timeout runnable");
					endCall("Timed out", true);
				}
			}
		};

		// Ends the session silently as "Cancelled" if the cancel reply has not ended it within two
		// seconds.
		cancelTask = new Runnable() {

			@Override
			public void run() {
				if (2 == callState)
					endCall("Cancelled", false);
			}
		};

	}

	public static CallController getInstance(Context context) {

		appContext = context;

		if (null == instance) {
			instance = new CallController();
		}

		return instance;
	}

	/**
	 * Returns silently if settings do not validate or a session is active. The call log records
	 * voice mail with contactId -4, and cmd 4 goes out with an empty dest.
	 */
	public void callVoiceMail() {

		if (!statusHelper.validate() || 0 != callState) {
			return;
		}

		int num = (new Random()).nextInt(1000) + 1;

		callInfo.phoneNumber = "Voice Mail";
		callInfo.contactId = -4L;
		callInfo.callId = String.valueOf(num);
		callInfo.saveToLog = true;

		callState = 1;

		showCallDialog("Call Voice Mail", "Sending query...");

		sendRequest(4, "", true);

		// The preference holds seconds as text. The default "30" posts the timeout 30000 ms later,
		// and a non-numeric value throws NumberFormatException here.
		int failTimeout = Integer.parseInt(prefs.getString(appContext.getString(R.string.key_failure_timeout), "30"));
		handler.postDelayed(timeoutTask, failTimeout * 1000);
	}

	/**
	 * Overwrites the dialog field each time; endCall and onServerResponse always act on the dialog
	 * shown last.
	 */
	void showCallDialog(String title, String msg) {

		dialogBuilder = new AlertDialog.Builder(appContext);
		dialogBuilder.setMessage(msg);
		dialogBuilder.setTitle(title);
		dialogBuilder.setIcon(R.drawable.logo_gray);
		dialogBuilder.setNegativeButton("Cancel", null);

		dialog = dialogBuilder.create();

		// The listener is set after show because the button exists only then. Setting it on the
		// button replaces the default dismiss, so the dialog stays open while cancelling.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			@Override
			public void onShow(final DialogInterface shownDialog) {

				Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
				b.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {

						// During a session the button starts cancelling. After endCall has left
						// the dialog open with "Close", the same button dismisses it.
						if (0 != callState) {

							callState = 2;

							// Matches every request in the queue.
							requestQueue.cancelAll(new RequestQueue.RequestFilter() {
								@Override
								public boolean apply(Request<?> request) {
									return true;
								}
							});

							// Sent after cancelAll so the cancel itself is not dropped. logSuccess=false
							// keeps a successful reply out of the request log.
							sendRequest(1, "", false);

							dialog.setMessage("Cancelling...");
							Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
							b.setText("");
							b.setEnabled(false);

							// The reply to cmd 1 still passes through onServerResponse and may end
							// the session before this fires.
							handler.postDelayed(cancelTask, 2 * 1000);
						} else {
							shownDialog.cancel();
						}
					}
				});
			}
		});

		dialog.show();
	}

	/**
	 * msg is both the text shown when showMsg is true and the call_type stored by saveCallLog.
	 */
	void endCall(String msg, boolean showMsg) {

		Log.e("FINISH", msg);

		callState = 0;

		// cancelTask is not removed here; it stays posted and acts only if the state is 2 when it
		// runs.
		handler.removeCallbacks(pollTask);
		handler.removeCallbacks(timeoutTask);

		// Volley does not deliver replies for cancelled requests, so no late reply reaches
		// onServerResponse.
		requestQueue.cancelAll(new RequestQueue.RequestFilter() {
			@Override
			public boolean apply(Request<?> request) {
				return true;
			}
		});

		if (showMsg) {
			dialog.setMessage(msg);
			Button b = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
			b.setText("Close");
		} else {
			dialog.cancel();
		}

		// Writes nothing for calls with saveToLog cleared, such as callback toggling.
		saveCallLog(msg);
	}

	/**
	 * Looks the number up through the PhoneLookup filter URI and returns the first match's id and
	 * display name. No match, a null cursor or any other exception all yield null, and makeCall
	 * then keeps the values it was given.
	 */
	public ContactInfo findContact(Context context, String phoneNumber) {

		try {
			String[] PROJECTION = new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME };

			Uri contactUri = Uri
					.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
			Cursor cursor = context.getContentResolver().query(contactUri, PROJECTION, null, null, null);

			if (cursor.moveToFirst()) {

				ContactInfo c = new ContactInfo();
				c.contactId = cursor.getLong(cursor.getColumnIndex(ContactsContract.Contacts._ID));
				c.displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));

				cursor.close();
				return c;
			}
			cursor.close();
		} catch (Exception e) {

		}

		return null;
	}

	/**
	 * For an "ok" status, codes below 20 end the session with the helper's message, and 30, 32, 34
	 * and 35 end it as "Done". Any other code updates the dialog and schedules a poll. Any
	 * non-"ok" status ends the session and shows that status text.
	 */
	void onServerResponse(CallResponse res) {

		if (res.status.equals("ok")) {

			// A reply arriving after the session ended is ignored.
			if (0 == callState) {
				return;
			}

			if (res.code < 20) {

				endCall(statusHelper.getErrorMessage(res.code), statusHelper.isStateEnabled(res.code));

			} else {

				int pollPeriod;
				int failTimeout = Integer.parseInt(prefs.getString(appContext.getString(R.string.key_failure_timeout),
						"30"));

				// Each progress reply restarts the failure countdown, so the timeout measures
				// silence since the last reply. With 30 s and replies every 2 s, the session never
				// times out.
				handler.removeCallbacks(timeoutTask);
				handler.postDelayed(timeoutTask, failTimeout * 1000);

				if (30 == res.code || 35 == res.code || 32 == res.code) {

					endCall("Done", statusHelper.isStateEnabled(res.code));

				} else if (34 == res.code) {

					endCall("Done", statusHelper.isStateEnabled(res.code));

					// toggleCallback does not draw its own callId, so the next toggle sends this
					// one.
					int num = (new Random()).nextInt(1000) + 1;
					callInfo.callId = String.valueOf(num);

				} else if (null == dialog) {

					endCall("Invalid code received", false);

				} else {

					// For code 31, the dialog shows that code's helper text and a cmd 2 poll is
					// posted after the poll period (default "2", so 2000 ms).
					dialog.setMessage(statusHelper.getErrorMessage(res.code));

					pollPeriod = Integer
							.parseInt(prefs.getString(appContext.getString(R.string.key_poll_period), "2"));

					handler.removeCallbacks(pollTask);
					handler.postDelayed(pollTask, pollPeriod * 1000);
				}
			}
		} else {

			// Network errors, invalid URLs, unparseable replies and "Server internal error" all
			// arrive here and are shown to the user.
			endCall(res.status, true);
		}
	}

	/**
	 * An empty argument falls back to the stored callback number. saveToLog=false keeps toggles out
	 * of the call log.
	 */
	void toggleCallback(String callback) {

		if (!statusHelper.validate() || 0 != callState) {
			return;
		}

		if (callback.length() <= 0) {
			callback = prefs.getString(appContext.getString(R.string.key_callback), "");
		}

		callInfo.saveToLog = false;

		callState = 1;

		showCallDialog("Call toggling", "Sending query...");

		// cmd 3 sends the normalized callback number as dest and keeps the current callId.
		sendRequest(3, statusHelper.normalizeNumber(callback), true);

		int failTimeout = Integer.parseInt(prefs.getString(appContext.getString(R.string.key_failure_timeout), "30"));
		handler.postDelayed(timeoutTask, failTimeout * 1000);
	}

	public void makeCall(String _phone, String _name, String _lookup, long _contactId) {

		// This check runs before the session guard, so an empty number gets a toast even while a
		// call is active.
		if (0 == _phone.length()) {
			Toast.makeText(appContext, "Call number is empty", Toast.LENGTH_SHORT).show();
			return;
		}

		if (!statusHelper.validate() || 0 != callState) {
			return;
		}

		Log.e("MAKE", "phone: " + _phone);
		ContactInfo c = findContact(appContext, _phone);

		// A device match overrides the passed name and contact id; the lookup key is always kept
		// as passed.
		if (null != c) {
			_name = c.displayName;
			_contactId = c.contactId;
		}

		// For name X, number N and stored callback C, the title is "Calling X", a line break, then
		// normalized N, a space, ⇋, a space and C.
		String title = "Calling " + _name + "\n";
		title += statusHelper.normalizeNumber(_phone) + " " + '\u21CB' + " ";
		title += prefs.getString(appContext.getString(R.string.key_callback), "");

		int num = (new Random()).nextInt(1000) + 1;

		callInfo.name = _name;
		callInfo.phoneNumber = _phone;
		callInfo.lookupKey = _lookup;
		callInfo.contactId = _contactId;
		callInfo.callId = String.valueOf(num);
		callInfo.saveToLog = true;

		callState = 1;

		showCallDialog(title, "Sending query...");

		// The server gets the normalized number, while the call log stores the raw _phone.
		sendRequest(0, statusHelper.normalizeNumber(_phone), true);

		int failTimeout = Integer.parseInt(prefs.getString(appContext.getString(R.string.key_failure_timeout), "30"));
		handler.postDelayed(timeoutTask, failTimeout * 1000);
	}

	/**
	 * Inserts one row into the recent-calls provider with callType as call_type; insert failures
	 * are ignored.
	 */
	void saveCallLog(String callType) {

		if (!callInfo.saveToLog) {
			return;
		}

		ContentValues values = new ContentValues();
		values.put("phone_number", callInfo.phoneNumber); // String
		values.put("call_type", callType);
		values.put("contact_id", callInfo.contactId);

		Date date = new Date();
		values.put("call_date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date));

		try {
			appContext.getContentResolver().insert(DrabeniaContentProvider.recentCallsUri, values);
		} catch (Exception ex) {
		}

		return;
	}

	private class ContactInfo {

		long contactId;
		String displayName;
	}

	void saveRequestLog(String logStr, String errorStr) {

		// keep only the newest entries of the system log
		try {
			// Keeps the 34 rows with the largest _id, so the table holds at most 35 rows after the
			// insert below.
			appContext.getContentResolver().delete(
					DrabeniaContentProvider.systemLogsUri,
					"_id NOT IN (SELECT _id FROM system_logs ORDER BY _id DESC LIMIT ?)", new String[] { "34" });
		} catch (Exception ex) {
		}

		ContentValues values = new ContentValues();
		values.put("log_str", logStr); // String
		values.put("error_str", errorStr);

		Date date = new Date();
		values.put("log_date", (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")).format(date));

		try {
			appContext.getContentResolver().insert(DrabeniaContentProvider.systemLogsUri, values);
		} catch (Exception ex) {
		}

		return;
	}

	/**
	 * Builds and queues one POST to /clicktocall.cgi. cmd is 0 from makeCall, 1 from Cancel, 2
	 * from pollTask, 3 from toggleCallback and 4 from callVoiceMail. dest is the target number or
	 * empty.
	 */
	void sendRequest(int cmd, final String dest, final boolean logSuccess) {

		int portNum = Integer.parseInt(prefs.getString(appContext.getString(R.string.key_port_http), "80"));
		int portNumS = Integer.parseInt(prefs.getString(appContext.getString(R.string.key_port_https), "443"));

		boolean isSecure = prefs.getBoolean(appContext.getString(R.string.key_secure), true);

		String fullURL = isSecure ? "https://" : "http://";

		fullURL += prefs.getString(appContext.getString(R.string.key_ip_address), "");
		fullURL += isSecure ? (":" + portNumS) : (":" + portNum);
		fullURL += "/clicktocall.cgi";

		final String requestUrl = fullURL;

		Map<String, String> params = new HashMap<String, String>();

		params.put("cmd", String.valueOf(cmd));
		params.put("user", prefs.getString(appContext.getString(R.string.key_user_name), ""));
		params.put("pass", prefs.getString(appContext.getString(R.string.key_password), ""));
		params.put("id", installId);
		params.put("callid", callInfo.callId);
		params.put("caller", prefs.getString(appContext.getString(R.string.key_callback), ""));
		params.put("dest", dest);

		final Map<String, String> headers = new HashMap<String, String>();
		headers.put("Content-type", "application/text");

		Log.e("BEGU", "fullURL: " + fullURL + ", pr: " + portNum + ", ps: " + portNumS + ", dest: " + dest + ", cmd: " + cmd
				+ ", logSuccess: " + logSuccess);

		RequestSetup.prepare();

		// One queue serves every request. It is made before the URL check, since endCall cancels
		// what it holds.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(appContext);
		}

		// An invalid URL is reported as status "Request failed", which ends the session like a
		// network error.
		if (!Patterns.WEB_URL.matcher(fullURL).matches()) {

			onServerResponse(new CallResponse("", "Request failed"));
			return;
		}

		Response.Listener<String> succeededListener;
		Response.ErrorListener failedListener;
		StringRequest urlRequest;

		succeededListener = new Response.Listener<String>() {
			@Override
			public void onResponse(String ResponseString) {
				try {
					Log.i("SUCCESS", ResponseString);

					if (logSuccess) {
						saveRequestLog(requestUrl, "ok");
					}

					onServerResponse(new CallResponse(ResponseString, "ok"));

				} catch (Exception e) {
					// A reply that CallResponse cannot parse, such as a non-numeric state, becomes
					// a failure whose status is the exception message.
					onServerResponse(new CallResponse(null, e.getMessage()));
				}
			}
		};

		failedListener = new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {

				String errstr = "Request failed";

				try {

					// Failures are always logged, even when logSuccess is false, and always with
					// the generic text because the message is chosen after this call.
					saveRequestLog(requestUrl, errstr);

					// Messages of five characters or fewer keep "Request failed". A null message
					// throws, is caught and also keeps it.
					if (error.getMessage().length() > 5) {
						errstr = error.getMessage();
					}

				} catch (Exception ex) {
				}

				onServerResponse(new CallResponse("", errstr));
			}
		};

		if (logSuccess) {

			urlRequest = new StringRequest(Request.Method.POST, fullURL, succeededListener, failedListener) {

				@Override
				protected Map<String, String> getParams() {
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					return headers;
				}

			};

		} else {

			urlRequest = new StringRequest(Request.Method.POST, fullURL, succeededListener, failedListener) {

				@Override
				protected Map<String, String> getParams() {
					return params;
				}

				@Override
				public Map<String, String> getHeaders() {
					return headers;
				}

			};
		}

		requestQueue.add(urlRequest);
	}
}
