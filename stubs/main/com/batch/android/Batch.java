// Stand-in for the Batch push SDK's com.batch.android.Batch (not served): only what PushService calls.
package com.batch.android;

import android.content.Context;
import android.content.Intent;

public final class Batch {

	private Batch() {
	}

	public static final class Push {

		private Push() {
		}

		/** True when the intent carries a push: a "msg" or "title" extra. */
		public static boolean shouldDisplayPush(Context context, Intent intent) {
			return intent != null && (intent.hasExtra("msg") || intent.hasExtra("title"));
		}

		/** Puts the push intent's extras into the target under "com.batch.push.payload". */
		public static void appendBatchData(Intent from, Intent to) {
			if (from != null && to != null && from.getExtras() != null) {
				to.putExtra("com.batch.push.payload", from.getExtras());
			}
		}

		/** No-op in the stand-in. */
		public static void onNotificationDisplayed(Context context, Intent intent) {
		}
	}
}
