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
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.google.firebase.iid.FirebaseInstanceId;

public class FirebaseMessagingService extends Service {
	public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

	/**
	 * Delivers a push as the platform does: if token is this phone's, starts the app's
	 * MESSAGING_EVENT service with the message (title key, body key, two body arguments) as extras.
	 */
	public static boolean deliver(Context context, String token, String[] message) {
		// No such method exists in the real class.
		if (!token.equals(FirebaseInstanceId.getInstance().getInstanceId().getResult().getToken()))
			return false;
		Intent intent = new Intent(ACTION_MESSAGING_EVENT).setPackage(context.getPackageName())
				.putExtra(RemoteMessage.KEY_TITLE_LOC_KEY, message[0])
				.putExtra(RemoteMessage.KEY_BODY_LOC_KEY, message[1])
				.putExtra(RemoteMessage.KEY_BODY_LOC_ARGS, new String[] {message[2], message[3]});
		return context.startService(intent) != null;
	}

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
