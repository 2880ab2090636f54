/*
 * Writes 40 request-log rows through CallController.saveRequestLog and checks that the provider
 * keeps 35 of them. It then opens SystemLogActivity from menu item 2 and checks that rows are
 * listed newest first, coloured by each request's result.
 */
package com.drabenia.iqall;

import static com.drabenia.iqall.CallFixture.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 14: the request log keeps its newest 35 rows and lists them newest first. */
@RunWith(RobolectricTestRunner.class)
public class SystemLogTest {

	@Test
	public void keepsNewest35AndListsThemNewestFirst() throws Exception {
		resetController();
		CallController controller = CallController.getInstance(app());
		// Even i logs "ok" and odd i "Request failed". After 40 writes with 35 kept, url0 to url4
		// are gone, so url5 is the first row rows() returns.
		for (int i = 0; i < 40; i++) {
			controller.saveRequestLog("url" + i, i % 2 == 0 ? "ok" : "Request failed");
		}
		assertEquals(35, rows(DrabeniaContentProvider.systemLogsUri, "log_str").size());
		assertEquals("url5", rows(DrabeniaContentProvider.systemLogsUri, "log_str").get(0));

		MainActivity main = start();
		shadowOf(main).clickMenuItem(2);
		SystemLogActivity log = Robolectric
				.buildActivity(SystemLogActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		ListView list = (ListView) ((ViewGroup) log.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(35, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		TextView text = row.findViewById(R.id.log_str);
		// url39 is the last write and odd, so it is red. The next row, url38, is even, so it is
		// blue.
		assertEquals("url39", text.getText().toString());
		assertEquals(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_red), text.getCurrentTextColor());
		text = list.getAdapter().getView(1, null, list).findViewById(R.id.log_str);
		assertEquals(IQallApp.getInstance().getColorCompat(R.drawable.drabenia_blue), text.getCurrentTextColor());
	}
}
