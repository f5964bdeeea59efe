/*
 * Lets an Activity bind to a remote service and pass the service's callbacks to a UI host. create
 * picks the service intent. Among services that answer service_action_name it prefers
 * top_priority_packagename, then second_priority_packagename, then the first one found, and it
 * falls back to mgservice_action_name when that query returns null. onStart reopens the inner
 * connection and binds through the application context, and onStop unregisters the callback,
 * closes and unbinds. onResume and onServiceConnected lock the same object, so the host's resume
 * call is posted to the UI thread once the service proxy exists. create must run before the other
 * lifecycle calls, and destroy runs last.
 */
package com.miletec.monstergauge.ui;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;
import com.miletec.monstergauge.utils.AppHelper;

public class CZMongageServiceUIExtendHelper {
	//Declare sub class
	public interface CZServiceUIInterface{
		/**
		 * Called directly from the binder callback stub, not posted to the main thread, so the
		 * host must switch threads itself.
		 */
		public void onRecvMsgFromCZService(int msgID, String msgPayloadString);
		/**
		 * Reaches the host only through call_safe_resume, which is posted with runOnUiThread, and
		 * only while the host is still set.
		 */
		public void onResumeWithIServiceInterface(ICruzplusService iserv);				//!#just in main thread
	}
	
	/*###############################################*/
	/*#            Declares"CONSTANTS"              #*/
	/*###############################################*/
	public static final String service_action_name = "com.miletec.cruzplus.serv.ICruzplusService"; 			
	/**
	 * Queried only when the lookup for service_action_name returns null.
	 */
	public static final String mgservice_action_name = "com.miletec.monstergauge.serv.IMonsterGaugeService"; 	
	
	/*application package name for running service*/
	/*the service with top_priority_packagename has the highest level when many apps have same ACTION for service.*/
	public static final String top_priority_packagename ="com.miletec.carcloud";		
	/**
	 * Checked only when more than one service matches and none belongs to
	 * top_priority_packagename.
	 */
	public static final String second_priority_packagename ="com.miletec.cruzplus";		
	private static final boolean trace = false;

	/*###############################################*/
	/*#           Declares"PRIVATE|PROTECTED"       #*/
	/*###############################################*/
	protected String TAG = getClass().getSimpleName();
	
	//Declare essencials
	private CZServiceUIInterface _uiHost;
	private Activity _activity;
	private String _cz_app_name;
	private Intent _runIntent;
	/**
	 * When true, connecting and closing skip registerCallback and unregisterCallback, so
	 * onRecvMsgFromCZService is never reached.
	 */
	private boolean _lightConnectionMode = false;

	//service connection
	protected CZServiceConnection _iServiceConnection = null;

	/*###############################################*/
	/*#               Declares"METHOD"              #*/
	/*###############################################*/
	public CZMongageServiceUIExtendHelper(){
		_iServiceConnection = null;
	}
	
	/**
	 * Must be called before onStart, onResume and getIService, which all dereference
	 * _iServiceConnection and _activity.
	 */
	public void create(Activity hostActivity, CZServiceUIInterface uiHost, String activity_name){

		_activity =hostActivity;
		_uiHost = uiHost;
		_cz_app_name = activity_name;
		
		_iServiceConnection = new CZServiceConnection();
		
		Intent[] intents = AppHelper.queryExplicitServiceIntents(_activity, service_action_name);
		Intent priorityIntent =null;
		
		if(intents != null ){
			// Worked example: matches from packages X, com.miletec.cruzplus and
			// com.miletec.carcloud give the carcloud intent; X and cruzplus give cruzplus; X and Y
			// give X.
			if(intents.length > 1){
				for(int i=0; i < intents.length; i++){
					if(top_priority_packagename.equals( intents[i].getComponent().getPackageName() )){
						priorityIntent = intents[i];
						break;
					}
				}
				
				if (priorityIntent == null) {
					for (int i = 0; i < intents.length; i++) {
						if (second_priority_packagename.equals(intents[i]
								.getComponent().getPackageName())) {
							priorityIntent = intents[i];
							break;
						}
					}
				}
				
				if(priorityIntent == null)
					priorityIntent = intents[0];
			}
			else{
				priorityIntent = intents[0];
			}
			
			_runIntent = priorityIntent;	
		}else{
			/*when no cz service is found, use the monster gauge service*/
			intents = AppHelper.queryExplicitServiceIntents(_activity, mgservice_action_name);
			_runIntent = intents[0];	
		}
	}
	
	/*light mode skips registering the service callback*/
	public void setLightMode(boolean lightMode){
		_lightConnectionMode = lightMode; 
	}
	
