/*
 * Robolectric tests of the contact pages, search, the details screen and the list adapter, run
 * against ContactsStubProvider registered under the contacts authority. setUp inserts five
 * contacts. Anna is starred with two numbers, Eve is starred with none, and one contact has an
 * empty name. The page helper switches tabs, finds the fragment by its pager tag and idles the
 * looper until the list reaches the expected row count. The expected results list only named
 * contacts that have a number, sorted by name.
 */
package com.drabenia.iqall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.*;
import android.database.*;
import android.os.Looper;
import android.provider.ContactsContract;
import android.view.*;
import android.view.inputmethod.InputMethodManager;
import android.widget.*;

import androidx.fragment.app.ListFragment;

import com.drabenia.stubs.ContactsStubProvider;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ContactsTest {
	ContentResolver cr = RuntimeEnvironment.getApplication().getContentResolver();
	long anna;
	MainActivity a;

	/**
	 * phones is read in triples of number, type and label, stored as data1, data2 and data3. Anna
	 * gets 555-1000 with type 2 and no label, then 5552000 with type 0 and the label Boat.
	 */
	long add(String name, int starred, Object... phones) {
		ContentValues v = new ContentValues();
		v.put("display_name", name);
		v.put("starred", starred);
		// The new contact id is the last path segment of the returned URI.
		long id = Long.parseLong(cr.insert(ContactsContract.Contacts.CONTENT_URI, v).getLastPathSegment());
		for (int i = 0; i < phones.length; i += 3) {
			v = new ContentValues();
			v.put("contact_id", id);
			v.put("data1", (String) phones[i]);
			v.put("data2", (Integer) phones[i + 1]);
			v.put("data3", (String) phones[i + 2]);
			cr.insert(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, v);
		}
		return id;
	}

	@Before
	public void setUp() throws Exception {
		CallFixture.resetController();
		// The app's contact queries now reach these stub rows instead of a real contacts store.
		Robolectric.setupContentProvider(ContactsStubProvider.class, ContactsContract.AUTHORITY);
		add("Carl", 0, "300", 2, null);
		anna = add("Anna", 1, "555-1000", 2, null, "5552000", 0, "Boat");
		add("Bob", 0, "200", 1, null);
		add("Eve", 1);
		add("", 0, "400", 2, null);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
	}

	ListView page(int tab, int page, int rows) throws Exception {
		// The activity is built once per test and reused by later calls.
		if (a == null)
			a = Robolectric.buildActivity(MainActivity.class).setup().get();
		a.findViewById(tab).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The tag is built from the pager id and the page position.
		ListView l = ((ListFragment) a.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + page)).getListView();
		// The helper waits up to 250 rounds of 20 ms, about five seconds. If the count never
		// matches it returns anyway and leaves the caller's assertion to fail.
		for (int i = 0; i < 250 && l.getAdapter().getCount() != rows; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return l;
	}

	String names(ListView l) {
		String s = "";
		for (int i = 0; i < l.getAdapter().getCount(); i++)
			s += ((Cursor) l.getAdapter().getItem(i)).getString(1) + ",";
		return s;
	}

	@Test
	public void contactsAndFavouritesOpenDetails() throws Exception {
		// Favourites shows only Anna, because Eve is starred but has no number.
		assertEquals("Anna,", names(page(R.id.tab_favourites, 2, 1)));
		ListView l = page(R.id.tab_contacts, 3, 3);
		assertEquals("Anna,Bob,Carl,", names(l));
		// Position 0 is Anna, so the started intent carries her id under selected_contact.
		l.performItemClick(null, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ContactDetailsActivity.class.getName(), i.getComponent().getClassName());
		assertEquals(anna, i.getLongExtra("selected_contact", -1));
	}

	@Test
	public void searchNarrowsAndTouchHidesKeyboard() throws Exception {
		ListView l = page(R.id.tab_contacts, 3, 3);
		EditText search = ((View) l.getParent()).findViewById(R.id.drabenia_search_text);
		// "ar" matches only Carl.
		search.setText("ar");
		assertEquals("Carl,", names(page(R.id.tab_contacts, 3, 1)));
		// Deleting the first character leaves "r", which also matches only Carl, so after about
		// half a second the list is unchanged.
		search.getText().delete(0, 1);
		for (int i = 0; i < 25; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals("Carl,", names(l));
		search.setText("");
		assertEquals("Anna,Bob,Carl,", names(page(R.id.tab_contacts, 3, 3)));
		InputMethodManager imm = (InputMethodManager) a.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(search, 0);
		assertTrue(shadowOf(imm).isSoftInputVisible());
		// A touch on the list hides the keyboard that was just shown.
		l.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		assertFalse(shadowOf(imm).isSoftInputVisible());
	}

	@Test
	public void detailsListLabelledNumbersAndDial() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ContactDetailsActivity.class)
				.putExtra("selected_contact", anna);
		Activity d = Robolectric.buildActivity(ContactDetailsActivity.class, i).setup().get();
		ListView l = (ListView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		String s = "";
		// Each number follows a label row: Mobile for type 2, and the custom label Boat for type
		// 0.
		for (int p = 0; p < l.getAdapter().getCount(); p++)
			s += ((TextView) l.getAdapter().getView(p, null, l)).getText() + "|";
		assertEquals("Mobile|555-1000|Boat|5552000|", s);
		// Position 1 is Anna's first number. No SSIDs are set, so the gate is skipped and the call
		// stops on the missing callback number.
		l.performItemClick(null, 1, 0);
		assertEquals("Callback number not specified", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void onlyItemRowsAreEnabled() {
		// This minimal subclass builds each item from column 0 and returns null item views, so
		// only enablement and view types are tested.
		ContactListAdapter ad = new ContactListAdapter(Robolectric.buildActivity(Activity.class).get()) {
			void readRow(Cursor c) {
				items.add(new ListItem(c.getInt(0), "S"));
			}

			View getItemView(int p, View v, ViewGroup g) {
				return null;
			}
		};
		MatrixCursor c = new MatrixCursor(new String[] { "t" });
		for (int t = 0; t < 3; t++)
			c.addRow(new Object[] { t });
		ad.swapCursor(c);
		// Rows holding 0, 1 and 2 fill positions 0 to 2, and only the row holding 1 is enabled.
		// Position 3 is past the end; it is disabled, reports view type 0 and gets a null view.
		assertFalse(ad.isEnabled(0));
		assertTrue(ad.isEnabled(1));
		assertFalse(ad.isEnabled(2));
		assertFalse(ad.isEnabled(3));
		assertEquals(0, ad.getItemViewType(3));
		assertNull(ad.getView(3, null, null));
	}
}
