/*
 * Tests the SDK end to end. Each test calls MobileProbe and runs the dispatcher's Looper by hand
 * with idle() or idleFor. It waits in real time for uploads made on their own threads, then checks
 * the session file, SdkState and the payloads the local HTTPS collector received. The collector is
 * started once per class. setUp resets the shared static state before every test, so test order
 * does not matter.
 */
package com.talrezo.mobile.android.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.util.Base64;

import com.sun.net.httpserver.HttpsServer;

import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubs.Collector;

/**
 * MobileProbe as an app calls it, under Robolectric with the app of example/AndroidManifest.xml,
 * against the collector stand-in of stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class MobileProbeTest {

    private static HttpsServer server;
    private Application app;
    private Activity activity;

    @BeforeClass
    public static void startCollector() throws Exception {
        server = Collector.start();
    }

    @AfterClass
    public static void stopCollector() {
        server.stop(0);
    }

    /** SdkState and the identifiers are static, so they outlive a test. */
    @Before
    public void setUp() {
        synchronized (SdkState.class) {
            SdkState.sessionActive = false;
            SdkState.sessionStartTime = 0;
            SdkState.lastEventTime = 0;
            SdkState.dataSent = false;
            SdkState.sessionEnded = false;
        }
        // Resets the identifiers that an earlier test's init left set.
        MobileProbe.init(null, null, null, null);
        Collector.payloads.clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // get() only constructs the Activity and runs none of its lifecycle; the tests pass it
        // straight to MobileProbe.
        activity = Robolectric.buildActivity(Activity.class).get();
    }

    @Test
    public void initSendsTagsAndEncryptedIdentifiersAndAChangedDeviceSendsTheProfileAgain()
            throws Exception {
        MobileProbe.init("user-tag", "channel-tag", "device-1", "account-1");
        MobileProbe.onResume(activity);
        awaitSent();
        JSONArray profile = new JSONArray(lastPayload().getString("Profile"));
        assertEquals("user-tag", profile.getString(1));
        assertEquals("channel-tag", profile.getString(5));
        // One block of the 1024-bit RSA key each.
        assertEquals(128, Base64.decode(profile.getString(9), Base64.NO_WRAP).length);
        assertEquals(128, Base64.decode(profile.getString(10), Base64.NO_WRAP).length);

        MobileProbe.onExit(app);
        idle();
        // Once the profile has been sent, the exit's upload leaves it out while the identifiers
        // are unchanged. The new device ID below makes it appear again.
        assertFalse(lastPayload().has("Profile"));

        MobileProbe.init("user-tag", "channel-tag", "device-2", "account-1");
        MobileProbe.onResume(activity);
        awaitSent();
        assertTrue(lastPayload().has("Profile"));
    }

    @Test
    public void onResumeOpensSessionFileAndStartsItsUpload() throws Exception {
        MobileProbe.onResume(activity);
        awaitSent();
        List<String> lines = sessionLines();
        // The first cached line is the SESSION_START event, ID 0, stamped with the same
        // sessionStartTime that names the session file.
        assertTrue(lines.get(0).startsWith("[0,\"SessionStartEvent\"," + SdkState.sessionStartTime));
        assertTrue(lines.toString().contains("[1,\"android.app.Activity\","));
        // There is exactly one payload, the session start's background upload.
        assertEquals(1, Collector.payloads.size());
    }

    @Test
    public void onPauseEndsSessionOnlyWhenTheTimeoutHasPassed() throws Exception {
        MobileProbe.onResume(activity);
        awaitSent();
        MobileProbe.onPause(activity);
        ShadowLooper looper = shadowOf(EventDispatcher.getInstance().getLooper());
        // idleFor moves the dispatcher's clock forward. After 29 s the delayed session check
        // (message 6 at 30 s) is still queued and the session stays active; one more second fires
        // it.
        looper.idleFor(Duration.ofSeconds(29));
        assertTrue(SdkState.sessionActive);
        assertTrue(sessionLines().toString().contains("[2,\"android.app.Activity\","));

        looper.idleFor(Duration.ofSeconds(1));
        assertFalse(SdkState.sessionActive);
        // The timeout's upload is not sync, so it runs on its own thread and must be waited for. A
        // count of 1 means one payload besides the session start's.
        awaitUpload(1);
        assertTrue(lastPayload().toString().contains("SessionEndEvent"));
    }

    @Test
    public void onExitCachesEndEventResetsSessionAndUploadsAtOnce() throws Exception {
        MobileProbe.onResume(activity);
        awaitSent();
        assertTrue(MobileProbe.onExit(app));
        // idle() alone is enough before counting 2 payloads: the exit's upload runs while the
        // dispatcher's Looper is drained, with no wait.
        idle();
        assertFalse(SdkState.sessionActive);
        assertEquals(0, SdkState.sessionStartTime);
        assertEquals(2, Collector.payloads.size());
        assertTrue(lastPayload().getJSONArray("Events").toString().contains("[3,\"SessionEndEvent\","));
    }

    @Test
    public void onEventCachesNameAndCount() throws Exception {
        MobileProbe.onEvent(app, "click", 3);
        awaitSent();
        // The count is the fourth element, as in [101, name, time, 3]; \d+ skips over the
        // timestamp.
        assertTrue(sessionLines().toString().matches(".*\\[101,\"click\",\\d+,3].*"));
    }

    @Test
    public void onEventBeginAndEndCacheBothEvents() throws Exception {
        MobileProbe.onEventBegin(app, "load");
        MobileProbe.onEventEnd(app, "load");
        awaitSent();
        String lines = sessionLines().toString();
        assertTrue(lines.matches(".*\\[111,\"load\",\\d+,0].*"));
        assertTrue(lines.matches(".*\\[121,\"load\",\\d+,0].*"));
    }

    @Test
    public void onErrorCachesEachForm() throws Exception {
        MobileProbe.onError(app, "plain message");
        MobileProbe.onError(app, new IllegalStateException("broken"), "with throwable");
        MobileProbe.onError(app, "IO", "ReadFailed", "disk full");
        awaitSent();
        String lines = sessionLines().toString();
        assertTrue(lines.contains("\"Msg\":\"plain message\""));
        // The Throwable form puts the exception's class in Type and appends the stack trace after
        // a newline, which JSON writes as \n.
        assertTrue(lines.contains("\"Type\":\"java.lang.IllegalStateException\""));
        assertTrue(lines.contains("with throwable\\njava.lang.IllegalStateException: broken"));
        assertTrue(lines.matches(".*\\[10000,\"ReadFailed\",\\d+,\\{\"Type\":\"IO\",\"Msg\":\"disk full\"}].*"));
    }

    @Test
    public void uploadSendsEarlierSessionWithAppInfoStoresUidAndClearsSendFile()
            throws Exception {
        MobileProbe.onResume(activity);
        awaitSent();
        MobileProbe.onEvent(app, "click", 2);
        MobileProbe.onExit(app);
        idle();
        JSONObject payload = lastPayload();
        // These are the example app's settings. TIMEZONE is only checked for presence because its
        // value depends on the machine.
        assertEquals("example-app-key", payload.getString("APPKEY"));
        assertEquals("1.0", payload.getString("APPVER"));
        assertEquals("example-channel", payload.getString("CHANNELID"));
        assertTrue(payload.has("TIMEZONE"));
        assertTrue(payload.getJSONArray("Events").toString().contains("[101,\"click\","));
        // The UID from the collector's answer is stored in shared preferences and sent with later
        // payloads. It must be above 0 because the collector hands out UIDs counting up from 1.
        int uid = app.getSharedPreferences("CNZZConf", 0).getInt("UID", 0);
        assertTrue(uid > 0);
        assertEquals(uid, payload.getInt("UID"));
        // A successful answer deletes the send file, so events already sent are not uploaded
        // twice.
        assertFalse(app.getFileStreamPath("CNZZSendEvents").exists());
    }

    @Test
    public void errorAnswerKeepsEventsForTheNextUpload() throws Exception {
        MobileProbe.onResume(activity);
        awaitSent();
        MobileProbe.onEvent(app, "kept", 1);
        server.removeContext("/");
        // Swaps in a handler that answers with ERROR set. The finally block restores the normal
        // Collector so that later tests still get plain UIDs.
        server.createContext("/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            Collector.answer(exchange, "{\"UID\":7,\"ERROR\":1}");
        });
        try {
            MobileProbe.onExit(app);
            idle();
        } finally {
            server.removeContext("/");
            server.createContext("/", new Collector());
        }
        // After an error answer the send file remains. The next session start's upload carries the
        // kept event and then clears the file.
        assertTrue(app.getFileStreamPath("CNZZSendEvents").exists());

        MobileProbe.onResume(activity);
        awaitSent();
        assertTrue(lastPayload().getJSONArray("Events").toString().contains("[101,\"kept\","));
        assertFalse(app.getFileStreamPath("CNZZSendEvents").exists());
    }

    @Test
    public void sentDataIsRecordedOnceEachSession() throws Exception {
        for (int session = 0; session < 2; session++) {
            MobileProbe.onResume(activity);
            awaitSent();
            MobileProbe.onExit(app);
            idle();
            String events = lastPayload().getJSONArray("Events").toString();
            // split with limit -1 keeps trailing empty strings, so the number of pieces minus one
            // counts the occurrences. There must be exactly one SendDataEvent per session, even
            // though each session makes two uploads.
            assertEquals(1, events.split("SendDataEvent", -1).length - 1);
        }
    }

    /** Runs what the dispatcher thread has queued. */
    private static void idle() {
        shadowOf(EventDispatcher.getInstance().getLooper()).idle();
    }

    /** Waits for the session start's background upload and the SENT_DATA event it records. */
    private static void awaitSent() throws InterruptedException {
        // Polls up to 100 × 100 ms = 10 s of real time because the upload runs on a plain thread.
        // The idle() at the end saves the SENT_DATA event queued in the meantime.
        for (int i = 0; i < 100 && !SdkState.dataSent; i++) {
            Thread.sleep(100);
        }
        synchronized (SdkState.class) {
            assertTrue(SdkState.dataSent);
        }
        idle();
    }

    /** Waits until a background upload has arrived and its send file is cleared. */
    private void awaitUpload(int count) throws InterruptedException {
        // Stops when more than count payloads have arrived and the send file is gone, meaning the
        // answer was handled too. For count 1 that means a second payload.
        for (int i = 0; i < 100 && (Collector.payloads.size() <= count
                || app.getFileStreamPath("CNZZSendEvents").exists()); i++) {
            Thread.sleep(100);
        }
        assertEquals(count + 1, Collector.payloads.size());
    }

    private static List<String> sessionLines() throws Exception {
        // Each session's events are cached in an app file whose name ends with the session's start
        // time.
        return Files.readAllLines(SdkState.context
                .getFileStreamPath("CNZZEvents_" + SdkState.sessionStartTime).toPath());
    }

    private static JSONObject lastPayload() throws Exception {
        return new JSONObject(Collector.payloads.get(Collector.payloads.size() - 1));
    }
}
