/*
 * Hands each received broadcast intent, unchanged, to PushService so the push is handled as queued
 * background work.
 */
package com.drabenia.iqall.BatchNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class PushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent broadcastIntent) {
        PushService.enqueuePush(context, broadcastIntent);
    }
}
