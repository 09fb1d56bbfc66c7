/*
 * Runs one shared background thread on which events are saved, uploads are started and the session
 * timeout is checked, in the order they were posted. getInstance() creates the thread, starts it
 * and attaches its handler on first use. Every later caller posts to that same queue.
 */
package com.talrezo.mobile.android.sdk;

import android.os.HandlerThread;

/**
 * The message thread that MessageHandler serves. Events are saved, uploads started and the session
 * timeout checked here, one message at a time.
 * 
 * @hidden
 */
final class EventDispatcher extends HandlerThread {

    private static EventDispatcher instance;

    /**
     * Serves this thread's Looper. EventTracker posts the delayed session check through it.
     */
    MessageHandler handler;

    private EventDispatcher() {
        super("CNZZ");
    }

    /**
     * The one instance, started on the first call.
     */
    static synchronized EventDispatcher getInstance() {
        if (instance == null) {
            instance = new EventDispatcher();
            // start() must come before getLooper(), which waits until the thread has prepared its
            // Looper. The handler is set before the instance is returned, and the method is
            // synchronized so two callers never start two threads.
            instance.start();
            instance.handler = new MessageHandler(instance, instance.getLooper());
        }
        return instance;
    }

    /**
     * The codes are MessageHandler's: 1 saves an event, 3 starts an upload, 6 checks the session.
     */
    final void postMessage(int what, int arg1, int arg2, Object obj) {
        handler.sendMessage(handler.obtainMessage(what, arg1, arg2, obj));
    }

    /**
     * A fast upload sends at once on this thread; otherwise a DataSendThread sends once in the
     * background.
     */
    final void startUpload(boolean fast) {
        if (fast) {
            DataUploader.sendNow(true);
        } else {
            new DataSendThread(this).start();
        }
    }

    /**
     * Ends the active session when no event was recorded for 30 seconds.
     */
    final void checkSessionTimeout() {
        // The check uses >=, so a check that runs exactly 30000 ms after the last event ends the
        // session. Any event in between moves lastEventTime and keeps the session open.
        if (SdkState.sessionActive
                && System.currentTimeMillis() - SdkState.lastEventTime >= 30000L) {
            EventTracker.endSession(false);
        }
    }
}
