/*
 * Drives the SDK from one Activity's lifecycle. Identifiers are set when the Activity is created.
 * Each resume reports the screen and one counted event, each pause reports the pause, and
 * finishing reports the exit before the Activity goes away.
 */
package com.talrezo.mobile.android.example;

import android.app.Activity;
import android.os.Bundle;

import com.talrezo.mobile.android.sdk.MobileProbe;

/**
 * An app's Activity as it uses the SDK: init once, resume and pause with the Activity, one counted
 * event, and exit when it finishes.
 */
public class ExampleActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MobileProbe.init("example-user", "example-channel-tag", "example-device", "example-account");
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobileProbe.onResume(this);
        // The name and the count 1 make one counted event, and it is recorded again on every
        // resume.
        MobileProbe.onEvent(this, "ExampleShown", 1);
    }

    @Override
    protected void onPause() {
        MobileProbe.onPause(this);
        super.onPause();
    }

    @Override
    public void finish() {
        MobileProbe.onExit(this);
        super.finish();
    }
}
