/*
 * Saves SharedPreferences edits with the asynchronous apply() on Gingerbread and later, and with
 * the blocking commit() on older releases.
 */
package com.cmcm.support;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.util.Log;

@SuppressLint("NewApi")
public class PrefsUtil {
	private static boolean debug = false;
	
	public static void saveEditor(SharedPreferences.Editor editor){
		if(debug){
			Log.d("show", "SDK_INT  = "+android.os.Build.VERSION.SDK_INT);
		}
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			editor.apply();
		} else {
			editor.commit();
		}
	}
}
