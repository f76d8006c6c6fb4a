/*
 * Shows the hardware connection step of the setup guide. Next opens SetupGuideChoiceActivity for a
 * result, and a RESULT_OK from it is passed to this activity's caller before this screen finishes.
 * Back finishes without setting a result.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

public class SetupGuideHwActivity extends Activity {

	private final int REQUEST_CODE_CAMERA_CHOICE = 0;
		
	private Button btnNext = null;
	
	private void log_err(String errStr) {
		System.err.println("SetupGuideHwActivity:" + errStr);
	}

	private void log_info(String infoStr) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setTitle(getText(R.string.txtSetupGuideHwConnect));

		// Keep screen on
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		setContentView(R.layout.setup_guide_hw);
		
		btnNext = (Button)findViewById(R.id.btnNext);
		btnNext.setOnClickListener(btNextOnClickListener);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

			finish();
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		
		// A cancelled choice screen leaves this step open so the user can try again.
		if (requestCode == REQUEST_CODE_CAMERA_CHOICE) {

			if (resultCode == RESULT_OK) {

				// The intent holding the new camera's details is passed through unchanged.
				setResult(RESULT_OK, intent);
				finish();
			}
		}
	}
	
	private View.OnClickListener btNextOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {

			Intent intent = new Intent();
			intent.setClass(SetupGuideHwActivity.this, SetupGuideChoiceActivity.class);
			SetupGuideHwActivity.this.startActivityForResult(intent, REQUEST_CODE_CAMERA_CHOICE);
		}
	};
}
