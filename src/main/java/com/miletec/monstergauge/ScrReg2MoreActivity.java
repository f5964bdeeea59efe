package com.miletec.monstergauge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

/**
 * The extra registration step for scanners with firmware 200 to 249: they take their extended
 * operating data from the server during setup. The temporary link stays up, and the next step is
 * the vehicle choice.
 */
public class ScrReg2MoreActivity extends MonsterGaugeCommonActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.screen_reg2more);

        findViewById(R.id.btn_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getApplicationContext(), ScrReg3SelectVehicleActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }
}
