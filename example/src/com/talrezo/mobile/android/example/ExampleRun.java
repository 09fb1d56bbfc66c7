/*
 * Plays ExampleActivity's whole lifecycle once under Robolectric so that its uploads reach the
 * local collector. The steps are setup, draining every Looper, a real-time wait for the background
 * upload, then pause, finish, stop and destroy, and a final drain so the exit's queued work runs.
 * It asserts nothing.
 */
package com.talrezo.mobile.android.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * Runs ExampleActivity under Robolectric as a device would, against the collector stand-in that
 * the README's example command starts: the stand-in prints the payloads that arrive.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        // The runtime grant is the host's act.
        shadowOf(RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.READ_PHONE_STATE);
        ActivityController<ExampleActivity> controller =
                Robolectric.buildActivity(ExampleActivity.class).setup();
        // Drains every Looper, the SDK's dispatcher Looper included, so the events queued during
        // setup() are saved before the wait.
        idleAll();
        // Gives the session start's background upload time to arrive.
        Thread.sleep(3000);
        controller.pause();
        // finish() is called directly because ExampleActivity reports the exit in that override.
        // pause() comes first so the pause is recorded before the exit.
        controller.get().finish();
        controller.stop().destroy();
        idleAll();
    }

    private static void idleAll() {
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            shadowOf(looper).idle();
        }
    }
}
