package com.garnefen.clientapp;

import android.os.Looper;

import com.garnefen.clientapp.stub.PortalStub;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * The portal stub from stubs/ with its sample data, started once per JVM on this machine, and the
 * wait for its answers under Robolectric's paused main looper.
 */
public final class Portal {

    private Portal() {}

    /**
     * Points the app's "clientapp.api.url" setting at the stub before App reads it.
     */
    public static void start() throws IOException {
        if (System.getProperty("clientapp.api.url") == null) {
            PortalStub stub = new PortalStub(Paths.get("stubs/sample-data.json"), 0);
            System.setProperty("clientapp.api.url", stub.getUrl());
        }
    }

    /**
     * Runs the main looper, where Retrofit delivers the responses, until done holds or ten seconds
     * have passed; returns done.
     */
    public static boolean await(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
        }
    }
}
