/*
 * Lets the user view and change a camera's time zone, daylight-saving switch, date format and
 * automatic-time setting through the camera's URL configuration commands. onCreate finds the
 * camera and device by the "dev_uid" extra and disables the four setting controls. The first
 * window focus starts queryConfig, whose worker thread runs three get commands in a fixed order.
 * After each command, urlCmd_refresh_ui posts a result message and blocks until the UI handler has
 * applied it, so the worker and the handler share curCmd and mUrlCmdUpdateUIStat. The OK button
 * runs setConfig, which sends only groups that were read as valid and whose on-screen value
 * differs, then closes the progress popup through the same handler.
 */
package com.lannovia.Delavalfmcip;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.tutk.IOTC.Camera;

import java.util.TimeZone;

// 功能说明: 摄像机日期时间设置
public class CfgDateTimeActivity extends Activity {
    public static final int REQUEST_CODE_VIDEO_STREAM   = 0;
    /**
     * Message code on which the handler closes the progress popup; notifyDestroyProgressDlg posts
     * it when a worker thread finishes.
     */
    public static final int DESTORY_PROGRESS_MESSAGE    = 0x100001;

    /**
     * The two values of mUrlCmdUpdateUIStat: START while a worker waits for the handler to apply a
     * command result, END once the handler has done so.
     */
    public static final int URL_CMD_UPDATE_UI_START     = 0x5a5a;
    public static final int URL_CMD_UPDATE_UI_END       = 0xa5a5;
    /**
     * Written by both the worker thread, which sets START and polls, and the UI handler, which
     * sets END. It is volatile so the polling loop sees the handler's write. It starts at END, so
     * no wait is pending.
     */
    private volatile int mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
    private ProgressDialog progressDialog;

    /**
     * Entry from MainActivity.DeviceList with the same UID; onCreate closes the page when none
     * matches.
     */
    private DeviceInfo mDevice;
    /**
     * Progress popup shown while commands run; each showProgress call replaces it with a new one,
     * and closeProgress dismisses it.
     */
    public  PopupWindow mInProgressWindow;
    /**
     * Camera from MainActivity.CameraList with the same UID; every URL command and the cached
     * settings in mUrlCfg.CameraCfg are reached through it.
     */
    private Camera mCamera = null;

    private Button  btnOK           = null;
    private Button  btnBack         = null;

    /**
     * Shows the selected time zone code as a label; tapping it opens the phone-sync dialog rather
     * than letting the user type a zone.
     */
    private TextView tvTimeZone=null;
    /**
     * The selected position of each of these spinners is itself the camera value: setConfig
     * compares getSelectedItemPosition() with daylightsaving, DateFormat.format and Ntp.enable and
     * stores it unchanged.
     */
    private Spinner spinDayLightSaving=null;
    private Spinner spinDateFormat=null;
    private Spinner spinAutomaticTime=null;
    /**
     * Name of the command whose result message is in flight; urlCmd_refresh_ui sets it on the
     * worker thread, and the handler reads it to choose which controls to update.
     */
    private String  curCmd          = null;
    /**
     * Time zone code that OK will send; it is loaded from the camera by getDateTime or replaced by
     * convTimeZoneToIntID, and shown through convTimeZoneToStr.
     */
    private int     tzSelected = 0;
    private Toast mToast = null;
    /**
     * True until the configuration query has been started. onCreate clears it when the channel is
     * not connected or URL command 0 is unsupported, so no query runs and the controls stay
     * disabled.
     */
    private boolean mGetConfig	= true;

    /**
     * Prints to standard error, tagged with the camera UID; it is only reached after onCreate has
     * found mCamera.
     */
    private void log_err(String msg) {
        System.err.println("CfgDateTimeActivity["
                + "UID-" + mCamera.getUID() + "]:"
                + msg);
    }
    private void log_info(String msg) {
    }

