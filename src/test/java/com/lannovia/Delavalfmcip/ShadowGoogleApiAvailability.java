package com.lannovia.Delavalfmcip;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Test-side shadow standing in for Google Play services being installed on the phone: the real
 * play-services-base answers "invalid" under Robolectric, since the host has no Play services
 * package. robolectric.properties gives it to every test and to the start.
 */
@Implements(GoogleApiAvailability.class)
public class ShadowGoogleApiAvailability {

	@Implementation
	public int isGooglePlayServicesAvailable(Context context) {
		// Every caller gets SUCCESS whatever the context, so any check for Play services passes
		// under these tests.
		return ConnectionResult.SUCCESS;
	}
}
