/*
 * Handles Firebase Cloud Messaging callbacks for the app. A message carrying a notification
 * payload is first reported to MainActivity. If its title key, body key and exactly two body
 * arguments are present, it is then shown as a local notification using this app's string
 * resources. A new token goes to MainActivity after its context is updated. Tapping the
 * notification opens MainActivity.
 */
package com.lannovia.Delavalfmcip;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Data-only messages have no notification part and are ignored here.
        if (remoteMessage.getNotification() != null) {

            // MainActivity is told about every notification message, even one that fails the check
            // below and is never shown.
            MainActivity.receiveNotification();

            String ntfTitleKey = remoteMessage.getNotification().getTitleLocalizationKey();
            String ntfBodyKey = remoteMessage.getNotification().getBodyLocalizationKey();
            String[] ntfBodyArgs = remoteMessage.getNotification().getBodyLocalizationArgs();

            // Exactly two arguments are required because the body is formatted with two values.
            if(ntfTitleKey != null && ntfBodyKey != null && ntfBodyArgs != null && ntfBodyArgs.length == 2) {
                sendNotification(ntfTitleKey, ntfBodyKey, ntfBodyArgs[0], ntfBodyArgs[1]);
            }
        }
    }

    @Override
    public void onNewToken(String token) {
        // The context is set first, likely so that MainActivity has one when it handles the token.
        MainActivity.updateContext(getApplicationContext());
        MainActivity.updateNewToken(token);
    }

    /**
     * Create and show a simple notification
     */
    private void sendNotification(String titleKey, String bodyKey, String arg0, String arg1) {

        // The keys are looked up as string resources of this app; an unknown key gives 0 and is
        // then shown as it is.
        int resourceTitleID = getResources().getIdentifier(titleKey, "string", getPackageName());
        String title = resourceTitleID != 0 ? getString(resourceTitleID) : titleKey;

        int resourceBodyID = getResources().getIdentifier(bodyKey, "string", getPackageName());
        String bodyFormat = resourceBodyID != 0 ? getString(resourceBodyID) : bodyKey;
        // String.format ignores extra arguments, but a format string with more than two specifiers
        // throws MissingFormatArgumentException.
        String body = String.format(bodyFormat, arg0, arg1);

        Intent intent = new Intent(this, MainActivity.class);
        // SINGLE_TOP reuses MainActivity if it is already on top instead of starting a new copy.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
        // PendingIntent, updated to the latest intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The channel id is the app name, the same id as the channel created below, so the two
        // must stay equal.
        String channelId = getString(R.string.app_name);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.logo_btn)
                        .setContentTitle(title)
                        .setContentText(body)
                        .setAutoCancel(true)
                        .setSound(alarmSound)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(getString(R.string.app_name),
                    getString(R.string.txtAlarmRecords),
                    NotificationManager.IMPORTANCE_DEFAULT);
            // Creating a channel that already exists does not create a second one, so this can run
            // on every message.
            notificationManager.createNotificationChannel(channel);
        }

        // The fixed id 1 makes each new notification replace the previous one rather than stack.
        notificationManager.notify(1, notificationBuilder.build());
    }
}