    /**
     * Reuses one Toast, so a new message replaces the text of the one on screen instead of queuing
     * behind it.
     */
    private void toastMsg(CharSequence text) {
        if (mToast != null)
            mToast.setText(text);
        else
            mToast = Toast.makeText(CfgDateTimeActivity.this, text, Toast.LENGTH_SHORT);
        mToast.show();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setTitle(getText(R.string.txtDateTime));

        // Keeps the screen on while this page is in front.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.cfg_date_time);

        // The "dev_uid" extra selects both the Camera and the DeviceInfo; the UID match ignores
        // case.
        Bundle bundle = this.getIntent().getExtras();
        String uid = bundle.getString("dev_uid");
        for (Camera c : MainActivity.CameraList) {
            if (uid.equalsIgnoreCase(c.getUID())) {
                mCamera = c;
                break;
            }
        }
        for (DeviceInfo device : MainActivity.DeviceList) {
            if (uid.equalsIgnoreCase(device.UID)) {
                mDevice = device;
                break;
            }
        }
        // Both objects are needed later, mCamera by every command, so without either the page
        // closes at once.
        if (mDevice == null || mCamera == null) {
            finish();
            return;
        }

        btnOK = (Button) this.findViewById(R.id.btnOK);
        btnOK.setOnClickListener(btnOKOnClickListener);

        btnBack = (Button) this.findViewById(R.id.btnBack);
        btnBack.setOnClickListener(btnBackOnClickListener);

        tvTimeZone=(TextView) this.findViewById(R.id.tvTimeZone);
        tvTimeZone.setOnClickListener(timezoneOnClickListener);

        // Daylight saving and automatic time share the switch_mode array, so positions 0 and 1 are
        // the values compared and sent. Each spinner shows position 0 until the query fills it.
        spinDayLightSaving=(Spinner) findViewById(R.id.spinDayLightSaving);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinDayLightSaving.setAdapter(adapter);
        spinDayLightSaving.setSelection(0);

        spinDateFormat=(Spinner) findViewById(R.id.spinDateFormat);
        adapter = ArrayAdapter.createFromResource(this, R.array.date_format, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinDateFormat.setAdapter(adapter);
        spinDateFormat.setSelection(0);

        spinAutomaticTime=(Spinner) findViewById(R.id.spinAutomaticTime);
        adapter = ArrayAdapter.createFromResource(this, R.array.switch_mode, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinAutomaticTime.setAdapter(adapter);
        spinAutomaticTime.setSelection(0);

        // Decides whether queryConfig may run. The channel must be connected and URL command 0
        // supported; otherwise a toast explains why and mGetConfig becomes false.
        if(mCamera.isChannelConnected()) {
            if (!mCamera.isSupportUrlCmd(0)) {
                mGetConfig = false;
                toastMsg(getText(R.string.txtLegacyFirmwareForRemoteConfig));
            }
        } else {
            mGetConfig = false;
            toastMsg(getText(R.string.connstus_connection_failed));
        }

        // All four setting controls start disabled; the handler enables a group only after its get
        // command succeeds and the cached block is marked valid.
        tvTimeZone.setEnabled(false);
        spinDayLightSaving.setEnabled(false);
        spinDateFormat.setEnabled(false);
        spinAutomaticTime.setEnabled(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // The query starts once the window has focus, so the progress popup can be shown over this
        // layout. Clearing the flag first keeps later focus changes from starting it again.
        if(mGetConfig) {
            mGetConfig = false;
            queryConfig();
        }
    }

    @Override
    protected void onDestroy() {
        // Dismisses any progress popup still showing before the activity goes away.
        this.quit();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key runs quit, which sets RESULT_CANCELED; the key is then still passed on to
        // the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            this.quit();
        }

        return super.onKeyDown(keyCode, event);
    }

    private OnClickListener btnOKOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v) {
            setConfig();
        }
    };

