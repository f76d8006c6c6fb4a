/*
 * Stand-in for Firebase Instance ID (com.google.firebase:firebase-iid, not served by any registry
 * this project can use). getInstanceId() answers at once, through a real play-services-tasks Task,
 * with a token made once per process: a random UUID without dashes. Nothing talks to Google; the
 * stand-in push server (stubs/standin) accepts any token.
 */
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseInstanceId {

	private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();
	private static String sToken;

	private FirebaseInstanceId() {
	}

	public static FirebaseInstanceId getInstance() {
		// The real getInstance() throws IllegalStateException without an initialized default
		// FirebaseApp; this one never does.
		return INSTANCE;
	}

	/** The token of this process, made on first use. */
	static synchronized String token() {
		if (sToken == null)
			sToken = UUID.randomUUID().toString().replace("-", "");
		return sToken;
	}

	/**
	 * A task that has already succeeded. As with the real library, listeners added with
	 * addOnCompleteListener(OnCompleteListener) run on the main thread (posted to its looper).
	 */
	public Task<InstanceIdResult> getInstanceId() {
		return Tasks.forResult(new InstanceIdResult(token()));
	}
}
