/*
 * Writes debug messages to logcat under the fixed tag WJUtils.
 */
package wj.utils;

import android.util.Log;

public abstract class WJLog {
    private static final String TAG = "WJUtils";

    public static void LOGD(String msg) {
        Log.d(TAG, msg);
    }
}
