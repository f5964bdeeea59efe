package com.miletec.monstergauge;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.monstergauge.ui.CZMongageServiceUIExtendHelper;
import com.miletec.monstergauge.utils.AppHelper;

/**
 * Base activity that picks the host package, forwards lifecycle calls to the service helper,
 * registers itself with the application, and offers loading-dialog tasks.
 */
public class MonsterGaugeCommonActivity extends Activity implements CZMongageServiceUIExtendHelper.CZServiceUIInterface {

	/**
	 * CZUtilitiesSerVice 와 바인딩 처리는 위한 유틸클래스 임.

	 	사용방법 :

	 	1. OnCreate에서 _czUIHelper 객체생성
	 		_czUIHelper = new CZMongageServiceUIExtendHelper();
			_czUIHelper.create(this, this, _cz_app_pkg);

		2. OnStart () 에서 onStart 호출
			_czUIHelper.onStart()

		3. OnResume() 에서 onResume 호출
			_czUIHelper.onResume();

		4. OnStop() 에서 onStop 호출
			_czUIHelper.onStop();

		5. OnDestory() 에서 destory 호출
			_czUIHelper.destroy();

		6. 필요한 Activity에 CZServiceUIInterface 구현클래스로 변경
			@Override
			onResumeWithCZServiceInterface()
				오버라이드 처리된 메소드시점에 iService를 사용할 수 있다고 처리하면 됨

	 */

	public final static int CBMSG_MSRNOTIFY_LINKED = 1;
	public final static int CBMSG_MSRNOTIFY_UNLINKED = 2;
	public final static int CBMSG_VEHICLE_SYNCDATA = 3;

	protected String _cz_app_pkg = null;
	protected String _cz_app_name = "";
	protected boolean _cz_app_installed = false;
	protected int _cz_app_versioncode = -1;
	protected String _cz_app_versionName = null;

	protected String	TAG = this.getClass().getSimpleName();
	protected Activity	_this = this;
	protected Handler	_ownerHandler=new Handler();
	protected ICruzplusService    _iService = null;

	protected CZMongageServiceUIExtendHelper _czUIHelper;

	protected boolean czAppInstalled () {
		return _cz_app_installed;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The first of the two companion packages found installed wins. Otherwise the activity
		// falls back to this app's own package, with _cz_app_installed left false.
		PackageInfo pi = AppHelper.getPackageInfo(this, "com.miletec.carcloud");
		if(pi!=null) {
			_cz_app_installed = true;
			_cz_app_pkg = "com.miletec.carcloud";
			_cz_app_name = getString(R.string.cz_carcloud_name);
			_cz_app_versioncode = pi.versionCode;

		} else {
			pi = AppHelper.getPackageInfo(this, "com.miletec.cruzplus");
			if(pi!=null) {
				_cz_app_installed = true;
				_cz_app_pkg = "com.miletec.cruzplus";
				_cz_app_name = getString(R.string.cz_cruzplus_name);
				_cz_app_versioncode = pi.versionCode;
			} else {
				pi = AppHelper.getPackageInfo(this, "com.miletec.monstergauge");
				_cz_app_installed = false;
				_cz_app_pkg = "com.miletec.monstergauge";
				_cz_app_name = getString(R.string.cz_monstergauge_name);
				_cz_app_versioncode = pi.versionCode;
			}
		}

		_czUIHelper = new CZMongageServiceUIExtendHelper();
		_czUIHelper.create(this, this, _cz_app_pkg);
		_czUIHelper.setLightMode(true);

		((MonsterGaugeApplication)this.getApplication()).registerActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
		_czUIHelper.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
		_czUIHelper.onStop();
		// Cleared on stop and set again through onResumeWithIServiceInterface once the helper
		// rebinds. getIService reads from the helper, not this field.
		_iService=null;
	}
	
