package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.tutk.IOTC.Camera;

/**
 * Edits the nickname, account and password of one camera (extras "dev_uid", "dev_nickname",
 * "view_acc", "view_pwd"). OK writes them to the DeviceInfo in MainActivity.DeviceList and to the
 * database, and reconnects the camera when the account or password changed; MainActivity then
 * only redraws its list. The camera's own settings are reached from here (btnAdvanced).
 */
public class EditDeviceActivity extends Activity {

	/**
	 * The request code onActivityResult checks when the advanced settings close.
	 */
	public static final int REQUEST_CODE_ADVANCED_SETTING = 0;

	private Camera mCamera = null;
	private DeviceInfo mDevice = null;

	private TextView txtUID;
	private EditText edtNickName;
	private EditText edtAccount;
	private EditText edtPassword;
	private Button btnAdvanced;
	private Button btnOK;
	private Button btnCancel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtEditCamera));
		setContentView(R.layout.edit_device);

		Bundle bundle = getIntent().getExtras();
		String uid = (bundle == null) ? null : bundle.getString("dev_uid");
		if(uid == null) { cancel(); return; }

		for(Camera camera : MainActivity.CameraList) {
			if(uid.equalsIgnoreCase(camera.getUID())) {
				mCamera = camera;
				break;
			}
		}
		for(DeviceInfo device : MainActivity.DeviceList) {
			if(uid.equalsIgnoreCase(device.UID)) {
				mDevice = device;
				break;
			}
		}
		// Without the device entry there is nothing to edit.
		if(mDevice == null) { cancel(); return; }

		// The fields start from the caller's extras; a missing extra falls back to the stored value.
		String nickname = bundle.getString("dev_nickname");
		String account = bundle.getString("view_acc");
		String password = bundle.getString("view_pwd");

		txtUID = (TextView)findViewById(R.id.txtUID);
		txtUID.setText(mDevice.UID);

		edtNickName = (EditText)findViewById(R.id.edtNickName);
		edtNickName.setText(nickname != null ? nickname : mDevice.NickName);

		edtAccount = (EditText)findViewById(R.id.edtAccount);
		edtAccount.setText(account != null ? account : mDevice.View_Account);

		edtPassword = (EditText)findViewById(R.id.edtPassword);
		edtPassword.setText(password != null ? password : mDevice.View_Password);

		btnAdvanced = (Button)findViewById(R.id.btnAdvanced);
		btnAdvanced.setOnClickListener(btnAdvancedOnClickListener);

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(btnCancelOnClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The advanced settings may have changed this account's password (CfgAccountSettingActivity).
		if(requestCode == REQUEST_CODE_ADVANCED_SETTING)
			edtPassword.setText(mDevice.View_Password);
	}

	private void cancel() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/**
	 * Null-safe equality; two nulls count as the same.
	 */
	private static boolean same(String a, String b) {
		return (a == null) ? (b == null) : a.equals(b);
	}

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String nickname = edtNickName.getText().toString().trim();
			String account = edtAccount.getText().toString().trim();
			// Not trimmed, so spaces stay part of the password.
			String password = edtPassword.getText().toString();

			// Must be worked out before mDevice is overwritten below, or it would always be false.
			// A nickname change alone does not reconnect.
			boolean credentialsChanged = !same(account, mDevice.View_Account) || !same(password, mDevice.View_Password);

			// Unlike the add form, an empty nickname or account is stored as it is.
			mDevice.NickName = nickname;
			mDevice.View_Account = account;
			mDevice.View_Password = password;

			DatabaseManager dm = new DatabaseManager(EditDeviceActivity.this);
			dm.updateDeviceBasicByUID(mDevice.UID, nickname, account, password);

			// The camera keeps the credentials of its session, so new ones only take effect on a
			// new connection.
			if(credentialsChanged && mCamera != null) {
				// The old session is dropped first, so the new connect signs in with the new
				// credentials.
				mCamera.disconnect();
				mCamera.connect(mDevice.UID, account, password);
			}

			setResult(RESULT_OK, new Intent());
			finish();
		}
	};

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancel();
		}
	};

	private View.OnClickListener btnAdvancedOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			Bundle bundle = new Bundle();
			bundle.putString("dev_uid", mDevice.UID);

			Intent intent = new Intent();
			intent.putExtras(bundle);
			intent.setClass(EditDeviceActivity.this, CfgAdvancedSettingActivity.class);
			startActivityForResult(intent, REQUEST_CODE_ADVANCED_SETTING);
		}
	};
}
