/*
 * Robolectric tests of the push path. A broadcast to PushReceiver must schedule job 1002, and
 * running PushService on the same intent must post exactly one new notification titled iQall.
 * Tapping that notification must open MainActivity. Static state is cleared before each test so
 * neither the CallController singleton nor androidx's cached work enqueuer carries over. The push
 * helper remembers notifications already seen, so each call checks only the one it just caused.
 * The tests then start MainActivity from the notification's intent and read the keypad for the
 * number or the voice-mail icon.
 */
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
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	Context app = RuntimeEnvironment.getApplication();

	@Before
	public void resetStatics() throws Exception {
		// Nulling the private instance field makes the next getInstance build a new
		// CallController.
		Field f = CallController.class.getDeclaredField("instance");
		f.setAccessible(true);
		f.set(null, null);
		// androidx keeps the first test's JobScheduler in this static cache
		f = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	/**
	 * Notifications seen so far in the current test; push adds each new one.
	 */
	private final List<Notification> posted = new ArrayList<>();

	// receives a push and returns the notification it posts
	Notification push(String msg) {
		// A null msg leaves the extra out, to test a push that carries no message.
		Intent push = new Intent().putExtra("title", "iQall");
		if (msg != null) {
			push.putExtra("msg", msg);
		}
		new PushReceiver().onReceive(app, push);
		// Only the first pending job is checked, and its id must be 1002.
		assertEquals(1002, ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE))
				.getAllPendingJobs().get(0).getId());
		// onHandleWork is called directly with the same intent instead of waiting for the
		// scheduler to run the job.
		Robolectric.buildService(PushService.class).create().get().onHandleWork(push);
		List<Notification> n = new ArrayList<>(shadowOf((NotificationManager) app
				.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications());
		// Removing the earlier notifications leaves only the one from this push.
		n.removeAll(posted);
		assertEquals(1, n.size());
		posted.add(n.get(0));
		assertEquals("iQall", n.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
		return n.get(0);
	}

	static Intent opens(Notification n) {
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	Activity main(Intent i) {
		return Robolectric.buildActivity(MainActivity.class, i).setup().get();
	}

	int key1Icon(Intent i) {
		// Index 2 of getCompoundDrawables is the right-hand drawable, and its resource id tells
		// which voice-mail icon key one shows.
		return shadowOf(((Button) main(i).findViewById(R.id.keypad_button1)).getCompoundDrawables()[2])
				.getCreatedFromResId();
	}

	@Test
	public void tapOpensKeypadWithNumber() {
		Notification first = push("{\"message\":\"Call me back\",\"number\":\"5551234\"}");
		assertEquals("Call me back", first.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		push("{\"message\":\"Later\",\"number\":\"5559999\"}");

		// the older notification still opens its own push
		Intent i = opens(first);
		assertEquals(MainActivity.class.getName(), i.getComponent().getClassName());
		// The JSON message becomes the VOICE_MAIL extra, and the number fills the dialled field.
		assertEquals("Call me back", i.getStringExtra("VOICE_MAIL"));
		assertEquals("5551234", ((TextView) main(i).findViewById(R.id.number_dialed)).getText().toString());
	}

	@Test
	public void voiceMailWithoutNumberMarksKeyOne() {
		Intent i = opens(push("{\"message\":\"New voice mail\"}"));
		// A message with no number gives no NUMBER extra and the new-voice-mail icon; a push with
		// no msg at all gives the plain voice-mail icon.
		assertNull(i.getStringExtra("NUMBER"));
		assertEquals(R.drawable.ic_dialpad_new_voice_mail_24, key1Icon(i));

		// a push without "msg" still notifies, with no text
		Notification bare = push(null);
		assertNull(bare.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertEquals(R.drawable.ic_dialpad_voice_mail_24, key1Icon(opens(bare)));
	}
}
