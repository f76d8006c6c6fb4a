/*
 * Stand-in for the camera P2P SDK's video view (the SDK is served by no registry): it draws the
 * attached camera's latest frame scaled to the view, with pinch zoom up to setMaxZoom.
 */
package com.tutk.IOTC;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class Monitor extends View {
	private float maxZoom = 1f;
	private float zoom = 1f;
	private Camera mCamera;
	private volatile Bitmap frame;
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final ScaleGestureDetector scaler;

	private final IRegisterIOTCListener frames = new IRegisterIOTCListener() {
		public void receiveFrameData(Camera camera, int avChannel, Bitmap bmp) {
			frame = bmp;
			postInvalidate();
		}

		public void receiveFrameInfo(Camera camera, int avChannel, long bitRate, int frameRate, int onlineNm) {
		}

		public void receiveSessionInfo(Camera camera, int resultCode) {
		}

		public void receiveChannelInfo(Camera camera, int avChannel, int resultCode) {
		}

		public void receiveIOCtrlData(Camera camera, int avChannel, int avIOCtrlMsgType, byte[] data) {
		}

		public void receiveSnapshot(Camera camera, int avChannel, Bitmap bmp) {
		}
	};

	public Monitor(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaler = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoom = Math.max(1f, Math.min(maxZoom, zoom * detector.getScaleFactor()));
				invalidate();
				return true;
			}
		});
	}

	public void setMaxZoom(float zoom) {
		maxZoom = zoom;
	}

	public void attachCamera(Camera camera, int avChannel) {
		if (mCamera == camera)
			return;
		deattachCamera();
		mCamera = camera;
		frame = camera.Snapshot();
		camera.registerIOTCListener(frames);
		postInvalidate();
	}

	public void deattachCamera() {
		if (mCamera != null)
			mCamera.unregisterIOTCListener(frames);
		mCamera = null;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaler.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		Bitmap bmp = frame;
		if (bmp == null)
			return;
		float scale = Math.min((float) getWidth() / bmp.getWidth(), (float) getHeight() / bmp.getHeight()) * zoom;
		float w = bmp.getWidth() * scale;
		float h = bmp.getHeight() * scale;
		float left = (getWidth() - w) / 2;
		float top = (getHeight() - h) / 2;
		canvas.drawBitmap(bmp, null, new RectF(left, top, left + w, top + h), paint);
	}
}
