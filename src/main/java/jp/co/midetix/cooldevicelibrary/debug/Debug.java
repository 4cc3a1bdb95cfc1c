/*
 * Writes debug messages to the Android log under one fixed library tag.
 */
package jp.co.midetix.cooldevicelibrary.debug;

import android.util.Log;

/**
 * ライブラリのデバッグログ.
 */
public class Debug {

    private static final String TAG = "CoolDeviceLibrary";

    public static void logD(String message) {
        Log.d(TAG, message);
    }
}
