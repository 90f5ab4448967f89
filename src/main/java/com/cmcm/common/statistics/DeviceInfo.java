/*
 * Static helpers that read app and device facts for the public data string. Several of them catch
 * failures and return a fallback value (-1, an empty string or false) instead of throwing.
 */
package com.cmcm.common.statistics;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.cmcm.support.util.HexEncoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class DeviceInfo {
    public static int getAppVersionCode(Context context) {
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
            // -1 means the package lookup failed, so callers get a number in either case.
            return -1;
        }
    }

    public static String getSimOperator2(Context context) {
        TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String simOperator = tel.getSimOperator();
        // Keeps only the first three characters of the operator code; for example "12345" gives
        // "123", and a null or shorter code gives "".
        if (null == simOperator || simOperator.length() < 3) {
            return "";
        }
        return simOperator.substring(0, 3);
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage(Context context) {
        Resources resources = context.getResources();
        Locale currentLocale = resources.getConfiguration().locale;
        return currentLocale.getLanguage();
    }

    public static boolean isRooted() {
        // Looks for a file named su in each listed directory and returns true on the first one
        // found.
        String[] rooted = {"/system/bin/", "/system/xbin/", "/system/sbin/", "/sbin/", "/vendor/bin/"};
        try {
            for (int i = 0; i < rooted.length; i++) {
                File f = new File(rooted[i] + "su");
                if (f != null && f.exists()) {
                    return true;
                }
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public static String getImei(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return tm.getDeviceId();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    public static String getDeviceModel() {
        try {
            // URL-encodes the model so spaces and symbols can go into the query-style data; the
            // fallback only strips spaces.
            return URLEncoder.encode(Build.MODEL, "utf-8");
        } catch (UnsupportedEncodingException e) {
            return Build.MODEL.replace(" ", "");
        }
    }

    public static String getDeviceBrand() {
        return Build.BRAND;
    }

    public static String getScreenResolution(Context context) {
        Resources resources = context.getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        return width + "x" + height;
    }

    public static int getTimeZoneOffset() {
        Calendar cal = Calendar.getInstance();
        TimeZone tz = cal.getTimeZone();
        // The raw offset in milliseconds ignores daylight saving; a UTC+8 zone gives 28800000.
        return tz.getRawOffset();
    }

    public static String md5(String msg) {
        try {
            // Uses the platform default charset. A null msg throws inside the try, so the result
            // is "".
            byte[] bytes = msg.getBytes();
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(bytes);
            byte[] digest = md.digest();
            // Hex of the 16-byte digest.
            return HexEncoder.toHex(digest);
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }
}