	/**
	 * Clearing _activity and _uiHost first turns late binder messages and already posted resume
	 * runnables into no-ops, because both check _uiHost for null.
	 */
	public void destroy(){
		_activity = null;
		_uiHost = null;
		
		if(_iServiceConnection != null){					//Stop service connection ( in case of not calling onStop)
			_iServiceConnection.destroy();
			_iServiceConnection = null;
		}
	}
	
	
	/**
	 * The check and the flag are set under the lock that onServiceConnected also takes. Without
	 * it, a connection landing between them would leave nobody to post the resume call.
	 */
	public void onResume(){
		int need_to_run_requsetUIIface = 1;
		//to avoid Race Condition of the "ServiceConnected event"
		synchronized (_iServiceConnection.iservCreatingObj) {
			
			if(_iServiceConnection.iserv == null)
				_iServiceConnection.requestSafeResumeCall = true;
			else
				need_to_run_requsetUIIface = 0;
		}
		if(need_to_run_requsetUIIface == 0){
			_activity.runOnUiThread(_iServiceConnection.call_safe_resume);
		}
	}
	
	public void onStart(){
		// Clears the closed flag so the next onServiceConnected is accepted, and throws if this
		// connection was destroyed.
		_iServiceConnection.recyle();
		
		if(_runIntent != null)
			_activity.getApplicationContext().bindService(_runIntent, _iServiceConnection, Context.BIND_AUTO_CREATE);	
	}
	public void onStop(){
		if(_iServiceConnection != null){
			// Unregisters the callback and marks the connection closed before unbinding, while the
			// proxy is still usable.
			_iServiceConnection.close();
			
			try{
				_activity.getApplicationContext().unbindService(_iServiceConnection);	
			}catch(Exception e)
			{
				// ignored when the service is not bound
			}
		}
	}
	
	/**
	 * Returns null until the service connects and again after onStop.
	 */
	public ICruzplusService	getIService(){
		return _iServiceConnection.iserv;
	}
	/*###############################################*/
	/*#            Protected ||Private              #*/
	/*###############################################*/
	//Service connection
	protected class CZServiceConnection implements ServiceConnection{
		/**
		 * Registered with the service on connect unless light mode is on, and unregistered in
		 * close.
		 */
		private ICruzplusServiceCallback _iservCallBack = null;
		protected ICruzplusService iserv = null;
		protected Object iservCreatingObj= new Object(); // for thread synch
		/**
		 * Set by onResume when it runs before the service connects, and consumed and cleared by
		 * onServiceConnected.
		 */
		protected boolean requestSafeResumeCall = false;
		/**
		 * Set by close and cleared by recyle, so a binding that arrives between onStop and the
		 * next onStart is dropped.
		 */
		private boolean _closed = false;
		private boolean _destroyed = false;
		
		public CZServiceConnection(){
			super();
			iserv = null;
			_iservCallBack = new 	ICruzplusServiceCallback.Stub() {
				
				@Override
				public void messageCallback(int eventType, String message)
						throws RemoteException {
					try{
						if(_uiHost != null)
							_uiHost.onRecvMsgFromCZService(eventType, message);
					}catch(Throwable ex){
						ex.printStackTrace();
					}
				}
			};	
		}
		
		protected Runnable call_safe_resume = new Runnable(){
			@Override
			public void run() {
				if(_uiHost != null)
					_uiHost.onResumeWithIServiceInterface(iserv);	
			}
		};

		
		public void recyle(){
			if(_destroyed)
				throw new RuntimeException("this czconnection is dead object");
			
			_closed = false;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			try{
				boolean noticeableEvent = false;
				
				synchronized( iservCreatingObj ){
					// A late connection after close returns here, leaving iserv null.
					if(_closed == true)
						return;
					
					ICruzplusService serv = ICruzplusService.Stub.asInterface(service);
					if(_lightConnectionMode == false){
						try{
							// A failed registration is swallowed, and the proxy is still stored in
							// iserv.
							serv.registerCallback(_iservCallBack);
						}catch(Exception e){
							
						}
					}
						
					
					// Read and cleared in the same locked block, so the resume call is posted at
					// most once per request.
					noticeableEvent = _iServiceConnection.requestSafeResumeCall;
					_iServiceConnection.requestSafeResumeCall = false;
					
					iserv = serv;
				}

				// Posted after leaving the lock, so the UI thread never waits on it.
				if(noticeableEvent == true)
					_activity.runOnUiThread(call_safe_resume);

			}catch(Exception e){
			}
			
		}
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		
		public void close(){
			try {
				synchronized (iservCreatingObj) {
					if (iserv != null) {
						if(_lightConnectionMode == false)
							iserv.unregisterCallback(_iservCallBack);
					}
					
					_closed = true;
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			} finally {
				// Runs in finally, so iserv is cleared even when unregisterCallback throws.
				iserv = null;
			}
		}
		
		/**
		 * Closes the connection if it is still open and marks it destroyed, so recyle rejects it
		 * from then on.
		 */
		@SuppressWarnings("unused")
		public void destroy(){
			//close last connection
			if(_closed == false)
				close();
			
			_iservCallBack = null;
			iservCreatingObj  = null;
			_destroyed = true;
		}
	}
}
