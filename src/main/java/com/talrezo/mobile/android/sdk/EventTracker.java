/*
 * Builds each event as a JSON array and queues its text on the dispatcher thread. A caller on any
 * thread therefore only sets lastEventTime and never writes files itself. Each entry point adds a
 * value to the base [ID, name, time]: an orientation, a count, or a JSONObject of error or
 * session-end data. endSession is the only path that also starts an upload.
 */
package com.talrezo.mobile.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Records events as JSON arrays [type ID, name, time, value], shaped like the session start event
 * of EventCache (a pause has no value), and hands each to EventDispatcher as message 1.
 * 
 * @hidden
 */
final class EventTracker {

    /**
     * The resume's value is the screen orientation, "L" or "P".
     */
    static void onActivityResume(Activity activity) {
        JSONArray event = createEvent(Constants.EventType.ACT_RESUME,
                activity.getClass().getName());
        event.put(DeviceInfo.getScreenOrientation(activity));
        record(event);
    }

    /**
     * Also posts the session check (message 6) for when the 30 second timeout has passed.
     */
    static void onActivityPause(Activity activity) {
        record(createEvent(Constants.EventType.ACT_PAUSE, activity.getClass().getName()));
        // Every pause posts its own check. An event recorded after the pause moves lastEventTime,
        // so when this check fires it finds less than 30 s have passed and leaves the session
        // open.
        EventDispatcher.getInstance().handler.sendEmptyMessageDelayed(6, 30000L);
    }

    static void recordUserEvent(Context context, Constants.EventType type, String name,
            long count) {
        JSONArray event = createEvent(type, name);
        event.put(count);
        record(event);
    }

    static void recordErrorMessage(String message) {
        recordError("ErrorEvent", null, message);
    }

    static void recordException(Throwable throwable, String message) {
        recordError("ErrorEvent", throwable.getClass().getName(),
                message + '\n' + Log.getStackTraceString(throwable));
    }

    /**
     * The arguments are swapped here: name becomes the event name and type goes into Type, giving
     * [10000, name, time, {Type: type, Msg: message}].
     */
    static void recordErrorDetails(String type, String name, String message) {
        recordError(name, type, message);
    }

    /**
     * Posts the SESSION_END event, whose name MessageHandler resets the session on, then an
     * upload, a fast one when sync. Returns false when no session is active.
     */
    static boolean endSession(boolean sync) {
        synchronized (SdkState.class) {
            if (!SdkState.sessionActive) {
                return false;
            }
            JSONArray event = createEvent(Constants.EventType.SESSION_END, "SessionEndEvent");
            JSONObject customData = new JSONObject();
            try {
                // Duration counts from sessionStartTime. For example, a session started at 1000
                // and ended at 61000 gives 60000 ms.
                customData.put("Duration", System.currentTimeMillis() - SdkState.sessionStartTime);
                customData.put("Traffic", DeviceInfo.getTrafficBytes());
            } catch (JSONException e) {
            }
            event.put(customData);
            record(event);
            // arg1 carries the sync flag, 1 for a fast upload and 0 for a background one. It is
            // posted after the end event on the single queue, so the event is saved before the
            // upload starts.
            EventDispatcher.getInstance().postMessage(3, sync ? 1 : 0, 0, null);
            return true;
        }
    }

    private static void recordError(String name, String type, String message) {
        JSONArray event = createEvent(Constants.EventType.ERROR_EVENT, name);
        JSONObject customData = new JSONObject();
        try {
            customData.put("Type", type);
            customData.put("Msg", message);
        } catch (JSONException e) {
        }
        event.put(customData);
        record(event);
    }

    private static JSONArray createEvent(Constants.EventType type, String name) {
        JSONArray event = new JSONArray();
        event.put(type.getID());
        event.put(name);
        event.put(System.currentTimeMillis());
        return event;
    }

    private static void record(JSONArray event) {
        // The time is set on the caller's thread before posting, so checkSessionTimeout counts
        // from when the event happened, not from when it was saved.
        SdkState.lastEventTime = System.currentTimeMillis();
        EventDispatcher.getInstance().postMessage(1, 0, 0, event.toString());
    }
}
