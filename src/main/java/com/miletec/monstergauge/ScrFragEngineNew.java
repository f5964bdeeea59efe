/*
 * Drives an engine-data screen hosted by a ScrServMainActivity. onCreateView inflates the layout,
 * caches its views, loads the intake-pressure display setting and starts a 500 ms blink loop;
 * onDestroyView stops the loop and drops view references. Data arrives by two paths: the
 * deprecated onReqUpdateData copies a flat JSON object into _vdata_* fields and posts updateView
 * to the handler, while onReqUpdateData2 (also reached through onReqSetupFragmentWithData2) reads
 * nested per-module objects and writes the views directly. updateView, onReqUpdateData2 and
 * BlinkRunnable share the _icon_* flags so that icon filters change only when a state changes. A
 * long press cycles the top box through its all, torque and horsepower layers with a slide-out,
 * slide-in animation.
 */
package com.miletec.monstergauge;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.miletec.cruzplus.utils.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ScrFragEngineNew extends ServCommonFragment {
	
	/**
	 * Created with no Looper argument, so it posts to the thread that constructs the fragment.
	 * Both the blink loop and the deprecated updateView run through it, and onReqUpdateData and
	 * BlinkRunnable check it for null before posting.
	 */
	protected Handler _ownerHandler = new Handler();
	protected String TAG = getClass().getSimpleName();
	
	/**
	 * Comes from the fragment arguments and is read once in onCreateView to choose between the AFR
	 * panel and the DPF panel. _vdata_fueltype holds the value reported with each data update
	 * instead.
	 */
	private int _fueltype;
	/**
	 * Each _icon_* flag records whether its icon is currently drawn without the dark-red filter,
	 * so the update code calls setColorFilter or clearColorFilter only when the state changes.
	 * onCreateView sets all four to true because freshly inflated icons carry no filter.
	 */
	private boolean _icon_is_fuelcut = false;
	private boolean _icon_dpf_on = false;
	private boolean _icon_lockup = false;
	private boolean _icon_tread_warning = false;
	/**
	 * Single blink task, kept so onDestroyView can remove it from the handler; cleared in
	 * onDestroy.
	 */
	BlinkRunnable _task_blink;
	private static final boolean VIEW_TEST = false;
	/**
	 * Sentinel for an unsupported gear position: onReqUpdateData defaults gear_pos to it, and
	 * updateView hides the gear layout when the value matches.
	 */
	private static final int UNSUPPORT_LEVEL = -99;
	/**
	 * Default for fuel and transmission-oil temperatures missing from the flat JSON; updateView
	 * hides the matching layout when a value equals it.
	 */
	private static final int UNSUPPORT_TEMP = -40;
	
	ImageView _imgview_fuelcut;
	ImageView _imgview_dpf;
	ImageView _imgview_lockup;
	ImageView _imgview_tread_warning;
	LinearLayout _layout_dp;
	LinearLayout _layout_dpf;
	TextView _textview_top_custom_name;
	TextView _textview_top_custom_value;
	LinearLayout _layout_top_custom1;
	
	TextView textview_intake_pressure_name;
	TextView textview_intake_pressure_unit;
	
	TextView _textview_instant_fco;
	TextView _textview_speed;
	TextView _textview_atm_ps;
	TextView _textview_intake_temp;
	TextView _textview_intake_boost;
	TextView _textview_coolant;
	TextView _textview_atoil; //at-oil temperature
	View _layout_atoil; //at-oil temperature
	TextView _textview_fueltemp;
	View _layout_fueltemp;
	TextView _textview_bigrpm;
	TextView _textview_hp;
	TextView _textview_torque;
	TextView _textview_rpm;
	TextView _textview_gearpos;
	View _layout_gearpos;
	
	LinearLayout _layout_afr;
	
	TextView _textview_exhaust_value1;
	TextView _textview_exhaust_value2;
	TextView _textview_exhaust_name1;
	TextView _textview_exhaust_name2;
	
	TextView _textview_soot_percent;
	TextView _textview_distance_after_regen;
	TextView _textview_dpf_part3name;
	TextView _textview_dpf_part3value;
	TextView _textview_dpf_part3unit;
	View _layout_dpf_part5;
	TextView _textview_dpf_part5name;
	TextView _textview_dpf_part5value;
	TextView _textview_dpf_part5unit;
	TextView _textview_dpf_part4name;
	TextView _textview_dpf_part4value;
	
	TextView _textview_afr_lambda;
	TextView _textview_afr_real;
	TextView _textview_afr_fuel;
	
	TextView _textview_soot_percent_unit;
	TextView _textview_hp2;
	TextView _textview_torque2;
	
	TextView _textview_mxtq_val;
	TextView _textview_mxtq_spd;
	TextView _textview_mxtq_rpm;
	TextView _textview_mxhp_val;
	TextView _textview_mxhp_spd;
	TextView _textview_mxhp_rpm;
	/**
	 * Peak torque and power readings, with the speed and rpm at which they occurred. Speeds are
	 * stored in whole km/h after the raw value is divided by 1000.
	 */
	int vdata_mxtq_spdkm;
	int vdata_mxtq_rpm ;
	int vdata_mxhp_spdkm;
	int vdata_mxhp_rpm;
	double vdata_mxtq_val;
	double vdata_mxhp_val;
	
	View _topView = null;
	/**
	 * Which top-box layer is showing: 0 all, 1 torque, 2 horsepower. The long-press handler
	 * advances it after each swap and wraps 2 back to 0.
	 */
	int _boxViewIdx = 0;
	
	/**
	 * Intake-pressure display setting, null when no setting is stored. It holds the intakeunit
	 * string from the stored JSON, or the raw stored text if that text fails to parse.
	 */
	String _intake_unit = null;

	/**
	 * Opaque dark red applied as a color filter to dim an inactive status icon.
	 */
	static final int COLOR_DARKRED = 0xFF772222;
	private static final int MINIMUM_TEMP = -40;
	
	FrameLayout _layout_arc1;
	
	/**
	 * -1 until the first update. The intake-unit check requires a value of 0 or more before it
	 * chooses MAP display.
	 */
	int _vdata_fueltype = -1;
	double _vdata_battery;
	double _vdata_fco100ms;
	int _vdata_rpm;
	long _vdata_speed;
	double _vdata_coolant;
	/**
	 * These start at UNSUPPORT_TEMP so the fuel and transmission-oil temperature rows stay hidden
	 * in updateView until a value arrives.
	 */
	int _vdata_fueltemp = -40;
	int _vdata_temp_at = -40;
	double _vdata_tps;
	double _vdata_intake_temp;
	double _vdata_atm_ps;
	double _vdata_map;
	double _vdata_boost;
	double _vdata_hp;
	double _vdata_etq_res;
	double _vdata_etq_loss;
	double _vdata_etq_stnd;
	double _vdata_etq_req;
	int _vdata_fuelcut;
	int _vdata_lockup;
	int _vdata_dpf_regen;
	int _vdata_tread_warning;
	int _vdata_egr_level;
	int _vdata_eoiltmp;
	
	/**
	 * A value of -1 in these DPF fields means the reading was not reported; updateView shows a
	 * placeholder for negative values.
	 */
	int _vdata_dpf_soot_percent = -1; //DPF 매연
	int _vdata_dpf_dst_after_regen = -1; //재생후누적주행
	double _vdata_dpf_exhast_tmp = -1;
	double _vdata_dpf_amnt_g = -1;
	double _vdata_dpf_sox = -1;
	int _vdata_dpf_fluid_level = -1;
	int _vdata_gearpos = UNSUPPORT_LEVEL;
	
	double _vdata_fp;
	double _vdata_atmp = 255.0;
	double _vdata_afr_lambda;
	
	/**
	 * Negative means there is no exhaust reading for that slot. onReqUpdateData fills these, and
	 * updateView shows a placeholder below zero.
	 */
	double _vdata_exhaust_value1 = -1.0;
	double _vdata_exhaust_value2 = -1.0;
	String _vdata_exhaust_name1;
	String _vdata_exhaust_name2;
	
	String _vdata_vpcode;
	
	/**
	 * The public no-argument constructor lets the framework recreate the fragment; setup data
	 * comes from the arguments read in onCreate.
	 */
	public ScrFragEngineNew() {
	}
	
	ScrServMainActivity _parent_activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Read before onCreateView, which uses it to pick the AFR or DPF panel.
		_fueltype = getArgumentInt("fueltype");
		
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The cast requires the host activity to be a ScrServMainActivity; any other host throws
		// ClassCastException here.
		_parent_activity = (ScrServMainActivity) getActivity();
		
		View rootView = inflater.inflate(R.layout.fragscr_engine_new, container, false);
		// Kept so the long-press handler and the part-4 layer lookups in onReqUpdateData2 can find
		// views after creation.
		_topView = rootView;
		
		_layout_arc1 = rootView.findViewById(R.id.layout_a1);
		
		_layout_dp = rootView.findViewById(R.id.layout_dp);
		_layout_dpf = rootView.findViewById(R.id.layout_dpf);
		_layout_afr = rootView.findViewById(R.id.layout_afr);
		
		// Fuel type 2 shows the DPF panel and hides the air-fuel ratio panel; any other value
		// shows the AFR panel instead.
		if (_fueltype == 2) {
			_layout_afr.setVisibility(View.GONE);
			_layout_dpf.setVisibility(View.VISIBLE);
		} else {
			_layout_afr.setVisibility(View.VISIBLE);
			_layout_dpf.setVisibility(View.GONE);
		}
		
		_imgview_fuelcut = rootView.findViewById(R.id.imageview_driving_fuelcut);
		// Each icon starts unfiltered, so its flag is set true to match; the first update with the
		// feature off then applies the dark-red filter.
		_icon_is_fuelcut = true;
		_imgview_dpf = rootView.findViewById(R.id.imageview_driving_dpf);
		_icon_dpf_on = true;
		_imgview_tread_warning = rootView.findViewById(R.id.imageview_driving_tread_warning);
		_icon_tread_warning = true;
		_imgview_lockup = rootView.findViewById(R.id.imageview_lockup);
		_icon_lockup = true;
		
		// The top box starts on the all layer, which matches _boxViewIdx 0.
		_topView.findViewById(R.id.layer_all).setVisibility(View.VISIBLE);
		_topView.findViewById(R.id.layer_torque).setVisibility(View.GONE);
		_topView.findViewById(R.id.layer_hp).setVisibility(View.GONE);
		
		_textview_top_custom_name = rootView.findViewById(R.id.textview_custom1_name);
		_textview_top_custom_value = rootView.findViewById(R.id.textview_custom1_value);
		_layout_top_custom1 = rootView.findViewById(R.id.linearlayout_custom1);
		
		//전체->토크->마력 전환 
		rootView.setOnLongClickListener(new View.OnLongClickListener() {
			// Slides the box right by its own width over 300 ms, swaps the visible layer when that
			// slide ends, then slides the box back in. Returning true marks the long press as
			// handled.
			@Override
			public boolean onLongClick(View rootView) {

				final View _layout_box = _topView.findViewById(R.id.layer_box);
				// Width is read at press time, so the slide distance follows the current layout
				// size.
				final int offset = _layout_box.getWidth();
				
				TranslateAnimation anim = new TranslateAnimation(0, offset, 0, 0);
				anim.setInterpolator(new AccelerateInterpolator());
				anim.setDuration(300);
				// Fill-after keeps the box at the end of its slide between the two animations, so
				// the layer swap happens out of place.
				anim.setFillAfter(true);
				anim.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						
						TranslateAnimation anim2 = new TranslateAnimation(offset, 0, 0, 0);
						anim2.setInterpolator(new DecelerateInterpolator());
						anim2.setDuration(300);
						anim2.setFillAfter(true);
						
						final View _layout_box = _topView.findViewById(R.id.layer_box);

						// Swap order is 0 all→torque, 1 torque→hp, 2 hp→all. Example: with
						// _boxViewIdx 1, torque is hidden, hp is shown and the index becomes 2.
						switch (_boxViewIdx) {
						case 2:
							_topView.findViewById(R.id.layer_hp).setVisibility(View.GONE);
							_topView.findViewById(R.id.layer_all).setVisibility(View.VISIBLE);
							break;
						case 1:
							_topView.findViewById(R.id.layer_torque).setVisibility(View.GONE);
							_topView.findViewById(R.id.layer_hp).setVisibility(View.VISIBLE);
							break;
						case 0:
							_topView.findViewById(R.id.layer_all).setVisibility(View.GONE);
							_topView.findViewById(R.id.layer_torque).setVisibility(View.VISIBLE);
							break;
						}
						_boxViewIdx = _boxViewIdx < 2 ? _boxViewIdx+1 : 0;

						// The return slide starts from the same offset, so the box ends at its
						// resting position.
						_layout_box.startAnimation(anim2);
					}
				});
				_layout_box.startAnimation(anim);

				return true;
			}
		});

		_textview_instant_fco = rootView.findViewById(R.id.textview_instant_fco);
		_textview_speed = rootView.findViewById(R.id.textview_speed);
		_textview_atm_ps = rootView.findViewById(R.id.textview_atm_ps);
		_textview_intake_temp = rootView.findViewById(R.id.textview_intake_temp);
		_textview_intake_boost = rootView.findViewById(R.id.textview_boost);
		textview_intake_pressure_name = rootView.findViewById(R.id.textview_intake_pressure_name);
		textview_intake_pressure_unit = rootView.findViewById(R.id.textview_intake_pressure_unit);
		_textview_coolant = rootView.findViewById(R.id.textview_coolant);
		_textview_atoil = rootView.findViewById(R.id.textview_atoil);
		_layout_atoil = rootView.findViewById(R.id.layout_atoil);
		_textview_fueltemp = rootView.findViewById(R.id.textview_fueltemp);
		_layout_fueltemp = rootView.findViewById(R.id.layout_fueltemp);
		_textview_bigrpm = rootView.findViewById(R.id.textview_bigrpm);
		_textview_hp = rootView.findViewById(R.id.textview_hp);
		_textview_torque = rootView.findViewById(R.id.textview_torque);
		_textview_rpm = rootView.findViewById(R.id.textview_rpm);
		_textview_gearpos = rootView.findViewById(R.id.textview_gear);
		_layout_gearpos = rootView.findViewById(R.id.layout_gearpos);
		_textview_exhaust_value1 = rootView.findViewById(R.id.textview_exhaust_value1);
		_textview_exhaust_value2 = rootView.findViewById(R.id.textview_exhaust_value2);
		_textview_exhaust_name1 = rootView.findViewById(R.id.textview_exhaust_name1);
		_textview_exhaust_name2 = rootView.findViewById(R.id.textview_exhaust_name2);
		_textview_soot_percent = rootView.findViewById(R.id.textview_soot_percent);
		_textview_distance_after_regen = rootView.findViewById(R.id.textview_distance_after_regen);
		_textview_dpf_part3name = rootView.findViewById(R.id.textview_dpf_part3name);
		_textview_dpf_part3value = rootView.findViewById(R.id.textview_dpf_part3value);
		_textview_dpf_part3unit = rootView.findViewById(R.id.textview_dpf_part3unit);
		_layout_dpf_part5 = rootView.findViewById(R.id.layout_part5);
		_textview_dpf_part5name = rootView.findViewById(R.id.textview_dpf_part5name);
		_textview_dpf_part5value = rootView.findViewById(R.id.textview_dpf_part5value);
		_textview_dpf_part5unit = rootView.findViewById(R.id.textview_dpf_part5unit);
		_textview_dpf_part4name = rootView.findViewById(R.id.textview_dpf_part4name);
		_textview_dpf_part4value = rootView.findViewById(R.id.textview_dpf_part4value);
		_textview_afr_lambda = rootView.findViewById(R.id.textview_afr_lamda);
		_textview_afr_real = rootView.findViewById(R.id.textview_afr_real);
		_textview_afr_fuel = rootView.findViewById(R.id.textview_afr_fuel);
		_textview_soot_percent_unit = rootView.findViewById(R.id.textview_soot_percent_unit);
		_textview_hp2 = rootView.findViewById(R.id.textview_hp2);
		_textview_torque2 = rootView.findViewById(R.id.textview_torque2);
		
		_textview_mxtq_val = rootView.findViewById(R.id.textview_mxtq_val);
		_textview_mxtq_spd = rootView.findViewById(R.id.textview_mxtq_spd);
		_textview_mxtq_rpm = rootView.findViewById(R.id.textview_mxtq_rpm);
		_textview_mxhp_val = rootView.findViewById(R.id.textview_mxhp_val);
		_textview_mxhp_spd = rootView.findViewById(R.id.textview_mxhp_spd);
		_textview_mxhp_rpm = rootView.findViewById(R.id.textview_mxhp_rpm);
		
		try {
			// Stored as a JSON string, of which only the intakeunit field is kept. If parsing
			// throws, the catch leaves _intake_unit holding the raw stored text.
			_intake_unit = AppUtils.loadLocalProperty(getActivity(), "intakeunitcfg", null);
			if (_intake_unit != null) {
				JSONObject jobj = new JSONObject(_intake_unit);
				_intake_unit = jobj.optString("intakeunit").toString();
			} else {
				_intake_unit = null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// One task is reused across view recreation. BlinkRunnable also removes pending copies of
		// itself before reposting, so a new view does not start a second loop.
		if (_task_blink == null) {
			_task_blink = new BlinkRunnable();
		}
		_ownerHandler.post(_task_blink);
		
        return rootView;
    }
    
	@Override
    public void onDestroyView() {
		super.onDestroyView();
		
		// Removing the callbacks stops the blink loop, so it no longer touches the icons of the
		// destroyed view.
		if (_ownerHandler != null) {
			_ownerHandler.removeCallbacks(_task_blink);
		}
		
		_imgview_fuelcut = null;
		_imgview_dpf = null;
		_imgview_lockup = null;
		_imgview_tread_warning = null;
		_layout_dp = null;
		_layout_dpf = null;
		_textview_instant_fco = null;
		_textview_speed = null;
		_textview_atm_ps = null;
		_textview_intake_temp = null;
		_textview_intake_boost = null;
		_textview_coolant = null;
		_textview_atoil = null;
		_textview_bigrpm = null;
		_textview_hp = null;
		_textview_torque = null;
		_textview_rpm = null;
		_textview_gearpos = null;
		_textview_exhaust_value1 = null;
		_textview_exhaust_value2 = null;
		_textview_top_custom_value = null;
		_layout_top_custom1 = null;
		_intake_unit = null;
	}
	
    @Override
    public void onDestroy() {
    	// Dropped only after the view is gone, because onDestroyView still needs the reference to
    	// remove it from the handler.
    	_task_blink = null;
    	super.onDestroy();
    }
    

    @Override
    @Deprecated
    public void onReqUpdateData(final JSONObject jobj_values) {
		// Fuel type defaults to 2 when missing. That routes intake pressure through the boost or
		// configured-unit branch in updateView.
		_vdata_fueltype = jobj_values.optInt("fueltype", 2);
		_vdata_fco100ms = jobj_values.optDouble("fco100ms", 0);
		_vdata_rpm = jobj_values.optInt("rpm", 0);
		_vdata_speed = jobj_values.optLong("speed_km", 0);
		_vdata_battery = jobj_values.optDouble("vb", 0);
		_vdata_coolant = jobj_values.optDouble("coolant", 0);
		// Missing temperatures become UNSUPPORT_TEMP, so updateView hides their rows.
		_vdata_fueltemp = jobj_values.optInt("fueltemp", UNSUPPORT_TEMP);
		_vdata_temp_at = jobj_values.optInt("temp_at", UNSUPPORT_TEMP);
		_vdata_tps = jobj_values.optDouble("tps", 0);
		_vdata_intake_temp = jobj_values.optDouble("intake_airtemp", 0);
		_vdata_atm_ps = jobj_values.optDouble("at_ps", 0);
		_vdata_map = jobj_values.optDouble("map", 0);
		_vdata_boost = jobj_values.optDouble("boost", 0);
		_vdata_etq_res = jobj_values.optDouble("etq_res_kgm", 0);
		
		_vdata_etq_stnd = jobj_values.optDouble("etq_stnd", 0);
		_vdata_etq_req = jobj_values.optDouble("etq_req", 0);
		_vdata_etq_loss = jobj_values.optDouble("etq_loss", 0);
		_vdata_hp = jobj_values.optDouble("hp", 0);
		
		// A missing gear becomes UNSUPPORT_LEVEL, which hides the gear row; a missing engine-oil
		// temperature becomes 0xff, and updateView shows the custom row only below that.
		_vdata_gearpos = jobj_values.optInt("gear_pos", UNSUPPORT_LEVEL);
		_vdata_eoiltmp = jobj_values.optInt("eoiltmp", 0xff);
		try {
			// Slot 1 takes array entry 0, or entry 1 when entry 0 is negative; slot 2 takes entry
			// 2, or entry 3. Missing entries read as -1. Example: [-1, 450, 300, -1] gives 450 and
			// 300.
			if (jobj_values.has("exhaust_air_temp")) {
				JSONArray arr = jobj_values.getJSONArray("exhaust_air_temp");
				{
					double a = arr.optDouble(0, -1.0);
					double b = arr.optDouble(1, -1.0);
					double c = arr.optDouble(2, -1.0);
					double d = arr.optDouble(3, -1.0);
					_vdata_exhaust_value1 = a < 0 ? b : a;
					_vdata_exhaust_value2 = c < 0 ? d : c;
					_vdata_exhaust_name1 = getString(R.string.screngine_temp_catalyst1) ;
					_vdata_exhaust_name2 = getString(R.string.screngine_temp_catalyst2) ;
				}
			} else {
				_vdata_exhaust_value1 = -1;
				_vdata_exhaust_value2 = -1;
				_vdata_exhaust_name1 = getString(R.string.screngine_temp1);
				_vdata_exhaust_name2 = getString(R.string.screngine_temp2);
			}
			// The oxygen-sensor temperature fills slot 1 only when the array left it negative, and
			// then both titles switch to the oxygen and catalyst names.
			if (jobj_values.has("exhaust_o2_temp")) {
				if (_vdata_exhaust_value1 < 0) {
					_vdata_exhaust_value1 = jobj_values.optDouble("exhaust_o2_temp", -1.0);
					_vdata_exhaust_name1 = getString(R.string.screngine_temp_oxygen);
					_vdata_exhaust_name2 = getString(R.string.screngine_temp_catalyst);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Status flags default to 0 when absent, which updateView and BlinkRunnable treat as off.
		_vdata_fuelcut = jobj_values.optInt("fuelcut");
		_vdata_lockup = jobj_values.optInt("lockup");
		_vdata_tread_warning = jobj_values.optInt("tread_warning");
		_vdata_dpf_regen = jobj_values.optInt("dpf_regen");
		_vdata_egr_level = jobj_values.optInt("egr");
		_vdata_dpf_soot_percent = jobj_values.optInt("dpf_soot_percent", -1);
		// Metres become whole kilometres by integer division, and results above 10000 km count as
		// missing. Example: 12,345,678 m gives 12345 km, which is reset to -1.
		_vdata_dpf_dst_after_regen = jobj_values.has("dpf_dst_after_regen")? 
				jobj_values.optInt("dpf_dst_after_regen") / 1000 : -1;  //metre -> km
		if (_vdata_dpf_dst_after_regen > 10000) {
			_vdata_dpf_dst_after_regen = -1;
		}
		_vdata_dpf_exhast_tmp = jobj_values.optDouble("dpf_exhast_tmp", -1);
		_vdata_dpf_amnt_g = jobj_values.optDouble("dpf_amnt_g", -1);
		_vdata_dpf_fluid_level = jobj_values.optInt("dpf_fluid_level", -1);
		_vdata_dpf_sox = jobj_values.optDouble("dpf_sox", -1);
		_vdata_fp = jobj_values.optDouble("fp", 0);
		_vdata_atmp = jobj_values.optDouble("atmp", 0xff);
		_vdata_afr_lambda = jobj_values.optDouble("afr_lambda");

		// Speeds at maximum torque and power arrive scaled by 1000 and are truncated, so 87,500
		// becomes 87.
		vdata_mxtq_val = jobj_values.optDouble("mxtq_val", 0);
		vdata_mxtq_spdkm = jobj_values.optInt("mxtq_spd", 0);
		vdata_mxtq_spdkm /= 1000; // convert to km
		vdata_mxtq_rpm = jobj_values.optInt("mxtq_rpm", 0);

		vdata_mxhp_val = jobj_values.optDouble("mxhp_val", 0);
		vdata_mxhp_spdkm = jobj_values.optInt("mxhp_spd", 0);
		vdata_mxhp_spdkm /= 1000; // convert to km
		vdata_mxhp_rpm = jobj_values.optInt("mxhp_rpm", 0);
	
		// updateView touches views, so it runs on the handler's thread. Any exception there, such
		// as from views cleared in onDestroyView, is swallowed.
		if (_ownerHandler != null) {
			_ownerHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						updateView();
					} catch (Exception e) {
					}
				}
			});
		}
	}
    
    /**
     * EGR 상태 갱신이 가능한 유닛/차종에 대해 보여줌
     * @param viewIdx
     * 			1번째 텍스트뷰이면 0, 2번째면 1 
     */
	private void showExhaustEGR(int viewIdx, JSONObject obj) {
		TextView[] textview_exhaust_name = {_textview_exhaust_name1, _textview_exhaust_name2};
		TextView[] textview_exhaust_value = {_textview_exhaust_value1, _textview_exhaust_value2};
		
		// Branches are tried in order, so with both egr_cmd and egr_pos the first branch wins even
		// if ect_temp2 is present. With neither egr key the slot keeps its previous text.
		if (obj.has("egr_cmd") && obj.has("egr_pos")) {
			textview_exhaust_name[viewIdx].setText("EGR 명령/위치");
			textview_exhaust_value[viewIdx].setText(String.format("%2.0f %s / %2.0f %s", 
					obj.optDouble("egr_cmd", -1), getString(R.string.unit_percent), obj.optDouble("egr_pos", -1), getString(R.string.unit_percent))) ;
		}
		else if (obj.has("egr_pos") && obj.has("ect_temp2")) {
			textview_exhaust_name[viewIdx].setText("EGR 위치/쿨러");
			textview_exhaust_value[viewIdx].setText(String.format("%2.0f %s / %3.0f ℃", 
					obj.optDouble("egr_pos", -1), getString(R.string.unit_percent), obj.optDouble("ect_temp2", -1))) ;
		}
		else if (obj.has("egr_cmd") && !obj.has("egr_pos")) {
			textview_exhaust_name[viewIdx].setText("EGR 명령");
			textview_exhaust_value[viewIdx].setText(String.format("%2.0f %s", 
					obj.optDouble("egr_cmd", -1), getString(R.string.unit_percent))) ;
		}
		else if (!obj.has("egr_cmd") && obj.has("egr_pos")) {
			textview_exhaust_name[viewIdx].setText("EGR 위치");
			textview_exhaust_value[viewIdx].setText(String.format("%2.0f %s", 
					obj.optDouble("egr_pos", -1), getString(R.string.unit_percent))) ;
		}
	}
    
	/**
	 * Fills exhaust slot viewIdx from the DPF object. With a ps value it shows DPF temperature and
	 * differential pressure in kPa. Without ps it shows the given catalyst temperature beside the
	 * DPF temperature when the catalyst temperature is above zero, or the DPF temperature alone
	 * otherwise.
	 */
	private void showExhaustDPF(int viewIdx, double exhaust_temp, JSONObject obj) {
		TextView[] textview_exhaust_name = {_textview_exhaust_name1, _textview_exhaust_name2};
		TextView[] textview_exhaust_value = {_textview_exhaust_value1, _textview_exhaust_value2};

		if (!obj.has("ps")) {
			if (exhaust_temp > 0) { //배기/DPF 별도 있는 경우
				textview_exhaust_name[viewIdx].setText("촉매/DPF 온도");
				textview_exhaust_value[viewIdx].setText(String.format("%.0f ℃ / %.0f ℃", exhaust_temp, obj.optDouble("exhast_tmp")));
			} else {
				textview_exhaust_name[viewIdx].setText("DPF 온도");
				textview_exhaust_value[viewIdx].setText(String.format("%.0f ℃", obj.optDouble("exhast_tmp")));
			}
		} else {
			textview_exhaust_name[viewIdx].setText("DPF 온도/차압");
			textview_exhaust_value[viewIdx].setText(String.format("%.0f ℃ / %.1f %s", 
					obj.optDouble("exhast_tmp"), obj.optDouble("ps"), getString(R.string.unit_kPa)));
		}
	}
	   
	/**
	 * Used when neither EGR nor DPF is supported: slot 0 gets the front catalyst temperature and
	 * slot 1 gets the rear one.
	 */
	private void showExhaustDOCAll(double exhaust_temp1, double exhaust_temp2) {
		_showExhaustDOC(0, "촉매 전단온도", exhaust_temp1);
		_showExhaustDOC(1, "촉매 후단온도", exhaust_temp2);
	}
	
	/**
	 * Writes the single-catalyst title and temperature into the first exhaust slot.
	 */
	private void showExhaustDOC(int viewIdx, double exhaust_temp) {
		_showExhaustDOC(0, "촉매 온도", exhaust_temp);
	}
	
	/**
	 * viewIdx indexes the two exhaust name/value pairs, so it must be 0 or 1; any other value
	 * throws ArrayIndexOutOfBoundsException.
	 */
	private void _showExhaustDOC(int viewIdx, String title, double exhaust_temp) {
		TextView[] textview_exhaust_name = {_textview_exhaust_name1, _textview_exhaust_name2};
		TextView[] textview_exhaust_value = {_textview_exhaust_value1, _textview_exhaust_value2};
		textview_exhaust_name[viewIdx].setText(title);
		textview_exhaust_value[viewIdx].setText(String.format("%.0f ℃", exhaust_temp));
	}
	
	/**
	 * Setup and every update share one path, so the first frame is drawn the same way as later
	 * ones.
	 */
	public void onReqSetupFragmentWithData2(JSONObject jobj_header, JSONObject jobj_vehicle, JSONObject jobj_vemData) {
		onReqUpdateData2(jobj_header, jobj_vehicle, jobj_vemData);
	}
	
  public void onReqUpdateData2(JSONObject jobj_header, JSONObject jobj_vehicle, JSONObject jobj_vemData) {
		
	  
  	// Missing module objects become empty JSONObjects, so later opt calls fall back to their
  	// defaults without null checks. Transmission data comes from vtcm0, or from vtms0 when vtcm0
  	// is absent.
  	JSONObject _vems0 = jobj_vemData.has("vems0")? jobj_vemData.optJSONObject("vems0") : new JSONObject();
  	JSONObject _vems1 = jobj_vemData.has("vems1")? jobj_vemData.optJSONObject("vems1") : new JSONObject();
  	JSONObject _vems2 = jobj_vemData.has("vems2")? jobj_vemData.optJSONObject("vems2") : new JSONObject();
  	JSONObject _vtcm = jobj_vemData.has("vtcm0")? jobj_vemData.optJSONObject("vtcm0") : 
  		(jobj_vemData.has("vtms0")? jobj_vemData.optJSONObject("vtms0") : new JSONObject());
		JSONObject _vtpms = jobj_vemData.has("vtpms0")? jobj_vemData.optJSONObject("vtpms0") : new JSONObject();
  	JSONObject _vdpf = jobj_vemData.has("vdpf0")? jobj_vemData.optJSONObject("vdpf0") : new JSONObject();
  	JSONObject _voem = jobj_vemData.has("voem")? jobj_vemData.optJSONObject("voem") : new JSONObject();
  	
  	// Fuel type defaults to 2 when the vehicle object lacks it; fuel type 1 selects the gasoline
  	// exhaust layout below.
  	_vdata_fueltype = jobj_vehicle.optInt("fueltype", 2);
  	_vdata_vpcode = jobj_vehicle.optString("vpcode"); 
  	_vdata_fuelcut = _vems0.optInt("fuelcut");
  	_vdata_lockup = _vtcm.optInt("lockup");
  	_vdata_tread_warning = _vtpms.optInt("tread_wn", 0);
  	_vdata_dpf_regen = jobj_vehicle.optInt("dpf_regen");
  	
  	vdata_mxtq_val = jobj_vehicle.optDouble("mxtq_val", 0);
	vdata_mxtq_spdkm = jobj_vehicle.optInt("mxtq_spd", 0);
	vdata_mxtq_spdkm /= 1000; // convert to km
	vdata_mxtq_rpm = jobj_vehicle.optInt("mxtq_rpm", 0);

	vdata_mxhp_val = jobj_vehicle.optDouble("mxhp_val", 0);
	vdata_mxhp_spdkm = jobj_vehicle.optInt("mxhp_spd", 0);
	vdata_mxhp_spdkm /= 1000; // convert to km
	vdata_mxhp_rpm = jobj_vehicle.optInt("mxhp_rpm", 0);
	
	_vdata_afr_lambda = jobj_vehicle.optDouble("afr_lambda");
	
	// A created view is needed here, because the color helper calls below dereference it.
	View rootView = getView();
		
		int dver = jobj_header.optInt("dver", 100);
		
		// set value
		long msValue;
		
		// The second module's fuel rate is used only when the OEM object both supports and
		// recommends it; otherwise the first module's rate is used.
		if (_voem.optInt("spt_udsfco") == 1 && _voem.optInt("rcmd_udsfco") == 1) {
			msValue = _vems1.optLong("fco100ms");
		} else {
			msValue = _vems0.optLong("fco100ms");
		}
		
		// Scales the per-100-ms value by 10×3600 to an hourly figure and divides by 10^9 for the
		// litre-per-hour label. Example: 50,000 gives 50,000×36,000/10^9 = 1.8.
		double instant_fco = msValue*10.0*60*60 / 1000000000.0;
		
		int rpm = _vems0.optInt("rpm");
		
		int speedValue;
		// Headers without dver count as version 100, so speed is taken as-is. From version 200 on
		// it is divided by 1000, so 88,000 becomes 88.
		if (dver < 200) {
			speedValue = _vems0.optInt("speed");
		} 
		else { // newer data versions report speed scaled by 1000
			speedValue = _vems0.optInt("speed")/1000;
		}
		
		int gearpos;
		// Either support flag enables the gear row. gear_pos is preferred, then tgear_pos, and the
		// value -99 hides the row.
		if (_voem.optInt("spt_gearpos", 0) == 1 || (_voem.optInt("spt_tgearpos", 0) == 1)) {
			gearpos = _vtcm.optInt("gear_pos", _vtcm.optInt("tgear_pos", -99));
		} else {
			gearpos = -99;
		}
		
		if (_textview_instant_fco != null) {
			_textview_instant_fco.setText(String.format("%.1f %s", instant_fco, getString(R.string.unit_liter_per_hour)));
		}
		
		_textview_speed.setText(String.format("%d %s", speedValue, getString(R.string.unit_km_per_hour)));

		if (gearpos == -99)
		{
			_layout_gearpos.setVisibility(View.GONE) ;
		}
		else
		{
			_layout_gearpos.setVisibility(View.VISIBLE) ;
			// Codes 0xF, 0xE, 0xD and 0xC map to R, N, D and P. Other codes show their low four
			// bits, so 0x13 displays 3.
			_textview_gearpos.setText(gearpos == 0xf? "R" : 
				gearpos == 0xe? "N" : 
			 	gearpos == 0xd? "D" : 
			 	gearpos == 0xc? "P" : String.format("%d", gearpos & 0xf));
		}
		 		
		// Transmission oil temperature is shown only when the OEM support flag is exactly 1.
		int atoil_tmp = _voem.optInt("spt_atoil_tmp", 0);
		if (atoil_tmp == 1){
			if(_layout_atoil.getVisibility() == View.GONE)
				_layout_atoil.setVisibility(View.VISIBLE);

			_textview_atoil.setText(String.format("%3.0f %s", _vtcm.optDouble("temp_at", 0.00), getString(R.string.unit_celcius)));
		} else {
			_layout_atoil.setVisibility(View.GONE);
		}

		_textview_atm_ps.setText(String.format("%.0f %s", _vems1.optDouble("at_ps", 0.00), getString(R.string.unit_kPa)));
		_textview_coolant.setText(String.format("%.0f %s", _vems1.optDouble("coolant", 0.0), getString(R.string.unit_celcius)));
		_textview_intake_temp.setText(String.format("%.1f", _vems1.optDouble("int_atmp", 0.0)));
		
		int fueltemp_tmp = _voem.optInt("spt_fueltemp", 0);
		if (fueltemp_tmp == 1){
			_layout_fueltemp.setVisibility(View.VISIBLE);
			_textview_fueltemp.setText(String.format("%.0f %s", _vems1.optDouble("ftmp", 0.0), getString(R.string.unit_celcius)));
		} else {
			_layout_fueltemp.setVisibility(View.GONE);
		}

		int eoiltmp = _voem.optInt("spt_eoiltmp", 0);
		int eoilps = _voem.optInt("spt_eoilps", 0);
		// Either support flag shows the engine-oil row. With both flags set, the text reads
		// temperature then pressure joined by a slash, for example 95 ℃ / 300 kPa.
		if (eoiltmp != 0 || eoilps != 0) {
			_layout_top_custom1.setVisibility(View.VISIBLE);
			_textview_top_custom_name.setText(String.format("엔진오일")); 
			StringBuilder builder = new StringBuilder();
			if (eoiltmp != 0){
				builder.append(String.format("%.0f %s", _vems1.optDouble("eoiltmp", 0.00), getString(R.string.unit_celcius)));
			}
			if (eoilps != 0){
				builder.append(builder.length() > 0 ? " / " : "");
				builder.append(String.format("%.0f %s", _vems1.optDouble("eoilps", 0.00), getString(R.string.unit_kPa)));
			}
			_textview_top_custom_value.setText(builder);
		} else {
			_layout_top_custom1.setVisibility(View.GONE);
		}

		// These locals share the field names, so the map, boost, torque and hp fields used by
		// updateView keep their earlier values. Boost is gauge pressure in bar: a MAP of 180 kPa
		// with 101 kPa ambient gives 0.79.
		double _vdata_map = _vems1.optDouble("map", 0.0);
		double _vdata_boost = (_vdata_map - _vems1.optDouble("at_ps", 0.0)) / 100.0; //kpa -> bar
		
		// Same rule as updateView. With no stored setting and a known fuel type other than 2, MAP
		// in kPa is shown, and a stored map_kpa also selects MAP. Every other case shows boost to
		// two decimals.
		if (_intake_unit == null && _vdata_fueltype != 2 && _vdata_fueltype >= 0) { //DB설정 없거나 mc unit == kpa이면 그렇지 않으면 디폴트룰 따르면서 kpa 로
			textview_intake_pressure_name.setText(getString(R.string.screngine_map)) ;
			textview_intake_pressure_unit.setText(getString(R.string.unit_kPa)) ;
			_textview_intake_boost.setText(String.format("%3d", (int)_vdata_map)) ;
		} else {
			if (_intake_unit == null)
			{
				_textview_intake_boost.setText(String.format("%.2f", _vdata_boost));
			} else if( _intake_unit.equals("boost_bar")) {
				_textview_intake_boost.setText(String.format("%.2f", _vdata_boost));
			} else if( _intake_unit.equals("map_kpa")) {
				textview_intake_pressure_name.setText(getString(R.string.screngine_map)) ;
				textview_intake_pressure_unit.setText(getString(R.string.unit_kPa)) ;
				_textview_intake_boost.setText(String.format("%3d", (int)_vdata_map)) ;
			} else {
				_textview_intake_boost.setText(String.format("%.2f", _vdata_boost));
			}
		}
		
		double _vdata_etq_req = _vems1.optDouble("etq_req", 0.0);
		double _vdata_etq_res = _vems1.optDouble("etq_res", 0.0);
		// Negative torque is clamped to 0 before the unit conversion.
		if (_vdata_etq_res < 0) {
			_vdata_etq_res = 0;
		}
		
		_vdata_etq_res /= 9.8;	 // Nm -> kgf-m
		
		double _vdata_etq_stnd = _vems2.optDouble("etq_stnd", -1);
		double _vdata_etq_loss = _vems2.optDouble("etq_loss", 0);
		
		// Horsepower is computed from torque in kgf-m and engine speed: 196 Nm is 20 kgf-m, and at
		// 3000 rpm 20×3000/727.4 gives about 82.5.
		double _vdata_hp = _vdata_etq_res * rpm  / 727.4;
		
		// The big rpm display reads the raw value again and shows -1 when rpm is missing, while
		// the horsepower above used optInt's default of 0.
		_textview_bigrpm.setText(String.format("%d", (int)_vems0.optDouble("rpm", -1)));
		_textview_torque.setText(String.format("%.1f", _vdata_etq_res)) ;
		_textview_hp.setText(String.format("%.1f", _vdata_hp));
		_textview_torque2.setText(String.format("%.1f", _vdata_etq_res)) ;
		_textview_hp2.setText(String.format("%.1f", _vdata_hp)) ;
		
		// Without AFR support the panel text turns red and keeps its last values. Otherwise a
		// lambda of 0.9 shows as 0.900 with an air-fuel ratio of 13.23, and reads rich because it
		// is below 1.0.
		if (_voem.optInt("spt_afr") == 0) {
			changeChildTextViewColor(rootView.findViewById(R.id.layout_afr), 0xFFA01414);
		} else {
			_textview_afr_lambda.setText(String.format("%.3f", _vdata_afr_lambda)) ;
			_textview_afr_real.setText(String.format("%.2f", _vdata_afr_lambda*14.7)) ;
			_textview_afr_fuel.setText(_vdata_afr_lambda < 1.0? "rich" : "lean") ;
		}
		
		_textview_mxtq_val.setText(String.format("%.1f %s", vdata_mxtq_val, getString(R.string.unit_kg_m))) ;
		_textview_mxtq_spd.setText(String.format("%d %s", vdata_mxtq_spdkm, getString(R.string.unit_km_per_hour)));
		_textview_mxtq_rpm.setText(String.format("%d", vdata_mxtq_rpm));
		
		_textview_mxhp_val.setText(String.format("%.1f %s", vdata_mxhp_val, getString(R.string.unit_hp))) ;
		_textview_mxhp_spd.setText(String.format("%d %s", vdata_mxhp_spdkm, getString(R.string.unit_km_per_hour)));
		_textview_mxhp_rpm.setText(String.format("%d", vdata_mxhp_rpm));
		
		// Exhaust panel text is reset to white on each update here, whereas updateView turns it
		// red when both exhaust readings are missing.
		changeChildTextViewColor(rootView.findViewById(R.id.layout_dp), 0xFFFFFFFF);
		
		TextView[] textview_exhaust_name = {_textview_exhaust_name1, _textview_exhaust_name2};
		TextView[] textview_exhaust_value = {_textview_exhaust_value1, _textview_exhaust_value2};
  	
		double exhaust_temp1 = -1.0;
  	double exhaust_temp2 = -1.0;
  	double exhaust_temp3 = -1.0;
  	double exhaust_temp4 = -1.0;
	 	// Entries missing from the array read as -1, which prints as -1 ℃ in the slots below.
	 	if(_vems1.has("exhaust_air_temp")) {
	 		JSONArray arr = _vems1.optJSONArray("exhaust_air_temp");
	 		exhaust_temp1 = arr.optDouble(0, -1.0);
	 		exhaust_temp2 = arr.optDouble(1, -1.0);
	 		exhaust_temp3 = arr.optDouble(2, -1.0);
	 		exhaust_temp4 = arr.optDouble(3, -1.0);
	 		
	 		// values of 900 and above are treated as unsupported
	 		if (exhaust_temp1 >= 900.0) {
	 			exhaust_temp1 = -1.0;
	 		}
  	}
  	
  	// Gasoline shows array entries 0 and 1 directly. Other fuel types use this matrix: EGR+DPF
  	// puts DPF in slot 0 and EGR in slot 1; EGR only puts the catalyst in slot 0 and EGR in slot
  	// 1; DPF only puts the catalyst in slot 0 and DPF in slot 1.
  	if (_vdata_fueltype == 1) { //가솔린
  		textview_exhaust_name[0].setText("촉매 전단");
  		textview_exhaust_name[1].setText("촉매 후단");
  		textview_exhaust_value[0].setText(String.format("%.0f ℃ ", exhaust_temp1));
  		textview_exhaust_value[1].setText(String.format("%.0f ℃ ", exhaust_temp2));
  		
  	} else {
	  	//우선 EGR 먼저 or EGR 없으면 무조건 2번째 위치
	  	if (_voem.optInt("spt_egr") == 1) {
	  		if (_voem.optInt("spt_dpf") == 1) { //dpf 지원 + egr 지원
	  			showExhaustDPF(0, exhaust_temp1, _vdpf);
	    		showExhaustEGR(1, _vems1);
	  		} else { //dpf 미지원 + egr 지원
	  			showExhaustDOC(0, exhaust_temp1);
	  			showExhaustEGR(1, _vems1);
	  		}
	  	} else {
	  		if (_voem.optInt("spt_dpf") == 1) { //dpf 지원 + egr 미지원
	  			showExhaustDOC(0, exhaust_temp1);
	  			showExhaustDPF(1, exhaust_temp1, _vdpf);
	  		} else { //egr, dpf 다 미지원
				// Here the rear catalyst comes from array entry 2, not from entry 1 as in the
				// gasoline layout.
				showExhaustDOCAll(exhaust_temp1, exhaust_temp3);
	  		}
	  	}
	  	
	  	if (_voem.optInt("spt_dpf") == 1) { //DPF전용 DPF 정보 갱신
	  		// Soot shows as a percentage when percent is zero or more, else as grams when amnt_g
	  		// is in [0, 300), else as a placeholder. Example: percent -1 with amnt_g 12.34 shows
	  		// 12.3 g.
	  		int percent = _vdpf.optInt("percent", -1);
	  		double amntg = _vdpf.optDouble("amnt_g", -1);
	  		// Integer division truncates toward zero, so 4999 m gives 4 km. A missing drv_dst
	  		// stays -1 and shows the placeholder.
	  		int drv_dst = _vdpf.has("drv_dst") ? _vdpf.optInt("drv_dst") / 1000 : -1;
	  		double exhast_tmp = _vdpf.optDouble("exhast_tmp", -1);
	  		
	  		if (percent >= 0) {
	  			_textview_soot_percent.setText(String.format("%d", percent));
	  			_textview_soot_percent_unit.setText(getString(R.string.unit_percent));
	  		} else if (0 <= amntg && amntg < 300) {
	  			_textview_soot_percent.setText(String.format("%.1f", amntg));
	  			_textview_soot_percent_unit.setText(getString(R.string.unit_gram));
	  		} else {
	  			_textview_soot_percent.setText(getString(R.string.nval000));
	  		}
	  		
	  		// Distances from 0 to 4999 km are shown; anything else, including -1, shows the
	  		// placeholder.
	  		_textview_distance_after_regen.setText(0 <= drv_dst && drv_dst < 5000? String.format("%d", drv_dst) : getString(R.string.nval000));
	  
	  		if (_vdpf.has("sox")) {
	  			_textview_dpf_part5name.setText("황산화물");
	  			_textview_dpf_part5value.setText(String.format("%.0f", _vdpf.optDouble("sox", 0.0)));
	  			_textview_dpf_part5unit.setText("㎎");
	  			_layout_dpf_part5.setVisibility(View.VISIBLE);
	  		} else {
	  			_layout_dpf_part5.setVisibility(View.GONE);
	  		}
	  		
	  		// Part 3 picks the first available of: fluid litres, a fluid level above 0 percent,
	  		// remaining fluid distance in km, and finally DPF temperature.
	  		if (_vdpf.has("fluid_amnt_l")) {
	  			_textview_dpf_part3name.setText("요소수");
	  			_textview_dpf_part3value.setText(String.format("%.1f", _vdpf.optDouble("fluid_amnt_l")));
	  			_textview_dpf_part3unit.setText(getString(R.string.unit_liter));
	  		} else if (_vdpf.optInt("fluid_level", -1) > 0) {
	  			_textview_dpf_part3name.setText("요소수");
	  			_textview_dpf_part3value.setText(String.format("%d", _vdpf.optInt("fluid_level", -1)));
	  			_textview_dpf_part3unit.setText(getString(R.string.unit_percent));
	  		} else if (_vdpf.has("fluid_rdist")) {
	  			_textview_dpf_part3name.setText("요소수 남은거리");
	  			_textview_dpf_part3value.setText(String.format("%d", _vdpf.optInt("fluid_rdist")));
	  			_textview_dpf_part3unit.setText("㎞");
	  		} else { //디폴트값
	  			_textview_dpf_part3name.setText("온도");
	  			_textview_dpf_part3value.setText(String.format("%.0f", _vdpf.optDouble("exhast_tmp", -1)));
	  			_textview_dpf_part3unit.setText("℃");
	  		}
	  		changeChildTextViewColor(rootView.findViewById(R.id.layout_dpf), 0xFFFFFFFF);
	  	} else {
	  		changeChildTextViewColor(rootView.findViewById(R.id.layout_dpf), 0xFFA01414);
	  		// The part-4 layer hidden here is set again from engload further down, so the engload
	  		// check decides its final visibility.
	  		_topView.findViewById(R.id.layer_part4).setVisibility(View.GONE);
	  	}
  	}
  	
  	if (_voem.optInt("spt_dpf", 0) == 1){
  		changeChildTextViewColor(rootView.findViewById(R.id.layout_dpf), 0xFFFFFFFF);
  	} else {
  		changeChildTextViewColor(rootView.findViewById(R.id.layout_dpf), 0xFFA01414);
  	}

		// An engine load of zero or more shows the part-4 layer with a percent sign; a missing
		// value reads -1 and hides it.
		double engload = _vems1.optDouble("engload", -1);
  	if (engload >= 0){
  		_topView.findViewById(R.id.layer_part4).setVisibility(View.VISIBLE);
  		_textview_dpf_part4name.setText("엔진부하") ;
  		_textview_dpf_part4value.setText(String.format("%.0f%%", engload));
  	} else {
 		_topView.findViewById(R.id.layer_part4).setVisibility(View.GONE);
  	}
  	
  	// The fuel-cut icon is unfiltered while the flag is 1 and dimmed otherwise; the flag check
  	// limits filter calls to state changes.
  	if (_vdata_fuelcut == 1) {
  		if (!_icon_is_fuelcut) {
  			_imgview_fuelcut.clearColorFilter();
  			_icon_is_fuelcut = true;
  		}
  	} else {
  		if (_icon_is_fuelcut) {
  			_imgview_fuelcut.setColorFilter(COLOR_DARKRED);
        	_icon_is_fuelcut = false;
  		}
  	}
  	
  	if (_vdata_lockup == 1) {
  		if (!_icon_lockup) {
  			_imgview_lockup.clearColorFilter();
  			_icon_lockup = true;
  		}
  	} else {
  		if (_icon_lockup) {
  			_imgview_lockup.setColorFilter(COLOR_DARKRED);
        	_icon_lockup = false;
  		}
  	}
  }
    
	/**
	 * 하위 TextView들의 글자색을 지정한 색으로 칠해준다.
	 * @param parent
	 * 겉 감싸는 레이아웃 ID 줄 경우.
	 * 자식들 ViewGroup여부에따라 재귀 호출
	 * @param color
	 * 0xAARRGGBB 형식. 알파값을 지정 설정안할시 0값 되서 투명이니까 주의할것
	 */
	public static void changeChildTextViewColor(View parent, int color) {
		// Every descendant that is not a TextView is cast to ViewGroup, so parent and such
		// children must be ViewGroups. A leaf such as an ImageView throws ClassCastException. The
		// color needs an alpha byte, or the text becomes transparent.
		int childs = ((ViewGroup) parent).getChildCount();
		// Recurses depth-first, so TextViews in nested layouts at any depth are recoloured.
		for(int i=0; i<childs; i++) {
			View child = ((ViewGroup)parent).getChildAt(i);
			if(child instanceof TextView){
				((TextView)child).setTextColor(color);
			} else {
				changeChildTextViewColor(child,color);
			}
		}
	}

	/**
	 * Renders the fields filled by onReqUpdateData and reads no JSON itself, so calling it before
	 * any update shows the field defaults.
	 */
	@Deprecated
	public void updateView() {
		
		View rootView = getView();
		
		// set value
		if (_textview_instant_fco != null) {
			// Shown as received, without the per-hour conversion applied in onReqUpdateData2.
			_textview_instant_fco.setText(String.format("%.1f %s", _vdata_fco100ms, getString(R.string.unit_liter_per_hour)));
		}
		_textview_rpm.setText(String.format("%d", _vdata_rpm));
		
		_textview_speed.setText(String.format("%3d %s", _vdata_speed, getString(R.string.unit_km_per_hour)));
		
		_textview_bigrpm.setText(String.format("%d", _vdata_rpm));
		_textview_intake_temp.setText(String.format("%.1f", _vdata_intake_temp));
		_textview_atm_ps.setText(String.format("%.0f %s", _vdata_atm_ps, getString(R.string.unit_kPa)));
		_textview_coolant.setText(String.format("%3d %s", (int)_vdata_coolant, getString(R.string.unit_celcius)));
		
		if (_vdata_fueltemp == UNSUPPORT_TEMP) {
			_layout_fueltemp.setVisibility(View.GONE);
		} else {
			_layout_fueltemp.setVisibility(View.VISIBLE);
			_textview_fueltemp.setText(String.format("%3d %s", _vdata_fueltemp, getString(R.string.unit_celcius)));
		}
		
		_textview_atoil.setText(String.format("%3d %s", _vdata_temp_at, getString(R.string.unit_celcius)));
		if (_vdata_temp_at == UNSUPPORT_TEMP) {
			_layout_atoil.setVisibility(View.GONE);
		} else {
			_layout_atoil.setVisibility(View.VISIBLE);
			_textview_atoil.setText(String.format("%3d %s", _vdata_temp_at, getString(R.string.unit_celcius)));
		}

		_textview_torque.setText(String.format("%.1f", _vdata_etq_res)) ;
		_textview_hp.setText(String.format("%.1f", _vdata_hp));
		
		if (_vdata_gearpos == UNSUPPORT_LEVEL) {
			_layout_gearpos.setVisibility(View.GONE) ;
		} else {
			_layout_gearpos.setVisibility(View.VISIBLE) ;
			_textview_gearpos.setText(_vdata_gearpos == 0xf? "R" : 
				_vdata_gearpos == 0xe? "N" : _vdata_gearpos == 0xd? "D" :
			 	_vdata_gearpos == 0xc? "P" : String.format("%d", _vdata_gearpos & 0xf));
		}
		
		// Follows the same intake rule as onReqUpdateData2, but uses the map and boost fields
		// received as-is from the flat JSON.
		if (_intake_unit == null && _vdata_fueltype != 2 && _vdata_fueltype >= 0) { //DB설정 없거나 mc unit == kpa이면 그렇지 않으면 디폴트룰 따르면서 kpa 로
			textview_intake_pressure_name.setText(getString(R.string.screngine_map)) ;
			textview_intake_pressure_unit.setText(getString(R.string.unit_kPa)) ;
			_textview_intake_boost.setText(String.format("%3d", (int)_vdata_map)) ;
		} else {
			if (_intake_unit == null)
			{
				_textview_intake_boost.setText(String.format("%.2f", _vdata_boost));
			} else if( _intake_unit.equals("boost_bar")) {
				_textview_intake_boost.setText(String.format("%.2f", _vdata_boost));
			} else if( _intake_unit.equals("map_kpa")) {
				textview_intake_pressure_name.setText(getString(R.string.screngine_map)) ;
				textview_intake_pressure_unit.setText(getString(R.string.unit_kPa)) ;
				_textview_intake_boost.setText(String.format("%3d", (int)_vdata_map)) ;
			} else {
				_textview_intake_boost.setText(String.format("%.2f", _vdata_boost));
			}
		}
		
		// Negative exhaust values show the placeholder; other values are truncated to whole
		// degrees, so 452.8 shows 452.
		_textview_exhaust_value1.setText(_vdata_exhaust_value1 < 0.0? getString(R.string.nval00) : String.format("%d", (int)_vdata_exhaust_value1));
		_textview_exhaust_value2.setText(_vdata_exhaust_value2 < 0.0? getString(R.string.nval00) : String.format("%d", (int)_vdata_exhaust_value2));
		_textview_exhaust_name1.setText(_vdata_exhaust_name1) ;
		_textview_exhaust_name2.setText(_vdata_exhaust_name2);
		
		_textview_afr_lambda.setText(String.format("%.3f", _vdata_afr_lambda)) ;
		_textview_afr_real.setText(String.format("%.2f", _vdata_afr_lambda*14.7)) ;
		_textview_afr_fuel.setText(_vdata_afr_lambda < 1.0? "rich" : "lean") ;
		
		
		// Percent wins when it is non-negative, then grams when above zero, then the placeholder.
		// The unit label switches to grams whenever percent is negative, placeholder included.
		_textview_soot_percent.setText(_vdata_dpf_soot_percent >= 0? String.format("%d", _vdata_dpf_soot_percent) : 
			_vdata_dpf_amnt_g > 0? String.format("%.1f", _vdata_dpf_amnt_g) : getString(R.string.nval000));
		
		if(_vdata_dpf_soot_percent >= 0) {
			_textview_soot_percent_unit.setText(getString(R.string.unit_percent));
		} else {
			_textview_soot_percent_unit.setText(getString(R.string.unit_gram));
		}
		
		_textview_distance_after_regen.setText((_vdata_dpf_dst_after_regen < 0? getString(R.string.nval000) :
			String.format("%d", _vdata_dpf_dst_after_regen)));
				
		// Without a fluid level the slot shows DPF temperature, and readings of 1279 or more, or
		// below zero, are replaced by the placeholder.
		if (_vdata_dpf_fluid_level < 0) {
			_textview_dpf_part3name.setText("온도");
			_textview_dpf_part3value.setText(_vdata_dpf_exhast_tmp >= 1279.0 || _vdata_dpf_exhast_tmp < 0.0? 
					getString(R.string.nval000) : String.format("%d", (int)_vdata_dpf_exhast_tmp));
			_textview_dpf_part3unit.setText("℃");
		} else {
			_textview_dpf_part3name.setText("요소수");
			_textview_dpf_part3value.setText(String.format("%d", _vdata_dpf_fluid_level));
			_textview_dpf_part3unit.setText("%");
		}
		
		// SOx text is written only when the value is positive; otherwise the slot keeps its
		// earlier text.
		if (_vdata_dpf_sox > 0) {
			_textview_dpf_part5name.setText("SOx") ;
			_textview_dpf_part5value.setText(String.format("%.2f", _vdata_dpf_sox)) ;
			_textview_dpf_part5unit.setText("mg");
		}
		
		//배기온도
		if (_vdata_exhaust_value1 < 0.0 && _vdata_exhaust_value2 < 0.0) {
			changeChildTextViewColor(rootView.findViewById(R.id.layout_dp), 0xFFA01414);
		} else {
			changeChildTextViewColor(rootView.findViewById(R.id.layout_dp), 0xFFFFFFFF);
		}
			
		_textview_torque2.setText(String.format("%.1f", _vdata_etq_res)) ;
		_textview_hp2.setText(String.format("%.1f", _vdata_hp)) ;
		
		_textview_mxtq_val.setText(String.format("%.1f %s", vdata_mxtq_val, getString(R.string.unit_kg_m))) ;
		_textview_mxtq_spd.setText(String.format("%d %s", vdata_mxtq_spdkm, getString(R.string.unit_km_per_hour)));
		_textview_mxtq_rpm.setText(String.format("%d", vdata_mxtq_rpm));
		
		_textview_mxhp_val.setText(String.format("%.1f %s", vdata_mxhp_val, getString(R.string.unit_hp))) ;
		_textview_mxhp_spd.setText(String.format("%d %s", vdata_mxhp_spdkm, getString(R.string.unit_km_per_hour)));
		_textview_mxhp_rpm.setText(String.format("%d", vdata_mxhp_rpm));	

		// The row is reset to zero degrees first, then overwritten when an engine-oil temperature
		// below 0xff arrived; otherwise the row hides.
		_textview_top_custom_value.setText(getString(R.string.zero) + " " + getString(R.string.unit_celcius));
		if (_vdata_eoiltmp < 0xff) {
			_textview_top_custom_value.setText(String.format("%d %s", _vdata_eoiltmp, getString(R.string.unit_celcius)));
			_layout_top_custom1.setVisibility(View.VISIBLE);
		} else {
			_layout_top_custom1.setVisibility(View.GONE);
		}
		
		//DPF 전용 정보 
		if (_vdata_dpf_dst_after_regen < 0 && _vdata_dpf_exhast_tmp < 0) {
			changeChildTextViewColor(rootView.findViewById(R.id.layout_dpf), 0xFFA01414);
		} else {
			changeChildTextViewColor(rootView.findViewById(R.id.layout_dpf), 0xFFFFFFFF);
		}
		
  	if (_vdata_fuelcut == 1) {
  		if (!_icon_is_fuelcut) {
  			_imgview_fuelcut.clearColorFilter();
  			_icon_is_fuelcut = true;
  		}
  	} else {
  		if (_icon_is_fuelcut) {
  			_imgview_fuelcut.setColorFilter(COLOR_DARKRED);
        	_icon_is_fuelcut = false;
  		}
  	}
  	
  	if (_vdata_lockup == 1) {
  		if (!_icon_lockup) {
  			_imgview_lockup.clearColorFilter();
  			_icon_lockup = true;
  		}
  	} else {
  		if (_icon_lockup) {
  			_imgview_lockup.setColorFilter(COLOR_DARKRED);
        	_icon_lockup = false;
  		}
  	}
  	
	// Only the off state is forced here; while regeneration is 1, BlinkRunnable toggles the icon.
	if (_vdata_dpf_regen == 0) {
  		if (_icon_dpf_on) {
  			_imgview_dpf.setColorFilter(COLOR_DARKRED);
  			_icon_dpf_on = false;
  		}
  	} 
  	
  	// A tread warning of 0 or below dims the icon; positive values are left to BlinkRunnable.
  	if (_vdata_tread_warning <= 0) {
  		if (_icon_tread_warning) {
  			_imgview_tread_warning.setColorFilter(COLOR_DARKRED);
  			_icon_tread_warning = false;
  		}
  	}
	}
	
	/**
	 * Every 500 ms, toggles the DPF icon while regeneration is 1 and the tread-warning icon while
	 * the warning is positive, and dims each icon otherwise. Exceptions from cleared views are
	 * swallowed, so the loop keeps reposting.
	 */
	public class BlinkRunnable implements Runnable {
		@Override
		public void run() {
			
			if (_ownerHandler == null) {
				return;
			}
			
			_ownerHandler.removeCallbacks(_task_blink);
			
			try {
				// Toggling on each run makes the icon flash with a one-second period: 500 ms
				// unfiltered, then 500 ms dimmed.
				if (_vdata_dpf_regen == 1) {
					if (!_icon_dpf_on) {
						_imgview_dpf.clearColorFilter();
						_icon_dpf_on = true;
			  		} else {
			  			_imgview_dpf.setColorFilter(COLOR_DARKRED);
			  			_icon_dpf_on = false;
			  		}
			  	} else {
			  		if (_icon_dpf_on) {
			  			_imgview_dpf.setColorFilter(COLOR_DARKRED);
			  			_icon_dpf_on = false;
			  		}
			  	} 
			} catch (Exception e2) {
			}
			
			try {
				if (_vdata_tread_warning > 0) {
			  		if (!_icon_tread_warning) {
			  			_imgview_tread_warning.clearColorFilter();
			  			_icon_tread_warning = true;
			  		} else {
			  			_imgview_tread_warning.setColorFilter(COLOR_DARKRED);
			  			_icon_tread_warning = false;
			  		}
			  	} else {
			  		if (_icon_tread_warning) {
			  			_imgview_tread_warning.setColorFilter(COLOR_DARKRED);
			  			_icon_tread_warning = false;
			  		}
			  	} 
			} catch (Exception e2) {
			}
			
			try {
				if (_ownerHandler != null) {
					// Reposts itself; the loop stops only when onDestroyView removes it or the
					// handler is null.
					_ownerHandler.postDelayed(this, 500);
				}
			} catch (Exception e) {
			}
		}
	}

}
