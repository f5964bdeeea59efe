/*
 * Shows a screen asking for the permissions that ScrReg1Activity.mandatoryPermissions() lists. The
 * allow button requests them through AppHelper with CALLBACKID. If any permission is refused, the
 * result callback opens a dialog that leads to the app's system details page. onResume closes the
 * screen, with no transition, as soon as ScrReg1Activity.checkMandatoryPermissions returns true,
 * including when the user comes back from that settings page.
 */
package com.miletec.monstergauge;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

public class ScrCheckMandatoryPermissionsActivity extends MonsterGaugeCommonActivity {
	// 권한요청시 사용되는 고유아이디 값.
	private static final int CALLBACKID = 1;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.screen_checkmandatorypermission);
		
		MonsterGaugeAppSupporter.attachDbgNameTag(this, findViewById(android.R.id.content), TAG);

		findViewById(R.id.btn_permission_allow).setOnClickListener(view -> //
				AppHelper.checkPermissionsAndOpenDialogActivity(ScrReg1Activity.mandatoryPermissions(), _this, CALLBACKID));

		// 31 미만에서는 숨기고, 31 이상에서만 보여줌.
		if(Build.VERSION.SDK_INT < 31)
			findViewById(R.id.layout_for31).setVisibility(View.GONE);
		else
			findViewById(R.id.layout_for31).setVisibility(View.VISIBLE);
	}
	
	// 권한요청 처리 결과에 대하여 콜백되는 함수..
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch (requestCode) {
		case CALLBACKID://권한 처리 결과.
			// A single refused permission is enough to show the dialog. When everything is granted
			// nothing happens here, and the check in onResume closes the screen.
			if (AppHelper.isAllPermisionResultGranted(grantResults) == false) {
				AppHelper.showSafeAlertDialog(this, //
					"직접 설정 요청", "접근권한이 부족하여 진행이 불가능합니다.\n\n설정을 누르고 직접 권한을 찾아들어가 위치,전화항목에 대해 권한허용으로 수정 해주세요.", "설정", //
					() -> {
						Intent intent = null;
						// From 26 up the package is passed as a "package:" URI. From 21 to 25 it
						// is passed as that URI and as extras too.
						if (Build.VERSION.SDK_INT >= 26) {
							// 기기정보->앱정보.
							intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + _this.getPackageName()));
						} else if (Build.VERSION.SDK_INT >= 21) {
							intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + _this.getPackageName()));
							intent.putExtra("app_package", _this.getPackageName());
							intent.putExtra("app_uid", _this.getApplicationInfo().uid);
						} else {
							// Below 21 the package URI is set with setData after the intent is
							// built, and the default category is added.
							intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
							intent.addCategory(Intent.CATEGORY_DEFAULT);
							intent.setData(Uri.parse("package:" + _this.getPackageName()));
						}
						// The chosen intent opens the app details page. The "취소" button passes
						// null as its action.
						_this.startActivity(intent);
					}, "취소", null);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// 권한 다 받은 경우에는 닫기.
		if(ScrReg1Activity.checkMandatoryPermissions(this)) {
			finish();
			// Zero for both animations makes the screen disappear without a transition.
			overridePendingTransition(0, 0);
		}
	}
}
