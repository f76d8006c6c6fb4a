/*
 * Stand-in for Firebase Instance ID's InstanceIdResult (firebase-iid is not served by any registry
 * this project can use); see FirebaseInstanceId. Only getToken(), the member the app calls.
 */
package com.google.firebase.iid;

public class InstanceIdResult {

	private final String token;

	public InstanceIdResult(String token) {
		this.token = token;
	}

	/** The registration token that the push server is given for this app instance. */
	public String getToken() {
		return token;
	}
}
