/*
 * Screen that asks for the mandatory permissions before the app can continue. The Allow button
 * passes ScrStartupActivity.mandatoryPermissions() to AppHelper with request code CALLBACKID, and
 * the outcome arrives in onRequestPermissionsResult. If any permission is denied, a dialog asks
 * the user to allow the location and phone permissions manually and offers to open this app's
 * system settings page. If every result is granted, this screen takes no further action.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

public class ScrMandatoryPermissionActivity extends MonsterGaugeCommonActivity
{
    /**
     * Request code that ties the permission request to its result in onRequestPermissionsResult.
     */
    private static final int CALLBACKID = 1;

    private String TAG = this.getClass().getSimpleName();
    /**
     * Refers to the activity from inside the anonymous listeners, where this would mean the
     * listener.
     */
    private Activity _this = this;

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();

        // Replaces the default exit transition with a fade.
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
    // Activity state handler

    /**
     * Function of lifecycle event.
     *
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_reg1);

        View v = findViewById(android.R.id.content);
        // getSimpleName has no dots, so lastIndexOf returns -1 and the substring starts at 0,
        // keeping the whole class name as the tag.
        MonsterGaugeAppSupporter.attachDbgNameTag(this, v, TAG.substring(TAG.lastIndexOf('.') + 1));

        // Click "Allow" button
        findViewById(R.id.btn_permission_allow).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The grant results come back through onRequestPermissionsResult with CALLBACKID
                // as the request code.
                AppHelper.checkPermissionsAndOpenDialogActivity(
                        ScrStartupActivity.mandatoryPermissions(), _this, CALLBACKID);
            }
        });
    }

    /**
     * Process by callbacks from requests for the required permissions.
     *
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResults)
    {
        switch (requestCode)
        {
            case CALLBACKID:

                // Ask the user to grant the missing permissions in the app settings
                if (!AppHelper.isAllPermisionResultGranted(grantResults))
                {
                    // The positive button runs the Runnable below to open settings; the cancel
                    // button has no action.
                    AppHelper.showSafeAlertDialog(this,
                            "직접 설정 요청",
                            "접근권한이 부족하여 진행이 불가능합니다.\n\n" +
                                    "설정을 누르고 직접 권한을 찾아들어가 위치,전화항목에 대해 권한허용으로 수정 해주세요.",
                            "설정"
                            , new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    Intent intent;

                                    // From API 26 the app is named by a package: URI. API 21 to 25
                                    // pass the package name and uid as extras beside that URI.
                                    // Older versions use the URI plus the default category.
                                    if (Build.VERSION.SDK_INT >= 26)
                                    {
                                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + _this.getPackageName()));
                                    } else if (Build.VERSION.SDK_INT >= 21)
                                    {
                                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.setData(Uri.parse("package:" + _this.getPackageName()));
                                        intent.putExtra("app_package", _this.getPackageName());
                                        intent.putExtra("app_uid", _this.getApplicationInfo().uid);
                                    } else
                                    {
                                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        intent.addCategory(Intent.CATEGORY_DEFAULT);
                                        intent.setData(Uri.parse("package:" + _this.getPackageName()));
                                    }

                                    // Opens the system settings page for this package, where the
                                    // user can grant the permissions by hand.
                                    _this.startActivity(intent);
                                }
                            },
                            "취소",
                            null);
                }
                break;

            default:
                // Other request codes are handed to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }


}
