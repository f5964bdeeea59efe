/*
 * Uploads a full vehicle query dump to the support endpoint from a background looper thread.
 * onCreate starts a HandlerThread, and each click on the request button posts _task_upload to it.
 * The task reads the session and vehicle ids from _iService and requires the drive-start flag. It
 * then asks the service for data with service 18, polls for the result and sends it to SUPPORT_URL
 * as method "psdump". Every dialog is posted back through _ownerHandler, and onDestroy quits the
 * looper.
 */
package com.miletec.monstergauge;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;

import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.web.CZWebMethodLib;

import org.json.JSONException;
import org.json.JSONObject;

public class ScrConfigASSupportActivity extends MonsterGaugeCommonActivity {
	public static final String SUPPORT_URL = "https://"+ MonsterGaugeApplication.QUERYHOST + "/v1/support.json.jsp";
	private Handler			_supportHandler;
	private Looper			_supportHandlerLooper;
	private boolean loaded = false;
	public Runnable _task_upload = new Runnable() {
		@Override
		public void run() {
			String userid = null;
			String CZVehicleId = null;
			try {
				// With no bound service the click does nothing and shows no dialog.
				if (_iService == null) {
					return;
				}

				userid = _iService.getSyncedServerStringProperty("user", "usersession");
				CZVehicleId = _iService.getSyncedServerStringProperty("vehicle", "vehicleid");
				String drvstart = _iService.getVehicleProperty("vdata", "drvstart");
				// Only a drvstart value of exactly "1" lets the upload go on. A null or any other
				// value shows the power-on notice and stops.
				if (drvstart == null || !drvstart.equals("1")) {
					_ownerHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								AppUtils.showDialog(_this,//
										getString(R.string.title_notice),//
										getString(R.string.scrconfig_support_dlgdesc_plz_poweron)//
								);
							} catch (Exception ignored) {

							}
						}
					});
					return;
				}
				_iService.requestService(18, null);
				String rawdata = null;
				// The loop always performs five reads, and rawdata keeps the last one. It sleeps 1
				// s only after a null read, so the wait adds up to about 5 s at most.
				for (int i =0; i < 5; i++) {
					rawdata = _iService.getLastReceivedVehicleFullQuerySyncData();
					if(rawdata == null) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				if (rawdata == null){
					_ownerHandler.post(new Runnable() {
						@Override
						public void run() {
								try {
									AppUtils.showDialog(_this,//
											getString(R.string.title_notice),//
											getString(R.string.scrconfig_support_dlgdesc_failtonetwork_tryagain)//
									);
								} catch (Exception ignored) {

								}
						}
					});
					return;
				}
				// A rawdata that is not valid JSON throws JSONException. The outer catch only logs
				// it, so the user sees no dialog.
				JSONObject vfq = new JSONObject(rawdata);
				JSONObject dreq = new JSONObject("{}");

				dreq.put("usersession", userid);
				dreq.put("vehicleid", CZVehicleId);
				dreq.put("rawdata", vfq);

				// Any exception from the web call shows the failure dialog, not only network
				// errors. The success and failure dialogs are each given a Runnable that finishes
				// the screen.
				try {
					CZWebMethodLib.invokeJSONMethod(SUPPORT_URL, "psdump", dreq);
					
					_ownerHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								AppUtils.showDialog(_this,//
										getString(R.string.title_notice),//
										getString(R.string.scrconfig_support_dlgdesc_support_complete),//
										new Runnable() {
											@Override
											public void run() {
												finish();
												overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
											}
										});
							} catch (Exception ignored) {
								
							}
						}
					});
				} catch (Exception e) {
					_ownerHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								AppUtils.showDialog(_this,//
										getString(R.string.title_notice),//
										getString(R.string.scrconfig_support_dlgdesc_support_fail),//
										new Runnable() {
											@Override
											public void run() {
												finish();
											}
										});
							} catch (Exception ignored) {
								
							}
						}
					});
				}
			} catch (RemoteException e) {
				// Service errors are only logged and the user gets no feedback.
				Log.d(TAG, "serv err", e);
			} catch (JSONException e) {
				Log.d(TAG, "json err", e);
			}
		}
	};

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.screen_config_support);

		// The daemon background thread keeps the network call and the sleeps off the calling
		// thread. A HandlerThread runs posted tasks one at a time, so repeated clicks queue up
		// further uploads.
		HandlerThread t = new HandlerThread("support", Process.THREAD_PRIORITY_BACKGROUND);
		t.setDaemon(true);
		t.start();

		_supportHandlerLooper	= t.getLooper();
		_supportHandler			= new Handler(_supportHandlerLooper);

		findViewById(R.id.btn_request).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				_supportHandler.post(_task_upload);
			}
		});
	}

	@Override
	public void onDestroy() {
		try {
			// Quitting the looper ends the thread's loop and drops any queued uploads that have
			// not started yet.
			_supportHandlerLooper.quit();
		} catch (Exception ignored) {
			
		}
		_supportHandler = null;
		_supportHandlerLooper = null;

		super.onDestroy();
	}

	@Override
	public void onResumeWithCZServiceInterface() {
		try {
			if(!loaded) {
				loaded = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
