/*
 * Menu screen of alarm-related settings for one camera; each panel opens a sub-activity and passes
 * the same dev_uid extra. onCreate resolves both the Camera from MainActivity.CameraList and the
 * DeviceInfo from MainActivity.DeviceList, and finishes if either is missing. On each window focus
 * change it fetches system info and feature flags if they are not yet valid, then hides the panels
 * the camera does not support. The back button, the back key and onDestroy all end with
 * RESULT_CANCELED.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.tutk.IOTC.Camera;

public class CfgAlarmSettingActivity extends Activity {
	
	private Camera mCamera = null;
	/**
	 * Supplies the UID that every panel passes on in the dev_uid extra.
	 */
	private DeviceInfo mDevice;
	private Button btnBack;
	
	private RelativeLayout panelAlarmWindow;
	private RelativeLayout panelAlarmSnapshot;
	private RelativeLayout panelGlobalSetting;
	private RelativeLayout panelAlarmRecording;
	private RelativeLayout panelAlarmEmail;
	private RelativeLayout panelVoiceDetection;
	private RelativeLayout panelExternalIO;
	
	/**
	 * One request code per sub-screen, passed to startActivityForResult by the matching panel
	 * listener.
	 */
	public static final int REQUEST_CODE_ALARM_RECORD = 0;
	public static final int REQUEST_CODE_ALARM_EMAIL = 1;
	public static final int REQUEST_CODE_ALARM_WINDOW = 2;
	public static final int REQUEST_CODE_GLOBAL_SETTING = 3;
	public static final int REQUEST_CODE_VOICE_DETECTION = 4;
	public static final int REQUEST_CODE_EXTERNAL_IO = 5;
	public static final int REQUEST_CODE_ALARM_SNAPSHOT = 6;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setTitle(getText(R.string.txtAlarmActions));		
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.setContentView(R.layout.cfg_alarm_setting);
		
		//get selected Device
		Bundle bundle = this.getIntent().getExtras();
		String strUID = bundle.getString("dev_uid");
		
		for (Camera camera: MainActivity.CameraList) {
			if (strUID.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		
		for (DeviceInfo device: MainActivity.DeviceList) {
			if (strUID.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}
		
		// Both lookups must succeed, because the panel listeners read mDevice.UID and
		// onWindowFocusChanged reads mCamera.
		if (mDevice == null || mCamera == null) {
			finish();
			return;
		}
	
		btnBack = (Button) findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
		// The field panelGlobalSetting is bound to the view with id panelGlobalOnOff.
		panelGlobalSetting = (RelativeLayout) findViewById(R.id.panelGlobalOnOff);
		panelGlobalSetting.setOnClickListener(panelGlobalSettingOnClickListener);
		
		panelAlarmWindow = (RelativeLayout) findViewById(R.id.panelAlarmWindow);
		panelAlarmWindow.setOnClickListener(panelAlarmWindowOnClickListener);

		panelVoiceDetection = (RelativeLayout) findViewById(R.id.panelVoiceDetection);
		panelVoiceDetection.setOnClickListener(panelVoiceDetectionOnClickListener);
		
		panelExternalIO = (RelativeLayout) findViewById(R.id.panelExternalIO);
		panelExternalIO.setOnClickListener(panelExternalIOOnClickListener);
		
		panelAlarmRecording = (RelativeLayout) findViewById(R.id.panelAlarmRecording);
		panelAlarmRecording.setOnClickListener(panelAlarmRecordingOnClickListener);
		
		panelAlarmSnapshot = (RelativeLayout) findViewById(R.id.panelAlarmSnapshot);
		panelAlarmSnapshot.setOnClickListener(panelAlarmSnapshotOnClickListener);

		panelAlarmEmail = (RelativeLayout) findViewById(R.id.panelAlarmEmail);
		panelAlarmEmail.setOnClickListener(panelAlarmEmailOnClickListener);
		
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// The fetch is retried on every focus change while isValid stays false. The check below
		// runs right after the call, so a fetch that succeeds can hide panels on the same pass.
		if(!mCamera.mUrlCfg.CameraCfg.SysInfo.isValid) {
			mCamera.mUrlCfg.cmd_getSysInfo();
		}
		if (mCamera.mUrlCfg.CameraCfg.SysInfo.isValid) {
            // The firmware version string is parsed as a decimal. For example, "5.2" is below 6.0
            // and hides the global setting panel, while "6.0" keeps it. A string that is not a
            // decimal number makes Double.valueOf throw NumberFormatException.
            if (Double.valueOf(mCamera.mUrlCfg.CameraCfg.SysInfo.FirmwareVer) < 6.0) {
                panelGlobalSetting.setVisibility(View.GONE);
			}
		}
		if(!mCamera.mUrlCfg.CameraCfg.SysFeature.isValid) {
			mCamera.mUrlCfg.cmd_getSysFeature();
		}
		if (mCamera.mUrlCfg.CameraCfg.SysFeature.isValid) {
			// A flag of 0 hides its panel and any other value leaves it as it is. Nothing here
			// shows a panel again once it has been hidden.
			if(mCamera.mUrlCfg.CameraCfg.SysFeature.voicedetector==0)
	            panelVoiceDetection.setVisibility(View.GONE);
			if(mCamera.mUrlCfg.CameraCfg.SysFeature.extio==0)
	            panelExternalIO.setVisibility(View.GONE);			
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				quit();			
				break;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
    protected void onDestroy() {
		// Sets RESULT_CANCELED and calls finish again while the activity is being destroyed.
		quit();
        super.onDestroy();
    }
	
	private View.OnClickListener btnBackOnClickListener  = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			quit();
		}
		
	};
	
	/**
	 * Each panel listener follows the same pattern: it skips when no camera is set, then starts
	 * its sub-activity with the device UID and its own request code.
	 */
	private View.OnClickListener panelAlarmRecordingOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCamera == null) return;
			
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAlarmSettingActivity.this, CfgAlarmRecordSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ALARM_RECORD);
		}
	};
	
	
	private View.OnClickListener panelAlarmWindowOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCamera == null) return;
			
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAlarmSettingActivity.this, CfgMotionWinSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ALARM_WINDOW);
		}
	};
	
	private View.OnClickListener panelAlarmEmailOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCamera == null) return;
			
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAlarmSettingActivity.this, CfgAlarmEmailSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ALARM_EMAIL);
		}
	};
	
	private View.OnClickListener panelGlobalSettingOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCamera == null) return;
			
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAlarmSettingActivity.this, CfgAlarmGlobalSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_GLOBAL_SETTING);
		}
	};
	
	private View.OnClickListener panelAlarmSnapshotOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCamera == null) return;
			
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAlarmSettingActivity.this, CfgAlarmSnapshotSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ALARM_SNAPSHOT);
		}
	};
	
	private View.OnClickListener panelVoiceDetectionOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCamera == null) return;
			
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAlarmSettingActivity.this, CfgVoiceDetectionSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_VOICE_DETECTION);
		}
	};
	
	private View.OnClickListener panelExternalIOOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			if (mCamera == null) return;
			
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAlarmSettingActivity.this, CfgExternalIOSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_EXTERNAL_IO);
		}
	};

	/**
	 * Always reports RESULT_CANCELED with an empty intent before finishing.
	 */
	private void quit() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
	
}
