/*
 * Turns an incoming Batch push into a displayed notification during background work. PushReceiver
 * calls enqueuePush. onHandleWork later asks the Batch SDK whether to show the push, then parses
 * the JSON in the msg extra and makes sure the channel exists. It posts a notification whose tap
 * opens MainActivity with the caller number, the message and the Batch data, and reports the
 * display to Batch only after posting.
 */
package com.drabenia.iqall.BatchNotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.JobIntentService;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.res.ResourcesCompat;

import com.batch.android.Batch;
import com.drabenia.iqall.MainActivity;
import com.drabenia.iqall.R;

import org.json.JSONException;
import org.json.JSONObject;

public class PushService extends JobIntentService {

    /**
     * Runs before every notification build because, on Android O and later, a notification posted
     * to an unregistered channel is not shown. Re-creating an existing channel id keeps the
     * importance it first got.
     */
    private void createNotificationChannel(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            CharSequence name = getString(R.string.channel_name);

            String description = getString(R.string.channel_description);

            int importance = NotificationManager.IMPORTANCE_HIGH;

            NotificationChannel mChannel = new NotificationChannel("IQALL_NOTIFICATIONS", name, importance);
            mChannel.setDescription(description);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(mChannel);

        }
    }

    /**
     * The job id 1002 has to stay the same for every enqueue of this service class, because
     * JobIntentService ties one class to a single id.
     */
    static void enqueuePush(Context context, Intent intent) {
        enqueueWork(context, PushService.class, 1002, intent);
    }

    /**
     * NEW_TASK is needed to start an activity from a service context, and CLEAR_TASK makes the
     * opened MainActivity the only activity in its task. The message text travels under the
     * VOICE_MAIL extra.
     */
    private Intent buildMainActivityIntent(String number, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("NUMBER", number);
        intent.putExtra("VOICE_MAIL", message);

        return intent;
    }

    @Override
    protected void onHandleWork(Intent intent) {
        if (Batch.Push.shouldDisplayPush(this, intent)) {
            String message = null;
            String number = null;

            // the payload is a JSON object with the message text and the caller number
            JSONObject payload;
            // A missing msg extra passes null to JSONObject, and the resulting
            // NullPointerException is caught, as is a missing field. Message and number keep
            // whatever was read before the failure, so a payload holding only message still shows
            // its text with a null number.
            try {
                payload = new JSONObject(intent.getStringExtra("msg"));
                message = payload.getString("message");
                number = payload.getString("number");
            } catch (JSONException | NullPointerException e) {
                e.printStackTrace();
            }
            String title = intent.getStringExtra("title");

            this.createNotificationChannel();

            // The sound, the vibration (no delay, then 100 ms) and PRIORITY_MAX matter below
            // Android O. From O on, the channel importance governs these.
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this, "IQALL_NOTIFICATIONS")
                    .setSmallIcon(R.drawable.logo_gray)
                    .setContentTitle(title)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                    .setColor(ResourcesCompat.getColor(getResources(), R.color.primaryColor, null))
                    .setContentText(message)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setVibrate(new long[] {0, 100})
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_MAX);

            Intent activityIntent = buildMainActivityIntent(number, message);

            // forward the Batch data to the activity
            Batch.Push.appendBatchData(intent, activityIntent);

            // random notification id, also the request code, so each notification keeps its own
            // PendingIntent and tapping an older one opens that push's extras.
            int notificationId = (int) (Math.random() * Integer.MAX_VALUE);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, activityIntent,
                    PendingIntent.FLAG_UPDATE_CURRENT);
            notification.setContentIntent(pendingIntent);

            NotificationManagerCompat.from(this)
                    .notify(notificationId, notification.build());

            Batch.Push.onNotificationDisplayed(this, intent);
        }
    }
}
