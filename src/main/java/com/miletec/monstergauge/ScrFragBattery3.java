/*
 * Shows battery readings that arrive as JSON in labelled rows, and drives two gauge bars from the
 * "bsize" value. Each update from onReqSetupFragmentWithData or onReqUpdateData is parsed into the
 * _vdata fields and then posted to the UI thread, where updateView formats the text and colours
 * each row by whether its value is present. The _pageSelected flag is set by the page callbacks
 * and decides when the gauges animate. onPause, onPageUnselected and onDestroyView stop the
 * animation.
 */
package com.miletec.monstergauge;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class ScrFragBattery3 extends ServCommonFragment {
	
	/*===================================================================*\
	 * TRACE
	\*===================================================================*/
	protected String TAG = getClass().getSimpleName();
	private static final boolean trace = false;

	/*===================================================================*\
	 * Constants
	\*===================================================================*/
	static final int COLOR_BLUE       = -12707487;
	static final int COLOR_DARKYELLOW = -280258;
	
	/*===================================================================*\
	 * Variable Declares
	\*===================================================================*/
	LinearLayout _layout_bcapacity;
	LinearLayout _layout_bsize;
	LinearLayout _layout_bcurrent;
	LinearLayout _layout_bvoltage;
	LinearLayout _layout_btemp;
	LinearLayout _layout_boldlife;
	
	TextView     _textview_bcapacity;
	TextView     _textview_bsize;
	TextView     _textview_bcurrent;
	TextView     _textview_bvoltage;
	TextView     _textview_btemp;
	TextView     _textview_boldlife;
	
	BatteryGaugeBar2  _gb_batt1;
	BatteryGaugeBar2  _gb_batt2;

	/**
	 * Initial values mark "no data" and match the defaults used in onReqUpdateData: -1 for most
	 * fields, and 255 for bcurrent and btemp, which are tested only against 255 so that negative
	 * readings stay displayable.
	 */
	double _vdata_bcapacity=-1f;
	double _vdata_bsize=-1f;
	double _vdata_bcurrent=255f;
	double _vdata_bvoltage=-1f;
	double _vdata_btemp=255f;
	double _vdata_boldlife=-1f;

	/**
	 * Last bsize the gauges were restarted for; starting at -1 means the first valid bsize always
	 * triggers a restart.
	 */
	double _pre_vdata_bsize=-1f;
	
	/**
	 * Changed only by onPageSelected and onPageUnselected; it gates the gauge restart in
	 * updateView and in onResume.
	 */
	private boolean _pageSelected=false;

	/*===================================================================*\
	 * Methods
	\*===================================================================*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate( R.layout.fragscr_battery3,container,false);

		_layout_bcapacity  = rootView.findViewById(R.id.layout_battery_capacity);
		_layout_bsize      = rootView.findViewById(R.id.layout_battery_size);
		_layout_bcurrent   = rootView.findViewById(R.id.layout_battery_current);
		_layout_bvoltage   = rootView.findViewById(R.id.layout_battery_voltage);
		_layout_btemp      = rootView.findViewById(R.id.layout_battery_temp);
		_layout_boldlife   = rootView.findViewById(R.id.layout_battery_old);

		_textview_bcapacity= rootView.findViewById(R.id.textview_battery_capacity);
		_textview_bsize    = rootView.findViewById(R.id.textview_battery_size);
		_textview_bcurrent = rootView.findViewById(R.id.textview_battery_current);
		_textview_bvoltage = rootView.findViewById(R.id.textview_battery_voltage);
		_textview_btemp    = rootView.findViewById(R.id.textview_battery_temp);
		_textview_boldlife = rootView.findViewById(R.id.textview_battery_old);
		
		// The capacity row is hidden from creation, but updateView still fills in and colours its
		// text.
		_layout_bcapacity.setVisibility(View.INVISIBLE);
		
		_gb_batt1 = rootView.findViewById(R.id.gb_batt1);
		_gb_batt1.setFreq(4);
		
		_gb_batt2 = rootView.findViewById(R.id.gb_batt2);
		_gb_batt2.setFreq(2);
		
		return rootView;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Runs before any data arrives, so every row first shows its placeholder text from the
		// initial sentinel values.
		updateView();
	}

	@Override
	public void onDestroyView() {
		_layout_bcapacity = null;
		_layout_bsize     = null;
		_layout_bcurrent  = null;
		_layout_bvoltage  = null;
		_layout_btemp     = null;
		_layout_boldlife  = null;
		_textview_bcapacity= null;
		_textview_bsize   = null;
		_textview_bcurrent= null;
		_textview_bvoltage= null;
		_textview_btemp   = null;
		_textview_boldlife= null;
	
		// Stopped before the references are cleared; once they are null, stopAnimation could no
		// longer reach the gauges.
		_gb_batt1.stopAnimGauge();
		_gb_batt2.stopAnimGauge();
		
		_gb_batt1 = null;
		_gb_batt2 = null;
		
		super.onDestroyView();
	}
	
	@Override
	public void onReqSetupFragmentWithData(JSONObject reqdata) {
		// The first data set is handled exactly like any later update.
		onReqUpdateData(reqdata);
	}

	@Override
	public void onReqUpdateData(JSONObject reqdata) {
		_vdata_bcapacity = reqdata.optDouble("bcapacity", -1f);
		_vdata_bsize     = reqdata.optDouble("bsize", -1f);
		_vdata_bcurrent  = reqdata.optDouble("bcurrent", 255f);
		_vdata_bvoltage  = reqdata.optDouble("bvoltage", -1f);
		_vdata_btemp     = reqdata.optDouble("btemp", 255f);
		_vdata_boldlife  = reqdata.optDouble("boldlife", -1f);
		// A boldlife of 0 is treated like a missing key, so it shows the placeholder and the
		// dark-yellow colour.
		if (_vdata_boldlife==0){ _vdata_boldlife=-1; }

		// The caller's thread is not assumed, so the view work is posted to the UI thread;
		// exceptions are swallowed, for example when the view fields were already nulled in
		// onDestroyView.
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					updateView();
				} catch (Exception e) {;}
			}
		});

	}
	
	public void updateView() {
		Log.e(TAG, "update view");
		
		// Requires an existing view; getView() is only non-null between onCreateView and
		// onDestroyView.
		View v = getView();
		TextView tv_desc = v.findViewById(R.id.textview_sub_desc);
		// 255 also counts as missing for capacity; other values are truncated, e.g. 87.9 shows
		// "87".
		_textview_bcapacity.setText( (_vdata_bcapacity<0f || _vdata_bcapacity==255) ? getString(R.string.nval00) : String.format("%d", (int)_vdata_bcapacity));
		// Negative gives the placeholder, above 100 the not-active text, exactly 100 its own
		// string, and anything else the truncated integer, e.g. 255 gives not-active and 42.6
		// gives "42".
		_textview_bsize.setText    ( _vdata_bsize<0f ? getString(R.string.nval00) : _vdata_bsize > 100 ? getString(R.string.scrbattery_not_active) : _vdata_bsize==100 ? getString(R.string.scrbattery_99) : String.format("%d", (int)_vdata_bsize));
		tv_desc.setText            ( _vdata_bsize<0f ? getString(R.string.scrbattery_notfound) : _vdata_bsize > 100 ? getString(R.string.scrbattery_init) : getString(R.string.blank));
		
		// Resume Gauge Anim.
		if ( _vdata_bsize>0f && _vdata_bsize <=100f && _pageSelected && _pre_vdata_bsize!=_vdata_bsize ) {
			// Restarts only when bsize is in (0, 100], the page is selected, and the value changed
			// since the last restart, e.g. two updates with bsize 60 restart the gauges once and 0
			// never does.
			stopAnimation();
			resumeAnimation();
			_pre_vdata_bsize = _vdata_bsize;
		}
			
		

		// One decimal place, e.g. -1.46 shows "-1.5"; only 255 counts as missing here.
		_textview_bcurrent.setText ( (_vdata_bcurrent==255f) ? getString(R.string.nval00) : String.format("%.1f", _vdata_bcurrent));	
		_textview_bvoltage.setText ( (_vdata_bvoltage<0f)    ? getString(R.string.nval00) : String.format("%.1f", _vdata_bvoltage));
		_textview_btemp.setText    ( (_vdata_btemp==255f)    ? getString(R.string.nval00) : String.format("%.1f", _vdata_btemp));
		// Above 100 shows the not-active text, like bsize.
		_textview_boldlife.setText ( (_vdata_boldlife<0f)    ? getString(R.string.nval00) : _vdata_boldlife > 100 ? getString(R.string.scrbattery_not_active) : String.format("%d", (int)_vdata_boldlife));
		
		// Set color
		if ( _vdata_bsize!=255 && !(_vdata_bsize <0f)) {changeChildTextViewColor(_layout_bsize, COLOR_BLUE);} else {changeChildTextViewColor(_layout_bsize, COLOR_DARKYELLOW);}
		// Temperature and current are dark yellow only for the 255 sentinel, so any other reading,
		// negative included, is blue.
		if ( _vdata_btemp ==255 )    {changeChildTextViewColor(_layout_btemp, COLOR_DARKYELLOW);} else {changeChildTextViewColor(_layout_btemp, COLOR_BLUE);}
		if ( _vdata_bcurrent ==255 ) {changeChildTextViewColor(_layout_bcurrent, COLOR_DARKYELLOW);} else {changeChildTextViewColor(_layout_bcurrent, COLOR_BLUE);}
		if ( _vdata_boldlife  < 0 )  {changeChildTextViewColor(_layout_boldlife, COLOR_DARKYELLOW);} else {changeChildTextViewColor(_layout_boldlife, COLOR_BLUE);}
		if ( _vdata_bcapacity < 0 )  {changeChildTextViewColor(_layout_bcapacity, COLOR_DARKYELLOW);} else {changeChildTextViewColor(_layout_bcapacity, COLOR_BLUE);}
		
		v.invalidate();
		
	}

	/**
	 * Walks the tree recursively: a TextView gets the text colour, an ImageView a colour filter,
	 * and any other child is recursed into. When a leaf is not a ViewGroup, the cast throws, and
	 * the exception is caught inside that call, so its siblings are still coloured.
	 */
	public static void changeChildTextViewColor(View vgroup, int color){
		try {
			for ( int i=0; i < ((ViewGroup)vgroup).getChildCount(); i=i+1 ) {
				View v = ((ViewGroup)vgroup).getChildAt(i);
				if ( v instanceof TextView  ) {
					((TextView)v).setTextColor(color);
				} else if ( v instanceof ImageView ) {
					((ImageView)v).setColorFilter(color);
				} else {
					changeChildTextViewColor(v, color);
				}
			}
		} catch (Exception e) {
		}
	}

	private void resumeAnimation() {
		// Both gauges animate to the same bsize value, narrowed to float.
		_gb_batt1.animGauge((float)_vdata_bsize);
		_gb_batt2.animGauge((float)_vdata_bsize);
	}

	private void stopAnimation() {
		_gb_batt1.stopAnimGauge();
		_gb_batt2.stopAnimGauge();
	}
	
	@Override
	public void onPageSelected() {
		super.onPageSelected();
		_pageSelected=true;
		// Restarts without the range check used in updateView, so the current bsize, even -1, goes
		// to the gauges.
		resumeAnimation();
	}
	
	@Override
	public void onPageUnselected() {
		super.onPageUnselected();
		_pageSelected=false;
		stopAnimation();
	}

	@Override
	public void onResume() {
		super.onResume();
		// An unselected page is not restarted on resume, while onPause below stops the animation
		// in every case.
		if ( _pageSelected ) {
			resumeAnimation();
		}
	}
	 
	@Override
	public void onPause() {
		super.onPause();
		stopAnimation();
	}
	
}
