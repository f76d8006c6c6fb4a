/*
 * Settings menu for one camera, picked by the "dev_uid" extra from the shared lists in
 * MainActivity. Tapping the FTP upload or storage parameters panel starts that child screen for
 * the matched camera, passing the same UID. The back button and the Back key both close the screen
 * with RESULT_CANCELED.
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

public class CfgNetworkSettingActivity extends Activity
{
	/**
	 * Request codes given to startActivityForResult so a returning child screen can be told apart.
	 */
	public static final int REQUEST_CODE_FTP_UPLOAD = 1;
	public static final int REQUEST_CODE_STORAGE_PARAMS = 0;

	private Button btnBack;
	private RelativeLayout panelFTPLoad;
	private RelativeLayout panelStorageParams;

	private DeviceInfo mDevice;
	/**
	 * Stays null when no entry in MainActivity.CameraList matches the UID; the panel clicks then
	 * do nothing.
	 */
	private Camera mCamera = null;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setTitle(getText(R.string.txtCloudArchive));
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.cfg_network_setting);

		// The extras must be present and hold "dev_uid", or the lookups below throw
		// NullPointerException.
		Bundle bundle = this.getIntent().getExtras();
		String dev_uid = bundle.getString("dev_uid");

		// Matching ignores case and stops at the first hit, so with duplicate UIDs the earliest
		// list entry wins.
		for (Camera camera : MainActivity.CameraList) {
			if (dev_uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}

		// The device lookup is separate, so mDevice can be null even when mCamera was found.
		for(DeviceInfo dev : MainActivity.DeviceList) {
			if(dev_uid.equalsIgnoreCase(dev.UID)) {
				mDevice = dev;
				break;
			}
		}

		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		/* FTP上传设置 */
		panelFTPLoad = (RelativeLayout)findViewById(R.id.panelFTPUpload);
		panelFTPLoad.setOnClickListener(pnlFTPUploadOnClickListener);

		/* 存储参数设置 */
		panelStorageParams = (RelativeLayout)findViewById(R.id.panelStorageParams);
		panelStorageParams.setOnClickListener(pnlStorageParamsOnClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back sets the cancelled result through quit() before the default key handling runs;
		// other keys go straight to super.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}

		return super.onKeyDown(keyCode, event);
	}

	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			quit();
		}
	};

	private View.OnClickListener pnlFTPUploadOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Opening the FTP screen needs a camera matched to dev_uid. The child screen gets the
			// same UID from mCamera.
			if (mCamera == null)
				return;

			/* 获取FTP上传设置 */
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mCamera.getUID());

			Intent intent = new Intent();
			intent.setClass(CfgNetworkSettingActivity.this, CfgFtpUploadActivity.class);
			intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_FTP_UPLOAD);
		}
	};

	private View.OnClickListener pnlStorageParamsOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Same guard as the FTP panel: a camera is needed to supply the UID.
			if (mCamera == null)
				return;

			/* 获取存储参数 */
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mCamera.getUID());

			Intent intent = new Intent();
			intent.setClass(CfgNetworkSettingActivity.this, CfgStorageParamsActivity.class);
			intent.putExtras(bundle);
            startActivityForResult(intent, REQUEST_CODE_STORAGE_PARAMS);
		}
	};

	/**
	 * Always reports RESULT_CANCELED with an empty intent, whichever way the screen is left.
	 */
	private void quit() {
		Intent intent = new Intent();
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
