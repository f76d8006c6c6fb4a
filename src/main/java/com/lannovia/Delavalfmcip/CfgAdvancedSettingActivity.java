/*
 * Shows a menu of configuration panels for one camera, picked by the "dev_uid" extra, and opens
 * the matching settings screen when a panel is tapped. onCreate first finds the Camera and
 * DeviceInfo with that UID in MainActivity's shared lists. It wires the panel listeners only if
 * both are found; otherwise the screen closes at once. Each listener passes the device UID on to
 * its child activity with its own request code. Every way out (the back button, the back key, or
 * destruction) goes through quit, which reports RESULT_CANCELED to the caller.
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
import android.widget.Toast;

import com.tutk.IOTC.Camera;

public class CfgAdvancedSettingActivity extends Activity {
	
	private Button							btnBack;
	private RelativeLayout					panelWiFiSetting;
	private RelativeLayout					panelVideoQuality;
	private RelativeLayout					panelDeviceMisc;
	private RelativeLayout					panelCloudArchive;
	private RelativeLayout					panelAlarmActions;
	private RelativeLayout					panelLoginAccount;
	private RelativeLayout					pnlDeviceInfo;
	
	/**
	 * Distinct request codes, 0 through 6, one per child screen, so a returning result can be told
	 * apart by which panel launched it.
	 */
	public static final int					REQUEST_CODE_WIFI_SETUP				= 0;
	public static final int					REQUEST_CODE_VIDEO_SETTING			= 1;
	public static final int					REQUEST_CODE_DEVICE_MISC			= 2;
	public static final int					REQUEST_CODE_ALARM_ACTION			= 3;
	public static final int					REQUEST_CODE_CLOUD_ARCHIVE			= 4;
	public static final int					REQUEST_CODE_LOGIN_ACCOUNT			= 5;
	public static final int					REQUEST_CODE_ABOUT_DEVICE			= 6;
	
	/**
	 * Both are filled only by the lookup in onCreate and stay null if it fails. The click
	 * listeners read mDevice.UID without a null check, so they rely on onCreate having returned
	 * early in that case.
	 */
	private Camera							mCamera								= null;
	private DeviceInfo 						mDevice								= null;
	
	/**
	 * Kept between calls so toastMsg can reuse one Toast instead of stacking a new one per
	 * message.
	 */
	private Toast							mToast								= null;
	
	private void log_info(String msg) { }
	/**
	 * Reads mCamera's UID, so this only works after onCreate has found a camera.
	 */
	private void log_err(String msg) { System.err.println("CfgAdvancedSettingActivity[UID-"+mCamera.getUID()+"]:"+msg); }
	/**
	 * On the first call this creates a short Toast. Later calls replace the text of that same
	 * Toast and show it again, so a new message takes over the one on screen.
	 */
	private void toastMsg(CharSequence msg)
	{
		if(mToast != null)	mToast.setText(msg);
		else				mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}
	
	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.dialog_AdvancedSetting));
		// Keeps the display awake while this window is visible.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_advance_setting);

		Bundle bundle = this.getIntent().getExtras();
		String UID = bundle.getString("dev_uid");
		// UIDs are compared ignoring case, and the first match in each list wins, so "abc" matches
		// a device stored as "ABC".
		for(Camera c : MainActivity.CameraList)	if(UID.equalsIgnoreCase(c.getUID()))	{ mCamera = c; break; }
		for(DeviceInfo d : MainActivity.DeviceList)	if(UID.equalsIgnoreCase(d.UID))		{ mDevice = d; break; }
		// The screen closes before any view is looked up or listener attached, so no panel can be
		// tapped with a null camera or device.
		if(mDevice == null || mCamera == null) { finish(); return; }
		
		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);
		
		panelWiFiSetting = (RelativeLayout)findViewById(R.id.panelWiFiSetting);
		panelWiFiSetting.setOnClickListener(pnlWifiSettingOnClickListener);

		panelVideoQuality = (RelativeLayout)findViewById(R.id.panelVideoQuality);
		panelVideoQuality.setOnClickListener(pnlVideoQualityOnClickListener);
		
		panelDeviceMisc = (RelativeLayout)findViewById(R.id.panelDeviceMisc);
		panelDeviceMisc.setOnClickListener(pnlDeviceMiscOnClickListener);
		
		panelCloudArchive = (RelativeLayout)findViewById(R.id.panelCloudArchive);
		panelCloudArchive.setOnClickListener(pnlCloudArchiveOnClickListener);
		
		panelAlarmActions = (RelativeLayout)findViewById(R.id.panelAlarmActions);
		panelAlarmActions.setOnClickListener(panelAlarmActionsOnClickListener);

		panelLoginAccount = (RelativeLayout)findViewById(R.id.panelLoginAccount);
		panelLoginAccount.setOnClickListener(panelLoginAccountOnClickListener);
		
		pnlDeviceInfo = (RelativeLayout)findViewById(R.id.panelAboutDevice);
		pnlDeviceInfo.setOnClickListener(pnlDeviceInfoOnClickListener);
		
		// Three outcomes. If the channel is connected and URL command 0 is supported, nothing is
		// shown. If it is connected but that command is unsupported, the legacy-firmware notice
		// appears. If it is not connected, the connection-failed notice appears, and the panels
		// still stay usable.
		if(mCamera.isChannelConnected() == true) {
			if(mCamera.isSupportUrlCmd(0) == false)
				toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
		}
		else toastMsg(getText(R.string.connstus_connection_failed));
	}
	

	@Override protected void onStart()
	{
		super.onStart();
	}

	
	@Override public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
	}

	
	private View.OnClickListener pnlDeviceInfoOnClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Bundle bundle = new Bundle();
			// Forwards the UID as stored in DeviceInfo rather than the incoming extra, which can
			// differ in letter case because of the case-insensitive match.
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent =	new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, CfgAboutDeviceActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ABOUT_DEVICE);
		}
	};
	
	private View.OnClickListener pnlVideoQualityOnClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, CfgVideoSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_VIDEO_SETTING);
		}
	};
	
	private View.OnClickListener panelAlarmActionsOnClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this,  com.lannovia.Delavalfmcip.CfgAlarmSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_ALARM_ACTION);
		}
	};

	private View.OnClickListener panelLoginAccountOnClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, com.lannovia.Delavalfmcip.CfgAccountSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_LOGIN_ACCOUNT);
		}
	};
	
	// The cloud archive panel opens the network settings screen
	private View.OnClickListener pnlCloudArchiveOnClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, com.lannovia.Delavalfmcip.CfgNetworkSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_CLOUD_ARCHIVE);
		}
	};

	
	private View.OnClickListener pnlWifiSettingOnClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			// Returns without launching anything when no camera is set.
			if(mCamera == null) return;
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, com.lannovia.Delavalfmcip.CfgWifiSettingActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_WIFI_SETUP);
		}
	};

	private View.OnClickListener pnlDeviceMiscOnClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			if(mCamera == null) return;
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);
			Intent intent = new Intent();
			intent.setClass(CfgAdvancedSettingActivity.this, CfgDeviceMiscActivity.class);
			intent.putExtras(bundle);
			startActivityForResult(intent, REQUEST_CODE_DEVICE_MISC);
		}
	};

	/**
	 * The on-screen back button leaves the same way as the hardware back key.
	 */
	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		@Override public void onClick(View v) {
			quit();
		}
	};


	@Override protected void onDestroy()
	{
		quit();
		super.onDestroy();
	}
	
	/**
	 * quit runs first, and then the default key handling still runs because the superclass result
	 * is returned.
	 */
	@Override public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if(keyCode == KeyEvent.KEYCODE_BACK)
			quit();
		return super.onKeyDown(keyCode, event);
	}
	
	
	/**
	 * Sets a RESULT_CANCELED result with an empty Intent before finishing, whatever the child
	 * screens did. The caller therefore never receives RESULT_OK from this screen.
	 */
	private void quit()
	{
		Intent resultIntent = new Intent();
		setResult(RESULT_CANCELED, resultIntent);
		finish();
	}
	
}
