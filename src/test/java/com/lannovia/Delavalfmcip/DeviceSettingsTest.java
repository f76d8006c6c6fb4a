/*
 * Opens each camera settings screen with the UID, and any extras its parent passes, against
 * StandIn's camera server, changes widgets and checks the keys the camera then holds. open()
 * builds the activity, gives it focus and waits for the progress popup to close, and ok() clicks
 * OK and waits the same way. Most tests connect a camera through StandIn first. The security code
 * test uses legacyCamera() instead of StandIn.camera(), and the network panel test runs with no
 * server at all. tearDown resets StandIn and puts back the default time zone, which the time zone
 * test changes for the whole JVM.
 */
package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.tutk.IOTC.Camera;

import java.io.IOException;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraServer;
import standin.CameraState;

/** The camera settings screens, each opened as its parent opens it, change what the camera holds. */
@RunWith(RobolectricTestRunner.class)
public class DeviceSettingsTest {
    /**
     * Captured when the test instance is created, before any test changes the default time zone.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();

    @After
    public void tearDown() {
        StandIn.reset();
        // Without this, the La Paz or Knox zone set by the time zone test would stay in effect for
        // every later test in the JVM.
        TimeZone.setDefault(phoneZone);
    }

    /** The stand-in camera with firmware that has no URL commands. */
    private static CameraServer legacyCamera() throws IOException {
        // The port comes from server.port(), so the argument 0 leaves the choice of port to the
        // server.
        CameraServer server = new CameraServer(0);
        server.add(StandIn.UID, StandIn.PWD, true);
        // The app reads the camera address from the iotc.server property, so this points it at
        // this server.
        System.setProperty("iotc.server", "127.0.0.1:" + server.port());
        return server;
    }

    /** Opens the screen with the camera's UID, gives it window focus, waits until its first query is done. */
    private static <T extends Activity> T open(Class<T> screen) {
        // An empty intent means the screen gets no extras beyond the UID.
        return open(screen, new Intent());
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // setClass keeps extras already on the intent, such as stream_id, and adds the UID beside
        // them.
        intent.setClass(RuntimeEnvironment.getApplication(), screen).putExtra("dev_uid", StandIn.UID);
        ActivityController<T> c = Robolectric.buildActivity(screen, intent).setup();
        c.windowFocusChanged(true);
        // The first query may wait up to 20000 ms, which is longer than the wait after OK.
        settled("the screen's query", 20000);
        return c.get();
    }

    /** Waits until the screen's worker is done. */
    private static void settled(String what, long ms) {
        StandIn.waitFor(what, ms, StandIn::progressClosed);
    }

    private static void ok(Activity screen) {
        screen.findViewById(R.id.btnOK).performClick();
        settled("the set", 15000);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static void select(Activity screen, int id, int position) {
        ((Spinner) screen.findViewById(id)).setSelection(position);
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void wifiListsTheAccessPointsAndATappedOneWithItsPasswordIsQuickSet() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            StandIn.connectedCamera();
            CfgWifiSettingActivity screen = open(CfgWifiSettingActivity.class);
            ListView list = screen.findViewById(R.id.lstWifiAP);
            // Three access points are listed. The one the camera is on is marked "(connected)" and
            // signal strength is shown in brackets.
            assertEquals(3, list.getAdapter().getCount());
            assertEquals("HomeNet  [80%]  (connected)", list.getAdapter().getItem(0));
            assertEquals("Office  [60%]", list.getAdapter().getItem(1));

            // Tapping the second entry opens the quick set dialog with that SSID filled in.
            shadowOf(list).performItemClick(1);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals("Office", ((TextView) dialog.findViewById(R.id.txtSSIDsel)).getText().toString());
            ((EditText) dialog.findViewById(R.id.edtSSIDPass)).setText("office pass&1");
            dialog.findViewById(R.id.btnOK).performClick();
            // A quick set includes the camera rejoining the network, so it gets up to 30000 ms.
            settled("the quick set", 30000);

            CameraState cam = server.camera(StandIn.UID);
            assertEquals("Office", cam.value("Wlan", "SSID"));
            assertEquals("office pass&1", cam.value("Wlan", "WPAKEY"));
            // After the set, the "(connected)" marker moves to Office.
            assertEquals("Office  [60%]  (connected)", list.getAdapter().getItem(1));
        }
    }

