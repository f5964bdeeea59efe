/*
 * Runs a long-lived service that owns a device communication handler, a local record database and
 * queue, and an uploader, and relays communication events to registered clients. onCreate has the
 * supporter restore config and trip props, builds status props, and reads server props from shared
 * preferences. It then builds the upload manager, starts two daemon handler threads and sends
 * MSG_START. CommHandler reports through _commEventListener, which updates the shared JSON props,
 * queues records pulled from the device and tracks driving start and stop edges. It posts client
 * callbacks and driving events onto the support thread so they run in order. onDestroy queues a
 * disconnect, saves vehicle props and releases each part.
 */
package com.miletec.monstergauge.serv;

import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import com.miletec.cruzplus.serv.CommHandler;
import com.miletec.cruzplus.serv.DBHelper;
import com.miletec.cruzplus.serv.DBHelperWraper;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;
import com.miletec.cruzplus.serv.RecordQueue;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.utils.PropSet;
import com.miletec.monstergauge.MonsterGaugeApplication;
import com.miletec.monstergauge.R;
import com.miletec.monstergauge.utils.ExRunnable2;
import com.miletec.monstergauge.utils.JSONHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MGaugeServiceTask extends Service {
	private final Service _this = this;
	private String TAG = getClass().getSimpleName();
	private final static boolean trace = false;

	/**
	 * Receives every message posted by sendMessageCallback; the broadcast always runs on the
	 * support thread.
	 */
	protected RemoteCallbackList<ICruzplusServiceCallback> _serviceCallbacks = new RemoteCallbackList<ICruzplusServiceCallback>();
	
	private IMonsterGaugeServiceImpl _czServiceImpl = null;
	
	/** 클라우드 서비스 설정에 대한 프로퍼티 저장들임. 앱이 특정 환경으로 진입할때 반드시 로드되어야함. 생성시는 로컬에서 복구 */
	protected JSONObject _cfgProp = null;
	/** 클라우드 서비스 동작에 대한 상태 저장들임. 앱이 특정 환경으로 진입할때  반드시 로드되어야함. 생성시는 로컬에서 복구*/
	protected JSONObject _staProp = null;
	/** 서버로 부터 수신되어진 데이타 */
	JSONObject _serverUserProp = null;
	/** 서버로 부터 수신되어진 데이타 */
	JSONObject _serverVehicleProp = null;
	/** 서버로 부터 수신되어진 데이타 */
	JSONObject _serverOilPriceProp = null;

	/** 차량에서 수집되어진 데이타. 연결과 동시에 갱신화 시키기위함 */
	JSONObject _dataVehicleRawData = new JSONObject();
	/** 차량에서 수집되어진 데이타. 연결과 동시에 갱신화 시키기위함 */
	JSONObject _dataVehicleProp = new JSONObject();
	/** 차량명. 차량의 정보. 연결과 동시에 갱신화 시키기 위함. */
	JSONObject _dataVehicleProfileProp = new JSONObject();
	/** 차량에서 수집한 트립 관련 프로퍼티. 연결과 동시에 갱신화 시키기 위함. */
	JSONObject _dataTripGlobalProp = new JSONObject();
	/**
	 * Filled from elements 1 and 2 of a frame's trip array; element 0 goes to _dataTripGlobalProp.
	 */
	JSONObject _dataTripIgnitionProp = new JSONObject();
	JSONObject _dataTripTodayProp = new JSONObject();
	JSONObject _dataLocationProp = new JSONObject();
	
	protected CommHandler _commHandler;
	private Looper _commHandlerLooper;
	private Looper _supportHandlerLooper;

	private Handler _supportHandler;

	private RecordUploadManager _uploadManager;

	/** DB 사용을 위한 클래스들임*/
	protected DBHelperWraper _dbHelpWrapper;
	protected DBHelper _dbManager;

	/** HS RECORD 저장을 위한 큐임 */
	protected RecordQueue _hsQueue;

	@Override
	public IBinder onBind(Intent intent) {
		// One binder is created lazily and returned for every bind. onStartCommand may also create
		// it before any client binds.
		if(_czServiceImpl != null) {
			return _czServiceImpl;
		}
		_czServiceImpl = new IMonsterGaugeServiceImpl(this);
		return _czServiceImpl;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		return super.onUnbind(intent);
	}

	@Override
	public void onDestroy() {
		// The disconnect is queued while the comm looper still runs. Each step below is guarded,
		// so one failure doesn't stop the rest of the teardown.
		try {  _commHandler.sendEmptyMessage(CommHandler.MSG_DISCONNECT);  } catch (Exception e) {  };
		try { MonsterGaugeServiceTaskSupporter.saveDeviceVehiclePropsOnLocal(this);
		}
		catch(Exception e){
			e.printStackTrace();
		}

		try { if(_czServiceImpl != null) _czServiceImpl.destroy();  _czServiceImpl = null; } catch (Exception e) {  };
		try { if(_uploadManager != null) _uploadManager.destroy();  _uploadManager = null; } catch (Exception e) {  };

		// The fields are nulled in finally, so they are cleared even when quit throws, for example
		// on a null looper.
		try {   _commHandlerLooper.quit();   } catch (Exception e) {     }   finally {    _commHandlerLooper = null;	 _commHandler = null;   }
		try {    _supportHandlerLooper.quit();      } catch (Exception e) {     }  finally {     _supportHandlerLooper = null;	 }
		if( _hsQueue != null) {_hsQueue = null;	 }

		DBHelper dbManager = _dbManager;
		if(dbManager != null){
			try {dbManager.close();         } catch (Exception x) {      }
			_dbManager = null;
		}

		_cfgProp = _staProp = null;
		_serverUserProp = _serverVehicleProp = _serverOilPriceProp = null;
		_dataVehicleProp = _dataVehicleProfileProp = null;
		_dataVehicleRawData= null;
		_dataTripGlobalProp = _dataTripIgnitionProp = _dataTripTodayProp = null;
		_dataLocationProp = null;

		super.onDestroy();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		// The database and its wrapper must exist before the HS record queue is built from them
		// below.
		_dbManager = new DBHelper(this, "czdata.db", null, 11);
		_dbHelpWrapper = new DBHelperWraper(_dbManager);


		// _cfgProp is read when the upload manager is built below, so it must be set by this
		// point.
		MonsterGaugeServiceTaskSupporter.createServCfgPropFromLocal(this);
		MonsterGaugeServiceTaskSupporter.createCurrentTripPropsFromLocal(this);

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
		try {
			// A JSONException from the status setup skips the rest of this block, leaving _hsQueue
			// and the server props unset.
			MonsterGaugeServiceTaskSupporter.setupStatusProps(this, _staProp = new JSONObject());
			
			// Defaults to the string "0" when no save time was ever stored.
			_staProp.put("sta.hs_save_datetime", pref.getString("hs_save_datetime", "0"));
			_staProp.put("libver",  258);

			_staProp.put("comm.state", 0);

			_hsQueue = RecordQueue.newInstanceHSRecordQueue(_dbHelpWrapper);

			try {
				// A missing key parses as an empty object. If any of the three is not valid JSON,
				// all three are reparsed as PropSet text, replacing any already parsed.
				_serverUserProp = new JSONObject(pref.getString("s_user", "{}"));
				_serverVehicleProp = new JSONObject(pref.getString("s_vehicle", "{}"));
				_serverOilPriceProp = new JSONObject(pref.getString("s_oilprice", "{}"));
			} catch (JSONException e) {
				e.printStackTrace();
				// fall back to the PropSet format
				PropSet pset = new PropSet();
				try {

					pset.loadPropSet(pref.getString("s_user", "{}"));
					_serverUserProp = pset.toJSONObject();
					pset.clear();
					pset.loadPropSet(pref.getString("s_vehicle", "{}"));
					_serverVehicleProp = pset.toJSONObject();
					pset.clear();
					pset.loadPropSet(pref.getString("s_oilprice", "{}"));
					_serverOilPriceProp = pset.toJSONObject();

				} catch (JSONException e1) {
				}
			}
		} 
		catch (JSONException e) {
			e.printStackTrace();
		}

		try {
			//서버의 데이타와 차후에 비교해야하므로 로컬 스토어의 정보를 최대한 확보해둬야한다.
			MonsterGaugeServiceTaskSupporter.loadDeviceVehiclePropsFromLocal(this);
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		// The upload interval falls back to 60000 when the config has no record_upload_interval.
		_uploadManager = new RecordUploadManager(IMonsterGaugeService.class, _this, _hsQueue, null,MonsterGaugeApplication.POSTHOST,
				_cfgProp.optInt("record_upload_interval", 60000), 
				_serverUserProp, 
				_serverVehicleProp, 
				_staProp);
		_uploadManager.create();

		// The second argument is the thread priority. Both threads are daemons, and their loopers
		// are quit in onDestroy.
		HandlerThread thread = new HandlerThread("comm_handle msg ", -1);
		thread.setDaemon(true);
		thread.start();
		_commHandlerLooper = thread.getLooper();
		_commHandler = new CommHandler(_this, _commHandlerLooper, _serverVehicleProp, _dataVehicleProfileProp, _dataVehicleProp, _staProp, _cfgProp, _commEventListener);

		thread = new HandlerThread("support_handle thread ", Process.THREAD_PRIORITY_BACKGROUND);
		thread.setDaemon(true);
		thread.start();
		_supportHandlerLooper = thread.getLooper();
		_supportHandler = new Handler(_supportHandlerLooper);

		// Sent only once the support handler exists, since the listener callbacks post to it.
		_commHandler.sendEmptyMessage(CommHandler.MSG_START);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Only the two auto-connect commands are handled. A null intent, or one without a cmd
		// extra, counts as noparam_auto_connect.
		String action = null;
		if(intent != null) {
			if(intent.hasExtra("cmd")) {
				action = intent.getStringExtra("cmd");
			}
		}

		if(action == null) {
			action = "noparam_auto_connect";
		}

		switch(action) {
		case "auto_connect":
		case "noparam_auto_connect": {
			// Does nothing unless comm.state is 0, the value onCreate stores. A stored usersession
			// is also required, and the binder is created here if no client has bound yet so the
			// request can be made.
			if(_staProp.optInt("comm.state", 0) != 0) { break; }
			try	{
				String usersession = _serverUserProp.optString("usersession", null);
				if(usersession != null) {
					if(_czServiceImpl == null) {
						_czServiceImpl = new IMonsterGaugeServiceImpl(this);
					}
					_czServiceImpl.requestService(1 , null);
				}
			} catch (RemoteException e) { e.printStackTrace();	}
		}
		break;
		} //end of switch

		// Not sticky, so the system won't restart the service just to redeliver this command.
		return START_NOT_STICKY;
	}



	/**
	 * Holds driving and fuel-cut state across vehicle frames. Nothing here resets it between
	 * connections.
	 */
	CommHandler.OnCommEventListener _commEventListener = new CommHandler.OnCommEventListener() {
        private boolean _traceDriveStartChanged = false;
        private boolean _traceFuelCutStatusChanged = false;

        /** 현재 주행 상태 감지 */
		private boolean _driveStart = false;
		/** 현재 연료차단 상태. */
		private boolean _fuelCutStatus = false;

		// Both are zeroed when an accepted driving start is reported.
		private long _stackDDTime = 0;
		private long _uploadTouchTime = 0;

		@Override
		public void onCommEndConnectingMode() { }
		@Override
		public void onCommStartConnectingMode() { }
		@Override
		public void onCommTryToConnecting(String address, int retryCount) { }
		@Override
		public void onCommEndScan() { }
		@Override
		public void onCommStartScan() { }



		@Override
		public void onCommDisconnected(boolean forced) {
			try {
				_staProp.put("comm_linked", 0);
			} catch (Exception e) {
				e.printStackTrace();
			}

			// stopForeground(true) also removes the notification posted in onCommSynced.
			try {   stopForeground(true);	} catch (Exception e) {    }

			// Clients get code 5 first for a temporary connection, then code 2 in every case.
			if(_staProp.optInt("sta.temp_connect", 0) == 1) {
				sendMessageCallback(5, null);
			}
			sendMessageCallback(2, null);

			// When the link drops during driving, pending records are committed and the vehicle
			// props are saved.
			if(_driveStart) {
				_uploadManager.commit();
				MonsterGaugeServiceTaskSupporter.saveDeviceVehiclePropsOnLocal(MGaugeServiceTask.this);
			}

			// A reconnect is scheduled only for an unforced drop with cfg.autoconnect set to 1. It
			// waits cfg.interval_retry_to_connect ms, 10000 by default.
			if(forced == false) {
				if(_cfgProp.optInt("cfg.autoconnect", 0) == 1) {
					_commHandler.sendEmptyMessageDelayed(CommHandler.MSG_CONNECT, _cfgProp.optInt("cfg.interval_retry_to_connect", 10000));
				}
			}
		}

		@Override
		public void onCommConnected() {
			sendMessageCallback(101, null);
		}

		@Override
		public boolean onCommQueryContinueToConnecting() {
			// Connecting goes on only while status continue_to_connecting is 1; a missing value
			// means stop.
			return  _staProp.optInt("continue_to_connecting", 0) == 1;
		}

		@Override
		public void onCommConnectingFailed(int failedPosition, String failMessage) {

			if(_staProp != null) {
				if(_staProp.optInt("sta.temp_connect", 0) == 1) {
					sendMessageCallback(5, null);
				}
			}

			if (AppUtils.isTurnedOnBluetooth() == false) {
				return;
			}
		}

		@Override
		public void onCommLinked() {
			try{
				// Set back to 0 in onCommDisconnected.
				_staProp.put("comm_linked", 1);
			}
			catch(Exception e){
				e.printStackTrace();
			}

			// Clients get code 102, then code 1, in that order.
			sendMessageCallback(102, null);
			sendMessageCallback(1, null);
		}

		@Override
		public void onCommLinkFailed() {
			sendMessageCallback(105, null);
		}

		@Override
		public void onCommAuthorized() {
			try {
				// A failed write is ignored, and code 103 is sent either way.
				_commHandler.writeCOMM("*set dp0.bttmout=1400\r");
			}
			catch(Exception e) {}
			sendMessageCallback(103, null);

		}

		@Override
		public void onCommFailToAuthorize() {
			sendMessageCallback(106, null);
		}

		@Override
		public void onCommVehicleData(JSONObject vehicleData) throws IOException {
			try {
				// When present, trip must hold at least three objects: global, ignition and today,
				// in that order. Fewer throws JSONException and skips the rest of this block.
				if(vehicleData.has("trip")) {
					JSONArray trip = vehicleData.getJSONArray("trip");

					//글로벌 트립값 복사
					MonsterGaugeAppSupporter.updateJSONProperties(_dataTripGlobalProp, trip.getJSONObject(0));
					//이그니션 트립값 복사
					MonsterGaugeAppSupporter.updateJSONProperties(_dataTripIgnitionProp, trip.getJSONObject(1));
					//금일 트립값 복사
					MonsterGaugeAppSupporter.updateJSONProperties(_dataTripTodayProp, trip.getJSONObject(2));
				}

				boolean traceDrivingStart = false;

				if(_dataVehicleProp.optInt("drvstart", 0) == 1) {
					traceDrivingStart = true;
				}

				// The start edge is cleared below when the device reports clodo 0, and _driveStart
				// then keeps its old state, so a later frame sees the edge again.
				_traceDriveStartChanged = (_driveStart != traceDrivingStart);

				if(_traceDriveStartChanged) {
					if(traceDrivingStart) {
						// With odotype 0 or missing, the odometer is checked before the start is
						// accepted. If clodo is 0, the edge and the frame's hs are dropped.
						// Otherwise, when trip1 sdst is 0, the device odometer is reset, the code
						// waits 50 ms, and hs is re-read to replace the frame's records.
						if(_dataVehicleProfileProp.optInt("odotype") == 0) {
							String response = _commHandler.writeCOMM("*jnote vodo0,trip1\r");
							JSONObject responseJsonObject = new JSONObject(response);

							// ODO가 잘 잡혀있지 않으면 시동을 알려줬더라도 시동 이벤트를 끔.
							if(responseJsonObject.getJSONObject("vodo0").optInt("clodo") == 0) {
								_traceDriveStartChanged = false;
								try { vehicleData.remove("hs"); } catch (Exception e) {}
							}
							else {
								// 시작 시점에 "진단일지" 기록들이 수집된 상태이기 때문에, 지운다.
								if(responseJsonObject.getJSONObject("trip1").optInt("sdst") == 0) {
									_commHandler.writeCOMM("*rstodo\r");
									try { Thread.sleep(50); } catch (Exception e) {}

									try { vehicleData.remove("hs"); } catch (Exception e) {}
									String response2 = _commHandler.writeCOMM("*jnote hs\r");
									vehicleData.put("hs", new JSONObject(response2).getJSONArray("hs"));
								}

								_driveStart = traceDrivingStart;
							}
						}
						else {
							//오도3.0 타입은 hs를 후다닥 아주 빠르게 복사해와야한다. 이전기록을 폐기하지 않고 기억한다.
							if(vehicleData.has("hs") == false) {
								String response2 = _commHandler.writeCOMM("*jnote hs\r");
								vehicleData.put("hs", new JSONObject(response2).getJSONArray("hs"));
							}

							_driveStart = traceDrivingStart;
						}
					}
					else {
						// A stop edge is accepted without any device query.
						_driveStart = traceDrivingStart;
					}
				}
				// Only an edge that was kept moves the state on.
				if(_traceDriveStartChanged) {
					_driveStart = traceDrivingStart;
				}

				boolean fuelCutStatus = false;
				if(_dataVehicleProp.optInt("fuelcut", 0) == 1) {
					fuelCutStatus = true;
				}

				// The change flag is recorded, and the new fuel-cut state is stored either way.
				_traceFuelCutStatusChanged = (_fuelCutStatus != fuelCutStatus);
				_fuelCutStatus = fuelCutStatus;

				// Records are queued before the device is told to clear them, so clearing never
				// comes before queuing.
				if(vehicleData.has("hs")) {
					_hsQueue.put(vehicleData.getJSONArray("hs"));
					_commHandler.writeCOMM("*clearhs\r");
				}

				// Posting to the support thread makes these events run after callbacks already
				// posted there, and in frame order.
				if (_traceDriveStartChanged) {
					if (_driveStart){
						_stackDDTime = 0;
						_uploadTouchTime = 0;
						_supportHandler.post(new Runnable() {
							@Override
							public void run() {
								onVehicleEvent_DrivingStart();
								sendMessageCallback(7, null);
							}
						});
					}
					else {
						_supportHandler.post(new Runnable() {
							@Override
							public void run() {
								onVehicleEvent_DrivingStop();
								sendMessageCallback(8, null);
							}
						});
					}
				}

				// Example: with MAX_HS_CNT at 100 and 130 records queued, delete is asked for 35,
				// which is the 30 extra records plus 5.
				int hsCount = _hsQueue.count();
				JSONHelper.silentPut(_staProp, "hscnt", hsCount);

				if(hsCount > MAX_HS_CNT) { //임의의 적절한 DIAGNOSTIC 정보가 로컬스토어에 있다고 판단된다.
					_hsQueue.delete((hsCount - MAX_HS_CNT) + 5);
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The last sync text goes to clients as code 3 even after a JSON error above.
			if(_commHandler != null) {
				String lastSyncData = _commHandler.getLastReceivedVehicleSyncData();
				if(lastSyncData != null) {
					sendMessageCallback(3, lastSyncData);
				}
			}

			// The frame is normally merged into the kept raw data. On an accepted driving start,
			// the frame object replaces it outright.
			if(_traceDriveStartChanged == false || _driveStart == false) {
				JSONHelper.softCopy(_dataVehicleRawData, vehicleData);
			}
			else {
				_dataVehicleRawData = vehicleData;
			}
		}

		@Override
		public void onCommSynced() throws IOException {
			//vscript를 동기화. 커맨드 슬롯을 동기화 처리한다.
			mgExtraConfigSync();

			// The notification is posted only when the server vehicle props carry a vehiclename.
			String vname = _serverVehicleProp.optString("vehiclename", null);
			if(vname != null) {
				MonsterGaugeServiceTaskSupporter.startForegroundWithNotification(MGaugeServiceTask.this, R.drawable.ic_notification_sync, "몬스터게이지", String.format("%s %s", vname, _this.getString(R.string.notimsg_connected2)), "연결됨");
			}

			// A temporary connection discards records both on the device and in the local queue.
			if(_staProp.optInt("sta.temp_connect", 0) == 1) {
				_commHandler.writeCOMM("*clearhs\r");
				_hsQueue.deleteAll();
			}
			else {
				//여기서 혹시 저장되어 있는 DIAGNOSTIC 정보들을 가져온다.
				String hsRecordStorage = _commHandler.writeCOMM("*jnote hs\r");
				// The device is told to clear its records only once they are queued.
				try {
					JSONObject jnoteJsonObject = new JSONObject(hsRecordStorage);
					_hsQueue.put(jnoteJsonObject.getJSONArray("hs"));
					_commHandler.writeCOMM("*clearhs\r");
				}
				catch(JSONException e) {  e.printStackTrace();                }
			}

			// Code 107 is sent even if pulling the stored records fails.
			sendMessageCallback(107, null);
		}

		@Override
		public void onCommReviseVImage(JSONObject vimages) {
		}

		@Override
		public long onRequestGetODO() {
			// fall back to the locally saved ODO when no trip distance is known
			long odo = _dataTripGlobalProp.optLong("dist", -1);
			// -1 means the global trip props have no dist, so the locally saved ODO is used.
			if( odo == -1) {
				odo = MonsterGaugeServiceTaskSupporter.readSavedODO(_this);
			}

			return odo;
		}
	};
	
	/**
	 * The cap on queued HS records. onCommVehicleData trims to five below it when it is exceeded.
	 */
	private static final int MAX_HS_CNT = 100;

	private long _uploadRequestTime = 0;

	/**
	 * Posts to the support thread, so senders on any thread keep their order and never wait on
	 * clients. beginBroadcast and finishBroadcast must pair. A RemoteException from one client is
	 * skipped so the rest still get the message.
	 */
	protected void sendMessageCallback(final int code, final String msg) {
		_supportHandler.post(new ExRunnable2<Integer, String>(code, msg) {
			@Override
			public void run() {
				final int callbackTotalCount = _serviceCallbacks.beginBroadcast();
				for(int i=0; i<callbackTotalCount; i++) {
					try {
						_serviceCallbacks.getBroadcastItem(i).messageCallback(getParam(), getParam2());
					}
					catch(RemoteException e) {        }
				}
				_serviceCallbacks.finishBroadcast();
			}
		});
	}

	/**
	 * Driving 시작 이벤트
	 */
	public void onVehicleEvent_DrivingStart() {
		try {
			// Sets status drvstart, commits queued records for upload and vibrates for 200 ms. It
			// runs on the support thread when posted from onCommVehicleData.
			_staProp.put("drvstart", 1);
		} catch (Exception e) {
			e.printStackTrace();
		}

		_uploadManager.commit();
		((Vibrator)getSystemService(VIBRATOR_SERVICE)).vibrate(200);
	}
	
	/**
	 * Driving 종료 이벤트
	 */
	public void onVehicleEvent_DrivingStop() {
		try {
			_staProp.put("drvstart", 0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Commits records, saves vehicle props, and stores the global trip dist as ODO, which is
		// -1 when dist is missing.
		_uploadManager.commit();
		MonsterGaugeServiceTaskSupporter.saveDeviceVehiclePropsOnLocal(this);
		MonsterGaugeServiceTaskSupporter.saveODO(_this, _dataTripGlobalProp.optLong("dist", -1));
	}
	
	public void checkVScript(String vscript) throws IOException {
		if(vscript == null || vscript.length() == 0) {
			return;
		}

		StringReader sreader = new StringReader(vscript);
		BufferedReader reader = new BufferedReader(sreader);

		String line;
		try {
			while((line = reader.readLine()) != null) {
				if(line.trim().length() != 0) {
					continue;
				}
			}
		}
		finally {
			try {
				sreader.close();
			} catch (Exception e) { }
			try {
				reader.close();
			} catch (Exception e) { }
		}
	}
	
	public String extractVExscript(String scriptParam) {
		// A leading "{" marks a JSON wrapper. generated2.0 carries the script in "data" and
		// generated1.0 at exprop.czscript; any other version, or JSON that fails to parse, gives
		// null. Text without "{" is returned unchanged, and no script gives null.
		if(scriptParam == null) {
			return null;
		}
		if(scriptParam.startsWith("{")) {
			String ret = null;
			JSONObject exprop = JSONHelper.silentCreateJSONObject(scriptParam);
			if(exprop == null) {
				return null;
			}

			if(exprop.optString("ver").equals("generated2.0")) {
				ret =  exprop.optString("data");
			}
			else if(exprop.optString("ver").equals("generated1.0")) {
				ret = (String)JSONHelper.domainOpt(exprop, "exprop.czscript");
			}

			return ret;
		}
		else {
			return scriptParam;
		}
	}
	
	public void mgExtraConfigSync() throws IOException {
		// With dver 250 or higher (a missing value counts as 100), the script is skipped and
		// reinit uses trans param 0. Otherwise the script is sent only when the device reports no
		// lnflts entries. Any other outcome, including an exception, falls through to the same
		// reinit with 0.
		if( _serverVehicleProp.optInt("dver", 100) >= 250 ) {
			_commHandler.reinitTrans(_serverVehicleProp.optInt("vpuid", -1), 0, String.format("vinfo.vpcode:%s;", _serverVehicleProp.optString("vpcode", "")));
			return;
		}

		// The server vexscript takes priority, with config mgcfg.czscript as the default; either
		// may be wrapped in JSON.
		String vexscript = extractVExscript(_serverVehicleProp.optString("vexscript", _cfgProp.optString("mgcfg.czscript", null)));
		// Example: a missing vpcode gives "vinfo.vpcode:null;" on the script path but
		// "vinfo.vpcode:;" on the other two reinit calls.
		String vpcode = _serverVehicleProp.optString("vpcode", "null");

		String jsonStr;
		try
		{
			jsonStr = _commHandler.writeCOMM("*jnote lnflts\r");
			JSONObject jobj = new JSONObject(jsonStr);
			JSONArray jarray = jobj.getJSONArray("lnflts");

			// the script is only sent when no faults are pending
			if(jarray.length() == 0 && vexscript != null) {
				checkVScript(vexscript);
				_commHandler.sendCOMM_CommandSet(vexscript, 10);
				int vpuid = _serverVehicleProp.optInt("vpuid", -1);
				int transParam = _cfgProp.optInt("mgcfg.trans_param", 0);

				// The trans param and mgver are recorded in status only when the script was sent.
				_staProp.put("mgsta.trans_param", _cfgProp.optInt("mgcfg.trans_param", 0));
				_staProp.put("mgsta.mgver", _cfgProp.optInt("mgcfg.mgver", 0));

				_commHandler.reinitTrans(vpuid, transParam, String.format("vinfo.vpcode:%s;", vpcode));
				return;
			}
		}
		catch(Throwable e) {
			e.printStackTrace();
		}

		_commHandler.reinitTrans( _serverVehicleProp.optInt("vpuid", -1), 0, String.format("vinfo.vpcode:%s;", _serverVehicleProp.optString("vpcode", "")));
	}


}
