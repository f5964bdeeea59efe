/*
 * Runs the app's startup screen: it prepares the app, checks that startup may proceed, runs a
 * fixed series of startup steps, and then opens the main screen. onCreate sets up the full-screen
 * layout, a persistent app id, a background HandlerThread and a Firebase push token. onResume
 * decides whether the floating widget still needs overlay permission.
 * onResumeWithCZServiceInterface uses the base class's _iService to set the server addresses and
 * read the session and vehicle data once. It then runs checkStartup and, if that passes, posts
 * runStartupProcess to the background thread. That method runs the steps in order and ends with
 * the main screen, a failure notice screen or an error dialog.
 */
package com.miletec.monstergauge;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.serv.AlwaysOnTopServiceTask;
import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.ExArrayList;
import com.miletec.monstergauge.utils.ExRunnable;
import com.miletec.monstergauge.utils.GenieMethodInvokeHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fields are written on the UI thread (onCreate, token callback, first service resume) and read
 * later by startup steps running on a pool thread.
 */
public class ScrStartupActivity extends MonsterGaugeCommonActivity {
	/**
	 * Constant false, so every `if (trace)` log line in this class is skipped.
	 */
	private static final boolean trace = false;
	/**
	 * Request code for the overlay-permission settings screen; onActivityResult matches it to
	 * restart the overlay service.
	 */
	private static final int REQUEST_CODE_SHOW_ALERT_DLG_MONSTERGAUGE = 11;

	TextView _textview_processing;
	TextView _textview_version;

	/**
	 * Sampled once in onCreate; the first startup step only reports offline and still continues.
	 */
	boolean _networkAvailable = false;
	/**
	 * True when the launching intent carries a "startfrom" extra; skips the landscape hint and the
	 * vehicle-name pause during startup.
	 */
	private boolean _fastStart = false;
	/**
	 * Null means no stored session; checkStartup then stops startup. The value is also sent as
	 * "usersession" when uploading the push token.
	 */
	private String _geniesessionID = null;
	private String _devname = null;
	private String _vehiclename = null;
	/**
	 * Set by the Firebase success callback on the UI thread; it may still be null when the upload
	 * step runs, in which case the upload is skipped for this start.
	 */
	private String _firebaseTokenID;
	private int _fueltype;
	/**
	 * Set in onResume when overlay permission is missing, and cleared by the next
	 * onResumeWithCZServiceInterface, which then opens the settings screen instead of starting up.
	 */
	private boolean _needOverlayChecking = false;

	/**
	 * Looper of the background thread created in onCreate; runStartupProcess is posted to it so
	 * its sleeps and future waits never block the UI thread.
	 */
	private Looper _supportHandlerLooper = null;
	private Handler _supportHandler = null;

	@Override
	public void onDestroy() {
		// Quitting stops any startup run that is posted but not yet started; interrupting a run
		// already blocked in invokeAll makes it end through the InterruptedException branch.
		if (_supportHandlerLooper != null) {
			try {
				_supportHandlerLooper.quit();
				Thread t = _supportHandlerLooper.getThread();
				t.interrupt();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Cleared even if quitting fails, so onResumeWithCZServiceInterface sees a null
				// handler and posts nothing more.
				_supportHandlerLooper = null;
				_supportHandler = null;
			}
		}

		_firebaseTokenID = null;
		_textview_processing = null;
		_textview_version = null;

		super.onDestroy();
	}
	/**
	 * Hides only the navigation bar, using WindowInsetsController on API 30+ and the legacy
	 * visibility flags below that.
	 */
	private void hideSystemUI() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Android 11 (R) 이상은 WindowInsets API 사용
			Window window = getWindow();
			// Lets content draw under the system bars, so hiding the navigation bar does not leave
			// an empty strip.
			window.setDecorFitsSystemWindows(false);

