package com.bytedance.sdk.Utils;

import android.util.Log;

public class MyLog {

    public static void e(String tag, String msg) {
        // Log.e refuses a null message; exception messages may be null.
        Log.e(tag, String.valueOf(msg));
    }
}
