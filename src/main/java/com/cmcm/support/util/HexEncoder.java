/*
 * Turns bytes into lower-case hex text, two characters per byte.
 */
package com.cmcm.support.util;

public class HexEncoder {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    /**
     * Lower-case hex, two digits a byte, e.g. {0x0f, (byte) 0xa0} gives "0fa0".
     */
    public static String toHex(byte[] bytes) {
        char[] hex = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask undoes sign extension: (byte) 0xa0 is -96, >> 4 gives -6, and & 0xf gives
            // 10, the digit 'a'.
            hex[2 * i] = DIGITS[(bytes[i] >> 4) & 0xf];
            hex[2 * i + 1] = DIGITS[bytes[i] & 0xf];
        }
        return new String(hex);
    }
}
