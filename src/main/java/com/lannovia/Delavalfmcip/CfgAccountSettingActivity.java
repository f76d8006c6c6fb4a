package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.tutk.IOTC.Camera;
import com.tutk.IOTC.URLCmds;

import java.util.ArrayList;

/**
 * The camera's login accounts, through the URL user commands: the list (getUserList), a new
 * account (addUser), a new password (editUser) and removal (deleteUser). Every change is followed
 * by a reconnect and a fresh list. A camera whose firmware has no URL commands gets the older
 * password screen (CfgModifySecurityCodeActivity) instead.
 */
public class CfgAccountSettingActivity extends Activity {

	/**
	 * Message code for closing the progress popup; chosen outside the 11/12 result codes used by
	 * the handler.
	 */
	public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

	/**
	 * Used as a count of 100 ms sleeps in urlCmd_refresh_ui: 100 × 100 ms gives the UI about 10 s
	 * to handle one result.
	 */
	public static final int GET_CMD_INTERVAL_TIME = 100;

	/**
	 * START while a result waits for the handler, END once it has been handled; the state begins
	 * at END.
	 */
	public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
	public static final int URL_CMD_UPDATE_UI_END   = 0xa5a5;
	private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;

	private static final String CMD_GET = URLCmds.CMD_GET_USER_LIST;
	private static final String CMD_ADD = URLCmds.CMD_ADD_USER;
	private static final String CMD_EDIT = URLCmds.CMD_EDIT_USER;
	private static final String CMD_DELETE = URLCmds.CMD_DELETE_USER;

	private Camera mCamera = null;
	private DeviceInfo mDevice = null;

	private Button btnBack = null;
	private Button btnAdd = null;
	private ListView lstAccounts = null;
	private ArrayList<String> mAccountNames = new ArrayList<String>();
	private ArrayAdapter<String> mAdapter = null;

	private Toast mToast = null;
	public PopupWindow mInProgressWindow = null;

	/**
	 * Set on the worker and read on the UI thread to tell which command an 11/12 message answers.
	 */
	private volatile String curCmd = "";
	private boolean mGetConfig = true;
	/** True while a worker thread talks to the camera; further requests are ignored meanwhile. */
	private volatile boolean mBusy = false;

	/** The account and password of the change in progress, for the handler. */
	private String mPendingAccount = null;
	private String mPendingPassword = null;

	private void log_err(String string) {
		// Reads mCamera, so it may only run after onCreate has found the camera.
		System.err.println("CfgAccountSettingActivity[UID-"+mCamera.getUID()+"]:"+string);
	}

