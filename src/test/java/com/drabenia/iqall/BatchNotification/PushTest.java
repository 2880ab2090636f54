package com.drabenia.iqall.BatchNotification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.app.job.JobScheduler;
import android.content.*;
import android.widget.*;

import androidx.core.app.JobIntentService;

import com.drabenia.iqall.*;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void resetStatics() throws Exception {
		Field f = CallController.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// androidx keeps the first test's JobScheduler in this static cache
		f = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	// receives a voice-mail push and returns the intent its notification opens
	Intent push(String number) {
		Intent push = new Intent().putExtra("title", "New voice mail");
		if (number != null) {
			push.putExtra("msg", "{\"message\":\"You have a message\",\"number\":\"" + number + "\"}");
		}
		new PushReceiver().onReceive(app, push);
		assertEquals(1002, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
				.getAllPendingJobs().get(0).getId());
		Robolectric.buildService(PushService.class).create().get().onHandleWork(push);
		Notification[] n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().toArray(new Notification[0]);
		assertEquals(1, n.length);
		assertEquals("New voice mail", n[0].extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		assertEquals(number == null ? "null" : "You have a message",
				String.valueOf(n[0].extras.getCharSequence(Notification.EXTRA_TEXT)));
		return shadowOf(n[0].contentIntent).getSavedIntent();
	}

	Activity main(Intent i) {
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	int key1Icon(Intent i) {
		return shadowOf(((Button) main(i).findViewById(R.id.keypad_button1)).getCompoundDrawables()[2])
				.getCreatedFromResId();
	}

	@Test
	public void tapOpensKeypadWithNumber() {
		Intent i = push("5551234");
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("5551234", ((TextView) main(i).findViewById(R.id.number_dialed)).getText().toString());
	}

	@Test
	public void voiceMailWithoutNumberMarksKeyOne() {
		Intent i = push(null);
		assertNull(i.getStringExtra("NUMBER"));
		assertEquals(R.drawable.ic_dialpad_new_voice_mail_24, key1Icon(i));
		assertEquals(R.drawable.ic_dialpad_voice_mail_24, key1Icon(new Intent()));
	}
}
