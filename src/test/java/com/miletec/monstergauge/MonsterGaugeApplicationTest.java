/*
 * Saves configuration values through the running application, then builds a second
 * MonsterGaugeApplication on the same base context and checks it reads them back after onCreate.
 * The values can therefore only come from what saveAppCfg persisted, not from the first object's
 * fields.
 */
package com.miletec.monstergauge;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class MonsterGaugeApplicationTest {

    @Test
    public void appCfgSurvivesANewApplicationObject() {
        MonsterGaugeApplication app = (MonsterGaugeApplication) RuntimeEnvironment.getApplication();
        app.putAppCfgStringProperty("appid", "a1b2c3");
        app.putAppCfgIntProperty("runs", 3);
        app.saveAppCfg();

        MonsterGaugeApplication next = new MonsterGaugeApplication();
        // attachBaseContext is protected, so it is called by reflection. It must run before
        // onCreate, the same order the framework uses.
        ReflectionHelpers.callInstanceMethod(next, "attachBaseContext",
                ClassParameter.from(Context.class, app.getBaseContext()));
        next.onCreate();

        assertEquals("a1b2c3", next.getAppCfgStringProperty("appid", null));
        assertEquals(3, next.getAppCfgIntProperty("runs", 0));
    }
}
