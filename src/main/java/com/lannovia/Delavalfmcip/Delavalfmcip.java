/*
 * Application subclass that starts ACRA crash reporting as the process starts, sending the report
 * fields listed in the annotation.
 */
package com.lannovia.Delavalfmcip;

import android.app.Application;
import android.content.Context;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formUri = "http://crashreports.example:8080/crashreport/v222/report.php", customReportContent = {
        ReportField.PACKAGE_NAME,
        ReportField.APP_VERSION_CODE,
        ReportField.ANDROID_VERSION, 
        ReportField.PHONE_MODEL, 
        ReportField.CUSTOM_DATA, 
        ReportField.STACK_TRACE, 
        ReportField.LOGCAT}
)

public class Delavalfmcip extends Application {
	// attachBaseContext runs before the application's onCreate, so crashes from any later startup
	// code are already caught.
	@Override
	protected void attachBaseContext(Context base) {
		    super.attachBaseContext(base);    
		    // The following line triggers the initialization of ACRA
		    ACRA.init(this); 
	}
}