	private void toastMsg(CharSequence msg) {
		if(mToast != null)	mToast.setText(msg);
		else				mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		mToast.show();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtAccountSetting));
		getWindow().setFlags(LayoutParams.FLAG_KEEP_SCREEN_ON, LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.cfg_account_setting);

		Bundle bundle = getIntent().getExtras();
		String UID = (bundle == null) ? null : bundle.getString("dev_uid");
		// UIDs are matched ignoring case, in both lists.
		if(UID != null) {
			for(Camera camera : MainActivity.CameraList) {
				if(UID.equalsIgnoreCase(camera.getUID())) {
					mCamera = camera;
					break;
				}
			}
			for(DeviceInfo device : MainActivity.DeviceList) {
				if(UID.equalsIgnoreCase(device.UID)) {
					mDevice = device;
					break;
				}
			}
		}
		// Both a camera and a device entry with this UID must exist in MainActivity's lists;
		// otherwise the screen closes immediately.
		if(mDevice == null || mCamera == null) {
			mGetConfig = false;
			finish();
			return;
		}

		btnBack = (Button)findViewById(R.id.btnBack);
		btnBack.setOnClickListener(btnBackOnClickListener);

		btnAdd = (Button)findViewById(R.id.btnAdd);
		btnAdd.setOnClickListener(btnAddOnClickListener);
		// Adding needs a valid list first (URLCmds refuses the user commands without one).
		btnAdd.setEnabled(false);

		lstAccounts = (ListView)findViewById(R.id.lstAccounts);
		mAdapter = new ArrayAdapter<String>(this, R.layout.account_list_row, mAccountNames);
		lstAccounts.setAdapter(mAdapter);
		lstAccounts.setOnItemClickListener(lstAccountsOnItemClickListener);

		if(mCamera.isChannelConnected()) {
			if(!mCamera.isSupportUrlCmd(0)) {
				// Firmware without URL commands has only the admin password, changed through
				// IOCTRL on the older screen.
				mGetConfig = false;
				Bundle b = new Bundle();
				b.putString("dev_uid", mDevice.UID);
				Intent intent = new Intent();
				intent.putExtras(b);
				intent.setClass(this, CfgModifySecurityCodeActivity.class);
				startActivity(intent);
				// This screen still finishes with RESULT_CANCELED; the older screen takes its
				// place.
				quit();
				return;
			}
		}
		else {
			// No connection: the first-focus query is skipped, so the list stays empty and Add
			// stays disabled.
			mGetConfig = false;
			toastMsg(getText(R.string.connstus_connection_failed));
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Runs once, on the first focus gain, because showProgress needs the layout attached to a
		// window to anchor the popup.
		if(mGetConfig) {
			mGetConfig = false;
			queryConfig();
		}
	}

	@Override
	protected void onDestroy() {
		// Otherwise the popup would stay attached to a window that is going away.
		quit();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			quit();
		}
		return super.onKeyDown(keyCode, event);
	}

	private void quit() {
		closeProgress();
		setResult(RESULT_CANCELED, new Intent());
		finish();
	}

	/** Posts the command result to the UI handler and waits until it has been handled (or times out). */
	private void urlCmd_refresh_ui(String cmd, boolean success) {
		// Blocks the worker until the handler sets END or the count runs out, so results reach the
		// UI one at a time and curCmd is not replaced while the handler reads it. An interrupt is
		// only printed and the wait goes on.
		int iWaitCnt = GET_CMD_INTERVAL_TIME;
		curCmd = cmd;

		mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;

		Message message = handler.obtainMessage();
		// 11 means curCmd succeeded, 12 that it failed.
		message.what = success ? 11 : 12;
		handler.sendMessage(message);

		do {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} while((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--iWaitCnt > 0));
	}

	private boolean isOwnAccount(String account) {
		// Case-sensitive, unlike the UID lookup; a null account never matches.
		return account != null && account.equals(mDevice.View_Account);
	}

	private void reloadAccountList() {
		// Changes the adapter's backing list, so it must run on the UI thread; the handler is the
		// only caller.
		mAccountNames.clear();
		for(URLCmds.CmdStruct_User user : mCamera.mUrlCfg.CameraCfg.UserList.user)
			mAccountNames.add(user.username);
		mAdapter.notifyDataSetChanged();
	}

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case 11: {
					if(CMD_GET.equals(curCmd)) {
						reloadAccountList();
						// Add becomes usable only after a list has been read.
						btnAdd.setEnabled(true);
					}
					else if(CMD_EDIT.equals(curCmd) && isOwnAccount(mPendingAccount)) {
						// The app's own account: keep its password wherever the app stores it,
						// as CfgModifySecurityCodeActivity does (the camera object got it on the
						// worker already, before reconnecting).
						mDevice.View_Password = mPendingPassword;
						mCamera.setPwd(mPendingPassword);
						DatabaseManager dm = new DatabaseManager(CfgAccountSettingActivity.this);
						dm.updateDeviceBasicByUID(mDevice.UID, mDevice.NickName, mDevice.View_Account, mPendingPassword);
						toastMsg(getText(R.string.tips_modify_security_code_ok));
					}
					else if(CMD_ADD.equals(curCmd) || CMD_EDIT.equals(curCmd) || CMD_DELETE.equals(curCmd)) {
						toastMsg(getText(R.string.tips_account_update_ok));
					}
					else {
						log_err("not my cmd:"+curCmd);
					}
					// Releases the worker waiting in urlCmd_refresh_ui.
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} break;
				case 12: {
					if(CMD_GET.equals(curCmd)) {
						btnAdd.setEnabled(false);
						toastMsg(getText(R.string.txtQueryFailed));
					}
					else if(CMD_ADD.equals(curCmd) || CMD_EDIT.equals(curCmd) || CMD_DELETE.equals(curCmd)) {
						toastMsg(getText(R.string.tips_account_update_failed));
					}
					else {
						log_err("not my cmd:"+curCmd);
					}
					mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
				} break;
				case DESTORY_PROGRESS_MESSAGE: {
					// mBusy is cleared only here, after the worker's last message; messages are
					// handled in order, so its results are already shown and no second worker can
					// start while one runs.
					mBusy = false;
					closeProgress();
				} break;
				default:
					break;
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener btnBackOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			quit();
		}
	};

	private View.OnClickListener btnAddOnClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showAddAccountDialog();
		}
	};

	private AdapterView.OnItemClickListener lstAccountsOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(position < 0 || position >= mAccountNames.size())
				return;
			showEditAccountDialog(mAccountNames.get(position));
		}
	};

	/** A new account: name and password; OK sends addUser. */
	private void showAddAccountDialog() {
		View layout = getLayoutInflater().inflate(R.layout.account_edit, null);
		final EditText edtAccount = (EditText)layout.findViewById(R.id.edtAccount);
		final EditText edtPassword = (EditText)layout.findViewById(R.id.edtPassword);

		new AlertDialog.Builder(this)
			.setTitle(getText(R.string.txtAddAccount))
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String account = edtAccount.getText().toString().trim();
					// As on the add form, the password is taken untrimmed.
					String password = edtPassword.getText().toString();
					if(account.length() == 0 || password.length() == 0) {
						toastMsg(getText(R.string.tips_all_field_can_not_empty));
						return;
					}
					setConfig(CMD_ADD, account, password);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	/** One account: OK sends its new password (editUser), Delete removes it (deleteUser). */
	private void showEditAccountDialog(final String account) {
		View layout = getLayoutInflater().inflate(R.layout.account_edit, null);
		EditText edtAccount = (EditText)layout.findViewById(R.id.edtAccount);
		edtAccount.setText(account);
		// The name identifies the account on the camera and cannot be changed.
		edtAccount.setEnabled(false);
		final EditText edtPassword = (EditText)layout.findViewById(R.id.edtPassword);

		new AlertDialog.Builder(this)
			.setTitle(account)
			.setView(layout)
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					String password = edtPassword.getText().toString();
					if(password.length() == 0) {
						toastMsg(getText(R.string.tips_all_field_can_not_empty));
						return;
					}
					setConfig(CMD_EDIT, account, password);
				}
			})
			.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Deleting needs no password, so mPendingPassword becomes null.
					setConfig(CMD_DELETE, account, null);
				}
			})
			.setNegativeButton(R.string.cancel, null)
			.show();
	}

	private void showProgress() {
		View view = getLayoutInflater().inflate(R.layout.in_progress, null);
		mInProgressWindow = new PopupWindow(view, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
		mInProgressWindow.setTouchable(true);
		mInProgressWindow.setOutsideTouchable(true);
		mInProgressWindow.setFocusable(true);
		// Anchored to the activity's root layout, which must already be in a window; hence the
		// first call from onWindowFocusChanged.
		mInProgressWindow.showAtLocation((View)findViewById(R.id.layout_cfg_account_setting), Gravity.CENTER, 0, 0);
	}

	private void closeProgress() {
		if(null != mInProgressWindow) {
			if(mInProgressWindow.isShowing()) {
				mInProgressWindow.dismiss();
			}
		}
	}

	private void notifyDestroyProgressDlg() {
		Message message = handler.obtainMessage();
		message.what = DESTORY_PROGRESS_MESSAGE;
		handler.sendMessage(message);
	}

	private void queryConfig() {
		// mBusy is set on the UI thread before the thread starts, so a second request while a
		// command runs is dropped.
		if(mCamera == null || mBusy)
			return;

		mBusy = true;
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result = mCamera.mUrlCfg.cmd_getUserList();
				urlCmd_refresh_ui(CMD_GET, result);

				notifyDestroyProgressDlg();
			}
		}).start();
	}

	/** Sends one user command, reconnects after a success, then lists the accounts again. */
	private void setConfig(final String cmd, final String account, final String password) {
		if(mCamera == null || mBusy)
			return;

		mBusy = true;
		// Read by the handler after an edit succeeds; they cannot change meanwhile because mBusy
		// keeps another setConfig out until the worker ends.
		mPendingAccount = account;
		mPendingPassword = password;
		showProgress();
		new Thread(new Runnable() {
			@Override
			public void run() {
				boolean result;
				if(CMD_ADD.equals(cmd))
					result = mCamera.mUrlCfg.cmd_addUser(account, password);
				else if(CMD_EDIT.equals(cmd))
					result = mCamera.mUrlCfg.cmd_editUser(account, password);
				else
					result = mCamera.mUrlCfg.cmd_deleteUser(account);

				if(result) {
					// A new password for the app's own account must be in the camera object
					// before the reconnect and the next command, which sign in with it.
					if(CMD_EDIT.equals(cmd) && isOwnAccount(account))
						mCamera.setPwd(password);
					mCamera.waitAndReconnect(2000);
				}
				// Reported whether or not the command worked, and the list is read again in both
				// cases, so it shows what the camera holds after a failure too.
				urlCmd_refresh_ui(cmd, result);

				result = mCamera.mUrlCfg.cmd_getUserList();
				urlCmd_refresh_ui(CMD_GET, result);

				notifyDestroyProgressDlg();
			}
		}).start();
	}
}
