package com.miletec.monstergauge;

import android.content.Context;
import android.content.Intent;

import com.miletec.monstergauge.utils.AppHelper;

/**
 * Registration step 1: the mandatory permissions screen. Once every one is granted, registration
 * goes on to the scanner search.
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

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (AppHelper.isAllPermisionResultGranted(grantResults) && checkMandatoryPermissions(this)) {
            startScannerSearch();
        }
    }

    private void startScannerSearch() {
        startActivity(new Intent(getApplicationContext(), ScrReg2BrowsingActivity.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
}
