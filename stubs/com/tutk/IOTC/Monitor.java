/*
 * Stand-in for the camera P2P SDK's video view (the SDK is served by no registry).
 */
package com.tutk.IOTC;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class Monitor extends View {
	private float maxZoom = 1f;
	private Camera mCamera;

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Drawing the frames: filled by the live video work.
	public void setMaxZoom(float zoom) {
		maxZoom = zoom;
	}

	public void attachCamera(Camera camera, int avChannel) {
		mCamera = camera;
	}

	public void deattachCamera() {
		mCamera = null;
	}
}
