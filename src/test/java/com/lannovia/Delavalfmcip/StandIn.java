package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tutk.IOTC.Camera;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import standin.CameraServer;
import standin.PushServer;

/** Starts the stand-in camera for a test and waits, running the main looper, for what a test expects. */
final class StandIn {
    static final String UID = "STANDINCAMERA0000001";
    static final String PWD = "secret";

    private StandIn() {
    }

    /** A stand-in camera with UID/PWD on a free port; iotc.server points at it. */
    static CameraServer camera() throws IOException {
        // Port 0 lets the system pick a free port; port() gives the one bound.
        CameraServer server = new CameraServer(0);
        server.add(UID, PWD, false);
        // Set after binding, so it names the real port.
        System.setProperty("iotc.server", "127.0.0.1:" + server.port());
        return server;
    }

    /**
     * The stand-in camera, connected, in MainActivity's lists as MainActivity keeps it: what a
     * screen opened with extra dev_uid finds.
     */
    static Camera connectedCamera() {
        return connectedCamera(UID, "Door");
    }

    /** Camera uid of the stand-in, named name, connected and in MainActivity's lists. */
    static Camera connectedCamera(String uid, String name) {
        Camera camera = new Camera(uid, "admin", PWD);
        // Added to both lists together, keeping them the same length.
        MainActivity.DeviceList.add(new DeviceInfo(uid, name, "admin", PWD, 0, 0, 0, RuntimeEnvironment.getApplication()));
        MainActivity.CameraList.add(camera);
        camera.connect(uid, "admin", PWD);
        waitFor("the camera to connect", 10000, camera::isChannelConnected);
        return camera;
    }

    /** Ends what a test left in MainActivity's static lists. */
    static void reset() {
        // Disconnected before the lists are cleared, so no connection outlives the test.
        for (Camera camera : MainActivity.CameraList)
            camera.disconnect();
        MainActivity.CameraList.clear();
        MainActivity.DeviceList.clear();
    }

    /** A stand-in push server on a free port; push.server points at it. */
    static PushServer push() throws IOException {
        PushServer push = new PushServer(0);
        System.setProperty("push.server", push.baseUrl());
        return push;
    }

    /** The texts shown in the activity's window and the latest dialog, one per line. */
    static String texts(Activity activity) {
        StringBuilder sb = new StringBuilder();
        texts(activity.getWindow().getDecorView(), sb);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may already be dismissed; only a showing one is read.
        if (dialog != null && dialog.isShowing())
            texts(dialog.getWindow().getDecorView(), sb.append("-- dialog --\n"));
        return sb.toString();
    }

    private static void texts(View v, StringBuilder sb) {
        // Skips invisible and gone views along with all their children.
        if (v.getVisibility() != View.VISIBLE)
            return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            sb.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                texts(((ViewGroup) v).getChildAt(i), sb);
    }

    /** Presses a button of the latest alert dialog and runs what its click posted. */
    static void press(int button) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the progress popup a screen showed last has closed: its worker is done. */
    static boolean progressClosed() {
        PopupWindow p = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // No popup at all counts as closed.
        return p == null || !p.isShowing();
    }

    /** Draws the activity's window into a PNG file; the picture. */
    static Bitmap screenshot(Activity activity, String file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // createBitmap throws for a zero width or height, which a window not yet laid out has; 1
        // pixel is the least.
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return bmp;
    }

    /** Runs the main looper until cond holds; fails after ms. */
    static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            // Idles before each check, so cond sees what was posted; cond is checked at least once
            // even with ms 0.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            // Checked after cond, so a condition met on the last pass still passes.
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                // Lets worker threads run between passes; 10000 ms allows at most about 200
                // passes.
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
