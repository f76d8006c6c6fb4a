package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import standin.CameraServer;

/** Background listening: a start with another camera moves it over, an unknown UID or none stops it. */
@RunWith(RobolectricTestRunner.class)
public class SoundServiceTest {
    private static final String OTHER = "STANDINCAMERA0000002";
    /**
     * Kept in a field so close() can shut it after each test.
     */
    private CameraServer server;

    @After
    public void close() {
        // Reset runs first so the cameras disconnect while the server is still open.
        StandIn.reset();
        server.close();
    }

    @Test
    public void listeningFollowsTheStartedCamera() throws Exception {
        server = StandIn.camera();
        server.add(OTHER, StandIn.PWD, false);
        // Both cameras are given the same stream name and are listed in MainActivity, where the
        // service finds them by UID.
        StandIn.connectedCamera().SetStreamName("/live/0/h264.sdp");
        StandIn.connectedCamera(OTHER, "Yard").SetStreamName("/live/0/h264.sdp");

        ServiceController<SoundService> service = Robolectric.buildService(SoundService.class, start(StandIn.UID)).create().startCommand(0, 1);
        StandIn.waitFor("A listening and showing", 5000, () -> server.streaming(StandIn.UID, true) && server.streaming(StandIn.UID, false));

        // Same service instance with a new intent and start id, as a second startService call
        // would be.
        service.withIntent(start(OTHER)).startCommand(0, 2);
        StandIn.waitFor("B listening, A neither listening nor showing", 5000,
                () -> server.streaming(OTHER, true) && !server.streaming(StandIn.UID, true) && !server.streaming(StandIn.UID, false));

        // A UID that is not in MainActivity's lists ends every stream and stops the service.
        service.withIntent(start("NOSUCHCAMERA00000000")).startCommand(0, 3);
        StandIn.waitFor("B neither listening nor showing", 5000, () -> !server.streaming(OTHER, true) && !server.streaming(OTHER, false));
        assertFalse(server.streaming(StandIn.UID, true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    @Test
    public void aRestartWithNoIntentStopsTheService() throws Exception {
        server = StandIn.camera();
        SoundService service = Robolectric.buildService(SoundService.class).create().get();
        // A null intent, as on a restart without a redelivered intent, is enough to stop the
        // service.
        service.onStartCommand(null, 0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    private static Intent start(String uid) {
        return new Intent(RuntimeEnvironment.getApplication(), SoundService.class).putExtra("dev_uid", uid);
    }
}
