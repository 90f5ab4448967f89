/*
 * Writes the library's messages to the Android debug log under one fixed tag.
 */
package com.cmcm.support;

import android.util.Log;

public class SupportLog {
    public static void log(String msg) {
        Log.d("KSupport", msg);
    }
}
