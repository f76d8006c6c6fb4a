package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tutk.IOTC.Camera;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.CameraServer;

/** URLCmds through a Camera connected to the stand-in camera. */
@RunWith(RobolectricTestRunner.class)
public class URLCmdsTest {
    private CameraServer server;
    /**
     * Held in fields so tearDown can disconnect and close whatever a test opened, even after a
     * failed assertion.
     */
    private Camera camera;

    @After
    public void tearDown() {
        if (camera != null)
            camera.disconnect();
        if (server != null)
            server.close();
    }

    private Camera connected(String pwd) {
        camera = new Camera(StandIn.UID, "admin", pwd);
        camera.connect(StandIn.UID, "admin", pwd);
        // The camera field is reassigned on each call, so tearDown disconnects only the last
        // camera connected.
        StandIn.waitFor("a connection", 10000, () -> camera.getConnectStat() != 1 && camera.getConnectStat() != 3);
        return camera;
    }

    @Test
    public void aSetIsReturnedByTheNextGetAndSpacesArriveAsSpaces() throws Exception {
        server = StandIn.camera();
        Camera cam = connected(StandIn.PWD);
        assertTrue(cam.isChannelConnected());
        assertTrue(cam.mUrlCfg.cmd_getAlarmEmail());
        // A value with a space checks that it reaches the server as a space and is not left
        // encoded.
        cam.mUrlCfg.CameraCfg.AlarmEmail.subject = "front door";
        assertTrue(cam.mUrlCfg.cmd_setAlarmEmail());
        assertEquals("front door", server.camera(StandIn.UID).value("EmailAlarmSending", "SUBJECT"));
        // Clearing the local copy first shows that the next get really refills it from the camera.
        cam.mUrlCfg.CameraCfg.AlarmEmail.subject = "";
        assertTrue(cam.mUrlCfg.cmd_getAlarmEmail());
        assertEquals("front door", cam.mUrlCfg.CameraCfg.AlarmEmail.subject);
        assertTrue(cam.mUrlCfg.cmd_getWifiParams());
        cam.mUrlCfg.CameraCfg.WifiParam.authType = "WPAPSK";
        assertTrue(cam.mUrlCfg.cmd_setWifiParams());
        assertEquals("WPAPSK", server.camera(StandIn.UID).value("Wlan", "AUTHTYPE"));
    }

    @Test
    public void wrongPasswordUnknownCameraAndNoServerAreReported() throws Exception {
        server = StandIn.camera();
        // Wrong password, unknown UID and no server are expected to end in states 5, 4 and 10
        // respectively.
        assertEquals(5, connected("wrong").getConnectStat());
        camera = new Camera("NOSUCHCAMERA", "admin", StandIn.PWD);
        camera.connect("NOSUCHCAMERA", "admin", StandIn.PWD);
        StandIn.waitFor("unknown device", 10000, () -> camera.getConnectStat() == 4);
        // With the server closed, the next connection attempt finds nothing listening.
        server.close();
        assertEquals(10, connected(StandIn.PWD).getConnectStat());
    }

    @Test
    public void failAndBusyRepliesFailTheCommand() throws Exception {
        server = StandIn.camera();
        Camera cam = connected(StandIn.PWD);
        assertTrue(cam.mUrlCfg.cmd_scanWifi());
        // The first poll of the scan result is expected to fail with -101, and the next one to
        // return a positive value.
        assertEquals(-101, cam.mUrlCfg.cmd_scanWifiResult());
        assertTrue(cam.mUrlCfg.cmd_scanWifiResult() > 0);
        // A password the server does not accept makes the next command fail and leaves the
        // microphone settings marked invalid.
        cam.setPwd("stale");
        assertFalse(cam.mUrlCfg.cmd_getMicrophone());
        assertFalse(cam.mUrlCfg.CameraCfg.Microphone.isValid);
    }

    @Test
    public void aSilentCameraFailsTheCommandAfterTheReadTimeout() throws Exception {
        try (ServerSocket silent = new ServerSocket(0)) {
            System.setProperty("iotc.server", "127.0.0.1:" + silent.getLocalPort());
            Thread t = new Thread(() -> {
                try (Socket s = silent.accept()) {
                    DataInputStream in = new DataInputStream(s.getInputStream());
                    // Reads the four strings a Camera sends on connecting, then writes the int and
                    // boolean that let it count as connected, as the assertion below checks.
                    for (int i = 0; i < 4; i++)
                        in.readUTF();
                    DataOutputStream out = new DataOutputStream(s.getOutputStream());
                    out.writeInt(2);
                    out.writeBoolean(true);
                    out.flush();
                    // Keeps reading until the socket closes, so commands arrive but are never
                    // answered.
                    while (in.read() >= 0) {
                        // hears every command and answers none
                    }
                } catch (Exception e) {
                    // the test is over
                }
            });
            t.start();
            Camera cam = connected(StandIn.PWD);
            assertTrue(cam.isChannelConnected());
            long start = System.currentTimeMillis();
            assertFalse(cam.mUrlCfg.cmd_getMicrophone());
            // The command fails only after waiting at least 4.9 s for a reply.
            assertTrue(System.currentTimeMillis() - start >= 4900);
        }
    }
}
