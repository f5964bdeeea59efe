/*
 * Hosts the gauge screen: a ViewPager of page fragments built from the scrpages list in the UI
 * config, fed with vehicle data through the bound service interface inherited from
 * ScrServMainActivity. Raw vehicle JSON arrives either as a snapshot read on resume or as event-3
 * messages. _buildUIVData flattens it into one UI map, and _routingUIVDataToFragment passes that
 * map to the current page and its immediate neighbours. onResumeWithCZServiceInterface must run
 * once with _firstCall set to load the user and vehicle profile into _ctlData before pages get
 * filled control data. The activity also handles a mirrored HUD mode, an auto-hiding action bar, a
 * floating overlay service while paused, and exit through a confirmation dialog.
 */
package com.miletec.monstergauge;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Debug;
import android.os.RemoteException;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.miletec.cruzplus.serv.CruzplusTranslator;
import com.miletec.cruzplus.serv.ICruzplusService;
import com.miletec.cruzplus.utils.AppUtils;
import com.miletec.monstergauge.serv.AlwaysOnTopServiceTask;
import com.miletec.monstergauge.serv.MGaugeServiceTask;
import com.miletec.monstergauge.utils.AppHelper;
import com.miletec.monstergauge.utils.JSONHelper;
import com.miletec.monstergauge.utils.MonsterGaugeAppSupporter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrMainActivity extends ScrServMainActivity {
    private static final boolean _tracewindow_enable = false;
    private static final boolean REFRESH_ONLY_IDLE = false;

    /**
     * Local property key whose JSON value carries a 'floatingwidget' name; onResumeFragments reads
     * it to decide what the overlay shows while this screen is paused.
     */
    public static final String CFG_NAME_FLOATINGWIDGET = "floatingcfg";
    /**
     * Real page positions follow the visible scrpages order, so a page's actual index can differ
     * from these constants when pages are hidden or reordered.
     */
    public static final int PAGEIDX_DRIVING=0;
    public static final int PAGEIDX_ENGINE=1;
    public static final int PAGEIDX_GRAPH=2;
    public static final int PAGEIDX_BATTERY=3;
    public static final int PAGEIDX_TPMS=4;
    public static final int PAGEIDX_RANKING=5;
    private static final boolean trace = false;
    /**
     * Six page types exist, matching the six ids that getItem recognises besides 'none'.
     */
    private static final int MAX_TAB_CNT_RELASE=6;
    public static final int MAX_TAB_CNT=MAX_TAB_CNT_RELASE;

    static {
        // Loads the native library behind CruzplusTranslator before onCreate creates an instance.
        System.loadLibrary("com_miletec_cruzplus_serv_CruzplusTranslator");
    }

    /**
     * Uses the runtime class's simple name, so subclasses log under their own name.
     */
    protected final String TAG = this.getClass().getSimpleName() ;
    private ViewPager _pager;
    private FragmentPagerAdapter _pagerAdapter;
    /**
     * Current page index as seen by onPageSelected; it is briefly -1 after the first layout pass,
     * until onResumeWithCZServiceInterface reads the pager's current item.
     */
    private int _selectedPage;
    private int _preSelected;
    /**
     * Millisecond timestamp of the last page change made by the steering switch; runCruzSW ignores
     * switch signals within 1000 ms of it.
     */
    private long _page_switching_time;
    CruzplusTranslator _trans;
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");
    public ScrMainActivity _this=this;
    /**
     * Set before leaving for settings or exiting, so onPause does not start the floating overlay;
     * cleared again in onResumeFragments.
     */
    private boolean _disableShowMiniWindow=false;
    /**
     * Visible page list, each entry {id, params}; built once in onCreate and used for the adapter
     * count, the offscreen limit and page clamping in runCruzSW.
     */
    private JSONArray _uiCtlScrPages =null;
    /**
     * Overlay widget name from local config; null or 'none' means onPause starts no overlay.
     */
    private String _floatingwidget=null;
    boolean[] fragmentFirstLoaded=null;

    /**
     * True while the content is mirrored; flipped at the end of each fade-out animation.
     */
    private boolean _isHud = false;

    /**
     * Y-axis rotation applied to the content: 180 mirrors it for HUD mode and 0 restores it.
     */
    private int _rotateDegree;
    private Animation FADEIN_ANIM, FADEOUT_ANIM;
    private RelativeLayout _contents_layout;
    /**
     * Orientation request restored when HUD mode is left; onCreate sets it to sensor-driven.
     */
    int _defaultOrientationMode;

	/**
	 * Device version from the server profile, default 100. In _buildUIVData a value below 200
	 * means the raw speed is already in the speed_km unit; otherwise the raw speed is 1000 times
	 * that unit.
	 */
	private int _dver;
	/**
	 * Fuel price from getOilPriceByLocalSetup: 0 when no price is stored, -1 when a stored value
	 * fails to parse; copied into each UI map as 'oilprice'.
	 */
	private double _fuelMoney;

    /**
     * Last ViewPager scroll state (idle, dragging or settling) reported by the page change
     * listener.
     */
    private int _pageScrollChangingState=0;

    /**
     * Latest raw vehicle JSON, replaced by each data message and by the snapshot read on resume.
     */
    private JSONObject _vehicleTranslatedData=null;
    private JSONObject _uiVData=null;
    /**
     * True while a routing runnable is queued on the UI thread. Later data messages then only
     * refresh the shared fields, and the queued runnable routes whatever is newest when it runs.
     */
    private boolean _uiVDataRouting=false;
    /**
     * Debug readout: each run writes memory figures and the connection and drive flags into
     * textview_trace, then reposts itself after 1000 ms while _ownerHandler exists; onDestroy
     * removes it.
     */
    public Runnable _task_trace= new Runnable() {
        StringBuilder _traceStr= new StringBuilder();
        TextView _textview_trace=null;
        int _trcnt=0;
        @Override
        public void run() {
            // The view is looked up and made visible only on the first run and cached afterwards.
            if(_textview_trace==null) {
                _textview_trace = _this.findViewById(R.id.textview_trace);
                _textview_trace.setVisibility(View.VISIBLE);
            }
            try {
                _traceStr.setLength(0);
                _traceStr.append( "trcnt:").append(_trcnt++)
                        .append( "\nmax:").append(String.format("%s KB", _decimalFormat.format(Runtime.getRuntime().maxMemory()/1000)))
                        .append( "\ntotal:").append(String.format("%s KB", _decimalFormat.format(Runtime.getRuntime().totalMemory()/1000)))
                        .append("\nfree:").append(String.format("%s KB", _decimalFormat.format(Runtime.getRuntime().freeMemory()/1000)))
                        .append( "\nnative heap:").append(String.format("%s KB", _decimalFormat.format(Debug.getNativeHeapFreeSize()/1000)))
                        .append("\nnative alloc:").append(String.format("%s KB", _decimalFormat.format(Debug.getNativeHeapAllocatedSize()/1000)))
                        .append( "\nnative free:").append(String.format("%s KB", _decimalFormat.format(Debug.getNativeHeapFreeSize()/1000)))
                        .append( "\n----------");
	            _traceStr.append("\ncomm_state:"+ getCommState())
		            .append("\ndrivestart:"+ _drivestart)
		            .append("\nigpw:"+ _igpw)
		            .append("\n_dver:"+ _dver);
                _textview_trace.setText(_traceStr.toString());
            }catch(Exception e) {
                e.printStackTrace();
            }

            if(_ownerHandler!=null)
                _ownerHandler.postDelayed(this, 1000);
        }
    };
    /**
     * Touch-down position kept by dispatchTouchEvent to tell a tap from a drag.
     */
    private float pointX;
    private float pointY;
    /**
     * Maximum pixel distance on each axis between down and up for a tap; the comparison is strict,
     * so a release exactly 50 px away is not a tap.
     */
    private int tolerance = 50;
    /**
     * Hides the action bar and the system bars. delayedHideActionBAR schedules it; touch moves and
     * onDestroy cancel it. Any failure is swallowed.
     */
    private Runnable _hideActionBarRunnable =new Runnable() {
        @Override
        public void run() {
            try {
                _actionBar.hide();
                hideSystemUI();
            }catch(Exception e){
            }
        }
    };
    private ActionBar _actionBar;

    /* 화면 숨기기 */
    private void hideSystemUI() {
        Log.e(TAG, "hide systemUI");
        // Immersive mode with the layout-stable and hide-navigation flags keeps the layout size
        // fixed while the navigation bar hides; an edge swipe brings the bars back.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE
                        // Set the content to appear under the system bars so that the
                        // content doesn't resize when the system bars hide and show.
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); // hide nav bar
    }

    /* 화면 보여주기 */
    private void showSystemUI() {
        Log.e(TAG, "show systemUI");
        // Shows the action bar and drops the immersive and hide-navigation flags, keeping the
        // layout flags so the content does not jump.
        _actionBar.show();
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
        );
    }

    public int getStatusBarHeight() {
        int result = 0;
        // Reads the platform status_bar_height dimension by name and returns 0 when the identifier
        // is not found.
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");

        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;

    }

	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.screen_main);
        // The screen starts with the system bars hidden; onPostCreate schedules the action bar to
        // hide as well.
        hideSystemUI();
        MonsterGaugeAppSupporter.attachDbgNameTag(this, this.findViewById(android.R.id.content), TAG);

	    _czUIHelper.setLightMode(false);


        _contents_layout = findViewById(R.id.main_content);

        /* status bar 에 가려지는 콘텐츠 만큼, 상단에 여백을 주기.*/
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            AppHelper.convertDpToPx(_this, 25);
            int statusBarHeight = getStatusBarHeight();
            // These params replace the ones main_content had, with full match-parent size in both
            // directions.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setMargins(0, statusBarHeight, 0, 0);
            _contents_layout.setLayoutParams(params);
        }
        _defaultOrientationMode =ActivityInfo.SCREEN_ORIENTATION_SENSOR;

        // Animations are loaded once. The fade-out listener performs the HUD toggle, so each
        // action_hud tap fades out, flips orientation and mirroring, then fades back in.
        if (FADEIN_ANIM == null) {
            FADEIN_ANIM = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_switch_fadein);
            FADEOUT_ANIM = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.layout_switch_fadeout);
            FADEOUT_ANIM.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {

                    // Leaving HUD mode clears the mirror and returns to sensor-driven orientation.
                    if(_isHud){
                        _rotateDegree =0;
                        setRequestedOrientation(_defaultOrientationMode);
                        _isHud=false;
                    }else{
                        _rotateDegree =180;

                        // Entering HUD mode locks the landscape opposite to the current rotation:
                        // rotations 0 and 90 lock reverse landscape, rotations 180 and 270 lock
                        // landscape.
                        int rotation = getWindowManager().getDefaultDisplay().getRotation();
                        if (rotation == Surface.ROTATION_90) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }else if (rotation == Surface.ROTATION_270) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }else if (rotation == Surface.ROTATION_0) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                        }else if (rotation == Surface.ROTATION_180) {
                            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                        }

                        _isHud =true;
                    }
                    // Rotating 180 degrees about the Y axis mirrors the content horizontally.
                    _contents_layout.setRotationY(_rotateDegree);
                    _contents_layout.startAnimation(FADEIN_ANIM);

                }
            });
        }

        // Intent extras seed the fuel type (default 1) and vpcode (default empty); the server
        // profile overwrites both on the first service resume.
        Bundle bundle_=getIntent().getExtras();
        if(bundle_ != null){
            _fuelType =bundle_.getInt("fueltype",1);
            _vpcode=bundle_.getString("vpcode","").toString();
        }
        // The translator is created once per instance and released in onDestroy.
        if(_trans==null)
            _trans=new CruzplusTranslator();


        _actionBar = getActionBar();

        // Page order follows the scrpages array from readUICfg, and that key must be present. Each
        // visible entry keeps only its id and an empty params object.
        if(_uiCtlScrPages==null){
            _uiCtlScrPages=new JSONArray();
            JSONObject orgconfig = ScrMainActivitySupporter.readUICfg(_this);
            JSONArray scrpages=orgconfig.optJSONArray("scrpages");
            for(int i=0;i<scrpages.length();i++){
                JSONObject scrpage=scrpages.optJSONObject(i);
                String partid_=scrpage.optString("id");
                // An entry without a visible key counts as hidden.
                int visible_=scrpage.optInt("visible",0);
                // Pages switched off in the page editor are left out.
                if(visible_==0){
                    continue;
                }
                try {
                    // This exception cannot arise here, because every key put is a non-null
                    // string.
                    _uiCtlScrPages.put(new JSONObject().put("id", partid_).put("params", new JSONObject()));
                }catch(JSONException e){
                }
            }
        }

        // Bounded history of UI maps (see stackUIVdata), replayed into the graph page after state
        // restore.
        _uiVDataList = new ArrayList<>();
        _pager = findViewById(R.id.pager);
        // An offscreen limit equal to the page count keeps every page fragment created.
        // onPageScrollCompleted and findFragment(String) rely on this, because they iterate the
        // fragments held by the fragment manager.
        _pager.setOffscreenPageLimit(_uiCtlScrPages.length());

        // FragmentPagerAdapter keeps the fragments it creates in the fragment manager, so getItem
        // runs once per position unless those fragments are removed.
        _pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()){

            @Override
            public int getCount() {
                return _uiCtlScrPages.length();
            }

            @Override
            public Fragment getItem(int position) {
                final int CASE_DRIVING=0;
                final int CASE_ENGINE=1;
                final int CASE_GRAPH=2;
                final int CASE_BATTERY=3;
                final int CASE_TPMS=4;
                final int CASE_RANKING=5;
                final int CASE_NONE=6;
                // The page id picks the fragment class; 'none', an absent id and unknown ids all
                // yield ScrFragTest.
                JSONObject scrpage=_uiCtlScrPages.optJSONObject(position);
                Fragment targetfrag=null;
                Bundle bundle=new Bundle();
                String partid_=scrpage.optString("id","none");

                int props=-1;
                switch(partid_){
                   case "driving":
                        props=CASE_DRIVING;
                        break;
                   case "engine":
                        props=CASE_ENGINE;
                        break;
                   case "graph":
                        props=CASE_GRAPH;
                        break;
                   case "battery":
                        props=CASE_BATTERY;
                        break;
                   case "tpms":
                        props=CASE_TPMS;
                        break;
                   case "ranking":
                        props=CASE_RANKING;
                        break;
                   case "none":
                        props=CASE_NONE;
                        break;
                }

                switch(props){
                    case CASE_DRIVING: {
                        // Fuel type 4 selects the EV driving page. The type is read only when the
                        // fragment is first created, so a later change of _fuelType does not
                        // replace an existing page.
                        if (_fuelType == 4) {
                            targetfrag = new ScrFragEVDriving();
                        } else {
                            targetfrag = new ScrFragDriving2();
                        }
                        break;
                    }
                    case CASE_ENGINE: {
                        targetfrag=new ScrFragEngineNew();
                        break;
                    }
                    case CASE_GRAPH: {
                        targetfrag = new ScrFragGraph();
                        break;
                    }
                    case CASE_BATTERY: {
                        targetfrag = new ScrFragBattery3();
                        break;
                    }
                    case CASE_TPMS: {
                        targetfrag = new ScrFragTPMS();
                        break;
                    }
                    case CASE_RANKING: {
                        targetfrag = new ScrFragRanking2();
                        break;
                    }
                    case CASE_NONE: {
                        targetfrag=new ScrFragTest();
                        break;
                    }
                    default:
                        targetfrag = new ScrFragTest();
                        break;
                    }

                    // These arguments are how the activity finds pages later: findFragment(String)
                    // matches fragmentID, and onPageScrollCompleted matches page_idx.
                    bundle.putString("fragmentID", partid_);
                    bundle.putInt("page_idx", position);
                    bundle.putString("vpcode", _vpcode);
                    bundle.putInt("fueltype", _fuelType);
                    targetfrag.setArguments(bundle);

                    return targetfrag;
                }
            };
            _pager.setAdapter(_pagerAdapter);

            // Any listener added earlier is removed, so only this one reports page changes.
            _pager.clearOnPageChangeListeners();
            _pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                // ViewPager does not call onPageSelected for its initial page, so the first
                // settled onPageScrolled stands in for that call.
                Boolean firstLoad = true;

                @Override
                public void onPageSelected(int position) {
                    // Records the previous and new page, then activates the new page and its
                    // neighbours.
                    _preSelected=_selectedPage;
                    _selectedPage = position;
                    _this.onPageScrollCompleted(_selectedPage);
                }
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                    // the first layout pass selects page 0 once
                    if (firstLoad)  {
                        if (positionOffset == 0 && positionOffsetPixels == 0) {
                            onPageSelected(0);
                            // After this synthetic selection _selectedPage is -1; the first
                            // service resume replaces it with the pager's current item.
                            _selectedPage =-1;
                            firstLoad = false;
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                    _pageScrollChangingState =state;
                }
            });
            _pager.setCurrentItem(PAGEIDX_DRIVING);
            // Control data starts empty; the first service resume fills it with the user and
            // vehicle profile.
            _ctlData = new JSONObject();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The action bar hides three seconds after the screen appears.
        delayedHideActionBAR(3000);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
        if(savedInstanceState==null)
            return;
        // A history is restored only when the bundle holds 'uivdata_list' as a JSON array string;
        // a parse error stops stacking at the failing entry.
        String uivdata_list=savedInstanceState.getString("uivdata_list");
        if(uivdata_list!=null){
	        try {
		        JSONArray uivdata_list_ = new JSONArray(uivdata_list);
		        for (int i = 0; i < uivdata_list_.length(); i++) {
			        JSONObject uivdata = uivdata_list_.getJSONObject(i);
			        stackUIVdata(uivdata);
		        }
	        }catch(Exception e){}
	        // Each graph fragment the fragment manager restored gets the whole history replayed:
	        // timeline values for its four selected keys (missing ones as 0) and rpm/hp/torque
	        // dyno points.
	        List<Fragment> frags= getSupportFragmentManager().getFragments();
	        for(Fragment frag : frags){
		        if ( frag instanceof  ScrFragGraph ) {
			        ScrFragGraph f = ((ScrFragGraph) frag);

			        for(JSONObject uivdata : this._uiVDataList ){
				        f.addTimelineData(new RealtimeGraph.DValue((float)uivdata.optDouble(f.getSelectedKeyName(0),0), (float)uivdata.optDouble(f.getSelectedKeyName(1),0), (float)uivdata.optDouble(f.getSelectedKeyName(2),0), (float)uivdata.optDouble(f.getSelectedKeyName(3),0)));
				        f.addDynoData(new DynoGraph.DynoValue((float)uivdata.optDouble("rpm"),(float)uivdata.optDouble("hp"),(float)uivdata.optDouble("etq_res_kgm")));
			        }
			        Log.e(TAG,"AAAAAAAAAAAAAAA");
		        }
	        }
        }
    }

    /*
    * 화면 전체에서 whatched 이벤트 */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Example: a down at (100,100) and an up at (130,140) after 200 ms is a tap. A tap hides a
        // showing action bar at once, or shows a hidden one for three seconds. An up at (100,180)
        // is a drag, which only restarts the three-second timer.
        switch(event.getAction()){
            case MotionEvent.ACTION_DOWN:
                pointX = event.getX();
                pointY = event.getY();
                break;
            case MotionEvent.ACTION_UP:
                boolean isInAreaX = (pointX + tolerance > event.getX()) && (pointX - tolerance < event.getX());
                boolean isInAreaY = (pointY + tolerance > event.getY()) && (pointY - tolerance < event.getY());
                // A hold of 500 ms or more counts as a long press and never toggles the bar.
                boolean longPress = (event.getEventTime() - event.getDownTime()) < 500 ? false : true ;

                if (isInAreaX && isInAreaY && !longPress) {
                    if(_actionBar.isShowing()){
                        delayedHideActionBAR(0);
                    }else{
                        showActionBAR();
                        delayedHideActionBAR(3000);
                    }
                } else {
                    if(_actionBar.isShowing()){
                        delayedHideActionBAR(3000);
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging cancels the pending hide so the bar stays while the finger moves; the
                // following ACTION_UP schedules it again.
                if(_actionBar.isShowing()){
                    _ownerHandler.removeCallbacks(_hideActionBarRunnable);
                }

                break;
        }
        // Every event still goes to the normal dispatch, so pages receive all touches.
        return super.dispatchTouchEvent(event);
    }

    private void showActionBAR() {
        _ownerHandler.removeCallbacks(_hideActionBarRunnable);
        showSystemUI();
    }

    private void delayedHideActionBAR(int invokeDelay){
        // Removing first keeps at most one pending hide, so repeated taps restart the countdown
        // instead of stacking hides.
        _ownerHandler.removeCallbacks(_hideActionBarRunnable);
        _ownerHandler.postDelayed(_hideActionBarRunnable, invokeDelay);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        //getMenuInflater()을 이용해서 menu 목록을 inflate 해야 함
	    getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.action_settings: {
                // Stops onPause from starting the floating overlay when this screen gives way to
                // settings.
                _disableShowMiniWindow = true;
                startActivity(new Intent(_this, ScrConfigActivity2.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                return true;
            }
            case R.id.action_hud:{
                // The HUD toggle happens when the fade-out ends, in the listener set up in
                // onCreate.
                _contents_layout.startAnimation(FADEOUT_ANIM);
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back shows an exit confirmation. Confirming stops the overlay service if overlays are
        // enabled. When _cz_app_installed is false it also sends request code 2 to the service,
        // moves the task to the back, and 500 ms later stops MGaugeServiceTask and finishes.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            this.runOnUiThread(new Runnable() {
	            @Override
                public void run() {

                    AlertDialog alert = ScrMainActivitySupporter.buildExitUIAlertDialog(_this, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            try {
                                // Set first, so the onPause caused by leaving does not start the
                                // overlay again.
                                _disableShowMiniWindow=true;
                                if(MonsterGaugeApplication.use_overlay_btn){
                                    Intent i = new Intent(_this, AlwaysOnTopServiceTask.class);
                                    stopService(i);
                                }
                            } catch (Exception e) {

                            }

                            if(_cz_app_installed==false) {
                                try {
	                                if(_iService!=null)
		                                _iService.requestService(2, null);

                                } catch (Exception e) {
                                }
                                moveTaskToBack(true);
                                _ownerHandler.postDelayed(new Runnable() {
	                                @Override
                                    public void run() {
	                                    Log.e(TAG,"please stop service (MAINACTIVITY)");
                                        Intent i = new Intent(_this, MGaugeServiceTask.class);
                                        stopService(i);
                                        finish();
                                    }
                                }, 500);
                            }else{
                                finish();
                            }
                        }
                    }).create();
                    alert.show();
                }
            });
        }

        // The key still goes to super; because onBackPressed is empty, the dialog is the only way
        // out through back.
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Exposes the bound service interface to pages; it can be null, as the checks elsewhere in
     * this class show.
     */
    public ICruzplusService instanceOfMonsterGaugeService() {
        return _iService;
    }


    @Override
    public void onPause(){

        // _pausedBefore makes the next onPageScrollCompleted re-run onPageSelected for the same
        // page after resume.
        _pausedBefore=true;


        if(MonsterGaugeApplication.use_overlay_btn) {
            // The overlay starts only when a widget other than 'none' is configured, overlay
            // drawing is allowed, and the pause was not caused by settings or exit.
            if (_floatingwidget != null && !_floatingwidget.equals("none") && MonsterGaugeAppSupporter.canDrawOverlays(this) && !_disableShowMiniWindow) {
                Intent i = new Intent(this, AlwaysOnTopServiceTask.class);
                i.putExtra("visible", true);
                i.putExtra("floatingwidget", _floatingwidget);
                i.putExtra("sender",_this.getClass().getName());
                startService(i);

                try {
                    Toast.makeText(getApplicationContext(), getString(R.string.scrconfig_changeunit_widget_desc), Toast.LENGTH_LONG).show();
                }catch(Exception e){}

            }
        }
	    // When _cz_app_installed is false, the service is told to stop continuing connection
	    // attempts while paused; onResumeWithCZServiceInterface sets the flag back to 1.
	    if(_cz_app_installed==false) {
		    try {
			    if (_iService != null) {
				    Log.e(TAG,"continue to connection=0");
				    _iService.setStaIntProperty("continue_to_connecting", 0);
			    }
		    } catch (Exception e) {
			    e.printStackTrace();
		    }
	    }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResumeFragments() {
        super.onResumeFragments();
        // Each resume asks the service to auto-connect and names this class as the sender.
        Bundle msgb=new Bundle();
        msgb.putString("cmd","auto_connect");
        msgb.putString("sender",_this.getClass().getName());
        MonsterGaugeAppSupporter.startService(this, msgb);

        // Clears the overlay suppression set for settings or exit, then reloads the widget choice.
        // A missing or unparsable config gives null; a config without the key gives 'none'.
        _disableShowMiniWindow=false;
        String cfgdata_floatingwidget_=AppUtils.loadLocalProperty(_this, CFG_NAME_FLOATINGWIDGET, null);
        if(cfgdata_floatingwidget_!=null){
            try {
                JSONObject cfg = new JSONObject(cfgdata_floatingwidget_);
                _floatingwidget = cfg.optString("floatingwidget","none");
            }catch(Exception e){
                e.printStackTrace();
                _floatingwidget = null;
            }
        }else{
            _floatingwidget = null;
        }

        if(MonsterGaugeApplication.use_overlay_btn) {
            if (MonsterGaugeAppSupporter.canDrawOverlays(this)) {
                Intent i = new Intent(this, AlwaysOnTopServiceTask.class);
                // While this screen is visible, the overlay is told to hide.
                i.putExtra("visible", false);
                i.putExtra("sender",_this.getClass().getName());
                startService(i);
            }
        }
    }


    @Override
    public void onStop(){
        try {
            if (_iService != null) {
                // Stops vehicle data broadcasts while the screen is not visible;
                // onResumeWithCZServiceInterface turns them back on.
                _iService.setStaIntProperty("sta.broadcast_vehicle_data",0);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        super.onStop();

    }

    @Override
    public void onDestroy(){
        // Both handler runnables are removed so they cannot touch views after destruction.
        _ownerHandler.removeCallbacks(_task_trace);
        _ownerHandler.removeCallbacks(_hideActionBarRunnable);

	    try {
		    _pager.removeAllViews();
	    }catch(Exception e){
		    // 이미 제거된 경우라면, null 에러가 발생할 수 있으니 캐치해서 태운다.
		    _pager=null;
	    }
        _pagerAdapter=null;


        _trans = null;
        // Clearing _firstCall stops any later onResumeWithCZServiceInterface on this instance from
        // reloading the profile.
        _firstCall=false;
	    super.onDestroy();

    }

    /**
     * Two-digit codes carry the base type in the tens digit: 41 gives 4 and 23 gives 2. Values
     * below 10 are returned unchanged.
     */
    private static int getBaseFuelType(int fuelType_){
        if(fuelType_ >=10)
            return fuelType_/10;
        return fuelType_;
    }

    /**
     * Maps the base fuel type to the key used in the server's oilprice section; anything outside 1
     * to 5 gives 'unknown'.
     */
    private static String getOilSIDCode(int fuelType_){

        int fueltype_=getBaseFuelType(fuelType_);

        switch(fueltype_){
            case 1:
                return "gasoline";
            case 2:
                return "diesel";
            case 3:
                return "lpg";
            case 4:
                return "electricity";
            case 5:
                return "hydrogen";
        }
        return "unknown";
    }
    /**
     * With cfg.fuelprice.manual_update set to 1, the user's price string is used; otherwise the
     * server's oilprice entry for the vehicle's fuel type, e.g. fueltype '21' picks the diesel
     * price. A missing string gives 0. Any unparsable number, the fuel type included, gives -1.
     * Service failures propagate as RemoteException.
     */
    public static double getOilPriceByLocalSetup(ICruzplusService iService)throws RemoteException{
        double fuel_money=0.0;
        try {
            int use_managed = iService.getCfgIntProperty("cfg.fuelprice.manual_update");
            if(use_managed==1){
                String user_fuel_money=iService.getCfgStringProperty("cfg.fuelprice.user");
                if(user_fuel_money==null)
                    return 0;
                fuel_money=Double.parseDouble(user_fuel_money);
            }else{
                String fuel_money_by_oil=iService.getSyncedServerStringProperty(
                        "oilprice", getOilSIDCode(Integer.parseInt(iService.getSyncedServerStringProperty("vehicle", "fueltype"))));
                if(fuel_money_by_oil==null)
                    return 0;
                fuel_money=Double.parseDouble(fuel_money_by_oil);
            }
            return fuel_money;
        }catch(NumberFormatException e){
            return -1;
        }
    }

    /**
     * When cfg.drvevent.dpf_notice.by_temperature is 1, dpf_regen is derived from exhaust
     * temperature against _customDPFNoticeTemperature instead of being taken from the device.
     */
    boolean _customDPFCheckByTemperature;
    int _customDPFNoticeTemperature=550;
    /**
     * Latched regeneration state for the temperature check, kept across frames to give hysteresis.
     */
    private boolean _customDPFStatus=false;
    @Override
    public void onResumeWithCZServiceInterface() {
        super.onResumeWithCZServiceInterface();
        // The profile block runs only on the first call. It reads session, vehicle, fuel and view
        // settings and copies them into _ctlData, which pages receive with every routing. An
        // exception partway through leaves later fields and _ctlData unfilled.
        if(_firstCall){
            try {
                // The genie session falls back to the user session when it is absent.
                _genieusersessionID = AppHelper.getSyncedServerStringProperty(_iService, "user", "geniesession", AppHelper.getSyncedServerStringProperty(_iService, "user", "usersession", null));
                _vmsusersessionID = AppHelper.getSyncedServerStringProperty(_iService, "user", "usersession", null);
                _vehicleID = AppHelper.getSyncedServerStringProperty(_iService, "vehicle", "vehicleid");
                _userName = AppHelper.getSyncedServerStringProperty(_iService, "user", "username");
                // A non-numeric fueltype throws and skips the rest of the block, _ctlData
                // included.
                _fuelType = Integer.parseInt(AppHelper.getSyncedServerStringProperty(_iService, "vehicle", "fueltype", "0"));

                _vehicleName= AppHelper.getSyncedServerStringProperty(_iService, "vehicle", "vehiclename", getString(R.string.noname_vehicle));
                int sbraceP=_vehicleName.lastIndexOf(' ');
                // Drops the text after the last space and appends a localized fuel label. For
                // example, 'My Car X' with fuel type 2 becomes 'My Car' plus the diesel label.
                // Types other than 2, 3 and 4 get the gasoline label.
                _vehicleNameWithFueltype=String.format("%s %s",(sbraceP!=-1)?_vehicleName.substring(0,sbraceP):_vehicleName,(_fuelType==3)? getString(R.string.lpg):(_fuelType==2)? getString(R.string.diesel):(_fuelType==4)? getString(R.string.ev):getString(R.string.gasoline));

                _vpcode = AppHelper.getSyncedServerStringProperty(_iService, "vehicle", "vpcode");
                _fuelMoney=getOilPriceByLocalSetup(_iService);
    			_dver= AppHelper.getSyncedServerIntProperty(_iService, "vehicle", "dver", 100);
			    // View config failures are caught on their own so that _ctlData is still filled;
			    // the three values then keep their defaults of 0.
			    try {
				    _viewcfg_gearType=_iService.getCfgIntProperty("cfg.viewcfg.gear_type");
				    _viewcfg_dsble_ftnk=_iService.getCfgIntProperty("cfg.viewcfg.dsble_ftnk");
				    _viewcfg_dsble_eoil=_iService.getCfgIntProperty("cfg.viewcfg.dsble_eoil");
                }catch(Exception e){
				    e.printStackTrace();
			    }
				_ctlData.put("dver",_dver)
                        .put("username", _userName)
                        .put("vehicleid", _vehicleID)
                        .put("usersession", _genieusersessionID)
                        .put("vpcode", _vpcode)
                        .put("fueltype", _fuelType)
                        .put("vpcode", _vpcode)
                        .put("vehiclename", _vehicleName)
                        .put("vehiclename_ft", _vehicleNameWithFueltype)
                        .put("fuelmoney", _fuelMoney);

            } catch (Exception e) {
                e.printStackTrace();
            }
            // Replaces the -1 left by the first-layout selection with the real current page.
            _selectedPage=_pager.getCurrentItem();
            _firstCall=false;
        }
        try {
            // Runs on every resume: it re-enables the broadcasts turned off in onStop and the
            // connection attempts turned off in onPause.
            _iService.setStaIntProperty("sta.broadcast_vehicle_data", 1);
	        if(_cz_app_installed==false) {
		        _iService.setStaIntProperty("continue_to_connecting", 1);
	        }

            _customDPFCheckByTemperature=_iService.getCfgIntProperty("cfg.drvevent.dpf_notice.by_temperature")==1;
            _customDPFNoticeTemperature=_iService.getCfgIntProperty("cfg.drvevent.dpf_notice.temperature");

            // State -1 (no service or an error) and any other state of 0 or below send a connect
            // request with code 1 and let the screen sleep. State 2 keeps the screen on only while
            // the vehicle reports drvstart 1. State 1, linking, changes nothing.
            int comm_state = getCommState();

            if (comm_state <= 0) {
                // not connected: ask the service to connect
                try {
                    getIService().requestService(1, null);
                } catch (Exception e1) {
                }
                ScrMainActivitySupporter.clearScreenKeyON(_this);
            } else if (comm_state == 2) {
                try {

                    if (AppHelper.getVehicleIntProperty(_iService, "vdata", "drvstart", 0) == 1) {
                        _drivestart = true;
                        ScrMainActivitySupporter.makeScreenKeyON(_this);
                    } else {
                        _drivestart = false;
                        ScrMainActivitySupporter.clearScreenKeyON(_this);
                    }
                } catch (Exception e1) {

                }
            }
            // A raw data snapshot is read so pages can be set up at once instead of waiting for
            // the next data message.
            _vehicleTranslatedData = MonsterGaugeAppSupporter.runBackendAppFun(_iService, "read_data_set",0, "dev.rawdata", null);
            _uiVData = _buildUIVData(_vehicleTranslatedData);
        }catch(DeadObjectException e){
            e.printStackTrace();
        }catch(Exception e){
            e.printStackTrace();
        }
        // Routes data to the current page and its neighbours; with _pausedBefore still true, the
        // current page's onPageSelected runs again.
        _this.onPageScrollCompleted(_selectedPage);

        _pausedBefore=false;
    }

    /**
     * Edge latches for ignition power: each flips only when igpw changes, and they start in the
     * off state.
     */
    boolean _catchIGPWOn=false;
    boolean _catchIGPWOff=true;

    boolean _igpw=false;

    boolean _firstCall=true;
    @Deprecated
    int _preCallPage=0;
    /**
     * Page that last received onPageSelected; it is compared by identity to detect a real page
     * change.
     */
    ServCommonFragment _preCallFrag=null;
    boolean _pausedBefore=false;

    /**
     * Walks every fragment in the fragment manager, so each must carry page arguments and extend
     * ServCommonFragment. On a change or after a pause, the new page gets onPageSelected and state
     * 1, and the previous page gets onPageUnselected. Pages within one index stay in state 1 and
     * get setup data; farther pages go to state 0. Example: selecting 2 activates pages 1, 2 and 3
     * and sets pages 0, 4 and 5 to state 0. With -1, page 0 is the only neighbour.
     */
    public void onPageScrollCompleted(int newPageIndex){
        List<Fragment> frags= getSupportFragmentManager().getFragments();
        for(Fragment frag : frags) {
            Bundle args=frag.getArguments();
            int page_idx=args.getInt("page_idx");
            String fragmentID=args.getString("fragmentID");

            if(page_idx==newPageIndex){
                // onPageSelected fires when the selection moves to a different fragment, the
                // first page included, or after a pause. A repeat call for the same page just
                // re-routes data.
                if(_preCallFrag!=frag) {
                    if (_preCallFrag != null) {
                        ServCommonFragment _fragcommon = (ServCommonFragment) _preCallFrag;
                        _preCallFrag.onPageUnselected();
                    }
                    ServCommonFragment _fragcommon = (ServCommonFragment) frag;
                    _fragcommon.onPageSelected();
                    _fragcommon.changePageState(1);
                }else if(_pausedBefore){
                    ServCommonFragment _fragcommon = (ServCommonFragment) frag;
                    _fragcommon.onPageSelected();
                    _fragcommon.changePageState(1);
                }
                _preCallFrag=(ServCommonFragment) frag;
                // Setup routing, not runtime routing, so the page rebuilds from the latest maps.
                _routingUIVDataToFragment(_preCallFrag,_ctlData,_vehicleTranslatedData,_uiVData,false);
            }else {
                int prev = newPageIndex - 1;
                int next = newPageIndex + 1;
                if (page_idx < prev || page_idx > next) {
                    ((ServCommonFragment) frag).changePageState(0);
                } else {
                    // neighbour pages stay active
                    ServCommonFragment _fragcommon = (ServCommonFragment) frag;
                    _fragcommon.changePageState(1);
                    _routingUIVDataToFragment(_fragcommon,_ctlData,_vehicleTranslatedData,_uiVData,false);
                }
            }
        }
    }

    @Override
    public void onRecvMsgFromCZService(int event_type, String param) {
        super.onRecvMsgFromCZService(event_type,param);
        switch (event_type) {
            case 1: {
                onCZMsgDeviceLinked();
                break;
            }
            case 2: {
                onCZMsgDeviceUnlinked();
                break;
            }
            case 3: {
                onCZMsgOnReceiveVehicleDATA(param);
                break;
            }
            case 7: {
	            // _drivestart gates graph recording in _routingUIVDataToFragment.
	            _drivestart=true;
	            onDriveStart();
                break;
            }
            case 8: {
	            _drivestart=false;
	            onDriveStop();
                break;
            }
            case 107: {
                onCZMsgDeviceSynced();
                break;
            }
            case 106: {
                onCZMsgBadAuthorized();
                break;
            }
        }
    }
    public void onCZMsgDeviceUnlinked(){
        this.runOnUiThread(new Runnable() {
	        @Override
            public void run() {
                ScrMainActivitySupporter.clearScreenKeyON(_this);
            }
        });

    }

    public void onCZMsgDeviceLinked(){
    }

    public void onCZMsgDeviceSynced(){
        // Re-runs setup routing for the current page so it picks up the synced values.
        onPageScrollCompleted(_selectedPage);
    }

    public void onCZMsgBadAuthorized(){
        // Sends request code 2 to the service, the same code used on exit, then tells the user
        // with a notice whose button only closes it.
        try {
            _iService.requestService(2, null);
        } catch (Exception e) {
        }

        _this.runOnUiThread(new Runnable() {
	        @Override
            public void run() {

                AlertDialog.Builder ab = new AlertDialog.Builder(_this);
                ab.setTitle(getString(R.string.title_notice));
                ab.setMessage(getString(R.string.scrmain_dlgdesc_cannot_connect_intensive));

                ab.setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
	                @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                ab.show();
            }
        });
    }

    @Override
    public boolean isCommLinking(){
        // comm.state 1 means linking; any failure reads as not linking.
        try {
            if(getCommState()==1)
                return true;

        }catch(Exception e){
        }
        return false;
    }

    @Override
    public boolean isCommLinked(){
        // comm.state 2 means linked; any failure reads as not linked.
        try{
            if(getCommState()==2)
                return true;

        }catch(Exception e){
        }
        return false;
    }

	@Override
	public int getCommState() {
		// Returns -1 when the service is null or the call fails; onResumeWithCZServiceInterface
		// treats that as not connected.
		try{
			return _iService.getStaIntProperty("comm.state");
		}catch(Exception e){}
		return -1;
	}

    public  Fragment findFragment(final int page_idx){
        // FragmentPagerAdapter tags its fragments 'android:switcher:<pager id>:<item id>'. Here
        // the item id equals the position because getItemId is not overridden. Returns null if
        // that page was never created.
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + _pager.getId() + ":" + page_idx);
    }

    public  Fragment findFragment(final String fragmentID){
	    // Linear search by the fragmentID argument; the first match wins, and null is returned
	    // when nothing matches.
	    List<Fragment> frags = getSupportFragmentManager().getFragments();
	    for(Fragment frag : frags) {
			Bundle args=frag.getArguments();
		    String pageName=args.getString("fragmentID","");
		    if(pageName.equals(fragmentID)) {
			    return frag;
		    }
	    }
	    return null;
    }

    private ArrayList<JSONObject> _uiVDataList;

    public void onCZMsgOnReceiveVehicleDATA(final String param){
        // Parsing and building happen on the calling thread and update the shared fields; only
        // routing moves to the UI thread. Messages are ignored while _pager is null.
        if (_pager == null) {
            return;
        }
        _vehicleTranslatedData=JSONHelper.silentCreateJSONObject(param);
        try {
            _uiVData = _buildUIVData(_vehicleTranslatedData);
        }catch (JSONException e) {
            e.printStackTrace();
            return;
        }


        // At most one routing runnable is queued at a time, and the finally block clears the flag
        // even when routing throws.
        if(_uiVDataRouting==false){
            _uiVDataRouting=true;
            this.runOnUiThread(new Runnable() {
	            @Override
                public void run() {
                    try {
	                    Fragment frag;
	                    // Runtime updates go only to the current page; neighbours are refreshed on
	                    // page changes.
	                    frag = findFragment(_pager.getCurrentItem());
	                    if (frag == null) {
		                    return;
	                    }
	                    _routingUIVDataToFragment((ServCommonFragment) frag, _ctlData, _vehicleTranslatedData, _uiVData, true);
                        runCruzSW(_vehicleTranslatedData.optJSONObject("vems2"));
                    }finally{
                        _uiVDataRouting=false;
                    }
                }
            });
        }
    }
	/*
       유저가 드라이빙을 시작했을 때 호출.
    */
	public void onDriveStart(){
		// Clears the running peaks that _buildUIVData tracks, so maxima start over for each drive.
		_maxTorq_value=0;
		_maxTorq_speed=0;
		_maxTorq_rpm=0;
		_maxHP_value=0;
		_maxHP_speed=0;
		_maxHP_rpm=0;
        this.runOnUiThread(new Runnable() {
	        @Override
            public void run() {
                ScrMainActivitySupporter.makeScreenKeyON(_this);
                // The dyno graph is reset only if the graph page exists.
                ScrFragGraph frag=(ScrFragGraph) findFragment("graph");
                if(frag!=null)
                    frag.reset_dyno_graph();
            }
        });
	}
	/*
	      유저가 드라이빙을 중단했을 때 호출.
	*/
	public void onDriveStop(){
		this.runOnUiThread(new Runnable() {
	        @Override
            public void run() {
                ScrMainActivitySupporter.clearScreenKeyON(_this);
            }
        });
	}

	/**
	 * Pages through steering-switch signals in the vems2 section. With cr_mainsw_lmp 0, cr_ctlsw 1
	 * goes one page back and 2 one page forward, clamped to the visible range, with at most one
	 * switch per second. Example: on page 0 a 1 stays at 0; on the last of 4 pages a 2 stays at
	 * index 3.
	 */
	public void runCruzSW(JSONObject vems2){
        if(vems2==null)
            return;
        int cr_mainsw_lmp=vems2.optInt("cr_mainsw_lmp",0);
        int cr_ctlsw=vems2.optInt("cr_ctlsw",0);
        if(cr_mainsw_lmp==0){
            if(cr_ctlsw==1){
                if(System.currentTimeMillis()-_page_switching_time >1000){
                    this.runOnUiThread(new Runnable() {
	                    @Override
                        public void run() {
	                        int curpage=_pager.getCurrentItem()-1;
		                    if(curpage>0){

		                    }else{
		                     curpage=0;
		                    }
		                    _pager.setCurrentItem(curpage);

                        }
                    });
                    // The timestamp is set on the calling thread right after posting, so a signal
                    // repeated in the next frames is ignored.
                    _page_switching_time = System.currentTimeMillis();
                }
            }else if(cr_ctlsw==2){
                if(System.currentTimeMillis()-_page_switching_time >1000){
                    this.runOnUiThread(new Runnable() {
	                    @Override
                        public void run() {
                            int curpage=_pager.getCurrentItem()+1;
		                    if(curpage<_uiCtlScrPages.length()){

		                    }else{
		                        curpage=_uiCtlScrPages.length()-1;
		                    }
		                    _pager.setCurrentItem(curpage);
                        }
                    });
                    _page_switching_time = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * History of at most 150 maps: once full, each add drops index 0, the oldest. Repeated adds of
     * the same object are all kept.
     */
    public void stackUIVdata(JSONObject _uiVData){
	    // keep at most 150 entries, dropping the oldest
	    if(_uiVDataList.size()<150){
		    _uiVDataList.add(_uiVData);
	    }else{
		    _uiVDataList.remove(0);
		    _uiVDataList.add(_uiVData);
	    }
    }

    /**
     * Records the activity's current _uiVData in history, feeds the graph page while driving, then
     * hands the maps to currentfrag. RuntimeData true sends an incremental update; false asks for
     * a full setup. Only the engine page also receives control data and the raw JSON. A null
     * _uiVData argument skips everything.
     */
    public void _routingUIVDataToFragment(ServCommonFragment currentfrag,JSONObject _ctlData,JSONObject _vehicleTranslatedData,JSONObject _uiVData,boolean RuntimeData){
        if(_uiVData==null)
            return;
	    stackUIVdata(this._uiVData);
	    if(_drivestart) {
		    ScrFragGraph frag = (ScrFragGraph) findFragment("graph");
		    if (frag != null) {
			    // Timeline values follow the graph's four selected keys, missing ones as 0; dyno
			    // points pair rpm with hp and torque in kgm.
			    frag.addTimelineData(new RealtimeGraph.DValue((float)_uiVData.optDouble(frag.getSelectedKeyName(0),0), (float)_uiVData.optDouble(frag.getSelectedKeyName(1),0), (float)_uiVData.optDouble(frag.getSelectedKeyName(2),0), (float)_uiVData.optDouble(frag.getSelectedKeyName(3),0)));
			    frag.addDynoData(new DynoGraph.DynoValue((float)_uiVData.optDouble("rpm"),(float)_uiVData.optDouble("hp"),(float)_uiVData.optDouble("etq_res_kgm")));
		    }
	    }

        if(RuntimeData==true){
            if(currentfrag instanceof ScrFragEngineNew){
                ((ScrFragEngineNew)currentfrag).onReqUpdateData2(_ctlData, _uiVData,_vehicleTranslatedData);
            }else {
                currentfrag.onReqUpdateData(_uiVData);
            }
        }else{
            if(currentfrag instanceof ScrFragEngineNew){
                ((ScrFragEngineNew)currentfrag).onReqSetupFragmentWithData2(_ctlData, _uiVData,_vehicleTranslatedData);
            }else {
                currentfrag.onReqSetupFragmentWithData(_uiVData);
            }
        }
    }

    /**
     * Drive state, set by events 7 and 8 or by the resume check; graph data is recorded only while
     * it is true.
     */
    boolean _drivestart=false;
	boolean _catchDriveStart=false;


    String _vmsusersessionID=null;
    String _genieusersessionID=null;
    String _vehicleID=null;
    String _vehicleName=null;
    String _vehicleNameWithFueltype=null;
    String _userName=null;
    String _vpcode=null;
    int _fuelType=0;
    /**
     * Running peaks, with the speed and rpm at the moment each was reached; onDriveStart resets
     * them.
     */
    double _maxTorq_value=0;
    int _maxTorq_speed=0;
    int _maxTorq_rpm=0;
    int _maxHP_rpm=0;
    int _maxHP_speed=0;

    double _maxHP_value=0;


	/**
	 * Defaults put for absent readings: -99999 for both fuel trims and -1 for the air-fuel lambda.
	 */
	int UNSUPPORT_RANGE = -99999;
	int UNSUPPORT_AMOUNT = -1;
    JSONObject _ctlData;
	/**
	 * View settings from cfg.viewcfg. A non-zero dsble_ftnk hides the fuel tank data, and a
	 * non-zero dsble_eoil forces the 255 oil-temperature placeholder.
	 */
	int _viewcfg_gearType=0;
	int _viewcfg_dsble_ftnk=0;
	int _viewcfg_dsble_eoil=0;

    @Deprecated
    public JSONObject _buildUIVData(JSONObject vehicleData) throws JSONException {
        JSONObject vehicleData_vems0;
        JSONObject vehicleData_vems1;
        JSONObject vehicleData_vems2;
        JSONObject vehicleData_vtcm;
	    JSONObject vehicleData_vtpms;
        JSONObject vehicleData_vdpf;
        JSONObject vehicleData_voem;
        JSONArray vehicleData_trip;
        JSONObject vehicleData_trip_current;
        JSONObject vehicleData_trip_accumulation;
        JSONObject vehicleData_trip_today;

        if (vehicleData.has("vems0")) {
            vehicleData_vems0 = vehicleData.getJSONObject("vems0");
        } else {
            vehicleData_vems0=new JSONObject();
        }
        if (vehicleData.has("vems1")) {
            vehicleData_vems1 = vehicleData.getJSONObject("vems1");
        } else {
            vehicleData_vems1 = new JSONObject();
        }
        if (vehicleData.has("vems2")) {
            vehicleData_vems2 = vehicleData.getJSONObject("vems2");
        } else {
            vehicleData_vems2 = new JSONObject();
        }
        // vtcm0 wins when both transmission sections are present.
        if (vehicleData.has("vtcm0")) {
            vehicleData_vtcm = vehicleData.getJSONObject("vtcm0");
        } else if(vehicleData.has("vtms0")) {
            vehicleData_vtcm = vehicleData.getJSONObject("vtms0");
        }else{
            vehicleData_vtcm = new JSONObject();
        }

	    if (vehicleData.has("vtpms0")) {
		    vehicleData_vtpms = vehicleData.getJSONObject("vtpms0");
	    } else {
		    vehicleData_vtpms = new JSONObject();
	    }

        if (vehicleData.has("vdpf0")) {
            vehicleData_vdpf = vehicleData.getJSONObject("vdpf0");
        } else {
            vehicleData_vdpf = new JSONObject();
        }

        if (vehicleData.has("voem")) {
            vehicleData_voem = vehicleData.getJSONObject("voem");
        } else {
            vehicleData_voem = new JSONObject();
        }

        if (vehicleData.has("trip")) {
            vehicleData_trip = vehicleData.getJSONArray("trip");
        } else {
            vehicleData_trip =new JSONArray();
        }
        // With a non-empty trip array, entries 0, 1 and 2 are read as accumulated, current and
        // today's trip.
        if (vehicleData_trip.length() > 0) {
            vehicleData_trip_accumulation=vehicleData_trip.getJSONObject(0);
        } else {
            vehicleData_trip_accumulation = new JSONObject();
        }
        if (vehicleData_trip.length() > 0) {
            vehicleData_trip_current=vehicleData_trip.getJSONObject(1);
        } else {
            vehicleData_trip_current =new JSONObject();
        }
        if (vehicleData_trip.length() > 0) {
            vehicleData_trip_today=vehicleData_trip.getJSONObject(2);
        } else {
            vehicleData_trip_today =new JSONObject();
        }

        // _igpw mirrors the raw flag, while the latches change only on an edge; e.g. igpw 1 after
        // 0 sets _catchIGPWOn and clears _catchIGPWOff.
        int igpw = vehicleData_vems0.optInt("igpw", 0);
	    _igpw=igpw==1;
        if (igpw == 1 && !_catchIGPWOn) {
            _catchIGPWOn = true;
            _catchIGPWOff = false;
        }
        if (igpw == 0 && !_catchIGPWOff) {
            _catchIGPWOn = false;
            _catchIGPWOff = true;
        }


				// Example: with _dver 100 a raw speed of 60 gives speed 60000 and speed_km 60;
				// with _dver 200 a raw 60500 gives speed 60500 and speed_km 60 after integer
				// division.
				JSONObject engineBase=new JSONObject().put("drvstart", vehicleData_vems0.optInt("drvstart"))
				.put("speed", (_dver<200)? vehicleData_vems0.optInt("speed")*1000 : vehicleData_vems0.optInt("speed"))
				.put("speed_km", (_dver<200)? vehicleData_vems0.optInt("speed") : vehicleData_vems0.optInt("speed")/1000)
		        .put("rpm", vehicleData_vems0.optInt("rpm"))
				.put("igpw", vehicleData_vems0.optInt("igpw"))
                .put("fuelcut", vehicleData_vems0.optInt("fuelcut"))
                .put("accel", vehicleData_vems0.optInt("accel"))
                .put("brake", vehicleData_vems0.optInt("brake"));

        double fco100ms = 0.0;
        // When the OEM fuel-rate source is both supported and recommended, vems1 supplies the raw
        // value; otherwise vems0 does. The scale multiplies by 36,000 (the number of 100 ms
        // periods in an hour) and divides by 1e9, so a raw 500,000 gives 18.0.
        if(vehicleData_voem.optInt("spt_udsfco")==1&&vehicleData_voem.optInt("rcmd_udsfco")==1) {
            fco100ms = ((double) (vehicleData_vems1.optLong("fco100ms"))) * 10 * 60 * 60 / 1000000000;
        }else{
            fco100ms =((double) (vehicleData_vems0.optLong("fco100ms")))* 10 * 60 * 60 / 1000000000;
        }

        // engineBase is extended in place, so uivdriving is the same object. The _kgm torque
        // values divide by 9.8, and etq_stnd_kgm uses a default of 0 while etq_stnd itself
        // defaults to -1.
        JSONObject uivdriving=engineBase.put("fco100ms", fco100ms)
                .put("coolant", vehicleData_vems1.optDouble("coolant", 0))
                .put("vb", vehicleData_vems1.optDouble("bt_vol", 0))
                .put("fco", vehicleData_trip_current.optDouble("fco", 0))
                .put("dist", vehicleData_trip_current.optLong("dist", 0))
                .put("ts", vehicleData_trip_current.optLong("ts", 0))
                .put("today_fco", vehicleData_trip_today.optDouble("fco", 0.0))
                .put("today_dist", vehicleData_trip_today.optLong("dist", 0))
                .put("today_ts", vehicleData_trip_today.optLong("ts", 0))
                .put("oilprice", _fuelMoney)
                .put("etq_loss", vehicleData_vems2.optDouble("etq_loss", 0))
                .put("etq_stnd", vehicleData_vems2.optDouble("etq_stnd", -1))
                .put("etq_loss_kgm", vehicleData_vems2.optDouble("etq_loss", 0)/9.8)
                .put("etq_stnd_kgm", vehicleData_vems2.optDouble("etq_stnd", 0)/9.8);

        double etq_req;
        double etq_res;
        etq_req=vehicleData_vems1.optDouble("etq_req", 0);
        etq_res=vehicleData_vems1.optDouble("etq_res", 0);

        // Negative torque is clamped to 0 before conversion and peak tracking.
        if(etq_req<0) etq_req=0;
        if(etq_res<0) etq_res=0;
        uivdriving.put("etq_req",etq_req);
        uivdriving.put("etq_res",etq_res);
        uivdriving.put("etq_req_kgm", etq_req/9.8);

        // Example: an etq_res of 196 becomes 20 kgm, which can raise the torque peak.
        etq_res=etq_res/9.8;
        uivdriving.put("etq_res_kgm", etq_res);

        // The peak updates only on a strictly greater value, so a tie keeps the earlier speed and
        // rpm.
        if(etq_res>_maxTorq_value) {
            _maxTorq_value =etq_res;
            _maxTorq_speed=vehicleData_vems0.optInt("speed");
            _maxTorq_rpm=vehicleData_vems0.optInt("rpm");
        }

        uivdriving.put("mxtq_val", _maxTorq_value);
        uivdriving.put("mxtq_spd", _maxTorq_speed);
        uivdriving.put("mxtq_rpm", _maxTorq_rpm);

        uivdriving.put("afr_lambda", vehicleData_vems1.optDouble("afr_lambda", UNSUPPORT_AMOUNT));

        uivdriving.put("short_fueltrim", vehicleData_vems1.optDouble("stfueltrim", UNSUPPORT_RANGE));
        uivdriving.put("long_fueltrim", vehicleData_vems1.optDouble("ltfueltrim", UNSUPPORT_RANGE));


        // Power from kgm torque and rpm: 20 kgm at 3000 rpm gives 60000 / 727.4 ≈ 82.5.
        double hp=(etq_res * (double)vehicleData_vems0.optInt("rpm")) / 727.4;

        uivdriving.put("hp", hp);

        if(hp>_maxHP_value){
            _maxHP_value=hp;
            _maxHP_speed=vehicleData_vems0.optInt("speed");
            _maxHP_rpm=vehicleData_vems0.optInt("rpm");
        }

        uivdriving.put("mxhp_val", _maxHP_value);
        uivdriving.put("mxhp_spd", _maxHP_speed);
        uivdriving.put("mxhp_rpm", _maxHP_rpm);

        // ftnk_view_enable tells pages whether the tank keys exist; when the view is disabled,
        // they are omitted.
        if (_viewcfg_dsble_ftnk == 0) {
            uivdriving.put("ftnk_view_enable",true);
            uivdriving.put("ftnk_cur", vehicleData_vems2.optDouble("ftnk_cur", -1));
            uivdriving.put("ftnk_lv", vehicleData_vems2.optInt("ftnk_lv", -1));
        } else {
            uivdriving.put("ftnk_view_enable",false);
        }

	    // Oil temperature is passed only when it is not disabled, is supported, and is below 255;
	    // every other case, a missing value included, yields 255.
	    if((_viewcfg_dsble_eoil == 0)&&(vehicleData_voem.optInt("spt_eoiltmp",0)	!=0)&&(vehicleData_vems1.optInt("eoiltmp",255)<255))
	    {
		    uivdriving.put("eoiltmp", vehicleData_vems1.optInt("eoiltmp",255));
	    }else{
		    uivdriving.put("eoiltmp", 255);
	    }

		uivdriving.put("eoil_life", vehicleData_vems2.optInt("eoil_life", -1));

        uivdriving.put("tps", vehicleData_vems1.optDouble("tps", 0));
        uivdriving.put("intake_airtemp", vehicleData_vems1.optDouble("int_atmp", 0));
        uivdriving.put("at_ps", vehicleData_vems1.optDouble("at_ps", 0));
	    // A missing ambient temperature defaults to 255.0, while intake temperature and the other
	    // vems1 readings here default to 0.
	    uivdriving.put("atmp", vehicleData_vems1.optDouble("atmp", 0+255.0));
	    uivdriving.put("fueltype", _fuelType);
        uivdriving.put("map", vehicleData_vems1.optDouble("map", 0));
        // Boost is manifold pressure minus atmospheric pressure, over 100: map 150 and at_ps 100
        // give 0.5.
        uivdriving.put("boost", (vehicleData_vems1.optDouble("map", 0)-vehicleData_vems1.optDouble("at_ps", 0))/100.0);

	    uivdriving.put("engload", vehicleData_vems1.optDouble("engload", -1));
	    uivdriving.put("fp", vehicleData_vems1.optDouble("fp", 0));

        // The raw array is put, or null when absent; JSONObject.put with a null value removes the
        // key, so pages see it as missing.
        uivdriving.put("exhaust_air_temp", (vehicleData_vems1.has("exhaust_air_temp")?vehicleData_vems1.getJSONArray("exhaust_air_temp"):null));

        // The view mode depends on whether the keys spt_egr and stp_dpf exist in voem, not on
        // their values: both give 'egrdpf', only the DPF key gives 'onlydpf', only the EGR key
        // gives 'onlyegr', and neither gives 'simple'.
        if(vehicleData_voem.has("spt_egr")&&vehicleData_voem.has("stp_dpf")){
            uivdriving.put("exhaust_view_mode","egrdpf");
        }else if(vehicleData_voem.has("spt_egr")==false&&vehicleData_voem.has("stp_dpf")){
            uivdriving.put("exhaust_view_mode","onlydpf");
        }else if(vehicleData_voem.has("spt_egr")&&vehicleData_voem.has("stp_dpf")==false){
            uivdriving.put("exhaust_view_mode","onlyegr");
        }else{
            uivdriving.put("exhaust_view_mode","simple");
        }
        uivdriving.put("exhaust_o2_temp", vehicleData_vems1.optDouble("exhaust_o2_temp", -1));

        if(vehicleData_voem.optInt("spt_fueltemp",0)==1){
            uivdriving.put("fueltemp", vehicleData_vems1.optDouble("ftmp",0));
        }
        uivdriving.put("lockup", vehicleData_vtcm.optInt("lockup"));
        if(vehicleData_voem.optInt("spt_atoil_tmp",0)==1) {
            uivdriving.put("temp_at", vehicleData_vtcm.optDouble("temp_at",0));
            uivdriving.put("fan",vehicleData_vtcm.optInt("fanlv"));
        }

        // gear_pos is preferred, then tgear_pos, then -1.
        if((vehicleData_voem.optInt("spt_gearpos",0)==1)||(vehicleData_voem.optInt("spt_tgearpos",0)==1))
            uivdriving.put("gear_pos", vehicleData_vtcm.optInt("gear_pos",vehicleData_vtcm.optInt("tgear_pos",-1)));


        uivdriving.put("odometer", vehicleData_trip_accumulation.optInt("dist",-1));

        // DPF keys are copied only when present, except dpf_regen, which is always set once
        // spt_dpf is 1.
        if(vehicleData_voem.optInt("spt_dpf")==1) {
            if(vehicleData_vdpf.has("percent"))
                uivdriving.put("dpf_soot_percent", vehicleData_vdpf.optInt("percent", -1));
            if(vehicleData_vdpf.has("drv_dst"))
                uivdriving.put("dpf_dst_after_regen", vehicleData_vdpf.optInt("drv_dst", -1));
            if(vehicleData_vdpf.has("exhast_tmp"))
                uivdriving.put("dpf_exhast_tmp", vehicleData_vdpf.optDouble("exhast_tmp", -1));
            if(vehicleData_vdpf.has("amnt_g"))
                uivdriving.put("dpf_amnt_g", vehicleData_vdpf.optDouble("amnt_g", -1));
            if(vehicleData_vdpf.has("sox"))
                uivdriving.put("dpf_sox", vehicleData_vdpf.optDouble("sox", -1));

	        // Hysteresis with a 20-degree band: at threshold 550, a reading of 560 turns regen on,
	        // 535 keeps it on, and 529 turns it off; a missing temperature (-1) turns it off.
	        if(_customDPFCheckByTemperature){
			    double curExTmp=vehicleData_vdpf.optDouble("exhast_tmp", -1);
			    if(curExTmp>=_customDPFNoticeTemperature){
	                _customDPFStatus=true;
			    }

				if(curExTmp<_customDPFNoticeTemperature-20){
		            // 20도씨나 떨어지면 해제되었다 판단합니다.
	                _customDPFStatus=false;
			    }
		        uivdriving.put("dpf_regen", _customDPFStatus?1:0);
	        }else {
                uivdriving.put("dpf_regen", vehicleData_vdpf.optInt("regen", 0));
            }

            if(vehicleData_vdpf.has("fluid_level"))
                uivdriving.put("dpf_fluid_level", vehicleData_vdpf.optInt("fluid_level", -1));
        }

	    // Warnings default to -1, temperatures to 255 and pressures to -1; the temperature and
	    // pressure groups each need their own spt_ flag.
	    if(vehicleData_voem.optInt("spt_tpms")==1) {
		    uivdriving.put("tread_warning", vehicleData_vtpms.optInt("tread_wn",0));
			uivdriving.put("fl_wrn", vehicleData_vtpms.optInt("fl_wrn",-1));
			uivdriving.put("fr_wrn", vehicleData_vtpms.optInt("fr_wrn",-1));
			uivdriving.put("rl_wrn", vehicleData_vtpms.optInt("rl_wrn",-1));
			uivdriving.put("rr_wrn", vehicleData_vtpms.optInt("rr_wrn",-1));
		    if(vehicleData_voem.optInt("spt_tpms_tmp")==1) {
		        uivdriving.put("fl_tmp", vehicleData_vtpms.optDouble("fl_tmp",255));
			    uivdriving.put("fr_tmp", vehicleData_vtpms.optDouble("fr_tmp",255));
			    uivdriving.put("rl_tmp", vehicleData_vtpms.optDouble("rl_tmp",255));
			    uivdriving.put("rr_tmp", vehicleData_vtpms.optDouble("rr_tmp",255));
		    }
		    if(vehicleData_voem.optInt("spt_tpms_ps")==1) {
			    uivdriving.put("fl_ps",vehicleData_vtpms.optDouble("fl_ps",-1));
			    uivdriving.put("fr_ps",vehicleData_vtpms.optDouble("fr_ps",-1));
			    uivdriving.put("rl_ps",vehicleData_vtpms.optDouble("rl_ps",-1));
			    uivdriving.put("rr_ps",vehicleData_vtpms.optDouble("rr_ps",-1));
		    }
	    }

        // Unsupported battery fields get placeholders: -1 for capacity, size and age, and 255 for
        // current and temperature. bvoltage is always taken from bt_vol in vems1.
        uivdriving.put("bcapacity", vehicleData_voem.optInt("spt_bcapt",0)==0?-1:vehicleData_vems2.optDouble("bcapt", -1));
        uivdriving.put("bsize", vehicleData_voem.optInt("spt_bsize",0)==0?-1:vehicleData_vems2.optDouble("bsize", -1));
        uivdriving.put("bcurrent", vehicleData_voem.optInt("spt_bcurt",0)==0?255:vehicleData_vems2.optDouble("bcurt",255));
        uivdriving.put("bvoltage", vehicleData_vems1.optDouble("bt_vol", -1));
	    uivdriving.put("btemp", vehicleData_voem.optInt("spt_btmp",0)==0?255:vehicleData_vems2.optDouble("btmp", 255));
        uivdriving.put("boldlife", vehicleData_voem.optInt("spt_bold",0)==0?-1:vehicleData_vems2.optDouble("bold", -1));

        return uivdriving;
    }

    /**
     * Empty, so the default back action never runs; exit goes through the dialog in onKeyDown.
     */
    @Override
    public void onBackPressed() {
    }

}
