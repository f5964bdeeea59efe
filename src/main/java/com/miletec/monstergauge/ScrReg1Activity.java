package com.miletec.monstergauge;

import android.content.Context;
import android.content.Intent;

/**
 * Registration step 1: the mandatory permissions screen. It comes back to the front when the
 * permission dialog closes; once every permission is granted, registration goes on to the
 * scanner search.
 */
public class ScrReg1Activity extends ScrMandatoryPermissionActivity {

    public static String[] mandatoryPermissions() {
        return ScrStartupActivity.mandatoryPermissions();
    }

    public static boolean checkMandatoryPermissions(Context context) {
        return ScrStartupActivity.checkMandatoryPermissions(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        if (checkMandatoryPermissions(this)) {
            startScannerSearch();
        }
    }

    private void startScannerSearch() {
        startActivity(new Intent(getApplicationContext(), ScrReg2BrowsingActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
