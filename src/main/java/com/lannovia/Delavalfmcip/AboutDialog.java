/*
 * Builds an alert dialog from the about_dialog layout that shows the app name and a formatted
 * version line under the given title.
 */
package com.lannovia.Delavalfmcip;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

/**
 * Alert dialog showing the app's name and version; the caller adds the buttons.
 */
public class AboutDialog extends AlertDialog {

	public AboutDialog(Context context, String title, String versionName) {
		super(context);

		LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View layout = inflater.inflate(R.layout.about_dialog, null);

		TextView txtAppName = (TextView)layout.findViewById(R.id.txtAppName);
		txtAppName.setText(context.getText(R.string.app_name));

		TextView txtVersion = (TextView)layout.findViewById(R.id.txtVersion);
		// A null versionName becomes an empty string, so the version format string still gets its
		// argument.
		txtVersion.setText(context.getString(R.string.txtVersion, versionName == null ? "" : versionName));

		super.setView(layout);

		super.setTitle(title);
	}
}
