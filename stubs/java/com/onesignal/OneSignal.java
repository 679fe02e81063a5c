package com.onesignal;

import android.content.Context;

/**
 * Stand-in for the OneSignal push service, which is not served here: it keeps what the app hands
 * it (log levels, context, app id, external user id) and sends no pushes.
 */
public final class OneSignal {

    public enum LOG_LEVEL { NONE, FATAL, ERROR, WARN, INFO, DEBUG, VERBOSE }

    public static LOG_LEVEL logLevel = LOG_LEVEL.NONE, visualLogLevel = LOG_LEVEL.NONE;
    public static Context appContext;
    public static String appId, externalUserId;

    private OneSignal() {
    }

    public static void setLogLevel(LOG_LEVEL logLevel, LOG_LEVEL visualLogLevel) {
        OneSignal.logLevel = logLevel;
        OneSignal.visualLogLevel = visualLogLevel;
    }

    public static void initWithContext(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setAppId(String newAppId) {
        appId = newAppId;
    }

    public static void setExternalUserId(String userId) {
        externalUserId = userId;
    }
}
