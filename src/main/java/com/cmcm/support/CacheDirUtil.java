/*
 * Finds or creates a numbered directory under the app's files dir, one per domain index, e.g.
 * prefix "ksupport_cn" and k 1 give "ksupport_cn1".
 */
package com.cmcm.support;

import android.content.Context;

import java.io.File;

public class CacheDirUtil {
    /**
     * The directory prefix + k under the files dir, made if missing; null when it can't be made.
     */
    public static File getCacheDir(Context context, int k, String prefix) {
        File dir = new File(context.getFilesDir(), prefix + k);
        // An existing dir is reused as is; a plain file with that name makes mkdirs fail, and the
        // caller gets null.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            return null;
        }
        return dir;
    }
}
