/*
 * Shows one camera's remote storage as two switchable lists, photos and videos, after finding the
 * camera and its device record by UID in MainActivity's lists. On the first window focus a worker
 * thread runs the storage commands on mCamera.mUrlCfg, and each result goes through
 * urlCmd_refresh_ui. That method posts message 11 or 12 to the handler, then polls until the
 * handler sets mUrlCmdUpdateUIStat back to END. The handler rebuilds both adapters from the
 * camera's shared StorageFileList on the UI thread. Deleting reuses that same shared list to carry
 * the selected names, sends the delete command and then fetches the list again. Tapping a photo
 * opens RemoteSnapshotActivity and tapping a video opens VideoScreenActivity with an rtsp path.
 */
package com.lannovia.Delavalfmcip;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.tutk.IOTC.Camera;

import java.util.ArrayList;
import java.util.List;

public class SdPhotoAndVideoViewActivity extends SherlockActivity {
    /**
     * Static, so every instance shares it; onCreate resets it before searching, and the adapters
     * read the camera's file list through it.
     */
    static Camera mCamera;

    /**
     * Passed to the adapters and to getMediaFileInfoList; 0 keeps image files and 1 keeps video
     * files, using PhotoAndVideoViewActivity's file tests.
     */
    private final int MEDIA_TYPE_PHOTO = 0;
    private final int MEDIA_TYPE_VIDEO = 1;

    private DeviceInfo mDevice = null;

    /**
     * The message code that closes the progress popup and redraws both lists; every worker thread
     * posts it last, through notifyDestroyProgressDlg.
     */
    public static final int DESTORY_PROGRESS_MESSAGE = 0x100001;

    private ProgressDialog progressDialog;

    private String mDevUID;
    private String mDevNickname;

    /**
     * Created anew by each showProgress call, so closeProgress only dismisses the most recent
     * popup.
     */
    public PopupWindow mInProgressWindow;

    private ListView lvPhotoList;
    public MediaFileInfoAdapter photoInfoAdapter;

    private ListView lvVideoList;
    public MediaFileInfoAdapter videoInfoAdapter;

    private RelativeLayout panelSelect;

    private RelativeLayout panelTitle;

    private Button btnSelect;
    private Button btnSelectCancel;
    private TextView selectedNum;
    private Button btnSelectAll;
    private Button btnDelete;

    public PopupWindow mPopupWindow;

    /**
     * True while the selection panel is shown; getView shows the row checkboxes only then.
     * onCreate's setPanelStat(true) sets it to false before any row is drawn.
     */
    private boolean isSelectedStatus = true;

    /**
     * Chooses the visible list, and the list that select-all, deselect and delete act on; only
     * setChoiceButtonStat writes it.
     */
    private boolean mIsPhotoViewSelected = true;

    private TextView txtCameraName;
    private TextView txtTag;

    private Button btnBack;

    private Button btnPhoto;
    private Button btnVideo;

    /*
     * update ui state when send url cmd finished
     */
    public static final int URL_CMD_UPDATE_UI_START = 0x5a5a;
    /**
     * The two states of the worker and handler handshake. START means a result has been posted but
     * not yet handled, and END means the handler has finished with it.
     */
    public static final int URL_CMD_UPDATE_UI_END   = 0xa5a5;

    /**
     * Volatile because the handler writes it on the UI thread while urlCmd_refresh_ui polls it on
     * a worker thread; without that the polling loop might never see END.
     */
    private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;

    /**
     * The name of the command whose result is pending; the worker sets it before posting, and the
     * handler compares it with the same string literals.
     */
    private String curCmd = null;

    /**
     * Allows the one-time queryConfig on first focus; onCreate clears it when the channel is down
     * or the camera lacks URL-command support, so no query runs then.
     */
    private boolean mGetConfig = true;

    /**
     * A single Toast is reused, so rapid messages replace its text instead of queuing one after
     * another.
     */
    private Toast mToast = null;

    /* Log debug output */
    private void log_err(String msg)
    {
        System.err.println("SdPhotoAndVideoViewActivity["+"mDevUID-" + mDevUID + "]:" + msg);
    }

