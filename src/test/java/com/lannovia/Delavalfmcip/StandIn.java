package com.lannovia.Delavalfmcip;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.util.function.BooleanSupplier;

import standin.CameraServer;

/** Starts the stand-in camera for a test and waits, running the main looper, for what a test expects. */
final class StandIn {
    static final String UID = "STANDINCAMERA0000001";
    static final String PWD = "secret";

    private StandIn() {
    }

    /** A stand-in camera with UID/PWD on a free port; iotc.server points at it. */
    static CameraServer camera() throws IOException {
        CameraServer server = new CameraServer(0);
        server.add(UID, PWD, false);
        System.setProperty("iotc.server", "127.0.0.1:" + server.port());
        return server;
    }

    /** Runs the main looper until cond holds; fails after ms. */
    static void waitFor(String what, long ms, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.getAsBoolean())
                return;
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
