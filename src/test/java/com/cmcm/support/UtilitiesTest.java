/*
 * Robolectric tests check two things. ConfigHolder starts with a default config whose dir prefix
 * is "support_" and ignores a null replacement. PrefsUtil.saveEditor stores an editor's pending
 * string.
 */
package com.cmcm.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
    @Test
    public void configSwapIgnoresNull() {
        ConfigHolder holder = new ConfigHolder();
        assertEquals("support_", holder.getConfig().getDirPrefix());
        SupportConfig config = new com.cmcm.common.statistics.SupportConfig();
        holder.setConfig(config);
        // Passing null must leave the config set just before it in place, so the same instance is
        // expected back, not the default.
        holder.setConfig(null);
        assertSame(config, holder.getConfig());
    }

    @Test
    public void savedEditorIsWritten() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("p", 0);
        // The editor is built but never committed here, so the stored value depends on saveEditor
        // writing it.
        PrefsUtil.saveEditor(prefs.edit().putString("k", "v"));
        // The value is read back through a new lookup of preferences named "p", not through the
        // editor.
        assertEquals("v", RuntimeEnvironment.getApplication().getSharedPreferences("p", 0).getString("k", null));
    }
}
