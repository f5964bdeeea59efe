/*
 * Shows the startup layout and, on each resume, starts a background service with the
 * "auto_connect" command. The target is the carcloud app's service when that package is installed,
 * otherwise this app's own service.
 */
package com.miletec.monstergauge;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

public class ScrStartupTestActivity extends Activity {
	protected String TAG = getClass().getName();
	private static final boolean trace = false;
	protected Activity _this = this;
	boolean isFirstLoad = true;
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_startup);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);	
	}
	
	@Override
	public void onResume(){
		super.onResume();
		
		//start the service with auto connect
		{
			Intent intent;
			if(AppHelper.isPackageInstalled(_this,"com.miletec.carcloud")){
				// The action string names the service interface, and the helper is given the
				// package in which to find it.
				intent = MonsterGaugeAppSupporter.findExplicitServiceIntent(_this,new Intent("com.miletec.cruzplus.serv.ICruzplusService"),"com.miletec.carcloud");
			}else{
				intent = MonsterGaugeAppSupporter.findExplicitServiceIntent(_this,new Intent("com.miletec.monstergauge.serv.IMonsterGaugeService"),"com.miletec.monstergauge");
			}
			intent.putExtra("cmd","auto_connect");
			// Runs on every resume, so coming back to this screen sends the auto-connect command
			// again.
			startService(intent);
		}
	}
	
}
