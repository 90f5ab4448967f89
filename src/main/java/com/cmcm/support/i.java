/*
 * Declares three static native methods that take strings, an int, or a byte array range and return
 * byte arrays.
 */
package com.cmcm.support;

public class i {

    public static native byte[] a(final String type, final String ip,
                                  final String imsi, final String imei, final int netType, final String channel);

    public static native byte[] c(final String ver, final String appVer,
                                  final String data);

    public static native byte[] d(byte[] array, int offset, int length, int mode);
}
