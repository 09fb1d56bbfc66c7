/*
 * Public entry points an app calls from activity lifecycle callbacks and for custom events and
 * errors. Each call first runs ensureSession, then forwards to EventTracker. When no session is
 * active, ensureSession records the start time, keeps the application context in SdkState and
 * posts a message to EventDispatcher. Exceptions are caught and logged, so these methods do not
 * throw into the host app. init only stores tags and identifiers in DeviceInfo, which the phone
 * profile reads later.
 */
package com.talrezo.mobile.android.sdk;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class MobileProbe {

    /**
     * Does not start a session; the values are held statically until the profile and config checks
     * read them.
     */
    public static void init(String userTag, String channelTag,
            String deviceIdentifier, String accountIdentifier) {
        DeviceInfo.setUserTag(userTag);
        DeviceInfo.setChannelTag(channelTag);
        DeviceInfo.setDeviceIdentifier(deviceIdentifier);
        DeviceInfo.setAccountIdentifier(accountIdentifier);
    }

    public static void onResume(Activity activity) {

        try {
            ensureSession(activity);
            EventTracker.onActivityResume(activity);

        } catch (Exception e) {
            Log.d("CNZZ", "Exception onResume!");
        }
    }

    public static void onPause(Activity activity) {
        try {
            ensureSession(activity);
            EventTracker.onActivityPause(activity);

        } catch (Exception e) {
            Log.d("CNZZ", "Exception onPause!");
        }
    }
    
    public static boolean onExit(Context context) {
        // Returns false whenever session setup or endSession throws.
        return handleExit(context, true);
    }
    
    private static boolean handleExit(Context context, boolean sync) {
        boolean isSdkExit = false;
        try {
            ensureSession(context);
            isSdkExit = EventTracker.endSession(true);
        } catch (Exception e) {
            Log.d("CNZZ", "Exception onExit!");
        }
        
        return isSdkExit;
    }

    public static void onEvent(Context context, String name, long count) {
        try {
            ensureSession(context);
            EventTracker
                    .recordUserEvent(context, Constants.EventType.USER_ACC_LONG, name, count);
        } catch (Exception e) {
            Log.d("CNZZ", "Exception onEvent!");
        }
    }

    public static void onEventBegin(Context context, String name) {
        try {
            ensureSession(context);
            EventTracker.recordUserEvent(context, Constants.EventType.USER_BEGIN_LONG,
                    name, 0L);
        } catch (Exception e) {
            Log.d("CNZZ", "Exception onEvent!");
        }
    }

    public static void onEventEnd(Context context, String name) {
        try {
            ensureSession(context);
            EventTracker.recordUserEvent(context, Constants.EventType.USER_END_LONG,
                    name, 0L);
        } catch (Exception e) {
            Log.d("CNZZ", "Exception onEvent!");
        }
    }

    public static void onError(Context context, String errorInfo) {
        try {
            ensureSession(context);
            EventTracker.recordErrorMessage(errorInfo);
        } catch (Exception e) {
            Log.d("CNZZ", "Exception onError!");
        }
    }

    public static void onError(Context context, Throwable throwable,
            String errorInfo) {
        try {
            ensureSession(context);
            EventTracker.recordException(throwable, errorInfo);
        } catch (Exception e) {
            Log.d("CNZZ", "Exception onError!");
        }
    }

    public static void onError(Context context, String errorType,
            String errorName, String errorInfo) {
        try {
            ensureSession(context);
            EventTracker.recordErrorDetails(errorType, errorName, errorInfo);
        } catch (Exception e) {
            Log.d("CNZZ", "Exception onError!");
        }
    }

    /**
     * The check and all field writes share one lock on SdkState.class, so two threads cannot both
     * start a session and overwrite its start time. Keeping the application context rather than
     * the passed activity leaves the stored reference usable after that activity ends.
     */
    private static void ensureSession(Context context) {
        synchronized (SdkState.class) {
            if (!SdkState.sessionActive) {
                SdkState.sessionStartTime = System.currentTimeMillis();
                SdkState.context = context.getApplicationContext();
                SdkState.sessionActive = true;
                SdkState.sessionEnded = false;
                SdkState.dataSent = false;
                // Posted inside the lock, so it is sent once per new session.
                EventDispatcher.getInstance().postMessage(
                        3, 0, 0, null);
            }
        }

        // Runs on every call, outside the lock, whether or not a session was just started.
        EventDispatcher.getInstance();
    }
}