    private OnClickListener btnBackOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {

            quit();
        }
    };

    /**
     * Created as a field, so it is bound to the thread that builds the activity, the UI thread.
     * Worker threads post to it so that every view change runs there.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case DESTORY_PROGRESS_MESSAGE: {
                    closeProgress();
                    break;
                }
                // Code 11 is the success result posted by urlCmd_refresh_ui; curCmd chooses the
                // branch.
                case 11:
                    if (curCmd == "getDateTime")
                    {
                        // Even after a successful get, the cached block's isValid flag decides.
                        // When it is false, the group stays disabled and setConfig skips it.
                        if (mCamera.mUrlCfg.CameraCfg.DateTime.isValid)
                        {
                            // For example, camera code 2000 is shown as "(UTC+08:00)" and becomes
                            // the value that OK compares against.
                            tzSelected=mCamera.mUrlCfg.CameraCfg.DateTime.timezone;
                            tvTimeZone.setText(convTimeZoneToStr(tzSelected));
                            spinDayLightSaving.setSelection(mCamera.mUrlCfg.CameraCfg.DateTime.daylightsaving);
                            tvTimeZone.setEnabled(true);
                            spinDayLightSaving.setEnabled(true);
                        }
                        else
                        {
                            tvTimeZone.setText("");
                            tvTimeZone.setEnabled(false);
                            spinDayLightSaving.setEnabled(false);
                            log_err(curCmd + "failed");
                        }
                        // Releases the worker waiting in urlCmd_refresh_ui so it can start the
                        // next command.
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    }
                    else if (curCmd == "getDateFormat")
                    {
                        // The date format and NTP branches follow the same pattern, each with its
                        // own spinner.
                        if (mCamera.mUrlCfg.CameraCfg.DateFormat.isValid)
                        {
                            spinDateFormat.setSelection(mCamera.mUrlCfg.CameraCfg.DateFormat.format);
                            spinDateFormat.setEnabled(true);
                        }
                        else
                        {
                            spinDateFormat.setEnabled(false);
                            log_err(curCmd + "failed");
                        }
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    }
                    else if (curCmd == "getNtp")
                    {
                        if (mCamera.mUrlCfg.CameraCfg.Ntp.isValid)
                        {
                            spinAutomaticTime.setSelection(mCamera.mUrlCfg.CameraCfg.Ntp.enable);
                            spinAutomaticTime.setEnabled(true);
                        }
                        else
                        {
                            spinAutomaticTime.setEnabled(false);
                            log_err(curCmd + "failed");
                        }
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    }
                    else if (curCmd == "setDateTime")
                    {
                        // A successful set needs no view change; the branch only ends the wait.
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    }
                    else if (curCmd == "setDateFormat")
                    {
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    }
                    else if (curCmd == "setNtp")
                    {
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                    }
                    else
                    {
                        // An unknown curCmd leaves the state at START, so the worker's wait runs
                        // until its retry limit.
                        log_err("not my cmd:" + curCmd);
                    }
                    break;
                // Code 12 is the failure result. The group of the failed get or set is disabled,
                // and a toast names the command, e.g. "setNtp:failed!".
                case 12:
                    if (curCmd == "getDateTime" ||
                        curCmd == "setDateTime")
                    {
                        // A failed date-time command also clears the label, so no zone from before
                        // the failure stays on screen.
                        tvTimeZone.setText("");
                        tvTimeZone.setEnabled(false);
                        spinDayLightSaving.setEnabled(false);
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                        toastMsg(curCmd + ":failed!");
                    }
                    else if (curCmd == "getDateFormat" ||
                        curCmd == "setDateFormat")
                    {
                        spinDateFormat.setEnabled(false);
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                        toastMsg(curCmd + ":failed!");
                    }
                    else if (curCmd == "getNtp" ||
                            curCmd == "setNtp")
                    {
                        spinAutomaticTime.setEnabled(false);
                        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_END;
                        toastMsg(curCmd + ":failed!");
                    }
                    else
                    {
                        log_err("not my cmd:" + curCmd);
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Tapping the time zone label opens a confirmation dialog. Choosing OK adopts the phone's time
     * zone locally only; nothing is sent until the OK button runs setConfig.
     */
    private OnClickListener timezoneOnClickListener = new OnClickListener()
    {
        @Override
        public void onClick(View v) {
            new AlertDialog.Builder(CfgDateTimeActivity.this)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(getText(R.string.txtTimeZone))
            .setMessage(getText(R.string.txtSyncTimeZoneWithPhone))
            .setPositiveButton(getText(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // tzSelected and the label change only when the phone zone maps to a code
                    // different from the camera's stored one.
                    if (convTimeZoneToIntID()) {
                        log_info("change timezone from[" + mCamera.mUrlCfg.CameraCfg.DateTime.timezone + "] to [" + tzSelected + "]");
                        tvTimeZone.setText(convTimeZoneToStr(tzSelected));
                    }
                    // The daylight-saving switch follows the phone zone even when the code did not
                    // change: 1 if the zone uses daylight time, else 0.
                    spinDayLightSaving.setSelection(TimeZone.getDefault().useDaylightTime() ? 1:0);
                }
            })
            .setNegativeButton(getText(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
        }
    };

    /**
     * Shared exit path for the back button, the back key and onDestroy.
     */
    private void quit() {
        this.closeProgress();
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    // Posts the command result to the UI thread and waits (up to ~10s) until the handler has processed it
    private void urlCmd_refresh_ui(String cmd, boolean succ)
    {
        // curCmd is set before posting so the handler reads this command's name. The wait below
        // keeps the next call from overwriting it before the handler has run.
        curCmd = cmd;
        mUrlCmdUpdateUIStat = URL_CMD_UPDATE_UI_START;

        // 11 means success and 12 means failure, the two codes handleMessage switches on.
        int what = 11;
        if (!succ)
        {
            what = 12;
        }

        Message m = handler.obtainMessage();
        m.what = what;
        handler.sendMessage(m);
        // Polls every 100 ms. The pre-decrement stops after the 100th sleep (iRetry goes from 100
        // to 0), so the worker waits at most about 10 s and leaves earlier once the handler sets
        // END.
        int iRetry = 100;
        do
        {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while ((mUrlCmdUpdateUIStat == URL_CMD_UPDATE_UI_START) && (--iRetry > 0));
    }

    /**
     * Builds a new focusable popup from in_progress and centers it over the page's root layout. It
     * is kept in mInProgressWindow so closeProgress can dismiss it.
     */
    private void showProgress() {
        View progressView = this.getLayoutInflater().inflate(R.layout.in_progress, null);
        mInProgressWindow = new PopupWindow(progressView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, true);
        mInProgressWindow.setTouchable(true);
        mInProgressWindow.setOutsideTouchable(true);
        mInProgressWindow.setFocusable(true);
        mInProgressWindow.showAtLocation((View) findViewById(R.id.layout_cfg_date_time_setting), Gravity.CENTER, 0, 0);
    }

    /**
     * May be called more than once; the popup is dismissed only while it is showing.
     */
    private void closeProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (mInProgressWindow != null && mInProgressWindow.isShowing())
            mInProgressWindow.dismiss();
    }

    /**
     * Worker threads call this so the dismissal runs on the UI thread through the handler.
     */
    private void notifyDestroyProgressDlg(){
        Message msg = handler.obtainMessage();
        msg.what    = DESTORY_PROGRESS_MESSAGE;
        handler.sendMessage(msg);
    }

    /**
     * Runs the three get commands on a background thread, each followed by urlCmd_refresh_ui, so
     * the views are updated before the next command starts. The progress popup stays up until all
     * three are done.
     */
    private void queryConfig() {
        if (mCamera == null)
            return;

        showProgress();

        new Thread (
                new Runnable() {
                    @Override
                    public void run() {
                        boolean succ;

                        // A false result is reported with failure code 12; on true, the handler
                        // reads the matching block of mCamera.mUrlCfg.CameraCfg.
                        succ = mCamera.mUrlCfg.cmd_getDateTime();
                        urlCmd_refresh_ui("getDateTime", succ);

                        succ = mCamera.mUrlCfg.cmd_getDateFormat();
                        urlCmd_refresh_ui("getDateFormat", succ);

                        succ = mCamera.mUrlCfg.cmd_getNtp();
                        urlCmd_refresh_ui("getNtp", succ);

                        // Posted after the last refresh, so the popup closes whatever the results.
                        notifyDestroyProgressDlg();
                    }
                }
        ).start();
    }

    /**
     * Works on a background thread. Each settings group is sent only if the earlier query marked
     * it valid and the on-screen value differs from the cached one; for example, an unchanged date
     * format sends nothing for that group.
     */
    private void setConfig() {
        if (mCamera == null)
            return;

        showProgress();

        new Thread (
                new Runnable() {
                    @Override
                    public void run() {

                        boolean succ;

                        // Time zone and daylight saving go out together as one date-time command
                        // when either of them differs.
                        if (mCamera.mUrlCfg.CameraCfg.DateTime.isValid) {
                            if ((mCamera.mUrlCfg.CameraCfg.DateTime.timezone != tzSelected) ||
                                (mCamera.mUrlCfg.CameraCfg.DateTime.daylightsaving != spinDayLightSaving.getSelectedItemPosition())) {
                                // The new values are written into mCamera.mUrlCfg.CameraCfg before
                                // cmd_setDateTime, which takes no arguments, is called.
                                mCamera.mUrlCfg.CameraCfg.DateTime.timezone = tzSelected;
                                mCamera.mUrlCfg.CameraCfg.DateTime.daylightsaving = spinDayLightSaving.getSelectedItemPosition();
                                succ = mCamera.mUrlCfg.cmd_setDateTime();
                                if (succ) {
                                    // After a successful set, the camera's waitAndReconnect is
                                    // called with 2000 before the result is shown and the next
                                    // group is handled.
                                    mCamera.waitAndReconnect(2000);
                                }
                                urlCmd_refresh_ui("setDateTime", succ);
                            }
                        }

                        if (mCamera.mUrlCfg.CameraCfg.DateFormat.isValid) {
                            if (mCamera.mUrlCfg.CameraCfg.DateFormat.format != spinDateFormat.getSelectedItemPosition()) {
                                mCamera.mUrlCfg.CameraCfg.DateFormat.format = spinDateFormat.getSelectedItemPosition();
                                succ = mCamera.mUrlCfg.cmd_setDateFormat();
                                if (succ) {
                                    mCamera.waitAndReconnect(2000);
                                }
                                urlCmd_refresh_ui("setDateFormat", succ);
                            }
                        }

                        if (mCamera.mUrlCfg.CameraCfg.Ntp.isValid) {
                            if (mCamera.mUrlCfg.CameraCfg.Ntp.enable != spinAutomaticTime.getSelectedItemPosition()) {
                                mCamera.mUrlCfg.CameraCfg.Ntp.enable = spinAutomaticTime.getSelectedItemPosition();
                                succ = mCamera.mUrlCfg.cmd_setNtp();
                                if (succ) {
                                    mCamera.waitAndReconnect(2000);
                                }
                                urlCmd_refresh_ui("setNtp", succ);
                            }
                        }

                        // Closes the progress popup even when no group changed and nothing was
                        // sent.
                        notifyDestroyProgressDlg();
                    }
                }
        ).start();
    }

    /**
     * Picks a camera time zone code for the phone's default zone and stores it in tzSelected. It
     * returns false, leaving tzSelected unchanged, when that code equals the camera's current one.
     * A lookup by zone ID comes first, then a fallback by raw UTC offset.
     */
    private boolean convTimeZoneToIntID(){
        // Entries have the form "zone ID=camera code"; the part after '=' is parsed as the code.
        final String timezones[]={"Africa/Cairo=1410",
                "Africa/Casablanca=1220",
                "Africa/Harare=1470",
                "Africa/Monrovia=1210",
                "Africa/Nairobi=1520",
                "Africa/Tripoli=1360",
                "Africa/Windhoek=1350",
                "America/Argentina/Buenos_Aires=950",
                "America/Argentina/Catamarca=950",
                "America/Argentina/Cordoba=950",
                "America/Argentina/Jujuy=950",
                "America/Argentina/La_Rioja=950",
                "America/Argentina/Mendoza=950",
                "America/Argentina/Rio_Gallegos=950",
                "America/Argentina/Salta=950",
                "America/Argentina/San_Juan=950",
                "America/Argentina/San_Luis=950",
                "America/Argentina/Tucuman=950",
                "America/Argentina/Ushuaia=950",
                "America/Asuncion=850",
                "America/Bahia=960",
                "America/Bogota=710",
                "America/Caracas=840",
                "America/Cayenne=940",
                "America/Chihuahua=510",
                "America/Cuiaba=810",
                "America/Fortaleza=940",
                "America/Indiana/Indianapolis=720",
                "America/Indiana/Knox=620",
                "America/Indiana/Marengo=720",
                "America/Indiana/Petersburg=720",
                "America/Indiana/Tell_City=620",
                "America/Indiana/Vevay=720",
                "America/Indiana/Vincennes=720",
                "America/Indiana/Winamac=720",
                "America/La_Paz=830",
                "America/Lima=710",
                "America/Manaus=830",
                "America/Mazatlan=510",
                "America/Mexico_City=630",
                "America/Monterrey=630",
                "America/Montevideo=930",
                "America/Santiago=820",
                "Asia/Amman=1450",
                "Asia/Baghdad=1510",
                "Asia/Baku=1610",
                "Asia/Bangkok=1910",
                "Asia/Beirut=1460",
                "Asia/Chongqing=2000",
                "Asia/Damascus=1480",
                "Asia/Dhaka=1830",
                "Asia/Harbin=2000",
                "Asia/Hong_Kong=2000",
                "Asia/Irkutsk=2010",
                "Asia/Jakarta=1910",
                "Asia/Jerusalem=1440",
                "Asia/Kabul=1630",
                "Asia/Karachi=1750",
                "Asia/Kathmandu=1740",
                "Asia/Kolkata=1720",
                "Asia/Krasnoyarsk=1900",
                "Asia/Kuala_Lumpur=2020",
                "Asia/Kuwait=1500",
                "Asia/Macau=2000",
                "Asia/Magadan=2310",
                "Asia/Muscat=1600",
                "Asia/Novosibirsk=1810",
                "Asia/Rangoon=1820",
                "Asia/Riyadh=1500",
                "Asia/Seoul=2100",
                "Asia/Shanghai=2000",
                "Asia/Singapore=2020",
                "Asia/Taipei=2030",
                "Asia/Tashkent=1710",
                "Asia/Tbilisi=1640",
                "Asia/Tehran=1550",
                "Asia/Tokyo=2110",
                "Asia/Ulaanbaatar=2050",
                "Asia/Urumqi=2000",
                "Asia/Vladivostok=2230",
                "Asia/Yakutsk=2120",
                "Asia/Yerevan=1620",
                "Atlantic/Azores=1100",
                "Atlantic/Cape_Verde=1110",
                "Atlantic/Reykjavik=1210",
                "Australia/Adelaide=2140",
                "Australia/Brisbane=2210",
                "Australia/Darwin=2130",
                "Australia/Hobart=2220",
                "Australia/Melbourne=2200",
                "Australia/Perth=2040",
                "Australia/Sydney=2200",
                "Europe/Amsterdam=1340",
                "Europe/Athens=1430",
                "Europe/Belgrade=1300",
                "Europe/Berlin=1340",
                "Europe/Bratislava=1300",
                "Europe/Brussels=1320",
                "Europe/Bucharest=1430",
                "Europe/Budapest=1300",
                "Europe/Copenhagen=1320",
                "Europe/Dublin=1200",
                "Europe/Helsinki=1420",
                "Europe/Istanbul=1490",
                "Europe/Kaliningrad=1530",
                "Europe/Lisbon=1200",
                "Europe/Ljubljana=1300",
                "Europe/London=1200",
                "Europe/Madrid=1320",
                "Europe/Minsk=1400",
                "Europe/Moscow=1540",
                "Europe/Paris=1320",
                "Europe/Prague=1300",
                "Europe/Riga=1420",
                "Europe/Rome=1340",
                "Europe/Sarajevo=1310",
                "Europe/Skopje=1310",
                "Europe/Sofia=1420",
                "Europe/Stockholm=1340",
                "Europe/Tallinn=1420",
                "Europe/Vienna=1340",
                "Europe/Vilnius=1420",
                "Europe/Volgograd=1540",
                "Europe/Warsaw=1310",
                "Europe/Zagreb=1310",
                "GMT=1200",
                "Indian/Mauritius=1650",
                "Pacific/Auckland=2410",
                "Pacific/Fiji=2400",
                "Pacific/Guam=2240",
                "Pacific/Port_Moresby=2240"
        };
        String timezoneid=TimeZone.getDefault().getID();
        log_info("phone timezone is: " + timezoneid);
        for (int i = 0; i < timezones.length; i++) {
            // Matching uses contains, and the first entry whose text includes the phone ID decides
            // the result; the loop returns there without checking later entries.
            if (timezones[i].contains(timezoneid)) {
                int ix = timezones[i].indexOf("=");
                if (ix >= 0) {
                    int id = Integer.parseInt(timezones[i].substring(ix + 1));
                    // For example, phone zone "Asia/Tokyo" gives 2110. If the camera already
                    // stores 2110, the method returns false and the label is left as it is.
                    if (id == mCamera.mUrlCfg.CameraCfg.DateTime.timezone) {
                        return false;
                    }
                    tzSelected = id;
                    return true;
                }
            }
        }
        // The fallback uses the raw offset, which excludes daylight saving, converted to seconds.
        // For UTC+05:30 this gives 19800 s, hour 5 and minute (19800-18000)/60 = 30, so id 1720,
        // shown as "(UTC+05:30)".
        int offset = TimeZone.getDefault().getRawOffset() / 1000;
        int hour = offset / 3600;
        // For negative offsets Java's division truncates toward zero, so both parts are negative:
        // -12600 s gives hour -3 and minute -30, which picks 900, shown as "(UTC-03:30)".
        int minute = (offset - (hour * 3600)) / 60;
        // Hours outside -12..13 keep -1. That still becomes tzSelected when it differs from the
        // camera's code, and convTimeZoneToStr shows it as "(UTC)".
        int id = -1;
        if (hour == -12) {
            id = 0;
        } else if (hour == -11) {
            id = 110;
        } else if (hour == -10) {
            id = 200;
        } else if (hour == -9) {
            id = 300;
        } else if (hour == -8) {
            id = 400;
        } else if (hour == -7) {
            id = 500;
        } else if (hour == -6) {
            id = 620;
        } else if (hour == -5) {
            id = 700;
        } else if (hour == -4) {
            // Any nonzero minute picks the half-hour code here: -04:30 gives 840, "(UTC-04:30)",
            // while -04:00 gives 800.
            id = (minute != 0) ? 840 : 800;
        } else if (hour == -3) {
            id = (minute != 0) ? 900 : 910;
        } else if (hour == -2) {
            id = 1000;
        } else if (hour == -1) {
            id = 1100;
        } else if (hour == 0) {
            id = 1200;
        } else if (hour == 1) {
            id = 1340;
        } else if (hour == 2) {
            id = 1400;
        } else if (hour == 3) {
            id = (minute != 0) ? 1550 : 1500;
        } else if (hour == 4) {
            id = (minute != 0) ? 1630 : 1600;
        } else if (hour == 5) {
            // Minute 45 selects 1740, "(UTC+05:45)"; minute 0 selects 1710; any other minute
            // selects 1720, "(UTC+05:30)".
            if (minute == 0) {
                id = 1710;
            } else if (minute == 45) {
                id = 1740;
            } else {
                id = 1720;
            }
        } else if (hour == 6) {
            id = (minute != 0) ? 1820 : 1800;
        } else if (hour == 7) {
            id = 1910;
        } else if (hour == 8) {
            id = 2000;
        } else if (hour == 9) {
            id = (minute != 0) ? 2130 : 2100;
        } else if (hour == 10) {
            id = 2200;
        } else if (hour == 11) {
            id = 2300;
        } else if (hour == 12) {
            id = 2410;
        } else if (hour == 13) {
            id = 2500;
        }
        // Same rule as the ID lookup: an unchanged code returns false and keeps tzSelected.
        if (id == mCamera.mUrlCfg.CameraCfg.DateTime.timezone) {
            return false;
        }
        tzSelected = id;
        return true;
    }

    /**
     * Turns a camera time zone code into the label shown in tvTimeZone. Several codes share one
     * label, and any code not listed, including -1, is shown as "(UTC)".
     */
    private String convTimeZoneToStr(int tzn) {
        switch (tzn) {
            case 0:     return "(UTC-12:00)";
            case 110:   return "(UTC-11:00)";
            case 200:   return "(UTC-10:00)";
            case 300:   return "(UTC-09:00)";
            case 400:   return "(UTC-08:00)";
            case 410:   return "(UTC-08:00)";
            case 500:   return "(UTC-07:00)";
            case 510:   return "(UTC-07:00)";
            case 520:   return "(UTC-07:00)";
            case 600:   return "(UTC-06:00)";
            case 610:   return "(UTC-06:00)";
            case 620:   return "(UTC-06:00)";
            case 630:   return "(UTC-06:00)";
            case 700:   return "(UTC-05:00)";
            case 710:   return "(UTC-05:00)";
            case 720:   return "(UTC-05:00)";
            case 800:   return "(UTC-04:00)";
            case 810:   return "(UTC-04:00)";
            case 820:   return "(UTC-04:00)";
            case 830:   return "(UTC-04:00)";
            case 840:   return "(UTC-04:30)";
            case 850:   return "(UTC-04:00)";
            case 900:   return "(UTC-03:30)";
            case 910:   return "(UTC-03:00)";
            case 920:   return "(UTC-03:00)";
            case 930:   return "(UTC-03:00)";
            case 940:   return "(UTC-03:00)";
            case 950:   return "(UTC-03:00)";
            case 960:   return "(UTC-03:00)";
            case 1000:  return "(UTC-02:00)";
            case 1010:  return "(UTC-02:00)";
            case 1100:  return "(UTC-01:00)";
            case 1110:  return "(UTC-01:00)";
            case 1200:  return "(UTC)";
            case 1210:  return "(UTC)";
            case 1220:  return "(UTC)";
            case 1230:  return "(UTC)";
            case 1300:  return "(UTC+01:00)";
            case 1310:  return "(UTC+01:00)";
            case 1320:  return "(UTC+01:00)";
            case 1330:  return "(UTC+01:00)";
            case 1340:  return "(UTC+01:00)";
            case 1350:  return "(UTC+01:00)";
            case 1360:  return "(UTC+01:00)";
            case 1400:  return "(UTC+02:00)";
            case 1410:  return "(UTC+02:00)";
            case 1420:  return "(UTC+02:00)";
            case 1430:  return "(UTC+02:00)";
            case 1440:  return "(UTC+02:00)";
            case 1450:  return "(UTC+02:00)";
            case 1460:  return "(UTC+02:00)";
            case 1470:  return "(UTC+02:00)";
            case 1480:  return "(UTC+02:00)";
            case 1490:  return "(UTC+02:00)";
            case 1500:  return "(UTC+03:00)";
            case 1510:  return "(UTC+03:00)";
            case 1520:  return "(UTC+03:00)";
            case 1530:  return "(UTC+03:00)";
            case 1540:  return "(UTC+04:00)";
            case 1550:  return "(UTC+03:30)";
            case 1600:  return "(UTC+04:00)";
            case 1610:  return "(UTC+04:00)";
            case 1620:  return "(UTC+04:00)";
            case 1630:  return "(UTC+04:30)";
            case 1640:  return "(UTC+04:00)";
            case 1650:  return "(UTC+04:00)";
            case 1700:  return "(UTC+06:00)";
            case 1710:  return "(UTC+05:00)";
            case 1720:  return "(UTC+05:30)";
            case 1730:  return "(UTC+05:30)";
            case 1740:  return "(UTC+05:45)";
            case 1750:  return "(UTC+05:00)";
            case 1800:  return "(UTC+06:00)";
            case 1810:  return "(UTC+07:00)";
            case 1820:  return "(UTC+06:30)";
            case 1830:  return "(UTC+06:00)";
            case 1900:  return "(UTC+08:00)";
            case 1910:  return "(UTC+07:00)";
            case 2000:  return "(UTC+08:00)";
            case 2010:  return "(UTC+09:00)";
            case 2020:  return "(UTC+08:00)";
            case 2030:  return "(UTC+08:00)";
            case 2040:  return "(UTC+08:00)";
            case 2050:  return "(UTC+08:00)";
            case 2100:  return "(UTC+09:00)";
            case 2110:  return "(UTC+09:00)";
            case 2120:  return "(UTC+10:00)";
            case 2130:  return "(UTC+09:30)";
            case 2140:  return "(UTC+09:30)";
            case 2200:  return "(UTC+10:00)";
            case 2210:  return "(UTC+10:00)";
            case 2220:  return "(UTC+10:00)";
            case 2230:  return "(UTC+11:00)";
            case 2240:  return "(UTC+10:00)";
            case 2300:  return "(UTC+11:00)";
            case 2310:  return "(UTC+12:00)";
            case 2400:  return "(UTC+12:00)";
            case 2410:  return "(UTC+12:00)";
            case 2420:  return "(UTC+12:00)";
            case 2500:  return "(UTC+13:00)";
            case 2510:  return "(UTC+13:00)";
            default:    return "(UTC)";
        }
    }
}
