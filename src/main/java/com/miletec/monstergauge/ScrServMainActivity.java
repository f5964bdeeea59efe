/*
 * Abstract base for screens that work with a companion service. onCreate chooses the service
 * package: the "com.miletec.carcloud" app when installed, otherwise this app's own package. That
 * choice is handed to CZMongageServiceUIExtendHelper, which also receives onStart, onStop,
 * onResumeFragments and onDestroy. When the helper delivers the service interface, it is kept in
 * _iService and subclasses are told through onResumeWithCZServiceInterface; onStop drops it.
 * Subclasses report link state through three abstract methods.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.FragmentActivity;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.monstergauge.ui.CZMongageServiceUIExtendHelper;
import com.miletec.monstergauge.utils.AppHelper;

public abstract class ScrServMainActivity extends FragmentActivity implements CZMongageServiceUIExtendHelper.CZServiceUIInterface {
	protected String TAG = getClass().getSimpleName();
	protected Activity _this = this;
	protected String _cz_app_name = "";
	protected String _cz_app_pkg = null;
	protected boolean _cz_app_installed = false;
	/**
	 * Stays -1 until onCreate copies the chosen package's versionCode.
	 */
	protected int _cz_app_versioncode = -1;

	protected CZMongageServiceUIExtendHelper _czUIHelper = new CZMongageServiceUIExtendHelper();
	protected Handler _ownerHandler = new Handler();

	protected ICruzplusService _iService = null;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		//prefer the carcloud app when installed, otherwise use this app's own service
		if(_cz_app_pkg == null){
			PackageInfo pkgInfo = AppHelper.getPackageInfo(_this,"com.miletec.carcloud");
			if(pkgInfo != null){
				_cz_app_installed = true;
				_cz_app_pkg = "com.miletec.carcloud";
				_cz_app_name = getString(R.string.cz_carcloud_name);
				_cz_app_versioncode = pkgInfo.versionCode;
			}else{
				pkgInfo = AppHelper.getPackageInfo(_this,"com.miletec.monstergauge");
				_cz_app_installed = false;
				_cz_app_pkg = "com.miletec.monstergauge";
				_cz_app_name = getString(R.string.cz_monstergauge_name);
				_cz_app_versioncode = pkgInfo.versionCode;
			}
		}

		_czUIHelper.create(this,this,_cz_app_pkg);
		_czUIHelper.setLightMode(true);


		((MonsterGaugeApplication)getApplication()).registerActivity(this);
	}

	public abstract int getCommState();
	public abstract boolean isCommLinked();
	public abstract boolean isCommLinking();

	@Override
	protected void onStart()
	{
		super.onStart();

		_czUIHelper.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		_czUIHelper.onStop();
		// _iService stays null until the helper calls onResumeWithIServiceInterface again after a
		// later resume.
		_iService = null;
	}

	public void onDestroy()
	{
		try{
			((MonsterGaugeApplication)getApplication()).unregisterActivity(this);
		}catch(Throwable t){}

		TAG = null;
		try{
			_czUIHelper.destroy();
		}catch(Exception e){}
		_czUIHelper = null;
		_ownerHandler = null;
		super.onDestroy();
	}


	/**
	 * Asks the helper directly instead of returning the cached _iService, so it does not depend on
	 * the onStop reset.
	 */
	public ICruzplusService getIService(){return _czUIHelper.getIService();}
	@Override
	public void onResumeFragments()
	{
		super.onResumeFragments();

		_czUIHelper.onResume();
	}

	@Override
	public final void onResumeWithIServiceInterface(ICruzplusService iService){
		_iService = iService;
		onResumeWithCZServiceInterface();
	}
	public void onResumeWithCZServiceInterface(){}

	@Override
	public void onRecvMsgFromCZService(int what,String msgtext){}

}
