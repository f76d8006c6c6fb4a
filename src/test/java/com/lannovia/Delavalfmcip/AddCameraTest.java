/*
 * Drives the add-camera flow end to end under Robolectric, from MainActivity through
 * SetupGuideChoiceActivity and a route-specific screen to AddDeviceActivity. Each child is rebuilt
 * from the intent its parent recorded (child), and its result is handed back by hand (back),
 * innermost screen first. The Bluetooth cases act as the camera on the RFCOMM link: they read each
 * request the app writes to the shadow socket and feed a reply into it. Each successful route ends
 * in assertAdded, which checks both the list row's status and the device table.
 */
package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.xzf.zxing.CaptureActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.CameraServer;
import standin.PushServer;

/** Adding a camera from the home screen by each route: by hand, QR code, LAN search, Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class AddCameraTest {
    /** The Bluetooth address of the camera the Bluetooth cases find. */
    private static final String CAM = "00:11:22:33:44:55";

    /**
     * Holds the QR image that qr writes; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @After
    public void tearDown() {
        // Runs after every test so that no case starts with state left by another.
        StandIn.reset();
        // Only the QR test sets this property; clearing it keeps a later CaptureActivity from
        // seeing that image.
        System.clearProperty(CaptureActivity.PROPERTY_IMAGE);
    }

    @Test
    public void byHandTheCameraIsListedConnectedAndStaysAfterARestart() throws Exception {
        // try-with-resources closes both servers even when an assertion fails midway.
        try (CameraServer server = StandIn.camera(); PushServer push = StandIn.push()) {
            MainActivity main = home();
            SetupGuideChoiceActivity choice = child(main, SetupGuideChoiceActivity.class).get();
            choice.findViewById(R.id.panelManual).performClick();
            AddDeviceActivity form = child(choice, AddDeviceActivity.class).get();
            ((EditText) form.findViewById(R.id.edtNickName)).setText("Door");
            submit(form, StandIn.UID);
            // The form's result goes to choice first; only then is choice's result passed to
            // MainActivity, which adds the camera.
            back(choice, form);
            back(main, choice);
            assertAdded(main, "Door");

            // A second MainActivity, built after the reset, must again show the camera connected,
            // with the database still holding exactly one row for it.
            StandIn.reset();
            assertAdded(Robolectric.buildActivity(MainActivity.class).setup().get(), "Door");
        }
    }

    @Test
    public void byQrCodeTheFormComesFilledAndTheCameraIsAdded() throws Exception {
        try (CameraServer server = StandIn.camera(); PushServer push = StandIn.push()) {
            // The path of a PNG encoding the UID goes into this property before the scanner is
            // started.
            System.setProperty(CaptureActivity.PROPERTY_IMAGE, qr(StandIn.UID).getPath());
            MainActivity main = home();
            SetupGuideChoiceActivity choice = child(main, SetupGuideChoiceActivity.class).get();
            choice.findViewById(R.id.panelScanQr).performClick();
            // The scanner has finished by now; its result goes to choice, which then starts the
            // form.
            back(choice, child(choice, CaptureActivity.class).get());
            AddDeviceActivity form = child(choice, AddDeviceActivity.class).get();
            // A null UID means nothing is typed, so submit checks that the scan filled the field.
            submit(form, null);
            back(choice, form);
            back(main, choice);
            // With no nickname typed, the form's default nickname is stored, expected here to read
            // Camera.
            assertAdded(main, "Camera");
        }
    }

    @Test
    public void fromTheLanSearchTheFormComesFilledAndTheCameraIsAdded() throws Exception {
        try (CameraServer server = StandIn.camera(); PushServer push = StandIn.push()) {
            MainActivity main = home();
            SetupGuideChoiceActivity choice = child(main, SetupGuideChoiceActivity.class).get();
            choice.findViewById(R.id.panelScanNet).performClick();
            ActivityController<ScanNetActivity> scan = child(choice, ScanNetActivity.class);
            // Window focus is delivered explicitly; the result list is then polled for up to 15
            // seconds.
            scan.windowFocusChanged(true);
            ListView found = scan.get().findViewById(R.id.lstSearchResult);
            StandIn.waitFor("the camera in the search result", 15000, () -> shown(found) > 0);
            tap(found, 0);
            // The tap finishes the search screen, and choice then opens the form with the found
            // UID.
            back(choice, scan.get());
            AddDeviceActivity form = child(choice, AddDeviceActivity.class).get();
            submit(form, null);
            back(choice, form);
            back(main, choice);
            assertAdded(main, "Camera");
        }
    }

    @Test
    public void byBluetoothTheCameraGetsWifiAndIsAddedWithTheUidItSent() throws Exception {
        try (CameraServer server = StandIn.camera(); PushServer push = StandIn.push()) {
            Context app = RuntimeEnvironment.getApplication();
            WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
            ScanResult ap = new ScanResult();
            ap.SSID = "Home Net";
            // One network is offered, and its name contains a space so the URL encoding of the
            // SSID can be checked later.
            shadowOf(wifi).setScanResults(Arrays.asList(ap));

            MainActivity main = home();
            SetupGuideChoiceActivity choice = child(main, SetupGuideChoiceActivity.class).get();
            choice.findViewById(R.id.panelBluetooth).performClick();
            ActivityController<BluetoothScanActivity> scan = child(choice, BluetoothScanActivity.class);
            scan.windowFocusChanged(true);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // Broadcasts are sent only after the adapter reports discovering, waiting up to 5
            // seconds.
            StandIn.waitFor("the Bluetooth discovery", 5000, adapter::isDiscovering);
            BluetoothDevice cam = adapter.getRemoteDevice(CAM);
            shadowOf(cam).setName("IPCAM");
            // The device arrives as ACTION_FOUND, then discovery ends; the list must then show
            // exactly this one row.
            app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, cam));
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
            ListView found = scan.get().findViewById(R.id.lstSearchResult);
            StandIn.waitFor("the camera in the Bluetooth list", 5000, () -> shown(found) == 1);
            tap(found, 0);
            // The camera password typed here is what the Bluetooth requests must carry in their
            // Basic credentials.
            confirm(ShadowDialog.getLatestDialog(), StandIn.PWD);

            ActivityController<BluetoothCfgActivity> cfg = child(scan.get(), BluetoothCfgActivity.class);
            cfg.windowFocusChanged(true);
            BluetoothSocket socket = socket();
            // The sink returns the bytes the app writes to the socket, which are the phone's
            // requests.
            InputStream phone = shadowOf(socket).getOutputStreamSink();
            // Each request must end with this tail: the Base64 of admin:PWD, then a blank line.
            // Base64.DEFAULT ends its output with a newline, so the credentials line ends in a
            // newline followed by CRLF.
            String auth = "\r\nBasic " + Base64.encodeToString(("admin:" + StandIn.PWD).getBytes(), Base64.DEFAULT) + "\r\n\r\n";
            assertEquals("GET /form/getP2p" + auth, request(phone, 30000));
            // The getP2p reply carries the UID that is later expected back as the dev_uid result.
            reply(socket, "HTTP/1.1 200 OK\n\n000 Success\nUID=" + StandIn.UID + "\n\n");
            chooseWifi(cfg.get(), "wifi&key");
            // The SSID and key arrive URL-encoded: the space in Home Net becomes %20, and the & in
            // wifi&key becomes %26, so the key cannot split the query.
            assertEquals("GET /form/wirelessSetupStart?SSID=Home%20Net&KEY=wifi%26key" + auth, request(phone, 5000));
            reply(socket, "HTTP/1.1 200 OK\n\n000 Success\n\n");
            // After a successful start the app asks for the setup result; a 000 Success reply lets
            // the screen finish.
            assertEquals("GET /form/getWirelessSetupResult" + auth, request(phone, 30000));
            reply(socket, "HTTP/1.1 200 OK\n\n000 Success\n\n");
            StandIn.waitFor("the Bluetooth setup to finish", 5000, () -> cfg.get().isFinishing());
            assertEquals(StandIn.UID, shadowOf(cfg.get()).getResultIntent().getStringExtra("dev_uid"));

            // The screens are unwound innermost first, so the UID reaches choice and then
            // MainActivity.
            back(scan.get(), cfg.get());
            back(choice, scan.get());
            back(main, choice);
            assertAdded(main, "Camera");
        }
    }

    @Test
    public void byBluetoothALinkNotUpOrLostShowsTheConnectionFailed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        ScanResult ap = new ScanResult();
        ap.SSID = "HomeNet";
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(ap));

        // A scan lists the network before the link is up, and the user picks it.
        BluetoothCfgActivity cfg = bluetoothCfg();
        // The scan-results broadcast makes the screen list the network while no reply has come
        // over the link.
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        chooseWifi(cfg, "wifikey");
        assertLinkFailed();
        // The first case's input stream is closed before the next case takes its own link.
        shadowOf(socket()).getInputStreamFeeder().close();

        // The link closes before the reply to getP2p.
        ShadowBluetoothDevice.reset();
        bluetoothCfg();
        // The getP2p request is read but never answered, so the input closes before any reply.
        request(shadowOf(socket()).getOutputStreamSink(), 30000);
        shadowOf(socket()).getInputStreamFeeder().close();
        assertLinkFailed();

        // The link closes during the Wi-Fi setup.
        ShadowBluetoothDevice.reset();
        cfg = bluetoothCfg();
        request(shadowOf(socket()).getOutputStreamSink(), 30000);
        reply(socket(), "HTTP/1.1 200 OK\n\n000 Success\nUID=" + StandIn.UID + "\n\n");
        chooseWifi(cfg, "wifikey");
        // This read takes the wirelessSetupStart request; the link then closes before its reply.
        request(shadowOf(socket()).getOutputStreamSink(), 5000);
        shadowOf(socket()).getInputStreamFeeder().close();
        assertLinkFailed();
    }

    /** MainActivity on first run: the tip dialog is declined, then Add camera is tapped. */
    private static MainActivity home() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The tap starts SetupGuideChoiceActivity for a result, which each test then picks up with
        // child.
        main.findViewById(R.id.btnAddCamera).performClick();
        return main;
    }

    /** The activity parent started for a result, created and shown. */
    private static <T extends Activity> ActivityController<T> child(Activity parent, Class<T> cls) {
        // Each call takes the next pending start, so the calls must follow the flow's order; the
        // component check fails at once if the parent opened a different screen.
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        assertNotNull(parent.getClass().getSimpleName() + " started nothing", started);
        assertEquals(new ComponentName(parent, cls), started.intent.getComponent());
        // The child is built from the exact intent the parent sent, so its extras, such as
        // dev_uid, arrive as the app set them.
        return Robolectric.buildActivity(cls, started.intent).setup();
    }

    /** Hands the finished child's result back to its parent. */
    private static void back(Activity parent, Activity child) {
        assertTrue(child.getClass().getSimpleName() + " finished", child.isFinishing());
        // receiveResult finds the request by the child's starting intent; the main looper is then
        // idled so whatever the parent posts in onActivityResult, such as its next
        // startActivityForResult, runs before the test continues.
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The form: the UID is typed when given, else it must have come filled in; then the password, OK. */
    private static void submit(AddDeviceActivity form, String uid) {
        EditText edtUid = form.findViewById(R.id.edtUID);
        if (uid != null)
            edtUid.setText(uid);
        // Either way, the field must hold StandIn.UID before OK is tapped.
        assertEquals(StandIn.UID, edtUid.getText().toString());
        ((EditText) form.findViewById(R.id.edtPassword)).setText(StandIn.PWD);
        form.findViewById(R.id.btnOK).performClick();
    }

    /** A password dialog: types the password and taps its OK. */
    private static void confirm(Dialog dialog, String password) {
        ((EditText) dialog.findViewById(R.id.edtSSIDPass)).setText(password);
        dialog.findViewById(R.id.btnOK).performClick();
    }

    /** The rows the list shows, once laid out. */
    private static int shown(ListView list) {
        // The list is measured (0 is the unspecified spec) and laid out at 480 by 800 by hand, so
        // getChildCount counts the rows actually created.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        return list.getChildCount();
    }

    private static void tap(ListView list, int position) {
        // Asserting that the row is shown first gives a clear failure instead of a click on a row
        // that does not exist.
        assertTrue("row " + position + " shown", shown(list) > position);
        shadowOf(list).performItemClick(position);
    }

    /** The stand-in camera's row shows it connected, and the database holds it once. */
    private static void assertAdded(MainActivity main, String nickname) {
        ListView list = (ListView) main.findViewById(R.id.lstCameraList);
        // Rows are matched by their uid text, and the first matching row decides each poll; false
        // means the poll is retried until the 15 seconds run out.
        StandIn.waitFor("the camera listed as connected", 15000, () -> {
            for (int i = 0; i < shown(list); i++) {
                TextView uid = list.getChildAt(i).findViewById(R.id.uid);
                if (uid != null && StandIn.UID.equals(uid.getText().toString()))
                    return "Connected".equals(((TextView) list.getChildAt(i).findViewById(R.id.status)).getText().toString());
            }
            return false;
        });
        SQLiteDatabase db = new DatabaseManager(main).getReadableDatabase();
        StringBuilder rows = new StringBuilder();
        // Every row is appended as uid,nickname,account,password; so a second row for the same
        // camera would break the single-row comparison below.
        try (Cursor c = db.query("device", new String[] {"dev_uid", "dev_nickname", "view_acc", "view_pwd"}, null, null, null, null, null)) {
            while (c.moveToNext())
                rows.append(c.getString(0)).append(',').append(c.getString(1)).append(',').append(c.getString(2)).append(',').append(c.getString(3)).append(';');
        } finally {
            // The database is closed in finally, even when the query throws.
            db.close();
        }
        assertEquals(StandIn.UID + "," + nickname + ",admin," + StandIn.PWD + ";", rows.toString());
    }

    /** A PNG of a QR code holding text. */
    private File qr(String text) throws Exception {
        // A 240 by 240 matrix is painted pixel by pixel, with black for each set module, then
        // saved as a PNG, which is lossless whatever the quality value.
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bmp = Bitmap.createBitmap(m.getWidth(), m.getHeight(), Bitmap.Config.ARGB_8888);
        for (int y = 0; y < m.getHeight(); y++)
            for (int x = 0; x < m.getWidth(); x++)
                bmp.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
        File file = tmp.newFile("qr.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** BluetoothCfgActivity for the camera at CAM with the stand-in's password, its query begun. */
    private static BluetoothCfgActivity bluetoothCfg() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BluetoothCfgActivity.class).putExtra("dev_addr", CAM).putExtra("dev_pwd", StandIn.PWD);
        // The screen is opened directly with dev_addr and dev_pwd, without the scan; the focus
        // change begins its getP2p query.
        return Robolectric.buildActivity(BluetoothCfgActivity.class, intent).setup().windowFocusChanged(true).get();
    }

    /** The RFCOMM socket to the camera at CAM (Robolectric gives every caller the same one). */
    private static BluetoothSocket socket() throws IOException {
        // This uses the same UUID each time, so the calls return one shared socket, as the Javadoc
        // above says.
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(CAM).createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb"));
    }

    /** Taps the one Wi-Fi network listed and confirms its key. */
    private static void chooseWifi(BluetoothCfgActivity cfg, String key) {
        ListView aps = cfg.findViewById(R.id.lstWifiAP);
        // The screen must list exactly the one network set up in the test before it is tapped.
        StandIn.waitFor("the Wi-Fi networks", 5000, () -> shown(aps) == 1);
        tap(aps, 0);
        confirm(ShadowDialog.getLatestDialog(), key);
    }

    /** The Bluetooth screen's progress closes on the connection failure toast. */
    private static void assertLinkFailed() {
        StandIn.waitFor("the Bluetooth exchange to end", 10000, StandIn::progressClosed);
        // The latest toast must be the connection-failed text, not some other message that also
        // closes the progress.
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.connstus_connection_failed), ShadowToast.getTextOfLatestToast());
    }

    /** The next request the phone sends over RFCOMM (it ends with a blank CRLF line). */
    private static String request(InputStream in, long ms) {
        StringBuilder sb = new StringBuilder();
        StandIn.waitFor("a request over Bluetooth", ms, () -> {
            try {
                // Each poll drains whatever bytes are available, so a request split across several
                // writes is still joined before the check.
                byte[] buf = new byte[in.available()];
                sb.append(new String(buf, 0, in.read(buf, 0, buf.length), StandardCharsets.UTF_8));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            // The request counts as complete only at the blank CRLF line, for example the tail of
            // GET /form/getP2p followed by the auth lines.
            return sb.toString().endsWith("\r\n\r\n");
        });
        return sb.toString();
    }

    /** The camera's answer, in one write as the app takes one read as the whole reply. */
    private static void reply(BluetoothSocket socket, String text) throws IOException {
        // The whole text is written at once into the feeder, so the app receives it as a single
        // reply.
        shadowOf(socket).getInputStreamFeeder().write(text.getBytes(StandardCharsets.UTF_8));
    }
}
