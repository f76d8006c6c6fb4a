package com.lannovia.Delavalfmcip;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.tutk.IOTC.Camera;

/**
 * Unbound service that keeps one camera showing and listening; a new start with another UID moves
 * listening over to that camera.
 */
public class SoundService extends Service {

	private String mDevUID;
	private Camera mCamera = null;
	private DeviceInfo mDevice = null;
	
	private void log_err(String errStr)
	{
		System.err.println("SoundService:" + errStr);
	}
	
	private void log_info(String infoStr)
	{
	}
	
	@Override
	public void onCreate() {
		
		super.onCreate();
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null;
	}
	
	private boolean started = false;
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		
		// The earlier camera and device are kept so a change of UID can be detected and the old
		// camera stopped.
		Camera lastCamera = mCamera;
		DeviceInfo lastDevice = mDevice;
		
        /* retrieve the device id from last activity */
        Bundle bundle = intent != null ? intent.getExtras() : null;
        // A null intent (a restart after the process was killed) or a missing UID matches no camera.
        mDevUID = bundle != null ? bundle.getString("dev_uid", "") : "";
        mCamera = null;
        mDevice = null;
		
        /*
         * find the specific camera abject in the list 
         * according to the device id
         */
        for (Camera camera : MainActivity.CameraList) {
			
			if (mDevUID.equalsIgnoreCase(camera.getUID())) {
				
				mCamera = camera;
				break;
			}
        }
        
        /*
         * find the specific device abject in the list  
         * according to the device id 
         */
        for (DeviceInfo device : MainActivity.DeviceList) {
			
			if (mDevUID.equalsIgnoreCase(device.UID)) {
				
				mDevice = device;
				break;
			}
        }
        
        // With no match the old camera stops listening and showing, and the service stops itself.
        if (mDevice == null || mCamera == null) {

			log_err("onCreate,no such camera");
			
        	/* standby the service */
        	if (started && lastCamera != null) {
        		
				lastCamera.stopListening();
				lastCamera.stopShow();
        	}
        	
        	stopSelf();
			
        } else {
        	/* launch the service */

        	/* avoid re entrant */
        	if (mDevice != lastDevice || mCamera != lastCamera || started == false) {
        		
            	/* if the camera has changed */
        		if (mDevice != lastDevice || mCamera != lastCamera) {
        			
            		// Only a camera switch stops the old one listening and showing; startShow is
            		// then called on the new camera.
            		if (started && lastCamera != null) {
            			
                		lastCamera.stopListening();
                		lastCamera.stopShow();
            		}
    			}
        		
				mCamera.startShow();
        		mCamera.startListening();
        		started = true;
        	}
        }

		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {

		// Stops listening before showing is stopped, the reverse of the start order.
		if (null != mCamera) {
			
			/* stop listening the camera */
			mCamera.stopListening();
			
			/* stop show in the camera */
			mCamera.stopShow();
		}
		
		super.onDestroy();
	}
}
