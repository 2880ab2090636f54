/*
 * Checks the start screen and keypad of MainActivity. The first test reads the pager's adapter to
 * confirm the four pages and their filter arguments. It also drives the tab buttons and menu
 * through Robolectric's activity shadow and checks the permissions requested at start. The second
 * test types on the keypad and uses raw touch events with looper idling. It shows that key 0 types
 * 0 on a short touch and + when held, and that back deletes at once on touch and keeps deleting
 * while held.
 */
package com.drabenia.iqall;

import static com.drabenia.iqall.CallFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1 and 2: the start screen and the dial pad. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void startsWithFourPagesAMenuAndAPermissionRequest() {
		MainActivity activity = start();
		ViewPager pager = activity.findViewById(R.id.pager);
		FragmentListAdapter pages = (FragmentListAdapter) pager.getAdapter();
		assertEquals(4, pages.getCount());
		assertTrue(pages.getItem(0) instanceof KeypadFragment);
		assertTrue(pages.getItem(1) instanceof RecentsFragment);
		// Page 2 filters on starred=1, and page 3 has no filter.
		assertEquals("starred=1", pages.getItem(2).getArguments().getString("key_contacts_filter"));
		assertNull(pages.getItem(3).getArguments().getString("key_contacts_filter"));

		activity.findViewById(R.id.tab_favourites).performClick();
		assertEquals(2, pager.getCurrentItem());
		activity.findViewById(R.id.tab_keypad).performClick();
		assertEquals(0, pager.getCurrentItem());

		ShadowActivity shadow = shadowOf(activity);
		assertArrayEquals(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.ACCESS_FINE_LOCATION },
				shadow.getLastRequestedPermission().requestedPermissions);
		// Menu item ids 1 and 2 open settings and the system log respectively.
		shadow.clickMenuItem(1);
		assertEquals(SettingsActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		shadow.clickMenuItem(2);
		assertEquals(SystemLogActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
	}

	private static void touch(View view, int action) {
		// The event's time and position are zero; only the action matters to these keys.
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
	}

	@Test
	public void dialPadTypesDigitsPlusAndDeletes() {
		MainActivity activity = start();
		TextView number = activity.findViewById(R.id.number_dialed);
		int[] keys = { R.id.keypad_button1, R.id.keypad_button2, R.id.keypad_button3, R.id.keypad_button4,
				R.id.keypad_button5, R.id.keypad_button6, R.id.keypad_button7, R.id.keypad_button8,
				R.id.keypad_button9, R.id.keypad_button_star, R.id.keypad_button_chapar };
		for (int key : keys) {
			activity.findViewById(key).performClick();
		}
		assertEquals("123456789*#", number.getText().toString());

		View zero = activity.findViewById(R.id.keypad_button_0);
		// Down followed at once by up is a short press, which types 0.
		touch(zero, MotionEvent.ACTION_DOWN);
		touch(zero, MotionEvent.ACTION_UP);
		idle(1000);
		assertEquals("123456789*#0", number.getText().toString());
		// Holding for 1000 ms of looper time before release types + instead, after the 0 already
		// present.
		touch(zero, MotionEvent.ACTION_DOWN);
		idle(1000);
		touch(zero, MotionEvent.ACTION_UP);
		assertEquals("123456789*#0+", number.getText().toString());

		View back = activity.findViewById(R.id.keypad_button_back);
		// Down deletes the + at once. While the key is held for 400 ms more, 0 and # are also
		// removed. The idle after release shows that deletion has stopped.
		touch(back, MotionEvent.ACTION_DOWN);
		idle(0);
		assertEquals("123456789*#0", number.getText().toString());
		idle(400);
		touch(back, MotionEvent.ACTION_UP);
		idle(1000);
		assertEquals("123456789*", number.getText().toString());
	}
}
