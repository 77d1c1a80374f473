/*
 * Turns each incoming GCM message into a system notification. The message string is parsed as JSON
 * into a PushMessage. Nothing is shown if notifications are switched off in the app preferences or
 * if parsing fails. Tapping the notification sends a broadcast with HANDLE_ACTION that carries the
 * message's action, and the notification is then dismissed.
 */
package com.melsarel.hk.push;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;
import com.google.gson.Gson;
import com.melsarel.hk.AppsApplication;
import com.melsarel.hk.R;
import com.melsarel.hk.model.PushMessage;

public class PushNotificationReceiver extends GcmListenerService {

    private static final String TAG = PushNotificationReceiver.class.getSimpleName();
    /**
     * Notification and request ids, one per message source; a later message from the same source
     * replaces the earlier one.
     */
    private int PolicePlaceNotificationId = 222;
    private int ControlPanelNotificationId = 221;

    private static final String HANDLE_ACTION = "com.melsarel.hk.action_handle";

    @Override
    public void onMessageReceived(String from, Bundle bundle) {
        String message = bundle.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);

        // A missing preference counts as on.
        boolean on = AppsApplication.getPref().getBoolean("Notification_On", true);
        if (on) {
            PushMessage item = null;
            try {
                Gson gson = new Gson();
                // A malformed message throws and is caught, leaving item null.
                item = gson.fromJson(message, PushMessage.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (item != null) {
                int NotificationId;
                if (item.from_panel) {
                    NotificationId = ControlPanelNotificationId;
                } else {
                    NotificationId = PolicePlaceNotificationId;
                }
                NotificationManager mNotifyManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext());
                // Turns HTML line breaks into newlines for the plain notification text.
                String text = item.content.replace("<br>", "\n");
                mBuilder.setSmallIcon(R.drawable.ic_logo_new)
                        .setContentTitle(item.title)
                        .setContentText(text);

                Intent mIntent = new Intent(HANDLE_ACTION);
                mIntent.putExtra("ACTION",item.action);
                // Using the notification id as the request code with FLAG_CANCEL_CURRENT cancels
                // the earlier intent of the same source, so a tap carries the newest action.
                PendingIntent contentIntent = PendingIntent.getBroadcast(getApplicationContext(), NotificationId, mIntent, PendingIntent.FLAG_CANCEL_CURRENT);

                mBuilder.setContentIntent(contentIntent);
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(Notification.PRIORITY_HIGH);
                mBuilder.setDefaults(Notification.DEFAULT_ALL);
                Notification notify = mBuilder.build();
                mNotifyManager.notify(NotificationId, notify);
            }
        }
    }

}