	@Override
	public void onDestroy() {
		try {
			((MonsterGaugeApplication)this.getApplication()).unregisterActivity(this);
		} catch(Throwable th) {
		}

		try {
			// This must run before _task_show_loading_dialog is nulled, so a queued show cannot
			// fire after destroy.
			_ownerHandler.removeCallbacks (_task_show_loading_dialog);
		}
		catch(Throwable th) {}

		TAG = null;
		try {
			if (_progress_dialog != null)
				_progress_dialog.dismiss();
		} catch(Throwable th) {}
		_progress_dialog = null;
		_progress_msg = null;
		_task_show_loading_dialog = null;
		_task_hide_loading_dialog = null;

		try {
			_czUIHelper.destroy();
		} catch (Exception e) {}

		_czUIHelper = null;
		_ownerHandler = null;

		// super.onDestroy is called last, after every field it could reach has been cleaned up.
		super.onDestroy();
	}

	public ICruzplusService getIService() {
		return _czUIHelper.getIService();
	}

	@Override
	public void onResume() {
		super.onResume();
		_czUIHelper.onResume();
	}

	/* 크루즈+와 Bind 완료 알림 콜백 메소드
	 */
	@Override
	public final void onResumeWithIServiceInterface(ICruzplusService serviceInterface) {
		_iService = serviceInterface;
		onResumeWithCZServiceInterface();
	}

	public void onResumeWithCZServiceInterface () {

	}


	// CZ 서비스에서 발생할 메시지 유형 1. 단말이 연결 됨 2. 단말과 연결해제 됨
	@Override
	public void onRecvMsgFromCZService(int msgtype, String message) {
		// The hooks are posted to _ownerHandler so they run on the thread that created the
		// activity. Other message types, including CBMSG_VEHICLE_SYNCDATA, are ignored here.
		switch(msgtype) {
			case CBMSG_MSRNOTIFY_LINKED:
				_ownerHandler.post(new Runnable() {
					@Override
					public void run() {
						onCZMsgDeviceLinked ();
					}
				});
				break;
			case CBMSG_MSRNOTIFY_UNLINKED:
				_ownerHandler.post(new Runnable() {
					@Override
					public void run() {
						onCZMsgDeviceUnlinked ();
					}
				});
				break;
		}
	}

	public void onCZMsgDeviceLinked()	{
		// Override...
	}

	public void onCZMsgDeviceUnlinked() {
		// Override...
	}

	private ProgressDialog _progress_dialog = null;
	public String	_progress_msg = null;

	/* Runnable 처리 메소드 관련
	 * 1. Runnable을 외부에서 생성 -> Handler를 사용하여 post-동기 처리
	 */
	public Runnable	_task_show_loading_dialog =
			new Runnable ()
			{
				public void run ()
				{
					// Any existing dialog is dismissed and dropped first, and pending posts of this
					// task are removed, so repeated posts leave just one dialog. Failures, e.g. on
					// a finishing activity, are swallowed.
					if  (_progress_dialog != null)
						try
						{
							_progress_dialog.dismiss();
						}
						catch(Exception e) {}
						finally
						{	_progress_dialog = null;
						}

					_ownerHandler.removeCallbacks(_task_show_loading_dialog);

					try {
						_progress_dialog = new ProgressDialog(_this);
						_progress_dialog.setIndeterminate(true);
						_progress_dialog.setCancelable(false);
						if  (_progress_msg != null)
							_progress_dialog.setMessage(_progress_msg);
						else
							_progress_dialog.setMessage(getString(R.string.mg_comm_dlgdesc_onloading));
						_progress_dialog.show();
					}
					catch (Throwable th) {
					}
				}
			};

	public Runnable	_task_hide_loading_dialog =
			new Runnable ()
			{
				public void run ()
				{
					try
					{
						// This only hides the dialog and keeps the reference. The next show task
						// replaces it.
						if  (_progress_dialog == null)
							return;

						_progress_dialog.hide();
					}
					catch(Throwable th) {}
				}
			};
}
