/*
 * Checks that a local property saved through an activity's context is read back through the
 * application context, so both share one store.
 */
package com.miletec.cruzplus.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.miletec.monstergauge.ScrStartupFailNotice2Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppUtilsTest {

    @Test
    public void aLocalPropertySavedOnAScreenIsReadElsewhere() {
        // The key starts unset, with null as the default, so the later read proves it sees the
        // save and not a leftover value.
        assertNull(AppUtils.loadLocalProperty(RuntimeEnvironment.getApplication(), "intakeunitcfg", null));
        Activity screen = Robolectric.setupActivity(ScrStartupFailNotice2Activity.class);
        AppUtils.saveLocalProperty(screen, "intakeunitcfg", "{\"intakeunit\":\"map_kpa\"}");
        assertEquals("{\"intakeunit\":\"map_kpa\"}",
                AppUtils.loadLocalProperty(RuntimeEnvironment.getApplication(), "intakeunitcfg", null));
    }
}
