/*
 * Builds the settings hub from two parallel arrays: after the layout is set, each button gets a
 * listener that opens the screen at the same index, and both opening a screen and going back use a
 * fade.
 */
package com.miletec.monstergauge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The settings hub of the main menu: one button for each settings screen.
 */
public class ScrConfigActivity2 extends MonsterGaugeCommonActivity {

    /**
     * Paired with SCREENS by index, so a button added here needs its screen at the same position
     * there; a shorter SCREENS would throw in onCreate's loop.
     */
    private static final int[] BUTTONS = { R.id.btn_config_etc, R.id.btn_config_unit, R.id.btn_config_pages,
            R.id.btn_config_device, R.id.btn_config_vehicle, R.id.btn_config_support, R.id.btn_config_vmapping };
    private static final Class<?>[] SCREENS = { ScrConfigChangeEtcActivity.class, ScrConfigChangeUnitActivity.class,
            ScrConfigEditActivity.class, ScrConfigModifyDeviceActivity.class, ScrConfigModifyVehicleActivity.class,
            ScrConfigASSupportActivity.class, ScrConfigVMappingActivity.class };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_config2);

        for (int i = 0; i < BUTTONS.length; i++) {
            // Copied into a final local so each listener keeps its own screen class.
            final Class<?> screen = SCREENS[i];
            findViewById(BUTTONS[i]).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(getApplicationContext(), screen));
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
