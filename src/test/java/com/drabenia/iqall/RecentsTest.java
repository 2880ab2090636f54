/*
 * Robolectric tests of the recent calls page. The first test puts three calls into the app's
 * recent calls provider and one contact into the stub contacts provider. It opens the recents tab
 * and checks row order, labels, date text and colour per call type. It then redials two rows
 * against the stub click-to-call server and clears the list from the context menu. The second test
 * drives RecentCallsAdapter on its own over a MatrixCursor and records every contact cursor the
 * adapter opens.
 */
package com.drabenia.iqall;

import static com.drabenia.iqall.CallFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.drabenia.stubs.ClickToCallServer;
import com.drabenia.stubs.ContactsStubProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/** Job 8: the recent calls page, its dates and colours, redial and clearing. */
@RunWith(RobolectricTestRunner.class)
public class RecentsTest {

	/**
	 * Writes one call row through the content resolver into the app's own provider. call_date is a
	 * "yyyy-MM-dd HH:mm:ss" string, the form every date in these tests is built in.
	 */
	private static void call(long contactId, String number, String type, String date) {
		ContentValues row = new ContentValues();
		row.put("contact_id", contactId);
		row.put("phone_number", number);
		row.put("call_type", type);
		row.put("call_date", date);
		app().getContentResolver().insert(DrabeniaContentProvider.recentCallsUri, row);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static int colour(View row) {
		return ((TextView) row.findViewById(R.id.contact_item_display_name)).getCurrentTextColor();
	}

	@Test
	public void listsNewestFirstRedialsAndDeletesAll() throws Exception {
		ClickToCallServer server = server();
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
		ContentValues alice = new ContentValues();
		alice.put("display_name", "Alice");
		long aliceId = Long.parseLong(app().getContentResolver()
				.insert(ContactsContract.Contacts.CONTENT_URI, alice).getLastPathSegment());

		// now is formatted to the second, so its characters from index 11 on are the "HH:mm:ss" a
		// same-day call shows. Yesterday's row is fixed at 23:30, so it stays on the previous
		// calendar day whatever the current time is.
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DATE, -1);
		String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Calendar.getInstance().getTime());
		// Rows go in oldest, newest, then middle, so the asserted order (today, yesterday, older)
		// comes from sorting on call_date, not from insertion order.
		call(-4, "Voice Mail", "Timed out", "2020-01-02 10:00:00");
		call(aliceId, "5551234", "Done", now);
		call(-1, "555", "Cancelled", new SimpleDateFormat("yyyy-MM-dd 23:30:00").format(yesterday.getTime()));

		MainActivity activity = start();
		activity.findViewById(R.id.tab_recents).performClick();
		ViewPager pager = activity.findViewById(R.id.pager);
		RecentsFragment recents = (RecentsFragment) ((FragmentListAdapter) pager.getAdapter()).getItem(1);
		ListView list = recents.getListView();
		// The test waits until the adapter holds all three rows before building any row view.
		waitFor(() -> list.getAdapter().getCount() == 3);

		// Row 0 has Alice's contact id: the name comes from the contact, the number goes into the
		// phone label, and a same-day call shows only its time.
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("Alice", text(row, R.id.contact_item_display_name));
		assertEquals("5551234", text(row, R.id.phone_label));
		assertEquals(now.substring(11), text(row, R.id.message_item_last_date));
		assertEquals(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_blue), colour(row));
		// Row 1 has no contact, so its number fills the name field and the phone label stays
		// empty. Across the three rows, Done is blue, Cancelled gray and Timed out red.
		row = list.getAdapter().getView(1, null, list);
		assertEquals("555", text(row, R.id.contact_item_display_name));
		assertEquals("", text(row, R.id.phone_label));
		assertEquals("yesterday", text(row, R.id.message_item_last_date));
		assertEquals(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_gray), colour(row));
		row = list.getAdapter().getView(2, null, list);
		assertEquals("2020-01-02", text(row, R.id.message_item_last_date));
		assertEquals(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_red), colour(row));

		// a voice-mail row redials voice mail, another row its number
		list.performItemClick(null, 2, 0);
		assertEquals("Call Voice Mail", shadowOf(dialog()).getTitle().toString());
		waitForMessage("Calling voice mail");
		idle(2000);
		waitFor(() -> !dialog().isShowing());
		// The voice-mail redial adds a fourth, newest row, so position 2 becomes the "555" call.
		// That is why the second click on the same position dials 555, as the title "Calling \n555
		// " shows.
		waitFor(() -> list.getAdapter().getCount() == 4);
		list.performItemClick(null, 2, 0);
		assertTrue(shadowOf(dialog()).getTitle().toString().startsWith("Calling \n555 "));
		waitForMessage("Calling your phone");
		server.stop();

		// Menu item 0 deletes every row after the positive button confirms. The 4 is the three
		// seeded rows plus the row the voice-mail redial added.
		recents.onContextItemSelected(new RoboMenuItem(0));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertEquals("Deleted 4 rows", ShadowToast.getTextOfLatestToast());
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	@Test
	public void contactRowsCloseTheirCursorAndForgetARemovedContact() {
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
		ContentValues alice = new ContentValues();
		alice.put("display_name", "Alice");
		long aliceId = Long.parseLong(app().getContentResolver()
				.insert(ContactsContract.Contacts.CONTENT_URI, alice).getLastPathSegment());
		MatrixCursor calls = new MatrixCursor(new String[] { "_id", "contact_id", "phone_number", "call_type", "call_date" });
		calls.addRow(new Object[] { 1, aliceId, "5551234", "Done", "2020-01-02 10:00:00" });
		// contact_id aliceId + 1 matches no contact, so this row takes the path where the contact
		// query finds nothing.
		calls.addRow(new Object[] { 2, aliceId + 1, "5559999", "Done", "2020-01-02 10:00:00" });
		List<Cursor> opened = new ArrayList<>();
		RecentCallsAdapter adapter = new RecentCallsAdapter(app(), calls) {
			@Override
			Cursor queryContact(Context context, long contactId) {
				opened.add(super.queryContact(context, contactId));
				return opened.get(opened.size() - 1);
			}
		};
		ListView list = new ListView(app());

		View row = adapter.getView(0, null, list);
		assertEquals("Alice", text(row, R.id.contact_item_display_name));
		// Handing the first row's view back as convertView checks that a recycled row loses
		// Alice's name when its contact is gone.
		row = adapter.getView(1, row, list);
		assertEquals("", text(row, R.id.contact_item_display_name));
		assertEquals("5559999", text(row, R.id.phone_label));
		// The adapter makes one contact query per row, two in all, and must close each cursor it
		// opens.
		assertEquals(2, opened.size());
		for (Cursor c : opened) {
			assertTrue(c.isClosed());
		}
	}
}
