package com.drabenia.iqall;

import static org.junit.Assert.*;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void starts() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView t = a.findViewById(R.id.number_dialed);
		assertNotNull(t);
		a.findViewById(R.id.keypad_button1).performClick();
		assertEquals("1", t.getText().toString());
	}
}
