/*
 * Uploads two record queues to a server over HTTPS, running on a low-priority background handler
 * thread. create() starts the thread and schedules _task_schedule. Each run calls onHandle and
 * then schedules itself again after _scheduleTimeMillis, until destroy() quits the looper and
 * clears the handler. onHandle sends up to 10 history records and, when a second queue exists, up
 * to 10 driving-data records, and writes remaining and cumulative sent counts into the shared
 * status object. An "rsync" block in a server reply is passed to the rsync servant only when its
 * session key matches the user session.
 */
package com.miletec.monstergauge.serv;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.miletec.cruzplus.rsync.RsyncServantDeprecated;
import com.miletec.cruzplus.serv.RecordQueue;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.cruzplus.web.CZWebMethod;
import com.miletec.cruzplus.web.CZWebMethodLib;
import com.miletec.monstergauge.utils.InvokeUtils;
import com.miletec.monstergauge.utils.JSONHelper;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecordUploadManager {

	private static final boolean trace = false;

	private final String TAG = getClass().getSimpleName();
	private static final String PUT_JSON_URI = "/vss/base/put.json.jsp";
	
	/**
	 * Both are null before create() and after destroy(); modifyScheduleTimeMillis and commit use
	 * _uploadHandler directly, so they must only be called between those two calls.
	 */
	private Looper _uploadHandlerLooper;
	protected Handler _uploadHandler;
	boolean _created = false;
	/**
	 * The one-minute default is always replaced by the constructor's scheduleMilis.
	 */
	long _scheduleTimeMillis = 1000 * 60;
	RecordQueue _hs;	
	JSONObject _statusProp;
	JSONObject _serverUserProp;
	JSONObject _serverVehicleProp;
	String _hostAddr;

	/**
	 * May be null, in which case onHandle skips the driving-data upload entirely.
	 */
	RecordQueue _dd;
	ConnectivityManager _cm;
	
	private RsyncServantDeprecated _rsyncServant;
	
	@SuppressWarnings("unchecked")
	public RecordUploadManager(Class serviceDelegationClass, Context context, RecordQueue hisQueue, RecordQueue dvdQueue, String hostAddr, int scheduleMilis, final JSONObject serverUserProp, final JSONObject serverVehicleProp, JSONObject statusProp) {
		_hs = hisQueue;
		_dd = dvdQueue;
		_statusProp = statusProp;
		_scheduleTimeMillis = scheduleMilis;
		_serverUserProp = serverUserProp;
		_serverVehicleProp = serverVehicleProp;
		_hostAddr = hostAddr;
		_rsyncServant = new RsyncServantDeprecated(context, hostAddr);
		_cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		
	}
	
	/**
	 * Removing the pending run first keeps a single run queued, and the new interval starts
	 * counting now: changing to 30000 runs the task 30 s from this call.
	 */
	public void modifyScheduleTimeMillis(long scheduleMilis){
		_uploadHandler.removeCallbacks(_task_schedule);
		_scheduleTimeMillis = scheduleMilis;
		_uploadHandler.postDelayed(_task_schedule, scheduleMilis);
	}
	
	/**
	 * The _created flag makes repeated calls harmless; the first upload happens one full interval
	 * after creation, not immediately.
	 */
	public void create() {
		if(!_created) {
			//Handler thread 
			HandlerThread handlerThread = new HandlerThread("upload handle thread " , Process.THREAD_PRIORITY_LOWEST);
			handlerThread.setDaemon(true);
			handlerThread.start();
			
			this._uploadHandlerLooper = handlerThread.getLooper();
			this._uploadHandler = new Handler(this._uploadHandlerLooper);
			
			_created = true;
			this._uploadHandler.postDelayed(_task_schedule, _scheduleTimeMillis);
		}
	}
	
	/**
	 * Pending runs are removed before the looper quits. Nulling _uploadHandler also stops a run
	 * that is already in progress from rescheduling itself, because the task's finally block
	 * checks the field for null.
	 */
	public void destroy() {
		if(this._uploadHandlerLooper != null) {
			try {
				_uploadHandler.removeCallbacks(_task_schedule);
				this._uploadHandlerLooper.quit();
			} catch (Exception t) {
			} finally {
				this._uploadHandlerLooper = null;
				this._uploadHandler = null;
			}
		}
		
		try {
			if(_rsyncServant != null)
				_rsyncServant.destroy();
		} catch (Exception t) {
		} finally {
			_rsyncServant = null;
		}
		
	}

	
	/**
	 * Removing itself at the start collapses an extra run posted by commit() with the scheduled
	 * one. For example, with a 60 s interval, commit() at 10 s runs now and the next run is at 70
	 * s. The finally block reschedules even when onHandle throws.
	 */
	private Runnable _task_schedule = new Runnable(){
		@Override
		public void run() {
			if(_uploadHandler != null) _uploadHandler.removeCallbacks(_task_schedule);
			try {
				onHandle();
			} catch (Exception e){
				e.printStackTrace();
			} finally {
				// Read into a local so that destroy() clearing the field on another thread cannot
				// cause a null dereference between the check and the post.
				Handler uploadHandler = _uploadHandler;
				if(uploadHandler != null) {				
					uploadHandler.removeCallbacks(_task_schedule);
					uploadHandler.postDelayed(_task_schedule, _scheduleTimeMillis);
				}
			}
		}
	}; 

	/**
	 * Does nothing without a data network or a user session. Each queue is uploaded in at most one
	 * batch of 10 per run, so a backlog drains over several intervals.
	 */
	public void onHandle() {
		if(!AppUtils.isDataNetworkAvaible(_cm)) {
			
			return;
		}
		
		final String usersession = _serverUserProp.optString("usersession", "");
		if(usersession.length() == 0){
			
			return; // 서버와 통신을 위한 세션  id 가 없는 경우 동작하지 않는다
		}
		
		final int remainDrivingCount = _hs.count();
		// Recorded before the upload, so "hscnt" includes the records that are about to be sent.
		JSONHelper.silentPut(_statusProp, "hscnt", remainDrivingCount);

		if(remainDrivingCount > 0){
			try {
				int sentCnt = _uploadVehicleTripHistoryToServer();
				
				// Keeps a running total: a stored value of 20 plus a batch of 10 becomes 30. A
				// failed batch returns 0 and leaves the total unchanged.
				JSONHelper.silentPut(_statusProp, "hs_sentcnt", sentCnt + _statusProp.optInt("hs_sentcnt",  0));
				
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		if(_dd != null) {
			final int ddRemainCount = _dd.count();
			JSONHelper.silentPut(_statusProp, "ddcnt", ddRemainCount);
			if(ddRemainCount > 0){
				try {
					int sentCnt = _uploadVehicleDrivingDataToServer();
					
					JSONHelper.silentPut(_statusProp, "dd_sentcnt", sentCnt + _statusProp.optInt("dd_sentcnt",  0));
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}

	/**
	 * Forces an immediate run on the upload thread; requires create() to have been called.
	 */
	public void commit() {
		_uploadHandler.post(_task_schedule);
	}
	
	/**
	 * Takes up to 10 records into tripdata and posts them with ver "JN1.0" and v2 set. Any
	 * exception returns 0, but once the invoke has returned, the finally block still deletes
	 * sentCount records from the queue.
	 */
	private int _uploadVehicleTripHistoryToServer() throws IOException, CZWebMethod.InvokeFailException, JSONException {
		final String _webMethodUri = "/v1/psts.json.jsp";
		
		JSONObject jobj = null;
		JSONArray tripDataArray = new JSONArray(); 
		int sentCount = 0;
		boolean invokeSuccess = false;
		
		try {
			final String vehicleid = _serverVehicleProp.optString("vehicleid", "");
			_hs.headpop(10, tripDataArray);
			sentCount = tripDataArray.length();
			jobj = new JSONObject();
			jobj.put("ver", "JN1.0");
			jobj.put("usersession", _serverUserProp.optString("usersession", ""))
				.put("vehicleid", vehicleid)
				.put("reqid", "ps_trip")
				.put("v2", true)
				.put("tripdata", tripDataArray);
			final String webMethodUri = "https://" + _hostAddr + _webMethodUri;
				
			JSONObject successObject = InvokeUtils.invokeJSONMethod(webMethodUri, "ps_trip", jobj);
			// Only set after the server call returns without throwing; this is what allows the
			// delete in finally.
			invokeSuccess = true;
			if(successObject.has("rsync")) {
				JSONObject rsyncObject = successObject.getJSONObject("rsync");
				String session = rsyncObject.optString("sessionkey", null);
				// An rsync request is acted on only when its sessionkey equals the current
				// usersession; a missing vehicleid is filled in from the vehicle properties.
				if(session != null && session.equals(_serverUserProp.optString("usersession", null))) {
					if(!rsyncObject.has("vehicleid")) {
						rsyncObject.put("vehicleid", _serverVehicleProp.optString("vehicleid", null));
					}
					_rsyncServant.onRequestRsyncServ(rsyncObject);
				}
			}
			
		} catch(Exception e) {
			e.printStackTrace();
			return 0;
		} finally {			
			if(invokeSuccess == true){
				try {
					_hs.delete(sentCount);
				} catch(Exception t) {
					t.printStackTrace();
				}
			}
		}
		
		return sentCount;
	}
	
	/**
	 * Same batching, delete-after-success and rsync handling as the history upload, but it sends
	 * the records under "drvdata" to a different endpoint, without the ver and v2 fields.
	 */
	private int _uploadVehicleDrivingDataToServer() throws IOException, CZWebMethod.InvokeFailException, JSONException {
		
		JSONObject jobj = new JSONObject();
		JSONArray tripDataArray = new JSONArray();
		int sentCount = 0;
		boolean invokeSuccess = false;
		
		try {
			_dd.headpop(10, tripDataArray);
			sentCount = tripDataArray.length();
			
			jobj.put("usersession", _serverUserProp.optString("usersession", ""))
				.put("vehicleid", _serverVehicleProp.optString("vehicleid", ""))
				.put("reqid", "ps_dd")
				.put("drvdata", tripDataArray);
			
			
			final String webMethodUri = "https://" + _hostAddr + "/v1/psdd.json.jsp";
			JSONObject successObject = CZWebMethodLib.invokeJSONMethod(webMethodUri, "ps_dd", jobj);
			invokeSuccess = true;
			if(successObject.has("rsync")) {
				JSONObject rsyncObject = successObject.getJSONObject("rsync");
				String session = rsyncObject.optString("sessionkey", null);
				if(session != null && session.equals(_serverUserProp.optString("usersession", null))) {
					if(!rsyncObject.has("vehicleid")) {
						rsyncObject.put("vehicleid", _serverVehicleProp.optString("vehicleid", null));
					}
					_rsyncServant.onRequestRsyncServ(rsyncObject);
				}
			}
			
		} catch(Exception e){
			e.printStackTrace();
			return 0;
		} finally {
			if(invokeSuccess == true) {
				try {
					_dd.delete(sentCount);
				} catch(Exception t) {
					t.printStackTrace();
				}
			}
		}
		
		return sentCount;
	}
	
}
