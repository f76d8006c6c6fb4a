/*
 * Stand-in for Firebase Cloud Messaging's RemoteMessage (firebase-messaging is not served by any
 * registry this project can use): a message made from an intent's extras by the stand-in
 * FirebaseMessagingService, which documents the key names. Only the members the app calls.
 */
package com.google.firebase.messaging;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;

public class RemoteMessage {

	public static final String KEY_TITLE_LOC_KEY = "gcm.notification.title_loc_key";
	public static final String KEY_BODY_LOC_KEY = "gcm.notification.body_loc_key";
	public static final String KEY_BODY_LOC_ARGS = "gcm.notification.body_loc_args";

	private final Notification notification;

	/** A message from these extras (null is an empty message, with no notification). */
	public RemoteMessage(Bundle extras) {
		Notification n = null;
		// Any of the three localization keys makes a notification here, whereas Firebase only
		// builds one when the extra gcm.n.e is "1".
		if (extras != null && (extras.containsKey(KEY_TITLE_LOC_KEY) || extras.containsKey(KEY_BODY_LOC_KEY)
				|| extras.containsKey(KEY_BODY_LOC_ARGS))) {
			n = new Notification(extras.getString(KEY_TITLE_LOC_KEY), extras.getString(KEY_BODY_LOC_KEY),
					bodyArgs(extras));
		}
		notification = n;
	}

	private static String[] bodyArgs(Bundle extras) {
		Object value = extras.get(KEY_BODY_LOC_ARGS);
		if (value instanceof String[])
			return (String[]) value;
		if (value instanceof String) {
			try {
				JSONArray array = new JSONArray((String) value);
				String[] args = new String[array.length()];
				for (int i = 0; i < args.length; i++)
					args[i] = array.getString(i);
				return args;
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}

	/** The notification part, or null when the extras held none of the notification keys. */
	public Notification getNotification() {
		return notification;
	}

	public static class Notification {
		private final String titleLocKey;
		private final String bodyLocKey;
		private final String[] bodyLocArgs;

		Notification(String titleLocKey, String bodyLocKey, String[] bodyLocArgs) {
			this.titleLocKey = titleLocKey;
			this.bodyLocKey = bodyLocKey;
			this.bodyLocArgs = bodyLocArgs;
		}

		public String getTitleLocalizationKey() {
			return titleLocKey;
		}

		public String getBodyLocalizationKey() {
			return bodyLocKey;
		}

		public String[] getBodyLocalizationArgs() {
			return bodyLocArgs;
		}
	}
}
