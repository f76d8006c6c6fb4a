/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService (firebase-messaging is not
 * served by any registry this project can use). A push is delivered by starting the service with
 * an intent whose extras hold the notification, with the key names the FCM data bundle uses:
 *
 *   "gcm.notification.title_loc_key"  String    the title's string resource name
 *   "gcm.notification.body_loc_key"   String    the body's string resource name
 *   "gcm.notification.body_loc_args"  String[]  the body's format arguments (a JSON array text
 *                                               such as ["a","b"] is accepted as well)
 *
 * onStartCommand turns them into a RemoteMessage and calls onMessageReceived on the calling
 * (main) thread, so a test sees its effects as soon as startService/onStartCommand returns.
 * Nothing connects to Google, so onNewToken is never called by the stand-in itself.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null)
			onMessageReceived(new RemoteMessage(intent.getExtras()));
		return START_NOT_STICKY;
	}

	/** Called for each message delivered through onStartCommand; does nothing by default. */
	public void onMessageReceived(RemoteMessage remoteMessage) {
	}

	/** Called when the registration token changes; does nothing by default. */
	public void onNewToken(String token) {
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
