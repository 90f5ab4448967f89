/*
 * Exercises the public CMAgent API the way an app would, then waits for a real upload round to
 * send both domains' cached records to the server named in the control file. The network shadow
 * must report a connected network before initialize. The wait loop watches the cache dirs, not the
 * server, and treats empty dirs as proof of upload.
 */
package com.cmcm.example;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.cmcm.common.statistics.CMAgent;
import com.cmcm.common.statistics.CMEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * What an app does with the library, run under Robolectric against the stand-in collection
 * server: start `java stubs/CollectServer.java` first, then `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    @Test
    public void reportEverythingAndWaitForTheUpload() throws Exception {
        // Sends Robolectric's log, including the library's debug messages, to standard output.
        ShadowLog.stream = System.out;
        final Application app = RuntimeEnvironment.getApplication();
        // The app's manifest meta-data, and a connected Wi-Fi network.
        Bundle metaData = new Bundle();
        // Both the agent key and the channel are read from this meta-data.
        metaData.putString("CM_AGENT_KEY", "5f4dcc3b5aa765d61d8327deb882cf99000012345");
        metaData.putString("CM_CHANNEL", "00000001");
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        // Connected Wi-Fi, so NetworkUtils sees a connected active network of TYPE_WIFI.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0,
                        true, NetworkInfo.State.CONNECTED));

        CMAgent.initialize(new CMEnvironment() {
            @Override
            public Context getAppContext() {
                return app;
            }

            // Debug mode is on; every other environment value keeps its default.
            @Override
            public boolean isDebugMode() {
                return true;
            }
        });
        CMAgent.onPageStart("MainActivity");
        CMAgent.onPageEnd("MainActivity");
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("button", "buy");
        CMAgent.onEvent("click", map);
        CMAgent.onEvent("open");
        CMAgent.onDeviceSetup("band-01", "1.2");
        CMAgent.onDeviceConnect("band-01", "1.2");
        CMAgent.onDeviceEvent("band-01", "sync", "1.2");
        CMAgent.onDeviceEvent("band-01", "1.2", "steps", map);
        CMAgent.onDeviceDisconnect("band-01");
        CMAgent.onServiceActive();
        System.out.println("SDK version: " + CMAgent.getSDKVersion());

        // The records are uploaded when the report interval, five minutes, has passed.
        File[] dirs = {new File(app.getFilesDir(), "ksupport_cn0"), new File(app.getFilesDir(), "ksupport_cn1")};
        // Holds every file name ever seen in each dir, so a record uploaded between two polls
        // still counts once it has been seen.
        Set<String> sent0 = new HashSet<String>();
        Set<String> sent1 = new HashSet<String>();
        // 360000 ms, a minute more than the report interval.
        long deadline = System.currentTimeMillis() + 6 * 60 * 1000;
        while (System.currentTimeMillis() < deadline) {
            String[] cached0 = dirs[0].list();
            String[] cached1 = dirs[1].list();
            sent0.addAll(Arrays.asList(cached0 == null ? new String[0] : cached0));
            sent1.addAll(Arrays.asList(cached1 == null ? new String[0] : cached1));
            // Stops only when each dir has held files and both are now empty; dirs that are still
            // empty before the first write do not end the wait.
            if (!sent0.isEmpty() && !sent1.isEmpty() && cached0.length == 0 && cached1.length == 0) {
                break;
            }
            Thread.sleep(100);
        }
        // Files still on disk at the deadline mean no upload round succeeded.
        assertTrue("records still cached: is the collection server running?",
                dirs[0].list().length == 0 && dirs[1].list().length == 0);
        // The counts are distinct file names, one per record, seen in each domain.
        System.out.println("domain 0 sent " + sent0.size() + " records, domain 1 sent " + sent1.size());
    }
}
