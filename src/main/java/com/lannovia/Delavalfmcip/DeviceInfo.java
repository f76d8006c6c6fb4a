/*
 * Holds one device's settings in memory, with the same fields as a row of the device table, plus a
 * cached preview image. updSnapshot loads that image from external storage on demand and stores it
 * in Snapshot.
 */
package com.lannovia.Delavalfmcip;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import java.io.File;

public class DeviceInfo {
	public String UID;
	public String NickName;
	public String View_Account;
	public String View_Password;
	public String Status;
	public int    PushMask;
	public int    HDview;
	public int    FreshEventCnt; 
	public int    remoteFileCnt = -1;
	public Bitmap Snapshot;
	
	Context Ctx;
	   
	public DeviceInfo(String UID, String nickName, String viewAccount, String viewPassword, int pushMask, int HDview, int FreshEventCnt, Context parent) {
		super();
		this.UID = UID;
		this.NickName = nickName;
		this.View_Account = viewAccount;
		this.View_Password = viewPassword;
		this.PushMask = pushMask;
		this.HDview = HDview;
		this.FreshEventCnt = FreshEventCnt;
		this.Ctx = parent;
		this.Snapshot = null;
	}
	
	/**
	 * Reads external storage/app name/UID/UID.jpg, where the app name comes from the string
	 * resource through Ctx. An inSampleSize of 4 decodes the image at a quarter of its width and
	 * height. A missing file, or one that fails to decode, leaves Snapshot null.
	 */
	public Bitmap updSnapshot(int samplesize) {
		String snapshotfile = Environment.getExternalStorageDirectory().getAbsolutePath()+
		        "/"+Ctx.getText(R.string.app_name).toString()+
				"/"+UID+"/"+UID+".jpg";
		File snapshotFile = new File(snapshotfile);
		if (snapshotFile.exists()) {
			 BitmapFactory.Options options = new BitmapFactory.Options();
			 options.inSampleSize = samplesize;
			 Snapshot = BitmapFactory.decodeFile(snapshotfile, options);
		} else {
			Snapshot = null;
		}
		return Snapshot;
	}
}
