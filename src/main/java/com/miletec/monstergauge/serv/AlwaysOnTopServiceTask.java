/*
 * Runs a draggable overlay window over other apps that shows live vehicle readings, either a fuel
 * panel or a DPF panel. onStartCommand builds or removes the overlay from the intent extras and
 * binds or unbinds a remote vehicle service. Once bound, onCZConnected loads settings and the last
 * sync snapshot, a callback is registered, and the service is asked to broadcast widget data. Each
 * update is parsed on the binder thread and posted to the main-thread Handler, where
 * onUpdateTopView writes text and blinks the DPF icon. Touches drag the window within screen
 * bounds, and taps open the main activity.
 */
package com.miletec.monstergauge.serv;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.view.GestureDetectorCompat;

import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.serv.ICruzplusServiceCallback;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.R;
import com.miletec.monstergauge.ScrMainActivity;
import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.text.DecimalFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AlwaysOnTopServiceTask extends Service {
	private final static boolean trace = false;  
	private final static String TAG = AlwaysOnTopServiceTask.class.getSimpleName();
	// config
	// temperature drop below the notice temperature before the regen status is released
	private static final int DPF_RELEASE_INTERVAL_TEMPERATURE = 20;
	
    /**
     * Tint for the dim phase of the DPF icon's blink; the icon starts in this state.
     */
    static final int COLOR_DARKRED = 0xAA5F0202;
	
	private LayoutInflater _inflater;
	private Handler _ownerHandler;
	// ---------------------------
	private String _topViewWidget;
	/**
	 * Latest parsed snapshot; each callback overwrites it before its posted runnable reads it, so
	 * a runnable draws whichever snapshot is newest when it runs.
	 */
	private JSONObject _dataJObj;
	// 
	private WindowManager mWindowManager;
	private WindowManager.LayoutParams mParams;
	//
    private float START_X, START_Y;
    /**
     * Window position at ACTION_DOWN; each move adds the finger's offset to these values.
     */
    private int PREV_X, PREV_Y;
    /**
     * Drag limits; -1 in MAX_X means not yet measured, so the next ACTION_DOWN measures them.
     */
    private int MAX_X = -1, MAX_Y = -1;
	private View linear_always = null;
	// 
	private TextView 
		_spdwidget_value1,
		_spdwidget_value2,
		_spdwidget_value3,
		_dpfwidget_value1,
		_dpfwidget_value2;
	private ImageView
		_imgview_dpf;
		
		
	
	/**
	 * Provider chosen in onCreate; _cz_app_installed picks which service action
	 * openCZServiceConnection binds.
	 */
	private String _cz_app_name = "";
	private String _cz_app_pkg = "";
	private boolean _cz_app_installed = false;
	private int _cz_app_versioncode = -1;
	
	
    /**
     * Lock shared by closeCZServiceConnection and onServiceConnected over _iService and
     * _iServiceReleased; true in the flag means no binding is wanted.
     */
    private Object _iServiceCreatingObj = new Object();
    private boolean _iServiceReleased = true;
    
    //
	private GestureDetectorCompat _btnGestureTapupDetector = null;
    //
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
    
    double _oilPrice;
	boolean 
		_customDPFNoticeEnable;
	boolean 
		_customDPFCheckByTemperature;
	int 
		_customDPFNoticeTemperature;
	boolean 
		_customDPFRegenStatus;
	
	boolean 
		_dpf_icon_bright;
	long 
		_dpf_icon_bright_time;
    
    
	@Override
	public void onCreate() {
		super.onCreate();
		_topViewWidget = null;
		_ownerHandler = new Handler(getMainLooper());
		_inflater = (LayoutInflater) getSystemService( LAYOUT_INFLATER_SERVICE );
		// ---------------------------------
		if(AppUtils.isPackageInstalled(AlwaysOnTopServiceTask.this, "com.miletec.carcloud")){
			_cz_app_installed = true;
			_cz_app_pkg = "com.miletec.carcloud";
			_cz_app_name = getString(R.string.cz_carcloud_name);
			_cz_app_versioncode = AppUtils.getPackageVersionCode(getApplicationContext(), "com.miletec.carcloud");
		}else if (AppUtils.isPackageInstalled(getApplicationContext(), "com.miletec.cruzplus")) {
			_cz_app_installed = true;
			_cz_app_pkg = "com.miletec.cruzplus";
			_cz_app_name = getString(R.string.cz_cruzplus_name);
			_cz_app_versioncode = AppUtils.getPackageVersionCode(getApplicationContext(), "com.miletec.cruzplus");
		}else{
			_cz_app_installed = false;
			_cz_app_pkg = "com.miletec.monstergauge";
			_cz_app_name = getString(R.string.cz_monstergauge_name);
			_cz_app_versioncode = AppUtils.getPackageVersionCode(getApplicationContext(), "com.miletec.monstergauge");
		}
		//--- params for overlay window
		if(Build.VERSION.SDK_INT < 26)
			mParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_PHONE, 
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
							PixelFormat.TRANSLUCENT);
		else
			mParams = new WindowManager.LayoutParams(
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.WRAP_CONTENT,
							WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, 
							WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, 
							PixelFormat.TRANSLUCENT);
			
		// Top-left gravity makes mParams.x and y offsets from the screen's top-left corner, which
		// the drag and clamp math assume.
		mParams.gravity = Gravity.TOP | Gravity.LEFT;
		// 
		mWindowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		//
        _btnGestureTapupDetector = new GestureDetectorCompat(getApplicationContext(), new GestureDetector.SimpleOnGestureListener(){
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                onClickBtn();
                return true;
            }

            public void onLongPress(MotionEvent e) {
                onClickBtn();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                onClickBtn();
                return true;
            }
        });
        
        
        
		// Registered only on API 26 and above, matching the guarded unregister in onDestroy.
		if(Build.VERSION.SDK_INT >= 26){
			IntentFilter filter = new IntentFilter("FloatingService");
			this.registerReceiver(_broadcastReceiver, filter);
		}
        
		
	}
	
	/**
	 * Limits are the screen size minus the overlay's size, e.g. a 1080-pixel-wide screen and a
	 * 300-pixel-wide view give MAX_X 780; with no overlay the old limits stay.
	 */
	private void setMaxPosition() {
		DisplayMetrics metrics = new DisplayMetrics();
		mWindowManager.getDefaultDisplay().getMetrics(metrics);
		if(linear_always != null){			
			MAX_X = metrics.widthPixels - linear_always.getWidth();
			MAX_Y = metrics.heightPixels - linear_always.getHeight();
		}
	}

    
	/**
	 * Upper bounds are applied before lower ones, so when the view is wider than the screen the
	 * lower bound wins: with MAX_X -20, x 50 becomes -20 and then 0.
	 */
	private void optimizePosition() {
		if (mParams.x > MAX_X) {
			mParams.x = MAX_X;
		}
		if (mParams.y > MAX_Y) {
			mParams.y = MAX_Y;
		}
		if (mParams.x < 0) {
			mParams.x = 0;
		}

		if (mParams.y < 0) {
			mParams.y = 0;
		}
	}
	
    // keep the overlay inside the screen when the display configuration changes
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		try {
			setMaxPosition();
			optimizePosition();
			if(linear_always != null) mWindowManager.updateViewLayout(linear_always, mParams);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returns null, so the service cannot be bound; it is driven only by start intents.
		return null;
	}
	 
	@Override
	public void onDestroy() {
		// Any callback arriving after this fails to post and is caught in onMsgFromCZServiceTask,
		// so no redraw is queued during teardown.
		_ownerHandler = null;
		//destroy broadcast
        if(Build.VERSION.SDK_INT >= 26){
			try {
				unregisterReceiver(_broadcastReceiver);
			} catch (Exception e) {
			}
		}
		closeCZServiceConnection();
		
		removeTopView();
		
		super.onDestroy();
	}
	
	/**
	 * Clearing _topViewWidget stops onMsgFromCZServiceTask from queueing redraws. The finally
	 * nulls the view and its drag bounds even if removeView throws, so a second call does nothing.
	 */
	private void removeTopView(){
		if(linear_always != null){
			_topViewWidget = null;
			try {
				linear_always.setVisibility(View.GONE);
				linear_always.setOnTouchListener(null);
		        mWindowManager.removeView(linear_always);
			} catch (Exception e) {
				e.printStackTrace();
			}finally{
				linear_always = null;
				// Only MAX_X is reset because the touch listener checks MAX_X alone to decide
				// whether to remeasure.
				MAX_X = -1;
			}
		}
	}
	
	/**
	 * "fuel_widget" and "dpf_widget" inflate layouts and bind their text fields; any other name
	 * inflates a layout with no fields bound. If addView fails, the view is still returned without
	 * being attached.
	 */
	private View makeTopView(String widget_type_name){
		_topViewWidget = widget_type_name; //setting top view name
		View mView = null;
		//
		if(widget_type_name.equals("fuel_widget")){
			mView = _inflater.inflate(R.layout.always_ontop_spd, null);
			_spdwidget_value1 = mView.findViewById(R.id.textview_value1);
			_spdwidget_value2 = mView.findViewById(R.id.textview_value2);
			_spdwidget_value3 = mView.findViewById(R.id.textview_value3);
		}else if(widget_type_name.equals("dpf_widget")){
			mView = _inflater.inflate(R.layout.always_ontop_dpf, null);
			_dpfwidget_value1 = mView.findViewById(R.id.textview_value1);
			_dpfwidget_value2 = mView.findViewById(R.id.textview_value2);
			_imgview_dpf = mView.findViewById(R.id.imageview_driving_dpf);
			_imgview_dpf.setColorFilter(COLOR_DARKRED);			
		}else{
			mView = _inflater.inflate(R.layout.always_ontop_window, null);
		}
		try {
			// Added hidden; onStartCommand makes it visible after assigning it.
			mView.setVisibility(View.GONE);
			mWindowManager.addView(mView, mParams);
			mView.setOnTouchListener(mViewTouchListener);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return mView;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Reads two extras: "visible" (default false) and "floatingwidget" (default "none").
		Bundle orgData = intent.getExtras();
		boolean visible_top_view = orgData.getBoolean("visible", false);
		String floatingWidget = orgData.getString("floatingwidget", "none");
		//
		if(visible_top_view == true){
			// The old overlay is removed first, so repeated start intents replace the window
			// rather than stack a new one.
			removeTopView();
			linear_always = makeTopView(floatingWidget);
			linear_always.setVisibility(View.VISIBLE);
			// This does nothing if a binding is already in place, so repeated visible starts keep
			// a single binding.
			openCZServiceConnection();
		}else{
			if(linear_always != null){
				removeTopView();
			}
			
			closeCZServiceConnection();
		}
		
		// START_NOT_STICKY: after the system kills the service, it is not restarted without a new
		// start intent.
		return START_NOT_STICKY;
	}
		
	/**
	 * Drags use raw screen coordinates relative to the down point: with the window at (50,60) and
	 * a down at (100,200), a move to (130,180) gives (80,40) before clamping. Returning true
	 * consumes every event.
	 */
	private View.OnTouchListener mViewTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
            //
			_btnGestureTapupDetector.onTouchEvent(event);
			//
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				
				// Measured on the first touch after the overlay is created, when the view has a
				// laid-out size.
				if (MAX_X == -1){
					setMaxPosition();
				}
				START_X = event.getRawX();
				START_Y = event.getRawY();
				PREV_X = mParams.x;
				PREV_Y = mParams.y;
				break;
			case MotionEvent.ACTION_UP:
				break;

			case MotionEvent.ACTION_MOVE:
			
				int diffX = (int) (event.getRawX() - START_X);
				int diffY = (int) (event.getRawY() - START_Y);
				mParams.x = PREV_X + diffX;
				mParams.y = PREV_Y + diffY;
				//
				optimizePosition();
				mWindowManager.updateViewLayout(linear_always, mParams);
				break;
			}
			//
			return true;
		}
	};
	 
	private final BroadcastReceiver _broadcastReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if(intent.getAction().equals("FloatingService"))
			{
			}
		}
	};
		
	// Cruzplus request interface --------------------------------------------------
	protected ICruzplusService _iService = null;
	private ICruzplusServiceCallback _czServiceCallback = null;
    
	/**
	 * open czplus connection
	 */
	private void openCZServiceConnection(){
		if(_iServiceReleased == false){
			return;
		}
    	// released setting
    	_iServiceReleased = false;
		Intent i;
	    	if(_cz_app_installed)
	    	{
	    		i = new Intent("com.miletec.cruzplus.serv.ICruzplusService");
				i = MonsterGaugeAppSupporter.findExplicitServiceIntent(getApplicationContext(), i, _cz_app_pkg);
			}else {
		        i = MonsterGaugeAppSupporter.findExplicitServiceIntent(this, new Intent("com.miletec.monstergauge.serv.IMonsterGaugeService"), _cz_app_pkg);
			}
			getApplicationContext().bindService(i, _czServiceConnection , Context.BIND_AUTO_CREATE);
	}
	
	// 
	/**
	 * close czplus connection
	 */
	private void closeCZServiceConnection(){
		if(_iServiceReleased == true){
			return;
		}
		if(_iService != null){
			try {
				_iService.setStaIntProperty("sta.broadcast_widget_data", 0);
			} catch (Exception e) {}
		}

		ICruzplusService iService = null;
		synchronized (_iServiceCreatingObj) {
			iService = _iService;
			_iService = null;
			if(iService != null){
				try{	
					iService.unregisterCallback(_czServiceCallback);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			_iServiceReleased = true;
		}

		try{
			getApplicationContext().unbindService(_czServiceConnection);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * if clicked 
	 */
    public void onClickBtn()
    {
		Intent mainActIntent = new Intent(getApplicationContext(), ScrMainActivity.class);
	    try {
			// Passes the vehicle fuel type to the activity, defaulting to 1; on a RemoteException
			// the extra is omitted. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a
			// service.
			int fuelType = AppHelper.getSyncedServerIntProperty(_iService, "vehicle", "fueltype", 1);
			mainActIntent.putExtra("fueltype", fuelType);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		mainActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(mainActIntent);
	}
	
	public void onUpdateTopView(String mCurPageName, JSONObject vsyncStateJSONData) throws JSONException
	{		
		if(mCurPageName == null) return;
		
		//
		
		if(mCurPageName.equals("dpf_widget"))
		{
			if(vsyncStateJSONData.has("vdpf0"))
			{
				JSONObject vdpf = vsyncStateJSONData.optJSONObject("vdpf0");
				String amnt_str = "";
				// A missing "percent" gives NaN, which fails this test, so grams are shown
				// instead: amnt_g 12.34 shows "12.3 g".
				if(vdpf.optDouble("percent") >= 0)
					amnt_str = String.format("%.1f %%", vdpf.optDouble("percent", 0));
				else
					amnt_str = String.format("%.1f g", vdpf.optDouble("amnt_g", -1));						
			
				_dpfwidget_value1.setText(amnt_str);
				_dpfwidget_value2.setText(String.format("%.1f \u2103", vdpf.optDouble("exhast_tmp", -1)));
				
				// Text refreshes on every update, but the regen check and the blink step run at
				// most once every 500 ms.
				if(System.currentTimeMillis() - _dpf_icon_bright_time > 500)
				{
					_dpf_icon_bright_time = System.currentTimeMillis();
					
					// Hysteresis: with a notice temperature of 600, the flag turns on at 600 or
					// above and turns off only below 580; readings from 580 to 599 keep the last
					// state.
					if(_customDPFCheckByTemperature)
					{
						double temperature = vdpf.optDouble("exhast_tmp", -1);
						if(temperature >= _customDPFNoticeTemperature)
							_customDPFRegenStatus = true;
						if(temperature < (_customDPFNoticeTemperature-DPF_RELEASE_INTERVAL_TEMPERATURE))
							_customDPFRegenStatus = false;					
					}else{
						_customDPFRegenStatus = vdpf.optInt("regen", 0) == 1 ? true : false;
					}
					
					// The icon toggles on each tick while regen holds; after regen ends, one more
					// tick dims a bright icon, and then the toggling stops.
					if( _customDPFRegenStatus || _dpf_icon_bright)
					{
						if(_dpf_icon_bright)
						{
							_dpf_icon_bright = false;
							_imgview_dpf.setColorFilter(COLOR_DARKRED);
						}else{
							_dpf_icon_bright = true;
							_imgview_dpf.clearColorFilter();
						}
					}
				}
			}else{
				_dpfwidget_value1.setText("--- g");
				_dpfwidget_value2.setText("--- \u2103");
			}
		}else if(_topViewWidget.equals("fuel_widget")) {
			if(vsyncStateJSONData.has("trip"))
			{
				JSONArray fuelarr = vsyncStateJSONData.getJSONArray("trip");
				// Reads element 1 of "trip". For example, dist 150000 and fco 10000000000 give
				// 150.0 and 10.0, an economy of 15.00 and a cost of 10 × _oilPrice. Values above
				// 99, 999 and 1,000,000 keep the placeholder text.
				JSONObject fuel0_obj = fuelarr.optJSONObject(1);
				double distance = fuel0_obj.optLong("dist", 0) / 1000.0;
				double fuel = fuel0_obj.optLong("fco", 0) / 1000000000.0;
				double fueluse = 0; // KM/L
				if(fuel != 0) fueluse = distance / fuel;
				double fuel_price = fuel * _oilPrice;
				String formatted_fueluse = "--.-- \u339e/\u2113";
				String formatted_fuel = "--.- \u2113";
				String formatted_fuel_price = "---- \uc6d0";
				if(!(fueluse > 99))
					formatted_fueluse = String.format("%.2f \u339e/\u2113", fueluse);
				if(!(fuel > 999))
					formatted_fuel = String.format("%.1f \u2113", fuel);
				if(!(fuel_price > 1000000))
					formatted_fuel_price = String.format("%s \uc6d0", _decimalFormat.format(fuel_price));
				_spdwidget_value1.setText(formatted_fueluse);
				_spdwidget_value2.setText(formatted_fuel);
				_spdwidget_value3.setText(formatted_fuel_price);
			}else{
				_spdwidget_value1.setText("--.-- \u339e/\u2113");
				_spdwidget_value2.setText("--.- \u2113");
				_spdwidget_value3.setText("---- \uc6d0");
			}
		}
	}
	
	protected ServiceConnection _czServiceConnection = new ServiceConnection() {
		// Runs under the lock. If a close happened after bindService, the service unbinds and
		// stops here. Otherwise it wraps the binder, loads initial state and registers one
		// callback object, which is created once and reused on later connections.
		public void onServiceConnected(ComponentName className, IBinder boundService) {
			try{
				synchronized (_iServiceCreatingObj) {
					if(_iServiceReleased){
						getApplicationContext().unbindService(_czServiceConnection);
						return;
					}
					_iService = ICruzplusService.Stub.asInterface(boundService);
					try {
						onCZConnected(_iService);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
					//create listener here
					if(_czServiceCallback == null){
						_czServiceCallback 
							= new ICruzplusServiceCallback.Stub() {                	 
						    	// Wrap Function Invoke
						        public final void messageCallback(int msgType, String msg) throws RemoteException {
						            try 
						            {
						                // Throwables are caught here so that a failure in parsing
						                // or posting never reaches the remote caller.
						                onMsgFromCZServiceTask(msgType, msg);
						            }catch(Throwable t) {
						                t.printStackTrace();
						            }
						        }
						    };	           
					}
			        _iService.registerCallback(_czServiceCallback);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		
		public void onServiceDisconnected(ComponentName className) {
			
		}
	};
	
	/**
	 * Loads the fuel price and the three DPF settings, then draws the stored snapshot; with no
	 * snapshot, an empty object draws the placeholders. Broadcasting is switched on last, so
	 * updates start only after the settings are loaded. Errors in loading or drawing are logged,
	 * and broadcasting is still enabled.
	 */
	public void onCZConnected(ICruzplusService iservice)  throws RemoteException{
			//get fuel oil price
			_oilPrice = ScrMainActivity.getOilPriceByLocalSetup(_iService);
			
			//
			try 
			{
				_customDPFNoticeEnable = (_iService.getCfgIntProperty("cfg.drvevent.dpf_notice.enable") == 1 ? true : false);
				_customDPFCheckByTemperature = (_iService.getCfgIntProperty("cfg.drvevent.dpf_notice.by_temperature") == 1 ? true : false);
				_customDPFNoticeTemperature = _iService.getCfgIntProperty("cfg.drvevent.dpf_notice.temperature");
				String vsyncStateStr = iservice.getLastReceivedVehicleSyncData();
				JSONObject vsyncStateJSONData = null;
				if(vsyncStateStr != null)
					vsyncStateJSONData = new JSONObject(vsyncStateStr);
				else
					vsyncStateJSONData = new JSONObject();
				_dataJObj = vsyncStateJSONData;
				
				onUpdateTopView(_topViewWidget, vsyncStateJSONData);
			} catch (Exception e) 
			{
				e.printStackTrace();
			}			
			
		iservice.setStaIntProperty("sta.broadcast_widget_data", 1);
	}
	
	/**
	 * Called on a binder thread. Parsing happens here, and drawing is posted to the main looper
	 * because the views must be updated on the UI thread. Malformed JSON is logged and the update
	 * is dropped.
	 */
	public void onMsgFromCZServiceTask(int msgType, String msg)
	{
        // vehicle sync state update
        if( msgType == 3 ){
        	if(_topViewWidget != null){
				try{
					_dataJObj = new JSONObject(msg);
					_ownerHandler.post(new Runnable() {
						@Override
						public void run() {
							try {
								onUpdateTopView(_topViewWidget, _dataJObj);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					});
				}catch(Exception e){
					e.printStackTrace();
				}
			}
        }
	}
}
