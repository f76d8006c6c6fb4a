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

/** Background listening: a start with another camera moves it over, an unknown UID stops it. */
@RunWith(RobolectricTestRunner.class)
public class SoundServiceTest {
    private static final String OTHER = "STANDINCAMERA0000002";
    private CameraServer server;

    @After
    public void close() {
        StandIn.reset();
        server.close();
    }

    @Test
    public void listeningFollowsTheStartedCamera() throws Exception {
        server = StandIn.camera();
        server.add(OTHER, StandIn.PWD, false);
        StandIn.connectedCamera();
        StandIn.connectedCamera(OTHER, "Yard");

        ServiceController<SoundService> service = Robolectric.buildService(SoundService.class, start(StandIn.UID)).create().startCommand(0, 1);
        StandIn.waitFor("A listening", 5000, () -> server.streaming(StandIn.UID, true));

        service.withIntent(start(OTHER)).startCommand(0, 2);
        StandIn.waitFor("B listening, A not", 5000, () -> server.streaming(OTHER, true) && !server.streaming(StandIn.UID, true));

        service.withIntent(start("NOSUCHCAMERA00000000")).startCommand(0, 3);
        StandIn.waitFor("B not listening", 5000, () -> !server.streaming(OTHER, true));
        assertFalse(server.streaming(StandIn.UID, true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
    }

    private static Intent start(String uid) {
        return new Intent(RuntimeEnvironment.getApplication(), SoundService.class).putExtra("dev_uid", uid);
    }
}
