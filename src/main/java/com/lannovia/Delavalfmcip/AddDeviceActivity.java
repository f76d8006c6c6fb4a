package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Form for a new camera: UID, nickname, account and password, and whether to set up the camera's
 * Wi-Fi once it is added. The UID comes from the extra "dev_uid" (a scanned or searched UID, or ""
 * for manual entry). OK hands the entries back to the caller as extras; MainActivity adds the
 * camera and stores it, so nothing is saved here.
 */
public class AddDeviceActivity extends Activity {

	/** The account a camera comes with; the form starts with it. */
	public static final String DEFAULT_ACCOUNT = "admin";

	private EditText edtUID;
	private EditText edtNickName;
	private EditText edtAccount;
	private EditText edtPassword;
	private CheckBox chkSetupWifi;
	private Button btnOK;
	private Button btnCancel;

	private Toast mToast = null;

	/**
	 * One Toast is reused, so repeated messages replace its text instead of queuing one toast
	 * after another.
	 */
	private void toastMsg(CharSequence msg) {
		if(mToast != null)	mToast.setText(msg);
		else				mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtAddCamera));
		setContentView(R.layout.add_device);

		// A scanned or searched UID may carry spaces or NUL padding; trim() drops both. A missing
		// extra is the same as manual entry.
		String uid = null;
		Bundle bundle = getIntent().getExtras();
		if(bundle != null)
			uid = bundle.getString("dev_uid");
		uid = (uid == null) ? "" : uid.trim();

		edtUID = (EditText)findViewById(R.id.edtUID);
		edtUID.setText(uid);

		edtNickName = (EditText)findViewById(R.id.edtNickName);
		edtNickName.setText(getText(R.string.txtDefaultNickName));

		edtAccount = (EditText)findViewById(R.id.edtAccount);
		edtAccount.setText(DEFAULT_ACCOUNT);

		edtPassword = (EditText)findViewById(R.id.edtPassword);

		chkSetupWifi = (CheckBox)findViewById(R.id.chkSetupWifi);
		chkSetupWifi.setChecked(false);

		btnOK = (Button)findViewById(R.id.btnOK);
		btnOK.setOnClickListener(btnOKOnClickListener);

		btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(btnCancelOnClickListener);

		// With a UID already filled in, the password is what the user has to type next.
		if(uid.length() > 0)
			edtPassword.requestFocus();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back ends the form the same way Cancel does and consumes the key, so the caller always
		// gets RESULT_CANCELED with an empty intent.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			cancel();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void cancel() {
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	private View.OnClickListener btnOKOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			String uid = edtUID.getText().toString().trim();
			String nickname = edtNickName.getText().toString().trim();
			String account = edtAccount.getText().toString().trim();
			// The password is not trimmed, so leading or trailing spaces stay part of it.
			String password = edtPassword.getText().toString();

			// An empty UID is refused and the form stays open.
			if(uid.length() == 0) {
				toastMsg(getText(R.string.tips_uid_empty));
				edtUID.requestFocus();
				return;
			}
			// An empty nickname or account falls back to the value the form starts with; an empty
			// password is passed on as it is.
			if(nickname.length() == 0)
				nickname = getText(R.string.txtDefaultNickName).toString();
			if(account.length() == 0)
				account = DEFAULT_ACCOUNT;

			// EditDeviceActivity reads its extras under these same key names.
			Bundle bundle = new Bundle();
			bundle.putString("dev_nickname", nickname);
			bundle.putString("dev_uid", uid);
			bundle.putString("view_acc", account);
			bundle.putString("view_pwd", password);
			bundle.putBoolean("setup_wifi", chkSetupWifi.isChecked());

			Intent intent = new Intent();
			intent.putExtras(bundle);
			setResult(RESULT_OK, intent);
			finish();
		}
	};

	private View.OnClickListener btnCancelOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			cancel();
		}
	};
}