			// The controller can be null while the window has no decor view, which is why onCreate
			// calls this after setContentView.
			WindowInsetsController controller = window.getInsetsController();
			if (controller != null) {
				controller.hide(WindowInsets.Type.navigationBars());
				// A swipe shows the bars temporarily, and they hide again without any code here.
				controller.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
			} else {
				Log.e(TAG, "no effect, first setContentView call");
			}
		} else {
			// Android 11 미만은 기존 flag 사용
			View decorView = getWindow().getDecorView();
			// IMMERSIVE keeps the bar hidden until the user swipes; LAYOUT_HIDE_NAVIGATION lays
			// content out as if the bar were gone, so the layout does not jump.
			int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
					| View.SYSTEM_UI_FLAG_IMMERSIVE
					| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
			decorView.setSystemUiVisibility(uiOptions);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppHelper.useExpandScreen(_this);
		setContentView(R.layout.screen_startup);
		hideSystemUI();

		// Passes only the simple class name from TAG, e.g. "a.b.ScrStartupActivity" becomes
		// "ScrStartupActivity"; a TAG with no dot gives lastIndexOf -1, so the whole TAG is used.
		MonsterGaugeAppSupporter.attachDbgNameTag(this, this.findViewById(android.R.id.content), TAG.substring(TAG.lastIndexOf('.')+1));

		MonsterGaugeApplication app = ((MonsterGaugeApplication)_this.getApplication());
		{
			// Creates a random UUID on the first run and saves it, so later starts reuse the same
			// id; the push-token upload sends it as "appid".
			String appid = app.getAppCfgStringProperty("appid", null);
			if (appid == null) {
				appid = UUID.randomUUID().toString();
				app.putAppCfgStringProperty("appid", appid);
				app.saveAppCfg();
			}
		}

		// A daemon thread at background priority, so it cannot keep the process alive on its own.
		HandlerThread ht = new HandlerThread("support_handle thread ", Process.THREAD_PRIORITY_BACKGROUND);
		ht.setDaemon(true);
		ht.start();

		// getLooper blocks until the started thread has prepared its looper, so the Handler below
		// is bound to a live queue.
		_supportHandlerLooper = ht.getLooper();
		_supportHandler = new Handler(_supportHandlerLooper);

		try {
			if (getIntent().getStringExtra("startfrom") != null)
				_fastStart = true;
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		String version;
		try {
			// If the package lookup fails, "0.0" is shown instead, so the version label is still
			// filled; e.g. versionName "1.4" is shown as "V1.4".
			PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
			version = pInfo.versionName;
		} catch (Exception ex) {
			version = "0.0";
		}

		_textview_processing = findViewById(R.id.textview_processing);
		_textview_version = findViewById(R.id.textview_version);
		_textview_version.setText(String.format("V%s", version));

		ConnectivityManager cm = (ConnectivityManager)_this.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Checked only here; a network change after creation is not seen by the startup steps.
		_networkAvailable = AppUtils.isDataNetworkAvaible(cm);

		// initFirebase runs this on the UI thread; the stored "push_token" is rewritten and saved
		// only when it is missing or differs from the new token.
		initFirebase((token)->{
			_firebaseTokenID = token;

			String push_token = app.getAppCfgStringProperty("push_token", null);

			if (push_token == null) {
				app.putAppCfgStringProperty("push_token", _firebaseTokenID);
				app.saveAppCfg();
			} else if (!push_token.equals(_firebaseTokenID)) {
				app.putAppCfgStringProperty("push_token", _firebaseTokenID);
				app.saveAppCfg();
			}
		}, (expn)-> {
			// A missing stored token means Firebase never succeeded on this install, so a
			// first-start message is shown; otherwise the message includes the exception text.
			// Both dialogs close the screen.
			String push_token = app.getAppCfgStringProperty("push_token", null);

			if (push_token == null) {
				AppHelper.showSafeAlertDialog(_this,
						"에러", "처음 시작시 데이터 네트워크의 연결이 반드시 필요합니다.",
						()-> finish());
			} else {
				AppHelper.showSafeAlertDialog(_this,
						"에러", "데이터 네트워크의 연결이 필요합니다.(" + expn.getMessage() + ")",
						()-> finish());
			}
		});
	}

	/**
	 * One-argument callback used for the Firebase success and failure results.
	 */
	private interface ConsumerRunnable<T> {void accept(T param);}

	/**
	 * Returns at once; the token arrives later in the listener, and either callback is run on the
	 * UI thread. A null callback means that outcome is ignored.
	 */
	public void initFirebase(ConsumerRunnable<String> successInitedProc, ConsumerRunnable<Exception> failInitedProc) {
		FirebaseApp.initializeApp(this);
		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {
						if (!task.isSuccessful()) {
							if (failInitedProc != null)
								runOnUiThread(()->failInitedProc.accept(task.getException()));
							return;
						}

						if (successInitedProc != null)
							runOnUiThread(()->successInitedProc.accept(task.getResult()));
					}
				});
	}

	@Override
	public void onResume() {
		super.onResume();

		// floatingWidgetUsed also sends the FloatingService broadcast and sets use_overlay_btn, so
		// this runs on every resume.
		if (floatingWidgetUsed()) {
			// Without overlay permission, the settings screen is opened later by
			// onResumeWithCZServiceInterface rather than here.
			if (!MonsterGaugeAppSupporter.canDrawOverlays(this))
				_needOverlayChecking = true;
			else {
				// Starts the overlay service hidden, naming this class as sender.
				Intent intent = new Intent(this, AlwaysOnTopServiceTask.class);
				intent.putExtra("visible", false);
				intent.putExtra("sender", _this.getClass().getName());
				startService(intent);
			}
		}
	}

	@SuppressLint("NewApi")
	public static String[] mandatoryPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
			return new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.READ_PHONE_STATE};
		}else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
			return new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.READ_PHONE_STATE};
		}else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			return new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.READ_PHONE_NUMBERS};
		}else {
			return new String[] {Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.READ_PHONE_NUMBERS};
		}
	}

	/**
	 * Stops at the first permission not granted, so true means every entry for this API level is
	 * held.
	 */
	public static boolean checkMandatoryPermissions(Context context) {
		for (String pm : mandatoryPermissions()) {
			if (ActivityCompat.checkSelfPermission(context, pm) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}

		return true;
	}

	@Override
	public void onResumeWithCZServiceInterface() {
		super.onResumeWithCZServiceInterface();

		// Server addresses and account data are loaded only on the first call per instance; later
		// resumes go straight to the overlay and startup checks.
		if (isFirstLoad){
			isFirstLoad = false;
			// 테스트서버 사용
			if (MonsterGaugeApplication.use_test_server == true)
			{
				try {
					_iService.setCfgStringProperty("cfg.posting_addr", MonsterGaugeApplication.POSTHOST);
					_iService.setCfgStringProperty("cfg.query_addr", MonsterGaugeApplication.QUERYHOST);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			} else {
				try {
					// Outside test mode, both addresses are rewritten only when the posting
					// address lacks the expected prefix, so a matching value is left as it is.
					if (!(_iService.getCfgStringProperty("cfg.posting_addr").startsWith("api.gaugeservice.example:9443"))) {
						_iService.setCfgStringProperty("cfg.posting_addr", "api.gaugeservice.example:9443");
						_iService.setCfgStringProperty("cfg.query_addr", "api.gaugeservice.example:9443");
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}

			// 로그인상태인지 검사한다.
			try {

				// The inner call runs first and supplies the default, so "geniesession" is used
				// when present, then "usersession", then null.
				_geniesessionID = AppHelper.getSyncedServerStringProperty(_iService, "user", "geniesession", AppHelper.getSyncedServerStringProperty(_iService, "user", "usersession", null));
				_devname = AppHelper.getSyncedServerStringProperty(_iService, "vehicle", "devname");
				// Older data may store the device name under "dname" instead of "devname".
				if (_devname == null)
					_devname = AppHelper.getSyncedServerStringProperty(_iService, "vehicle", "dname");
				_vehiclename = AppHelper.getSyncedServerStringProperty(_iService, "vehicle","vehiclename");
				// Defaults to 1 when absent; the intake-unit step reads this value.
				_fueltype = AppHelper.getSyncedServerIntProperty(_iService, "vehicle","fueltype", 1);
			}catch (Exception ex) {
				ex.printStackTrace();
			}

		}//if (isFirstLoad){

		// Null after onDestroy, so a late resume after destruction does nothing.
		if (_supportHandler == null)
			return;

		if (_needOverlayChecking) {
			_needOverlayChecking = false;
			// The hint is shown first, and the settings screen opens 3 s later. The return means
			// startup waits for the resume that follows the settings screen.
			safeUIshowText("플롯팅 위젯기능을 위해 다른앱 위에 그리기 기능을 설정해 주세요");

			_ownerHandler.postDelayed(()-> startActivityForResult(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + _this.getPackageName())), REQUEST_CODE_SHOW_ALERT_DLG_MONSTERGAUGE), 3000);
			return;
		}

		// A false result means checkStartup has already sent the user to another screen or dialog.
		if (!checkStartup())
			return;

		// Runs the startup sequence on the support thread, not the UI thread.
		_supportHandler.post(()-> runStartupProcess());
	}

	/**
	 * Applies three gates in order: a fixed legacy companion package name, a stored session, then
	 * the mandatory permissions. It returns true only when all three pass.
	 */
	private boolean checkStartup() {
		// For that package, the dialog offers a store install or exit, and both choices close this
		// screen.
		if (_cz_app_pkg.equals("com.miletec.cruzplus")) {
			AppHelper.showSafeAlertDialog(_this, "알림", "몬스터게이지가 2019년경 구글의 안드로이드 요구사항을 준수하게 되면서 이제 연동앱으로 카클라우드앱을 사용하셔야 합니다. 기존 크루즈플러스 앱을 삭제하시고 카클라우드앱을 함께 사용하시기 바랍니다. ", "카클라우드설치", ()-> {
				Uri marketUri = Uri.parse(MonsterGaugeAppSupporter.getGooglePlayStoreURL(_this, "com.miletec.carcloud"));
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
				try {
					startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(_this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
				}
				finish();
			}, "종료", ()-> {
				finish();
			});
			return false;
		}

		if (_geniesessionID == null) {
			try {
				// Sends requests 2 and 10 to the service before leaving this screen after 1 s,
				// either for the welcome screen or for a dialog.
				_iService.requestService(2, null);
				_iService.requestService(10, null);
				safeUIshowText("인증체크");
				// Without the companion app, the welcome screen follows; with it, a dialog offers
				// to launch the app or open its store page.
				if (!_cz_app_installed) {
					_ownerHandler.postDelayed(()->{
						startActivity(new Intent(_this, ScrWelcomeActivity.class));
						overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
						finish();
					}, 1000);
				} else {
					_ownerHandler.postDelayed(()->{
						AppHelper.showSafeAlertDialog(_this, "알림", getString(R.string.scrstartup_need_to_login), getString(R.string.run_carcloud_app), ()->{
							Intent intnt = _this.getPackageManager().getLaunchIntentForPackage(_cz_app_pkg);
							intnt.setAction(Intent.ACTION_MAIN);
							startActivity(intnt);

							finish();
						}, getString(R.string.update), ()->{
							Uri marketUri = Uri.parse(MonsterGaugeAppSupporter.getGooglePlayStoreURL(_this, "com.miletec.carcloud"));
							Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
							try {
								startActivity(marketIntent);
							} catch (ActivityNotFoundException anfex) {
								Toast.makeText(_this, "Couldn't launch the market", Toast.LENGTH_LONG).show();
							}
							finish();
						});
					}, 1000);
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			return false;
		} //if (_geniesessionID == null) {

		// A registered user who lacks a mandatory permission is held at the check screen; startup
		// goes on when this screen resumes with all of them granted.
		if (!checkMandatoryPermissions(_this)) {
			startActivity(new Intent(_this, ScrCheckMandatoryPermissionsActivity.class));
			return false;
		}

		return true;
	}

	/**
	 * Marks an expected stop; runStartupProcess shows its message on the failure notice screen
	 * rather than in an error dialog.
	 */
	private static class StartupFailException extends Exception {
		public StartupFailException(String message) {
			super(message);
		}
	}

	/**
	 * Runs on the support thread. invokeAll on a one-thread pool runs the steps one at a time in
	 * list order and returns when all have finished. A step that throws does not stop later steps;
	 * its exception only surfaces when that step's future is read below.
	 */
	public void runStartupProcess() {
		// 단계별 시작 작업을 하나의 스레드에서 순서대로 실행한다.
		ExecutorService executorService = Executors.newFixedThreadPool(1);

		try {
			List<Future<Boolean>> resultList = executorService.invokeAll(
					new ExArrayList<Callable<Boolean>>()
					.append(()->{
						// When offline, this only shows a notice and pauses 1 s; startup
						// continues.
						if (!_networkAvailable) {
							safeUIshowText(getString(R.string.scrstartup_network_offline));
							if (trace) Log.i(TAG, getString(R.string.scrstartup_network_offline));

							try {
								Thread.sleep(1000);
							} catch (Exception ex) {
							}
						}
						return true;
					})
					.append(()->{
						if (czAppInstalled())
							safeUIshowText(String.format(getString(R.string.interlock_mode_carcloud)));
						else
							safeUIshowText(String.format(getString(R.string.standalone_mode)));

						try {
							Thread.sleep(500);
						} catch (Exception ex) {
						}

						return true;
					})
					.append(()->{
						if (!_fastStart) {
							safeUIshowText(String.format(getString(R.string.bestforlandscape)));

							try {
								Thread.sleep(800);
							} catch (Exception ex) {
							}
						}

						return true;
					})
					.append(()->{
						// Only in standalone mode. E.g. "dver" 240 (or missing, default 100) is
						// below 250, and a "vexscript" of "ab" (length 2) or null triggers the
						// toast; startup still continues.
						if (!czAppInstalled()) {
							int appVersion = _iService.getCfgIntProperty("mgcfg.mgver");
							int deviceVersion = AppHelper.getSyncedServerIntProperty(_iService, "vehicle", "dver", 100);

							// 에러조건 : 기기의 펌웨어버전이 2.5 미만인 경우
							if (deviceVersion < 250) {
								// 에러 조건 수립
								String url = AppHelper.getSyncedServerStringProperty(_iService, "vehicle", "vexscript");
								boolean error = false;
								if (url == null) {
									error = true;
								} else if (url.length() < 3) {
									error = true;
								}

								if (error) {
									// Toasts need the UI thread, and steps run on the pool thread.
									runOnUiThread(() -> {
										AppHelper.showSafeToast(_this, "확장운용정보 없습니다. CZ4000,CZ4100 제품의 경우 장치재설정을 다시 하시기 바랍니다.", Toast.LENGTH_LONG);
									});
								}
							}
						}

						return true;
					})
					.append(()-> {
						// Prefixes are tested in this order because "CZ3…" also starts with "CZ".
						// E.g. "CZ4100" gets the intensive label, "CZ3000" shows the prime label
						// and then fails startup, and a null name fails at once.
						if (_devname == null)
							throw new StartupFailException("카클라우드 앱에서 로그인 및 스캐너 연결을 먼저 하여 주세요.");
						else if (_devname.startsWith("CZ3")) {
							safeUIshowText(getString(R.string.dev_prime));
							throw new StartupFailException(getString(R.string.scrstartup_need_to_intensive));
						} else if (_devname.startsWith("CZ"))
							safeUIshowText(getString(R.string.dev_intensive));
						else if (_devname.startsWith("MG"))
							safeUIshowText(getString(R.string.dev_monstergauge));
						else
							safeUIshowText(getString(R.string.dev_unknown));

						try {
							Thread.sleep(700);
						} catch (Exception ex) {
						}

						// Skipped for a fast start, which also removes its 700 ms pause.
						if (!_fastStart) {
							safeUIshowText(_vehiclename);

							try {
								Thread.sleep(700);
							} catch (Exception ex) {
							}
						}

						return true;
					})
					.append(()->{
						// intakeunitcfg 파일이 없으면 연료타입에 따라 기본단위(map_kpa,boost_bar)를 저장한다.
						if (AppUtils.loadLocalProperty(getApplicationContext(), CFG_NAME_INTAKEUNIT, null) == null) {
							try {
								JSONObject targetOpt = new JSONObject();
								if (_fueltype == 2) {
									targetOpt.put("intakeunit", "boost_bar");
								} else {
									targetOpt.put("intakeunit", "map_kpa");
								}

								AppUtils.saveLocalProperty(getApplicationContext(), CFG_NAME_INTAKEUNIT, targetOpt.toString());
							} catch (Exception ex) {
								ex.printStackTrace();
							}

						}
						return true;
					})
					.append(()->{
						// Only in standalone mode, and only once a Firebase token has arrived that was
						// not uploaded yet.
						if (!czAppInstalled()) {
							MonsterGaugeApplication app = (MonsterGaugeApplication)getApplication();
							// The "" default means a first token differs from the stored value and
							// gets uploaded.
							String push_token = app.getAppCfgStringProperty("uploaded_push_token", "");
							if (!push_token.equals(_firebaseTokenID)) {
								// equals() with a null token still reports "not equal", so this
								// check keeps a missing token from being uploaded.
								if (_firebaseTokenID != null) {
									try {
										uploadPushToken(_firebaseTokenID, new JSONObject().put("app", "mg").put("appid", app.getAppCfgStringProperty("appid", null)));
										// Recorded only when the upload returned without
										// IOException, so a failed upload is retried on the next
										// start.
										app.putAppCfgStringProperty("uploaded_push_token", _firebaseTokenID);
										app.saveAppCfg();
									} catch (JSONException jsonEx) {
									} catch (IOException ioex) {
										ioex.printStackTrace();
									}
								}
							}
						}

						return true;
					})
					.append(()-> {
						return true;
					})
			);

			// Reads the futures in list order, so the first step that threw ends the loop with its
			// ExecutionException.
			for (Future<Boolean> future : resultList) {
			   future.get();
			}

			// Reached only when every step returned normally.
			safeStartMainActivity();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException execEx) {
			// Expected stops open the notice screen with the step's message and then close this
			// screen.
			if(execEx.getCause() instanceof StartupFailException) {
				runOnUiThread(() -> {
					Intent intnt = new Intent(_this, ScrStartupFailNotice2Activity.class);
					intnt.putExtra("description", execEx.getCause().getMessage());
					intnt.putExtra("title", getString(R.string.title_cannot_use));
					startActivity(intnt);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				});
			} else {
				// A RemoteException from a service call gets a reconnect message; any other cause
				// has its own message shown. Either dialog closes the screen.
				if (execEx.getCause() instanceof RemoteException) {
					AppHelper.showSafeAlertDialog(_this, "에러", "백그라운드 서비스에 접속이 불가능합니다. 다시 실행하여 주세요", ()-> finish());
				} else {
					AppHelper.showSafeAlertDialog(_this, "에러", "에러로 진행이 불가능합니다.(" + execEx.getCause().getMessage() + ")", ()-> finish());
				}
			}
			execEx.printStackTrace();
		} finally {
			// All steps have finished by this point, so shutdown lets the pool thread end.
			executorService.shutdown();
		}
	}

	/**
	 * Set false by the first onResumeWithCZServiceInterface call, so account data is read once per
	 * instance.
	 */
	boolean isFirstLoad = true;

	/**
	 * Runs on the UI thread. Any exception is shown in an error dialog that closes this screen.
	 * Fuel type defaults to 1.
	 */
	public void safeStartMainActivity() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (trace) Log.d(TAG, "safeStartMainActivity");

				try {
					Intent intnt = new Intent(getApplicationContext(), ScrMainActivity.class);
					intnt.putExtra("userid", _iService.getSyncedServerStringProperty("user", "userid"));
					intnt.putExtra("vpcode", _iService.getSyncedServerStringProperty("vehicle", "vpcode"));
					intnt.putExtra("vspec", _iService.getSyncedServerStringProperty("vehicle", "vspec"));
					intnt.putExtra("fueltype", AppHelper.getSyncedServerIntProperty(_iService, "vehicle", "fueltype", 1));
					// CLEAR_TOP removes any screens above an existing main screen instance in the
					// task, instead of stacking another one on them.
					intnt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intnt);
					overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
					finish();
				} catch (Exception ex) {
					AppHelper.showSafeAlertDialog(_this, "에러", "에러로 진행이 불가능합니다.(" + ex.getMessage() + ")", ()-> finish());
				}
			}
		});
	}

	/**
	 * Sets the status text directly on the main thread and posts it otherwise. API 23+ uses
	 * Looper.isCurrentThread, older levels compare threads. The posted path rechecks the view
	 * because onDestroy may have nulled it before the post runs.
	 */
	private void safeUIshowText(String txt) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) // 마쉬멜로 대응.
		{
			if (Looper.getMainLooper().isCurrentThread() == true) {
				_textview_processing.setText(txt);
			} else {
				// The text is passed through the ExRunnable constructor and read back with
				// getParam.
				runOnUiThread(new ExRunnable<String>(txt) {
					@Override
					public void run() {
						String txt = getParam();
						if (_textview_processing == null)
							return;

						_textview_processing.setText(txt);
					}
				});
			}
		} else {
			if (Thread.currentThread() == Looper.getMainLooper().getThread() == true) {
				_textview_processing.setText(txt);
			} else {
				runOnUiThread(new ExRunnable<String>(txt) {
					@Override
					public void run() {
						String txt = getParam();
						if (_textview_processing == null)
							return;

						_textview_processing.setText(txt);
					}
				});
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == REQUEST_CODE_SHOW_ALERT_DLG_MONSTERGAUGE) {
			if (MonsterGaugeApplication.use_overlay_btn == true) {
				if (MonsterGaugeAppSupporter.canDrawOverlays(this)) {
					Intent intent = new Intent(this, AlwaysOnTopServiceTask.class);
					intent.putExtra("visible", false);
					startService(intent);
				}
			}
		}
	}

	//플로팅기능 사용유무 판단 영역
	private static final String CFG_NAME_INTAKEUNIT = "intakeunitcfg";
	static final public String CFG_NAME_FLOATINGWIDGET = "floatingcfg";
	/**
	 * The widget counts as used when the saved JSON has "floatingwidget" set to something other
	 * than "none". A missing key gives "none"; missing or unparsable settings leave widgetImage
	 * null. Both branches broadcast "FloatingService" with auto 1 or 0 and set the static flag,
	 * e.g. {"floatingwidget":"none"} gives auto 0 and false.
	 */
	protected boolean floatingWidgetUsed() {
		String floatingWidgetCfgJson = AppUtils.loadLocalProperty(getApplicationContext(), CFG_NAME_FLOATINGWIDGET, null);
		String widgetImage= null;

		if(floatingWidgetCfgJson != null) {
			try {
				JSONObject objectJSON = new JSONObject(floatingWidgetCfgJson);
				widgetImage = objectJSON.optString("floatingwidget", "none");
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if( widgetImage != null && !widgetImage.equals("none")){

			Log.d("floatdbg","floatingWidgetUsed  @@ is true");

			//플로팅기능의 자동구동 프로세스를 동작시키기 위한 브로드캐스트
			Intent intent = new Intent("FloatingService");
			intent.putExtra("auto", 1  );
			this.getApplicationContext().sendBroadcast(intent);

			MonsterGaugeApplication.use_overlay_btn = true;
			return true;
		}else{

			Log.d("floatdbg","floatingWidgetUsed  @@ is false");
			//플로팅기능의 자동구동 프로세스를 동작시키기 위한 브로드캐스트
			Intent intent = new Intent("FloatingService");
			intent.putExtra("auto", 0  );
			_this.sendBroadcast(intent);

			MonsterGaugeApplication.use_overlay_btn = false;
			return false;
		}
	}
	//플로팅기능 사용유무 판단 영역
	public void uploadPushToken(String tokenID, JSONObject subOptions) throws IOException {
		if (_iService == null)
			return;

		Log.e(TAG, "upload push");

		try {
			JSONObject sendForm = new JSONObject();
			sendForm.put("reqid", "put_push_token");
			sendForm.put("params",
					new JSONObject()
							.put("usersession", _geniesessionID)
							.put("token", tokenID)
							.put("params", subOptions));

			String requestURL = "https://" + _iService.getCfgStringProperty("cfg.query_addr") + "/v21/talkmgr.json.jsp"; // JSON
			GenieMethodInvokeHelper.invokeJSONMethod(requestURL, sendForm);
		} catch (Exception ex) {
			// The logging has its own try because building the URL calls the service again, which
			// may fail the same way.
			try {
				Log.e(TAG, "Error Occured: " + ex.getMessage());
				Log.e(TAG, "URL: " + "https://" + _iService.getCfgStringProperty("cfg.query_addr") + "/v21/talkmgr.json.jsp");
			} catch (Exception e) {
			}

			throw new IOException(ex);
		}
	}//public void uploadPushToken(String tokenID, JSONObject subOptions) throws IOException {

}