    @Test
    public void videoFlipReachesTheCameraAsOn() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            StandIn.connectedCamera();
            CfgVideoSettingActivity screen = open(CfgVideoSettingActivity.class);
            select(screen, R.id.spinHorizontalVideoFlip, 1);
            ok(screen);
            // Position 1 must reach the camera as "on", while the vertical flip that was not
            // touched stays "off".
            assertEquals("on", server.camera(StandIn.UID).value("Video", "HFLIP"));
            assertEquals("off", server.camera(StandIn.UID).value("Video", "VFLIP"));
        }
    }

    @Test
    public void primaryStreamQualityAndPreRecordingReachTheCamera() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            Camera camera = StandIn.connectedCamera();
            // stream_id 0 selects the primary stream.
            CfgVideoStreamSettingActivity screen = open(CfgVideoStreamSettingActivity.class, new Intent().putExtra("stream_id", 0));
            // "2048" is the bit rate read from the camera.
            assertEquals("2048", text(screen, R.id.tvBitRate));
            select(screen, R.id.spinStreamLevel, 2);
            select(screen, R.id.spinPreRecording, 2);
            ok(screen);
            CameraState cam = server.camera(StandIn.UID);
            assertEquals("FSIZE", cam.value("Stream0", "SIZE"));
            // Level 2 is expected to set SIZE "FSIZE" and bit rate 512, and pre-recording position
            // 2 to set buffer seconds "5".
            assertEquals("512", cam.value("Stream0", "H264BITRATE"));
            assertEquals("5", cam.value("Stream0", "H264BUFFERSEC"));
            // Setting the primary stream is expected to change the secondary stream's bit rate as
            // well.
            assertEquals("512", cam.value("Stream1", "H264BITRATE"));
            camera.disconnect();
            screen = open(CfgVideoStreamSettingActivity.class, new Intent().putExtra("stream_id", 0));
            // Once the camera is disconnected, the bit rate field shows "Failed" instead of a
            // value.
            assertEquals("Failed", text(screen, R.id.tvBitRate));
        }
    }

    @Test
    public void ftpUploadSettingsReachTheCamera() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            StandIn.connectedCamera();
            CfgFtpUploadActivity screen = open(CfgFtpUploadActivity.class);
            // "ftp.example.com" is the server name read from the camera.
            assertEquals("ftp.example.com", text(screen, R.id.edtServer));
            select(screen, R.id.spinFtpUpload, 1);
            type(screen, R.id.edtServer, "files.lan");
            type(screen, R.id.edtPort, "2121");
            ok(screen);
            CameraState cam = server.camera(StandIn.UID);
            assertEquals("1", cam.value("StorageFtpSending", "ENABLE"));
            assertEquals("files.lan", cam.value("StorageFtpSending", "SERVER"));
            assertEquals("2121", cam.value("StorageFtpSending", "PORT"));
        }
    }

    @Test
    public void deviceMiscReadsTheFeatureListOffTheUiThread() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            Camera camera = StandIn.connectedCamera();
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), CfgDeviceMiscActivity.class).putExtra("dev_uid", StandIn.UID);
            // The activity is built without open(), so its state can be checked right after focus
            // gain, before any wait.
            CfgDeviceMiscActivity screen = Robolectric.buildActivity(CfgDeviceMiscActivity.class, intent).setup().get();
            screen.onWindowFocusChanged(true);
            // Right after focus gain the feature list is not yet valid, so the query did not run
            // on the UI thread during the focus call.
            assertFalse("the focus gain waited for the camera", camera.mUrlCfg.CameraCfg.SysFeature.isValid);
            settled("the screen's query", 20000);
            assertTrue(camera.mUrlCfg.CameraCfg.SysFeature.isValid);
        }
    }

    @Test
    public void networkPanelsOpenForACameraWithoutADeviceEntry() {
        // Only a Camera in MainActivity.CameraList is set up here: no server and no database
        // device entry.
        MainActivity.CameraList.add(new Camera(StandIn.UID, "admin", StandIn.PWD));
        CfgNetworkSettingActivity screen = open(CfgNetworkSettingActivity.class);
        for (int panel : new int[] {R.id.panelFTPUpload, R.id.panelStorageParams}) {
            screen.findViewById(panel).performClick();
            // Each panel must start its screen for a result with the same UID in "dev_uid".
            assertEquals(StandIn.UID, shadowOf(screen).getNextStartedActivityForResult().intent.getStringExtra("dev_uid"));
        }
    }

    @Test
    public void storageDirectoryArrivesWithItsSpace() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            StandIn.connectedCamera();
            CfgStorageParamsActivity screen = open(CfgStorageParamsActivity.class);
            // "sd" is the directory read from the camera.
            assertEquals("sd", text(screen, R.id.edtStorageDir));
            type(screen, R.id.edtStorageDir, "front door");
            select(screen, R.id.spinMaxStoreSpace, 4);
            ok(screen);
            assertEquals("front door", server.camera(StandIn.UID).value("Storage", "DIRECTORY"));
            // Spinner position 4 is expected to arrive as MAXSPACE "8000", and the directory is
            // expected to keep its space.
            assertEquals("8000", server.camera(StandIn.UID).value("Storage", "MAXSPACE"));
        }
    }

    @Test
    public void timeZoneSyncedWithABolivianPhoneIsUtcMinus4OnTheCamera() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            StandIn.connectedCamera();
            TimeZone.setDefault(TimeZone.getTimeZone("America/La_Paz"));
            CfgDateTimeActivity screen = open(CfgDateTimeActivity.class);
            // The camera starts at "(UTC)" until the phone's zone is applied.
            assertEquals("(UTC)", text(screen, R.id.tvTimeZone));
            screen.findViewById(R.id.tvTimeZone).performClick();
            // Confirming the dialog takes the phone's default zone, La Paz, which is shown as
            // UTC-04:00.
            StandIn.press(DialogInterface.BUTTON_POSITIVE);
            assertEquals("(UTC-04:00)", text(screen, R.id.tvTimeZone));
            ok(screen);
            assertEquals("830", server.camera(StandIn.UID).value("DateTime", "TIMEZONE"));
            // The UTC-04:00 zone is expected to be sent as TIMEZONE "830" with DAYLIGHT "0".
            assertEquals("0", server.camera(StandIn.UID).value("DateTime", "DAYLIGHT"));
            TimeZone.setDefault(TimeZone.getTimeZone("America/Indiana/Knox"));
            screen.findViewById(R.id.tvTimeZone).performClick();
            StandIn.press(DialogInterface.BUTTON_POSITIVE);
            // Syncing again after the default changes to Knox shows UTC-06:00. This last part
            // checks only the screen and sends nothing to the camera.
            assertEquals("(UTC-06:00)", text(screen, R.id.tvTimeZone));
        }
    }

    @Test
    public void aboutShowsTheCameraAndRebootBringsItBackConnected() throws Exception {
        try (CameraServer server = StandIn.camera()) {
            // A reboot takes 1000 ms here, well inside the 5000 and 15000 ms waits below.
            server.rebootMs = 1000;
            Camera camera = StandIn.connectedCamera();
            CfgAboutDeviceActivity screen = open(CfgAboutDeviceActivity.class);
            assertEquals("IPCAM-S1", text(screen, R.id.tvDeviceModel));
            assertEquals("6.1", text(screen, R.id.tvDeviceVersion));

            screen.findViewById(R.id.btnReboot).performClick();
            StandIn.press(DialogInterface.BUTTON_POSITIVE);
            // The drop is awaited first, so the next wait cannot pass on the connection from
            // before the reboot.
            StandIn.waitFor("the camera to drop", 5000, () -> !camera.isChannelConnected());
            settled("the camera to come back", 15000);
            assertTrue("the camera is connected again", camera.isChannelConnected());
        }
    }

    @Test
    public void securityCodeOnLegacyFirmwareIsChangedOnTheCamera() throws Exception {
        try (CameraServer server = legacyCamera()) {
            Camera camera = StandIn.connectedCamera();
            CfgModifySecurityCodeActivity screen = open(CfgModifySecurityCodeActivity.class);
            type(screen, R.id.edtOldPassword, StandIn.PWD);
            type(screen, R.id.edtNewPassword, "N3w-code");
            type(screen, R.id.edtConfirmPassword, "N3w-code");
            ok(screen);
            // A successful change ends the screen with RESULT_OK.
            assertTrue(screen.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
            assertTrue(server.camera(StandIn.UID).login("admin", "N3w-code"));
            assertFalse(server.camera(StandIn.UID).login("admin", StandIn.PWD));
            // Besides the camera accepting only the new code, the Camera object in the app must
            // now hold the new password.
            assertEquals("N3w-code", camera.getPwd());
        }
    }
}
