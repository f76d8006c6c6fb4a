/*
 * Offers four ways to add a camera: manual entry, QR scan, LAN search and Bluetooth, each launched
 * as an activity for a result. The QR and LAN routes feed the UID they obtain into
 * AddDeviceActivity under the manual request code, as the manual route does with an empty UID. Any
 * RESULT_OK from AddDeviceActivity is passed straight to this activity's caller, which then
 * finishes. The Bluetooth route returns a UID and password: a 20-character UID is packed with
 * default values and returned directly, and any other length opens the LAN search instead.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.xzf.zxing.CaptureActivity;

public class SetupGuideChoiceActivity extends Activity {

	/**
	 * Consecutive codes 0 to 3, kept distinct so onActivityResult can tell which launched screen
	 * answered.
	 */
	private final int REQUEST_CODE_CAMERA_ADD_MANUAL = 0;
	private final int REQUEST_CODE_CAMERA_ADD_BY_SCAN_BARCODE = REQUEST_CODE_CAMERA_ADD_MANUAL + 1;
	private final int REQUEST_CODE_CAMERA_ADD_BY_SCAN_NET = REQUEST_CODE_CAMERA_ADD_BY_SCAN_BARCODE + 1;
	private final int REQUEST_CODE_CAMERA_ADD_BY_BLUETOOTH = REQUEST_CODE_CAMERA_ADD_BY_SCAN_NET + 1;
	
	private LinearLayout panelScanNet = null;//本地搜索
	private LinearLayout panelScanQr = null;//扫描二维码
	private LinearLayout panelManual = null;//手动添加
	
	private void log_err(String errStr) {
		System.err.println("SetupGuideChoiceActivity:" + errStr);
	}

	private void log_info(String infoStr) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtAddCamera));

		// Keep screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.setup_guide_choice);

		//本地搜索
		panelScanNet = (LinearLayout) findViewById(R.id.panelScanNet);
		panelScanNet.setOnClickListener(pnlScanNetOnClickListener);

		//扫描二维码
		panelScanQr = (LinearLayout) findViewById(R.id.panelScanQr);
		panelScanQr.setOnClickListener(pnlScanQrOnClickListener);

		//手动添加
		panelManual = (LinearLayout) findViewById(R.id.panelManual);
		panelManual.setOnClickListener(pnlManualOnClickListener);

		//蓝牙添加
		findViewById(R.id.panelBluetooth).setOnClickListener(pnlBluetoothOnClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	/** 手动添加 */
	private View.OnClickListener pnlManualOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Bundle bundle = new Bundle();
			// An empty UID, unlike the scan routes, which pass the UID they found.
			bundle.putString("dev_uid", "");

			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(SetupGuideChoiceActivity.this, AddDeviceActivity.class);
			SetupGuideChoiceActivity.this.startActivityForResult(intent, REQUEST_CODE_CAMERA_ADD_MANUAL);
		}
	};

	/** 扫描二维码 */
	private View.OnClickListener pnlScanQrOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(SetupGuideChoiceActivity.this, CaptureActivity.class);
			intent.putExtra("SCAN_MODE", "QR_CODE_MODE");
			SetupGuideChoiceActivity.this.startActivityForResult(intent,REQUEST_CODE_CAMERA_ADD_BY_SCAN_BARCODE);
		}
	};

	/** 扫描网络 */
	private View.OnClickListener pnlScanNetOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(SetupGuideChoiceActivity.this, ScanNetActivity.class);
			SetupGuideChoiceActivity.this.startActivityForResult(intent,REQUEST_CODE_CAMERA_ADD_BY_SCAN_NET);
		}
	};

	/** 蓝牙添加 */
	private View.OnClickListener pnlBluetoothOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			Intent intent = new Intent();
			intent.setClass(SetupGuideChoiceActivity.this, BluetoothScanActivity.class);
			SetupGuideChoiceActivity.this.startActivityForResult(intent,REQUEST_CODE_CAMERA_ADD_BY_BLUETOOTH);
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// All three routes through AddDeviceActivity return here; a result other than RESULT_OK
		// leaves this menu open.
		if (requestCode == REQUEST_CODE_CAMERA_ADD_MANUAL) {

			if (resultCode == RESULT_OK) {

				setResult(RESULT_OK, intent);
				finish();
			}
		} else if (requestCode == REQUEST_CODE_CAMERA_ADD_BY_SCAN_BARCODE) {

			if (resultCode == RESULT_OK) {

				// The scanned text is used as the UID exactly as read, with none of the trimming
				// or length check the Bluetooth branch applies.
				String camera_uid = intent.getStringExtra("SCAN_RESULT");

				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", camera_uid);

				Intent infoIntent = new Intent();
				infoIntent.putExtras(bundle);
				infoIntent.setClass(SetupGuideChoiceActivity.this,AddDeviceActivity.class);
				// Reusing the manual code sends AddDeviceActivity's answer to the first branch,
				// which forwards it to the caller.
				SetupGuideChoiceActivity.this.startActivityForResult(infoIntent, REQUEST_CODE_CAMERA_ADD_MANUAL);
			}
		} else if (requestCode == REQUEST_CODE_CAMERA_ADD_BY_SCAN_NET) {

			if (resultCode == RESULT_OK) {

				String result = intent.getStringExtra("dev_uid");

				Bundle bundle = new Bundle();
				bundle.putString("dev_uid", result);

				Intent infoIntent = new Intent();
				infoIntent.putExtras(bundle);
				infoIntent.setClass(SetupGuideChoiceActivity.this,AddDeviceActivity.class);
				SetupGuideChoiceActivity.this.startActivityForResult(infoIntent, REQUEST_CODE_CAMERA_ADD_MANUAL);
			}
		} else if (requestCode == REQUEST_CODE_CAMERA_ADD_BY_BLUETOOTH) {

			if (resultCode == RESULT_OK) {

				String camera_uid = intent.getStringExtra("dev_uid");
				// Normalises the UID before checking its length, e.g. " abc123 " becomes "ABC123".
				camera_uid = camera_uid.trim().toUpperCase();
				
				String camera_pwd = intent.getStringExtra("dev_pwd");

				Bundle bundle = new Bundle();
				Intent infoIntent = new Intent();

				log_info("camera UID["+camera_uid+"]length["+camera_uid.length()+"]");

				// Any length other than exactly 20 falls back to the LAN search, launched with an
				// empty bundle; its pick returns through the scan-net branch.
				if (camera_uid.length() != 20) {

					infoIntent.putExtras(bundle);
					infoIntent.setClass(SetupGuideChoiceActivity.this,ScanNetActivity.class);
					SetupGuideChoiceActivity.this.startActivityForResult(infoIntent, REQUEST_CODE_CAMERA_ADD_BY_SCAN_NET);
				} else {

					// Fills the fields AddDeviceActivity would otherwise supply, with fixed values
					// for nickname, account and setup_wifi and the Bluetooth password as view
					// password.
					bundle.putString("dev_nickname",  "Camera");
					
					bundle.putString("dev_uid", camera_uid);
					
					bundle.putString("view_acc", "admin");
					bundle.putString("view_pwd", camera_pwd);
					
					bundle.putBoolean("setup_wifi", false);

					// The extras go onto the intent Bluetooth returned, so the caller receives
					// these keys along with anything that intent already carried.
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);

					finish();
				}
			}
		}
	}
}