    /* Toast message */
    private void toastMsg(CharSequence msg)
    {
        // The first call creates the toast; later calls only swap its text and show it again.
        if (mToast != null)
        {
            mToast.setText(msg);
        }
        else
        {
            mToast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
        }
        mToast.show();
    }

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.video_photo_view);

        // The extras must carry dev_uid, because mDevUID.equalsIgnoreCase is called on it directly
        // below.
        Bundle bundle = this.getIntent().getExtras();
        mDevUID  = bundle.getString("dev_uid");
        mDevNickname = bundle.getString("dev_nickname");

        // mCamera is static, so it is cleared first: an earlier instance's camera must not stand
        // in for a UID that has none.
        mCamera = null;
        for (Camera dev : MainActivity.CameraList) {
            if ( mDevUID.equalsIgnoreCase(dev.getUID()) ) {
                mCamera = dev;
                break;
            }
        }

        // Uses the same case-insensitive UID match as the camera lookup, so "ab12" and "AB12" find
        // the same device.
        for (DeviceInfo dev : MainActivity.DeviceList) {
            if ( mDevUID.equalsIgnoreCase(dev.UID) ) {
                mDevice = dev;
                break;
            }
        }

        // Both records are needed by every later step, so without either one the activity finishes
        // before any view is bound.
        if ( (mDevice == null) || (mCamera == null) ) {
            finish();
            return;
        }

        btnBack = (Button)this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBackOnClickListener);

        txtCameraName = (TextView)this.findViewById(R.id.txtCameraName);
        txtCameraName.setText(mDevNickname);
        txtTag = (TextView)this.findViewById(R.id.txtTag);
        txtTag.setText("("+getText(R.string.txtRemote)+")");

        btnSelect = (Button)this.findViewById(R.id.btnSelect);
        btnSelect.setOnClickListener(btnSelectOnClickListener);

        btnSelectCancel = (Button) this.findViewById(R.id.btnSelectCancel);
        btnSelectCancel.setOnClickListener(btnSelectCancelOnClickListener);

        selectedNum = (TextView) this.findViewById(R.id.selectedNum);

        btnSelectAll = (Button) this.findViewById(R.id.btnSelectAll);
        btnSelectAll.setOnClickListener(btnSelectAllOnClickListener);

        btnDelete = (Button) this.findViewById(R.id.btnDelete);
        btnDelete.setOnClickListener(btnDeleteOnClickListener);

        btnPhoto = (Button) this.findViewById(R.id.btnPhoto);
        btnPhoto.setOnClickListener(btnPhotoOnClickListener);

        btnVideo = (Button) this.findViewById(R.id.btnVideo);
        btnVideo.setOnClickListener(btnVideoOnClickListener);

        panelTitle = (RelativeLayout) this.findViewById(R.id.panelTitle);

        panelSelect = (RelativeLayout) findViewById(R.id.panelSelect);

        // Both adapters start empty; they are filled only when the handler processes a
        // getStorageFileList result.
        lvPhotoList = (ListView) this.findViewById(R.id.lstPhotoList);
        photoInfoAdapter = new MediaFileInfoAdapter(this, MEDIA_TYPE_PHOTO);
        lvPhotoList.setAdapter(photoInfoAdapter);
        lvPhotoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int pos,
                                    long id) {
                // Any name that contains ".tmp" anywhere is refused with a toast instead of being
                // opened.
                if (photoInfoAdapter.mediaFileInfoList.get(pos).getFileName().indexOf(".tmp") >= 0) {
                    toastMsg(photoInfoAdapter.mediaFileInfoList.get(pos).getFileName() + " is not in valid format!");
                } else {
                    // If storage params were not loaded yet, they are fetched on a worker thread,
                    // and the tap is made again on the UI thread once they are valid, since the
                    // snapshot's path is built from dirPath.
                    if (!mCamera.mUrlCfg.CameraCfg.StorageParams.isValid) {
                        System.err.println("get storage directory now!");
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                if (mCamera.mUrlCfg.cmd_getStorageParams()) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            lvPhotoList.performItemClick(itemView, pos, id);
                                        }
                                    });
                                }
                            }
                        }).start();
                        return;
                    }

                    // The path is built from dirPath; for example, a dirPath of "DCIM" gives
                    // "/disk/DCIM/". If the background cmd_getStorageParams call fails, the tap is
                    // never replayed and nothing opens.
                    if (mCamera.mUrlCfg.CameraCfg.StorageParams.isValid) {
                        Bundle bundle = new Bundle();
                        bundle.putString("dev_uid", mDevice.UID);
                        bundle.putString("file_name", photoInfoAdapter.mediaFileInfoList.get(pos).getFileName());
                        bundle.putString("store_directory", "/disk/" + mCamera.mUrlCfg.CameraCfg.StorageParams.dirPath + "/");

                        Intent intent = new Intent();
                        intent.putExtras(bundle);
                        intent.setClass(SdPhotoAndVideoViewActivity.this, RemoteSnapshotActivity.class);
                        startActivity(intent);
                    }
                }
            }
        });

        lvVideoList = (ListView) this.findViewById(R.id.lstVideoList);
        videoInfoAdapter = new MediaFileInfoAdapter(this, MEDIA_TYPE_VIDEO);
        lvVideoList.setAdapter(videoInfoAdapter);
        lvVideoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int pos,
                                    long id) {
                // Passes the device's view account and password along, so the player screen can
                // open its own session.
                Bundle bundle = new Bundle();
                bundle.putString("dev_uid", mDevice.UID);
                bundle.putString("dev_nickname", mDevice.NickName);
                bundle.putString("view_acc", mDevice.View_Account);
                bundle.putString("view_pwd", mDevice.View_Password);
                // The stream path is "/disk/rtsp/" plus the listed name; for example, "a.mp4"
                // becomes "/disk/rtsp/a.mp4".
                bundle.putString("stream_name", "/disk/rtsp/" + videoInfoAdapter.mediaFileInfoList.get(pos).getFileName());

                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(SdPhotoAndVideoViewActivity.this, VideoScreenActivity.class);
                startActivity(intent);
            }
        });

        // Starts on the video list. This must come after both adapters exist, because it reads
        // their selected counts.
        setChoiceButtonStat(false);

        // Shows the title panel, turns off selection mode and clears every selection, so the
        // counter reads "(0)".
        setPanelStat(true);

        // When the channel is connected but URL commands are unsupported, or when it is not
        // connected, no query runs and a toast explains why.
        if (mCamera.isChannelConnected()) {
            if (!mCamera.isSupportUrlCmd(0)) {
                mGetConfig = false;
                this.toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
            }
        } else {
            mGetConfig = false;
            this.toastMsg(getText(R.string.connstus_connection_failed));
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // The flag is cleared before the query, so later focus changes do not query again. Running
        // here instead of in onCreate means the window is attached when showProgress anchors its
        // popup to the root view.
        if (mGetConfig) {
            mGetConfig = false;
            queryConfig();
        }
    }

    //for load config
    private void showProgress()
    {
        // A focusable popup that takes touch input, shown in the centre of the root view while
        // commands run.
        View layout = getLayoutInflater().inflate(R.layout.in_progress, null);
        this.mInProgressWindow = new PopupWindow(layout,  ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mInProgressWindow.setTouchable(true);
        mInProgressWindow.setOutsideTouchable(true);
        mInProgressWindow.setFocusable(true);
        mInProgressWindow.showAtLocation(findViewById(R.id.video_photo_view), Gravity.CENTER, 0, 0);
    }

    private void closeProgress()
    {
        // Null-checked because progressDialog is never assigned in this class.
        if (this.progressDialog != null)
            this.progressDialog.dismiss();

        if( this.mInProgressWindow != null &&  this.mInProgressWindow.isShowing())
            this.mInProgressWindow.dismiss();
    }

    /**
     * Called from worker threads; routing through the handler makes the popup dismissal and the
     * list redraw run on the UI thread.
     */
    private void notifyDestroyProgressDlg()
    {
        Message message = handler.obtainMessage();
        message.what = DESTORY_PROGRESS_MESSAGE;
        handler.sendMessage(message);
    }

    /**
     * Does nothing until mCamera is set. The three commands run in order, each overwriting ret, so
     * only the file-list result is reported to the handler.
     */
    private void queryConfig() {
        if (mCamera == null)
            return;
        showProgress();

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                boolean ret = false;
                ret = mCamera.mUrlCfg.cmd_getStorageStatus();
                ret = mCamera.mUrlCfg.cmd_getStorageParams();
                ret = mCamera.mUrlCfg.cmd_getStorageFileList();
                urlCmd_refresh_ui("getStorageFileList", ret);
                if ( ret == true ) {
                    // Runs only after urlCmd_refresh_ui has returned, so the handler has usually
                    // rebuilt both lists by then; for example, 3 photos and 2 videos give a count
                    // of 5. After a 10-second timeout the sizes may be stale.
                    mDevice.remoteFileCnt = photoInfoAdapter.mediaFileInfoList.size() + videoInfoAdapter.mediaFileInfoList.size();
                }
                notifyDestroyProgressDlg();
            }
        });
        thread.start();
    }

    /**
     * Selects every row of the visible list only; the other list keeps its selections.
     */
    View.OnClickListener btnSelectAllOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            if (mIsPhotoViewSelected) {
                setPhotoSelectAllStat(true);
            } else {
                setVideoSelectAllStat(true);
            }
        }
    };

    /**
     * The counter label always shows the count of the list changed last. setPanelStat changes
     * video last, so the label shows the video count.
     */
    private void setPhotoSelectAllStat(boolean isSelected)
    {
        this.photoInfoAdapter.setSelectAllStat(isSelected);
        this.photoInfoAdapter.notifyDataSetChanged();
        selectedNum.setText("("+photoInfoAdapter.getSelectedNum() + ")");
    }

    private void setVideoSelectAllStat(boolean isSelected)
    {
        this.videoInfoAdapter.setSelectAllStat(isSelected);
        videoInfoAdapter.notifyDataSetChanged();
        selectedNum.setText("("+videoInfoAdapter.getSelectedNum() + ")");
    }

    /**
     * Either direction clears all selections in both lists, so entering or leaving selection mode
     * starts at zero. The setSelectAllStat calls also redraw the rows, which applies the new
     * checkbox visibility.
     */
    private void setPanelStat(boolean selectCancel)
    {
        if(selectCancel)
        {
            panelTitle.setVisibility(View.VISIBLE);
            panelSelect.setVisibility(View.GONE);
            isSelectedStatus = false;
        }
        else
        {
            panelTitle.setVisibility(View.GONE);
            panelSelect.setVisibility(View.VISIBLE);
            isSelectedStatus = true;
        }

        setPhotoSelectAllStat(false);
        setVideoSelectAllStat(false);
    }

    View.OnClickListener btnSelectOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            setPanelStat(false);
        }
    };

    View.OnClickListener btnSelectCancelOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            setPanelStat(true);
        }
    };

    /**
     * Does nothing when the visible list has no selection; otherwise it asks for confirmation
     * before anything is sent to the camera.
     */
    View.OnClickListener btnDeleteOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            if (mIsPhotoViewSelected) {
                if (photoInfoAdapter.getSelectedNum() <= 0) {
                    return;
                }
            } else {
                videoInfoAdapter.getSelectedNum();
                if (videoInfoAdapter.getSelectedNum() <= 0) {
                    return;
                }
            }

            new AlertDialog.Builder(SdPhotoAndVideoViewActivity.this)
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(getText(R.string.tips_warning))
                    .setMessage(getText(R.string.tips_delete_confirm))
                    .setPositiveButton(getText(R.string.ok),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    showProgress();
                                    Thread thread = new Thread(new Runnable() {
                                        @Override
                                        public void run() {
                                            boolean ret = false;
                                            // The camera's shared file list is cleared and
                                            // refilled with only the selected names, which is what
                                            // cmd_deleteStorageFiles sends. The refetch below
                                            // fills it with the real list again.
                                            mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.clear();
                                            if (mIsPhotoViewSelected) {
                                                for (int i = 0; i < photoInfoAdapter.mediaFileInfoList.size(); i++) {
                                                    if (photoInfoAdapter.mediaFileInfoList.get(i).getSelectStat()) {
                                                        mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.add(photoInfoAdapter.mediaFileInfoList.get(i).getFileName());
                                                    }
                                                }
                                            } else {
                                                for (int i = 0; i < videoInfoAdapter.mediaFileInfoList.size(); i++) {
                                                    if (videoInfoAdapter.mediaFileInfoList.get(i).getSelectStat()) {
                                                        mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.add(videoInfoAdapter.mediaFileInfoList.get(i).getFileName());
                                                    }
                                                }
                                            }

                                            ret = mCamera.mUrlCfg.cmd_deleteStorageFiles();
                                            // For deleteStorageFiles the handler does not rebuild
                                            // the adapters, because the shared list holds only the
                                            // names being deleted at that point. A failed delete
                                            // shows a toast, but the list is still fetched again.
                                            urlCmd_refresh_ui("deleteStorageFiles", ret);

                                            ret = mCamera.mUrlCfg.cmd_getStorageFileList();
                                            urlCmd_refresh_ui("getStorageFileList", ret);

                                            // The stored remote file count changes only when the
                                            // refetch succeeds.
                                            if ( ret == true ) {
                                                mDevice.remoteFileCnt = photoInfoAdapter.mediaFileInfoList.size() + videoInfoAdapter.mediaFileInfoList.size();
                                            }

                                            notifyDestroyProgressDlg();
                                        }
                                    });
                                    thread.start();
                                }
                            })
                    .setNegativeButton(getText(R.string.cancel),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();
        }
    };

    View.OnClickListener btnPhotoOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            setChoiceButtonStat(true);
        }
    };

    View.OnClickListener btnVideoOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            setChoiceButtonStat(false);
        }
    };

    /**
     * The parameter shadows the field and is copied into it last. The chosen tab gets the "chosed"
     * background and white text, the other gets black text, and the label switches to that list's
     * selected count.
     */
    private void setChoiceButtonStat(boolean mIsPhotoViewSelected) {
        if (mIsPhotoViewSelected) {
            btnPhoto.setBackgroundResource(R.drawable.left_corner_button_chosed);
            btnPhoto.setTextColor(Color.parseColor("#ffffff"));
            btnVideo.setBackgroundResource(R.drawable.right_corner_button);
            btnVideo.setTextColor(Color.parseColor("#000000"));
            lvPhotoList.setVisibility(View.VISIBLE);
            lvVideoList.setVisibility(View.GONE);
            selectedNum.setText("("+photoInfoAdapter.getSelectedNum() + ")");
        } else {
            btnPhoto.setBackgroundResource(R.drawable.left_corner_button);
            btnPhoto.setTextColor(Color.parseColor("#000000"));
            btnVideo.setBackgroundResource(R.drawable.right_corner_button_chosed);
            btnVideo.setTextColor(Color.parseColor("#ffffff"));
            lvPhotoList.setVisibility(View.GONE);
            lvVideoList.setVisibility(View.VISIBLE);
            selectedNum.setText("("+videoInfoAdapter.getSelectedNum() + ")");
        }

        this.mIsPhotoViewSelected = mIsPhotoViewSelected;
    }

    Button.OnClickListener btnBackOnClickListener = new Button.OnClickListener() {
        public void onClick(View v) {
            quit();
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back calls finish, and the key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            quit();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onPause() {
        super.onPause();

    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        this.quit();
        super.onDestroy();
    }

    private void quit() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means the options menu is never displayed, even with the blank item
        // added.
        menu.add("");
        return false;
    }

    /**
     * Created on the thread that builds the activity, the UI thread, so every case below runs
     * there and may touch views and adapters.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Closes the progress popup and redraws both lists, whatever the commands
                // returned.
                case DESTORY_PROGRESS_MESSAGE:
                    closeProgress();
                    photoInfoAdapter.notifyDataSetChanged();
                    videoInfoAdapter.notifyDataSetChanged();
                    break;
                // Message 11 is the success result posted by urlCmd_refresh_ui. After a list
                // command it rebuilds both lists from the camera's file list here, on the UI
                // thread; it redraws them and the selected count, then sets the state to END,
                // which releases the waiting worker thread.
                case 11:
                    // A result for any other command is only logged and the state is left at
                    // START, so the waiting worker times out after about 10 seconds.
                    if( curCmd != "getStorageFileList" &&
                            curCmd != "deleteStorageFiles") {
                        log_err("not my cmd:"+curCmd);
                        break;
                    }
                    if (curCmd == "getStorageFileList") {
                        photoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_PHOTO);
                        videoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_VIDEO);
                    }
                    mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    photoInfoAdapter.notifyDataSetChanged();
                    videoInfoAdapter.notifyDataSetChanged();
                    if (mIsPhotoViewSelected) {
                        selectedNum.setText("("+photoInfoAdapter.getSelectedNum() + ")");
                    } else {
                        selectedNum.setText("("+videoInfoAdapter.getSelectedNum() + ")");
                    }
                    break;
                // The failure case updates the UI exactly like success. For a failed list fetch,
                // getMediaFileInfoList empties a list whose source is marked invalid. It then
                // shows a toast such as "getStorageFileList:failed!".
                case 12:
                    if( curCmd != "getStorageFileList" &&
                            curCmd != "deleteStorageFiles") {
                        log_err("not my cmd:"+curCmd);
                        break;
                    }
                    if (curCmd == "getStorageFileList") {
                        photoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_PHOTO);
                        videoInfoAdapter.getMediaFileInfoList(MEDIA_TYPE_VIDEO);
                    }
                    mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    photoInfoAdapter.notifyDataSetChanged();
                    videoInfoAdapter.notifyDataSetChanged();
                    if (mIsPhotoViewSelected) {
                        selectedNum.setText("("+photoInfoAdapter.getSelectedNum() + ")");
                    } else {
                        selectedNum.setText("("+videoInfoAdapter.getSelectedNum() + ")");
                    }
                    toastMsg(curCmd+":failed!");
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /* Posts the command result to the UI thread and waits (up to ~10s) until the handler has processed it */
    private void urlCmd_refresh_ui(String cmd_id, boolean ret)
    {
        // Must run off the UI thread: it sleeps while the UI thread handles the message, and on
        // the UI thread it would block that message for the full wait. 100 polls of 100 ms give
        // about 10 seconds at most; it returns early once the state reaches END, and an interrupt
        // only prints its trace and keeps polling.
        int times = 100;
        curCmd = cmd_id;
        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;
        Message msg = handler.obtainMessage();
        msg.what = (ret == true) ? 11: 12;
        handler.sendMessage(msg);
        do {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while ((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--times > 0));
    }

    /**
     * Builds a bottom popup menu with delete, select all, deselect and cancel entries that act on
     * the visible list, and dims this window while the menu is open.
     */
    private void showSelectedOptionMenu() {
        View layout = getLayoutInflater().inflate(R.layout.selected_state_menu,
                null);

        TextView menuDelete = (TextView) layout.findViewById(R.id.tvDelete);
        menuDelete.setClickable(true);
        menuDelete.setFocusable(true);
        menuDelete.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Same delete flow as btnDeleteOnClickListener; the popup is closed on every path,
                // including when nothing is selected.
                if (mIsPhotoViewSelected) {
                    if (photoInfoAdapter.getSelectedNum() <= 0) {
                        mPopupWindow.dismiss();
                        return;
                    }
                } else {
                    videoInfoAdapter.getSelectedNum();
                    if (videoInfoAdapter.getSelectedNum() <= 0) {
                        mPopupWindow.dismiss();
                        return;
                    }
                }

                new AlertDialog.Builder(SdPhotoAndVideoViewActivity.this)
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getText(R.string.tips_warning))
                        .setMessage(getText(R.string.tips_delete_confirm))
                        .setPositiveButton(getText(R.string.ok),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        showProgress();
                                        Thread thread = new Thread(new Runnable() {
                                            @Override
                                            public void run() {
                                                boolean ret = false;
                                                mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.clear();
                                                if (mIsPhotoViewSelected) {
                                                    for (int i = 0; i < photoInfoAdapter.mediaFileInfoList.size(); i++) {
                                                        if (photoInfoAdapter.mediaFileInfoList.get(i).getSelectStat()) {
                                                            mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.add(photoInfoAdapter.mediaFileInfoList.get(i).getFileName());
                                                        }
                                                    }
                                                } else {
                                                    for (int i = 0; i < videoInfoAdapter.mediaFileInfoList.size(); i++) {
                                                        if (videoInfoAdapter.mediaFileInfoList.get(i).getSelectStat()) {
                                                            mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.add(videoInfoAdapter.mediaFileInfoList.get(i).getFileName());
                                                        }
                                                    }
                                                }

                                                ret = mCamera.mUrlCfg.cmd_deleteStorageFiles();
                                                urlCmd_refresh_ui("deleteStorageFiles", ret);

                                                ret = mCamera.mUrlCfg.cmd_getStorageFileList();
                                                urlCmd_refresh_ui("getStorageFileList", ret);

                                                if ( ret == true ) {
                                                    mDevice.remoteFileCnt = photoInfoAdapter.mediaFileInfoList.size() + videoInfoAdapter.mediaFileInfoList.size();
                                                }
                                                notifyDestroyProgressDlg();
                                            }
                                        });
                                        thread.start();
                                    }
                                })
                        .setNegativeButton(getText(R.string.cancel),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
                mPopupWindow.dismiss();
            }
        });

        TextView menuSelectAll = (TextView) layout.findViewById(R.id.tvSelectAll);
        menuSelectAll.setClickable(true);
        menuSelectAll.setFocusable(true);
        menuSelectAll.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (mIsPhotoViewSelected) {
                    setPhotoSelectAllStat(true);
                } else {
                    setVideoSelectAllStat(true);
                }
                mPopupWindow.dismiss();
            }
        });

        TextView menuCancelSelect = (TextView) layout.findViewById(R.id.tvCancelSelect);
        menuCancelSelect.setClickable(true);
        menuCancelSelect.setFocusable(true);
        menuCancelSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsPhotoViewSelected) {
                    setPhotoSelectAllStat(false);
                } else {
                    setVideoSelectAllStat(false);
                }
                mPopupWindow.dismiss();
            }
        });

        TextView menuCancel = (TextView) layout.findViewById(R.id.tvCancel);
        menuCancel.setClickable(true);
        menuCancel.setFocusable(true);
        menuCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPopupWindow.dismiss();
            }
        });

        mPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // A transparent background drawable for the popup.
        mPopupWindow.setBackgroundDrawable(new ColorDrawable(0));
        mPopupWindow.setTouchable(true);
        mPopupWindow.setOutsideTouchable(true);
        mPopupWindow.setFocusable(true);
        mPopupWindow.showAtLocation(findViewById(R.id.video_photo_view), Gravity.BOTTOM, 0, 0);

        mPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            // 在dismiss中恢复透明度
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });

        // 设置背景颜色变暗
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Half-transparent until the dismiss listener sets alpha back to 1.
        lp.alpha = 0.5f;
        lp.dimAmount = 0.3f;
        getWindow().setAttributes(lp);
    }

    /**
     * One row: the name exactly as the camera listed it, which may include a path, its icon
     * resource, and a selection flag that starts false. Every rebuild creates new rows, so a list
     * fetch drops all selections.
     */
    class MediaFileInfo {
        private String fileName;
        private int imgID;
        private boolean isSelected;

        public MediaFileInfo(String fileName, int imgID) {
            this.fileName = fileName;
            this.imgID = imgID;
            this.isSelected = false;
        }

        public boolean getSelectStat() {
            return this.isSelected;
        }

        public void setSelectStat(boolean isSelect) {
            this.isSelected = isSelect;
        }

        public String getFileName() {
            return this.fileName;
        }

        public int getImgID() {
            return this.imgID;
        }
    }

    /**
     * Each adapter owns its row list; only the handler rebuilds that list, on the UI thread, from
     * the camera's shared StorageFileList.
     */
    class MediaFileInfoAdapter extends BaseAdapter {
        private int mediaType = 0;
        public List<MediaFileInfo> mediaFileInfoList = new ArrayList<MediaFileInfo>();
        private LayoutInflater inflater;

        /**
         * Clears first, so a source list that is invalid or empty leaves this list empty.
         * Otherwise each camera file name is kept only when it matches the requested type.
         */
        private void getMediaFileInfoList(int mediaType) {
            mediaFileInfoList.clear();
            int totalItems = 0;
            totalItems = mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.size();
            if ( (mCamera.mUrlCfg.CameraCfg.StorageFileList.isValid == true) && (totalItems > 0) )
            {
                for (int i = 0; i < totalItems; i++) {
                    String filename = null;
                    filename = mCamera.mUrlCfg.CameraCfg.StorageFileList.mStorageFileList.get(i);
                    if( mediaType == MEDIA_TYPE_PHOTO )
                    {
                        if ( PhotoAndVideoViewActivity.isImageFile(filename))
                        {
                            mediaFileInfoList.add(new MediaFileInfo(filename, R.drawable.img_icon));
                        }
                    }
                    else
                    {
                        if ( PhotoAndVideoViewActivity.isVideoFile(filename))
                        {
                            mediaFileInfoList.add(new MediaFileInfo(filename, R.drawable.video_icon));
                        }
                    }
                }
            }
        }

        public MediaFileInfoAdapter(Context c, int mediatype) {
            inflater = LayoutInflater.from(c);
            this.mediaType = mediatype;
        }

        @Override
        public int getCount() {
            // Returns 0 when the list reference is null, instead of throwing.
            return (mediaFileInfoList != null) ? mediaFileInfoList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return (mediaFileInfoList.get(position));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Counts flagged rows, skipping null entries; the result feeds the "(n)" label and the
         * delete guards.
         */
        public int getSelectedNum() {
            int num = 0;
            if (mediaFileInfoList != null) {
                for (MediaFileInfo info : mediaFileInfoList) {
                    if(info == null)
                        continue;
                    if (info.getSelectStat()) {
                        num++;
                    }
                }
                return num;
            }
            return 0;
        }

        /**
         * Sets every non-null row to the same flag; callers call notifyDataSetChanged afterwards
         * so the checkboxes redraw.
         */
        private void setSelectAllStat(boolean isSelect) {
            if (mediaFileInfoList != null) {
                for (MediaFileInfo info : mediaFileInfoList) {
                    if (info != null) {
                        info.setSelectStat(isSelect);
                    }
                }
            }
        }

        @Override
        public View getView(final int pos, View view, ViewGroup parent) {
            ViewHolder holder = null;
            if (view == null) {
                view = inflater.inflate(R.layout.sd_picture_item, null);
                holder = new ViewHolder();
                holder.title = (TextView) view.findViewById(R.id.title);
                holder.image = (ImageView) view.findViewById(R.id.image);
                holder.selectStat = (CheckBox) view.findViewById(R.id.cbSelectStat);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            if (SdPhotoAndVideoViewActivity.this.isSelectedStatus) {
                holder.selectStat.setVisibility(View.VISIBLE);
                // Checkboxes are shown and filled only in selection mode; otherwise they are
                // hidden and their stored state is ignored.
                holder.selectStat.setChecked(this.mediaFileInfoList.get(pos).getSelectStat());
            } else {
                holder.selectStat.setVisibility(View.GONE);
            }

            // The listener is replaced on every bind, so a recycled checkbox updates the row it
            // now shows. The size check skips a position that a rebuild has removed.
            holder.selectStat.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    CheckBox checkBox = (CheckBox) v;
                    if (pos < mediaFileInfoList.size()) {
                        mediaFileInfoList.get(pos).setSelectStat(checkBox.isChecked());
                        selectedNum.setText("("+getSelectedNum()+")");
                    }
                }
            });

            // Shows only the text after the last slash; for example, "/DCIM/a.jpg" shows "a.jpg",
            // and a name without a slash is shown whole.
            int slash = mediaFileInfoList.get(pos).getFileName().lastIndexOf("/");
            if (slash >= 0) {
                holder.title.setText(this.mediaFileInfoList.get(pos).getFileName().substring(slash + 1));
            } else {
                holder.title.setText(this.mediaFileInfoList.get(pos).getFileName());
            }
            holder.image.setBackgroundResource(this.mediaFileInfoList.get(pos).getImgID());
            return view;
        }

    }

    /**
     * Holds a row's title, icon and checkbox views, so getView can reuse them without looking them
     * up again.
     */
    class ViewHolder {
        public TextView title;
        public ImageView image;
        public CheckBox selectStat;
    }

}
