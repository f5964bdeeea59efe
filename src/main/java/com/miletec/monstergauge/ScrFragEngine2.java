/*
 * Shows live engine data in a fragment: onReqUpdateData copies one JSON record into the _vdata_
 * fields, then posts updateView to _ownerHandler, which writes the text, colours and icon filters.
 * The three arc gauges do not jump to new values: updateView only sets _current_ targets and
 * restarts _taskArcMessaging on a background HandlerThread. That loop moves the _previous_ values
 * one unit every 100 ms and posts _updateArc back to the owner handler to draw them.
 * BlinkRunnable, also on the owner handler, flashes the DPF and tread icons every 500 ms, and a
 * long click cycles the box between three layers with a slide animation. The support thread must
 * exist before updateView runs, so it is started in onCreate and again in onCreateView after
 * onDestroyView has quit it.
 */
package com.miletec.monstergauge;

import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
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

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment state is split between view references, which are valid only between onCreateView and
 * onDestroyView, and _vdata_ fields, which outlive the view, so onViewCreated can repaint a
 * recreated view from the last record.
 */
public class ScrFragEngine2 extends ServCommonFragment {
    ScrServMainActivity _parent_activity;

    /**
     * Created when the fragment is constructed, so it is bound to the Looper of the constructing
     * thread; updateView, _updateArc and BlinkRunnable all run through it because they touch
     * views.
     */
    protected Handler _ownerHandler = new Handler();

    protected String TAG = this.getClass().getSimpleName();

    View _topView;

    /**
     * Created once in onCreateView and reused when the view is recreated; onDestroy drops it.
     */
    BlinkRunnable _task_blink;

    /**
     * These flags remember whether the icon's colour filter is currently cleared, so updateView
     * and BlinkRunnable only call into the ImageView when the state actually changes. onCreateView
     * sets all four to true, so the first update with an "off" value darkens the icon.
     */
    private boolean _icon_is_fuelcut = false; //if this true = icon shown, else dark icon
    private boolean _icon_dpf_on = false;     //if this true = dpf turned on. else dark icon
    private boolean _icon_lockup = false;     //if this true = icon shown, else dark icon
    private boolean _icon_tread_warning = false;   //if this true = icon shown, else dark icon

    FrameLayout _layout_arc1;
    LinearLayout _layout_dp;
    LinearLayout _layout_dpf;
    TextView _textview_instant_fco;
    TextView _textview_speed;
    TextView _textview_atm_ps;
    TextView _textview_intake_temp;
    TextView _textview_intake_boost;
    TextView _textview_coolant;
    TextView _textview_atoil;
    TextView _textview_engload;
    TextView _textview_hp;
    TextView _textview_torque;
    TextView _textview_rpm;
    TextView _textview_gear;
    TextView _textview_exhaust_temp1;
    TextView _textview_exhaust_temp2;
    TextView _textview_exhaust_tempname1;
    TextView _textview_exhaust_tempname2;
    TextView _textview_soot_percent;
    TextView _textview_distance_after_regen;
    TextView _textview_regen_tmp;
    TextView _textview_soot_percent_unit;

    TextView _textview_hp2;
    TextView _textview_torque2;

    TextView _textview_mxtq_val;
    TextView _textview_mxtq_spd;
    TextView _textview_mxtq_rpm;
    TextView _textview_mxhp_val;
    TextView _textview_mxhp_spd;
    TextView _textview_mxhp_rpm;

    ProgressArc _allengloadArc;
    ProgressArc _allhpArc;
    ProgressArc _alltorqueArc;
    ProgressArc _torqueArc;
    ProgressArc _hpArc;

    ImageView _imgview_fuelcut;
    ImageView _imgview_dpf;
    ImageView _imgview_tread_warning;
    ImageView _imgview_lockup;

    double _vdata_boost;
    int _vdata_fuelcut;
    int _vdata_lockup;
    int _vdata_dpf_regen;
    int _vdata_tread_warning;
    double _vdata_battery;
    /**
     * updateView shows a negative engine load as 0.
     */
    double _vdata_engload; //-1 means disabled

    double _vdata_fco100ms;
    int _vdata_rpm;
    long _vdata_speed;
    double _vdata_coolant;
    int _vdata_temp_at;
    double _vdata_tps;
    double _vdata_fp;
    /**
     * 255.0 matches the default that onReqUpdateData passes to optDouble for "atmp".
     */
    double _vdata_atmp = 255.0;

    double _vdata_map;   //intake map preasure

    double _vdata_hp;
    double _vdata_etq_res;
    double _vdata_etq_req;
    double _vdata_etq_stnd;
    double _vdata_etq_loss; //engine loss torque
    double _vdata_intake_temp;         //intake_temp
    double _vdata_atm_ps;               //atmospheric pressure

    int _vdata_gearpos;
    /**
     * A negative exhaust temperature means no reading; updateView shows the nval00 placeholder and
     * turns the layout_dp text red when both are negative.
     */
    double _vdata_exhaust_temp1 = -1.0;
    double _vdata_exhaust_temp2 = -1.0;
    String _vdata_exhaust_temp1_name;
    String _vdata_exhaust_temp2_name;
    /**
     * -1 means the record had no soot percentage; updateView then falls back to the gram amount.
     */
    int _vdata_dpf_soot_percent = -1;
    /**
     * -1 means the distance was missing or above 10000 after conversion.
     */
    int _vdata_dpf_dst_after_regen = -1;
    /**
     * 65535 or more means no regeneration temperature; updateView shows the nval000 placeholder.
     */
    double _vdata_dpf_exhast_tmp = 65535.0;
    double _vdata_dpf_amnt_g = -1.0;

    /**
     * Maximum-torque and maximum-power values and where they occurred; the speed fields hold the
     * raw value divided by 1000.
     */
    double vdata_mxhp_val;
    int vdata_mxhp_rpm;
    int vdata_mxhp_spdkm;
    double vdata_mxtq_val;
    int vdata_mxtq_rpm;
    int vdata_mxtq_spdkm;

    /**
     * Which layer the long click will leave next: 0 is layer_all, 1 is layer_torque, 2 is
     * layer_hp.
     */
    int _boxViewIdx = 0;

    /**
     * Colour filter used to darken an icon that is off.
     */
    static final int COLOR_DARKRED = 0xFF222222;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        startSupportThread();
    }

    /**
     * The null check makes repeated calls harmless: onCreate and onCreateView both call it, but
     * only the first call after construction or after onDestroyView creates a thread. The thread
     * is marked daemon and its Looper feeds the handler that runs _taskArcMessaging.
     */
    private void startSupportThread() {
        if (this._supportHandler == null) {
            HandlerThread thread = new HandlerThread("support_handle thread ",    Process.THREAD_PRIORITY_DEFAULT);
            thread.setDaemon(true);
            thread.start();
            this._supportHandlerLooper = thread.getLooper();
            _supportHandler = new Handler(_supportHandlerLooper);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //load member value
        try {
            this.updateView();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this._parent_activity = (ScrServMainActivity) getActivity();

        View layout = inflater.inflate(R.layout.fragscr_engine2, container, false);
        // onDestroyView ends the support thread; a new view starts it again.
        startSupportThread();
        this._topView = layout;
        this._layout_arc1 = layout.findViewById(R.id.layout_a1);
        this._layout_dp = layout.findViewById(R.id.layout_dp);

        // Each icon flag is set to true together with its view so the flags describe the freshly
        // inflated icons.
        this._imgview_fuelcut = layout.findViewById(R.id.imageview_driving_fuelcut);
        this._icon_is_fuelcut = true;
        this._imgview_dpf = layout.findViewById(R.id.imageview_driving_dpf);
        this._icon_dpf_on = true;
        this._imgview_tread_warning = layout.findViewById(R.id.imageview_driving_tread_warning);
        this._icon_tread_warning = true;
        this._imgview_lockup = layout.findViewById(R.id.imageview_lockup);
        this._icon_lockup = true;

        // The starting visibility matches _boxViewIdx 0, where layer_all is shown.
        this._topView.findViewById(R.id.layer_all).setVisibility(View.VISIBLE);
        this._topView.findViewById(R.id.layer_torque).setVisibility(View.GONE);
        this._topView.findViewById(R.id.layer_hp).setVisibility(View.GONE);

        // long click slides the box out, switches all -> torque -> hp layer, and slides it back
        layout.setOnLongClickListener(
                new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        // The width is read at click time, so the slide distance follows the box's
                        // current layout size.
                        final View target = ScrFragEngine2.this._topView.findViewById(R.id.layer_box);
                        final int _55w = target.getWidth();

                        // Slides the box right by its own width over 300 ms. setFillAfter keeps it
                        // at that offset until the return animation replaces it, so the layer swap
                        // happens while it is out of place.
                        TranslateAnimation translateAnim=new TranslateAnimation(0,
                                ((float)_55w), 0, 0);
                        translateAnim.setInterpolator(new AccelerateInterpolator());
                        translateAnim.setDuration(300);
                        translateAnim.setFillAfter(true);
                        translateAnim.setAnimationListener(
                                new Animation.AnimationListener() {
                                    @Override
                                    public void onAnimationEnd(Animation animation) {
                                        // The return slide starts at the same offset and
                                        // decelerates back to 0, the mirror of the outgoing slide.
                                        TranslateAnimation returnAnim = new TranslateAnimation(((float)_55w),0, 0, 0);
                                        returnAnim.setInterpolator(new DecelerateInterpolator());
                                        returnAnim.setDuration(300);
                                        returnAnim.setFillAfter(true);

                                        View target = ScrFragEngine2.this._topView.findViewById(R.id.layer_box);

                                        // Hides the layer for the current index and shows the next
                                        // one, e.g. index 0 hides layer_all and shows
                                        // layer_torque.
                                        switch(ScrFragEngine2.this._boxViewIdx){
                                            case 0:
                                                ScrFragEngine2.this._topView.findViewById(R.id.layer_all).setVisibility(View.GONE);
                                                ScrFragEngine2.this._topView.findViewById(R.id.layer_torque).setVisibility(View.VISIBLE);
                                                break;
                                            case 1:
                                                ScrFragEngine2.this._topView.findViewById(R.id.layer_torque).setVisibility(View.GONE);
                                                ScrFragEngine2.this._topView.findViewById(R.id.layer_hp).setVisibility(View.VISIBLE);
                                                break;
                                            case 2:
                                                ScrFragEngine2.this._topView.findViewById(R.id.layer_hp).setVisibility(View.GONE);
                                                ScrFragEngine2.this._topView.findViewById(R.id.layer_all).setVisibility(View.VISIBLE);
                                                break;
                                        }
                                        // Advances the index with wraparound: 0 becomes 1, 1
                                        // becomes 2, and 2 goes back to 0.
                                        ScrFragEngine2.this._boxViewIdx = (ScrFragEngine2.this._boxViewIdx < 2) ? ScrFragEngine2.this._boxViewIdx + 1 : 0;
                                        target.startAnimation(returnAnim);
                                    }

                                    @Override
                                    public void onAnimationStart(Animation animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animation animation) {

                                    }
                                }
                        );
                        target.startAnimation(translateAnim);
                        // Returning true reports the long click as handled.
                        return true;
                    }
                }
        );




        this._textview_instant_fco = layout.findViewById(R.id.textview_instant_fco);
        this._textview_speed = layout.findViewById(R.id.textview_speed);
        this._textview_atm_ps = layout.findViewById(R.id.textview_atm_ps);

        this._textview_intake_temp = layout.findViewById(R.id.textview_intake_temp);
        this._textview_intake_boost = layout.findViewById(R.id.textview_boost);
        this._textview_coolant = layout.findViewById(R.id.textview_coolant);


        this._textview_atoil = layout.findViewById(R.id.textview_mission);
        this._textview_engload = layout.findViewById(R.id.textview_engload);
        this._textview_hp = layout.findViewById(R.id.textview_hp);
        this._textview_torque = layout.findViewById(R.id.textview_torque);

        this._textview_rpm = layout.findViewById(R.id.textview_rpm);

        this._allhpArc = layout.findViewById(R.id.allhpArc);
        this._alltorqueArc = layout.findViewById(R.id.alltorqueArc);
        this._allengloadArc = layout.findViewById(R.id.allengloadArc);

        this._hpArc = layout.findViewById(R.id.hpArc);
        this._torqueArc = layout.findViewById(R.id.torqueArc);

        // Arc maxima: engine load 100, torque 35 and power 200. _updateArc feeds them the smoothed
        // values truncated to int.
        this._allengloadArc.setMax(100);
        this._alltorqueArc.setMax(35);
        this._allhpArc.setMax(200);

        this._torqueArc.setMax(35);
        this._hpArc.setMax(200);

        this._textview_exhaust_tempname1 = layout.findViewById(R.id.textview_exhaust_tempname1);
        this._textview_exhaust_tempname2 = layout.findViewById(R.id.textview_exhaust_tempname2);
        this._textview_exhaust_temp1 = layout.findViewById(R.id.textview_exhaust_temp1);
        this._textview_exhaust_temp2 = layout.findViewById(R.id.textview_exhaust_temp2);

        this._textview_gear = layout.findViewById(R.id.textview_gear);

        this._textview_soot_percent = layout.findViewById(R.id.textview_soot_percent);
        this._textview_distance_after_regen = layout.findViewById(R.id.textview_distance_after_regen);
        this._textview_regen_tmp = layout.findViewById(R.id.textview_regen_tmp);

        this._textview_soot_percent_unit = layout.findViewById(R.id.textview_soot_percent_unit);

        this._textview_hp2 = layout.findViewById(R.id.textview_hp2);
        this._textview_torque2 = layout.findViewById(R.id.textview_torque2);

        this._textview_mxtq_val = layout.findViewById(R.id.textview_mxtq_val);
        this._textview_mxtq_spd = layout.findViewById(R.id.textview_mxtq_spd);
        this._textview_mxtq_rpm = layout.findViewById(R.id.textview_mxtq_rpm);
        this._textview_mxhp_val = layout.findViewById(R.id.textview_mxhp_val);
        this._textview_mxhp_spd = layout.findViewById(R.id.textview_mxhp_spd);
        this._textview_mxhp_rpm = layout.findViewById(R.id.textview_mxhp_rpm);

        // On a recreated view the existing runnable is reused, and any pending post is removed
        // first so only one 500 ms blink chain runs.
        if (this._task_blink == null) {
            this._task_blink = new BlinkRunnable();
        } else {
            try{
                _ownerHandler.removeCallbacks(this._task_blink);
            }catch(Exception e){
            }
        }
        _ownerHandler.post(this._task_blink);

        return layout;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (this._ownerHandler != null) {
            this._ownerHandler.removeCallbacks(this._task_blink);
        }

        // Removing the pending arc task before quitting keeps it from reposting itself;
        // _taskArcMessaging also checks _supportHandler for null before rescheduling.
        if (this._supportHandler != null) {
            this._supportHandler.removeCallbacks(_taskArcMessaging);
        }
        try {
            if (this._supportHandlerLooper != null) {
                this._supportHandlerLooper.quit();
            }

        } catch (Exception e) {
        } finally {
            this._supportHandlerLooper = null;
            this._supportHandler = null;
        }

        this._imgview_fuelcut = null;
        this._imgview_dpf = null;
        this._layout_dpf = null;
        this._imgview_lockup = null;
        this._imgview_tread_warning = null;

        this._layout_dp = null;

        this._textview_instant_fco = null;
        this._textview_speed = null;
        this._textview_atm_ps = null;

        _textview_intake_temp = null;
        _textview_intake_boost = null;
        _textview_coolant = null;

        this._textview_atoil = null;
        this._textview_engload = null;
        this._textview_hp = null;
        this._textview_torque = null;
        this._textview_rpm = null;

        _textview_gear = null;

        _textview_exhaust_temp1 = null;
        _textview_exhaust_temp2 = null;
    }

    @Override
    public void onDestroy() {
        // Dropping the blink runnable means a later onCreateView builds a new one.
        this._task_blink = null;
        super.onDestroy();
    }

    @Override
    public void onReqSetupFragmentWithData(JSONObject recdata) {
        this.onReqUpdateData(recdata);
    }

    @Override
    public void onReqUpdateData(JSONObject recdata) {
        this._vdata_fco100ms = recdata.optDouble("fco100ms", 0.0);
        this._vdata_rpm = recdata.optInt("rpm", 0);
        this._vdata_speed = recdata.optLong("speed_km", 0);
        this._vdata_battery = recdata.optDouble("vb", 0.0);
        this._vdata_coolant = recdata.optDouble("coolant", 0.0);
        this._vdata_temp_at = recdata.optInt("temp_at", 0);
        this._vdata_tps = recdata.optDouble("tps", 0.0);

        // A default of -1 marks engine load as missing; see the field comment.
        this._vdata_engload = recdata.optDouble("engload", -1);
        this._vdata_intake_temp = recdata.optDouble("intake_airtemp", 0.0);
        this._vdata_atm_ps = recdata.optDouble("at_ps", 0.0);
        this._vdata_map = recdata.optDouble("map", 0.0);
        this._vdata_boost = recdata.optDouble("boost", 0.0);

        this._vdata_etq_res = recdata.optDouble("etq_res_kgm", 0.0);
        this._vdata_etq_stnd = recdata.optDouble("etq_stnd", 0.0);
        this._vdata_etq_req = recdata.optDouble("etq_req", 0.0);
        this._vdata_etq_loss = recdata.optDouble("etq_loss", 0.0);
        this._vdata_hp = recdata.optDouble("hp", 0.0);

        // Without an explicit default, optInt gives 0 when "gear_pos" is missing.
        this._vdata_gearpos = recdata.optInt("gear_pos");
        try {
            if (recdata.has("exhaust_air_temp")) {
                //two banks with a first and last sensor each (0,1),(2,3); the first sensor is preferred
                JSONArray vals = recdata.getJSONArray("exhaust_air_temp");
                // optDouble on the array returns -1 for a missing index. For [-1, 450, 380, 400],
                // slot 1 gets 450 because the first sensor is negative, and slot 2 gets 380; for
                // [300] it gives 300 and -1.
                double dst_cat_1bank_1st = vals.optDouble(0, -1);
                double dst_cat_1bank_lst = vals.optDouble(1, -1);
                double dst_cat_2bank_1st = vals.optDouble(2, -1);
                double dst_cat_2bank_lst = vals.optDouble(3, -1);
                this._vdata_exhaust_temp1 = (dst_cat_1bank_1st < 0) ? dst_cat_1bank_lst : dst_cat_1bank_1st;
                this._vdata_exhaust_temp2 = (dst_cat_2bank_1st < 0) ? dst_cat_2bank_lst : dst_cat_2bank_1st;
                this._vdata_exhaust_temp1_name = this.getString(R.string.screngine_temp_catalyst1);
                this._vdata_exhaust_temp2_name = this.getString(R.string.screngine_temp_catalyst2);
            } else {
                // Without catalyst data both slots start as no reading and take the generic names.
                this._vdata_exhaust_temp1 = -1;
                this._vdata_exhaust_temp2 = -1;
                this._vdata_exhaust_temp1_name = this.getString(R.string.screngine_temp1);
                this._vdata_exhaust_temp2_name = this.getString(R.string.screngine_temp2);
            }
            // The oxygen-sensor temperature is used only when slot 1 still has no reading; it then
            // relabels slot 1 as oxygen and slot 2 as catalyst, even if slot 2 stays at -1.
            if (recdata.has("exhaust_o2_temp")) {
                double tmp = this._vdata_exhaust_temp1;
                if (tmp < 0) {
                    this._vdata_exhaust_temp1 = recdata.optDouble("exhaust_o2_temp", -1);
                    this._vdata_exhaust_temp1_name = this.getString(R.string.screngine_temp_oxygen);
                    this._vdata_exhaust_temp2_name = this.getString(R.string.screngine_temp_catalyst);
                }
            }
        } catch (Exception exc) {
            // A failure here is printed and the rest of the record is still read; slots set before
            // the failure keep their new values.
            exc.printStackTrace();
        }
        this._vdata_fuelcut = recdata.optInt("fuelcut");
        this._vdata_lockup = recdata.optInt("lockup");
        this._vdata_dpf_regen = recdata.optInt("dpf_regen");
        this._vdata_tread_warning = recdata.optInt("tread_warning");
        this._vdata_dpf_soot_percent = recdata.optInt("dpf_soot_percent", -1);
        // Divides with integer division, as the trailing comment says, to get km, e.g. 12345
        // becomes 12; a missing key gives -1.
        this._vdata_dpf_dst_after_regen = (recdata.has("dpf_dst_after_regen")) ? recdata.optInt("dpf_dst_after_regen") / 1000 : -1;  //make km unit
        // Results above 10000 count as invalid: a raw 10000999 gives 10000 and is kept, while
        // 10001000 gives 10001 and becomes -1.
        if(this._vdata_dpf_dst_after_regen > 10000) this._vdata_dpf_dst_after_regen = -1;
        // 65535 is the "missing" value checked by updateView with >= 65535.
        this._vdata_dpf_exhast_tmp = recdata.optDouble("dpf_exhast_tmp", 65535);
        this._vdata_dpf_amnt_g = recdata.optDouble("dpf_amnt_g", -1);
        this._vdata_fp = recdata.optDouble("fp", 0.0);
        this._vdata_atmp = recdata.optDouble("atmp", 0xFF);

        this.vdata_mxtq_val = recdata.optDouble("mxtq_val", 0.0);
        this.vdata_mxtq_spdkm = recdata.optInt("mxtq_spd", 0);
        // Integer division by 1000, e.g. 54321 becomes 54.
        this.vdata_mxtq_spdkm = this.vdata_mxtq_spdkm / 1000;
        this.vdata_mxtq_rpm = recdata.optInt("mxtq_rpm", 0);
        this.vdata_mxhp_val = recdata.optDouble("mxhp_val", 0.0);
        this.vdata_mxhp_spdkm = recdata.optInt("mxhp_spd", 0);
        this.vdata_mxhp_spdkm = this.vdata_mxhp_spdkm / 1000;
        this.vdata_mxhp_rpm = recdata.optInt("mxhp_rpm", 0);

        // updateView reads the fields when it runs, not when it is posted, so several records
        // arriving before it runs repaint with the latest values.
        if (this._ownerHandler != null) {
            this._ownerHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        ScrFragEngine2.this.updateView();
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    /**
     * Must run on the owner handler's thread. Besides setting text it hands new targets to the arc
     * loop and updates the icon filters.
     */
    public void updateView() {
        View layout = this.getView();
        // After onDestroyView nulls this reference the method returns early, before it touches any
        // view or _supportHandler.
        if (this._textview_instant_fco == null) {
            //views are already released
            return;
        }

        this._textview_instant_fco.setText(String.format("%.1f", this._vdata_fco100ms));
        // %3d pads to three characters, e.g. speed 5 shows as "  5".
        this._textview_speed.setText(String.format("%3d", this._vdata_speed));

        // A missing (negative) load shows 0; other values are truncated, e.g. 42.9 shows 42.
        this._textview_engload.setText(String.format("%d", (this._vdata_engload < 0) ? 0 : (int)this._vdata_engload));

        this._textview_intake_temp.setText(String.format("%.1f", (double) this._vdata_intake_temp));
        this._textview_atm_ps.setText(String.format("%.0f", (double) this._vdata_atm_ps));
        this._textview_coolant.setText(String.format("%3d", (int) this._vdata_coolant));
        this._textview_atoil.setText(String.format("%3d", this._vdata_temp_at));
        this._textview_torque.setText(String.format("%.1f", (double) this._vdata_etq_res));
        this._textview_hp.setText(String.format("%.1f", (double) this._vdata_hp));
        this._textview_rpm.setText(String.format("%d", this._vdata_rpm));

        // The exact codes are checked before masking: negative shows R.string.zero, 0x0f R, 0x0e
        // N, 0x0d D, 0x0c P. Any other value shows its low four bits, e.g. 3 shows 3 and 0x13 also
        // shows 3.
        this._textview_gear.setText((this._vdata_gearpos < 0) ? this.getString(R.string.zero) :
                                   (this._vdata_gearpos == 0x0f) ? "R" :
                                   (this._vdata_gearpos == 0x0e) ? "N" :
                                   (this._vdata_gearpos == 0x0d) ? "D" :
                                   (this._vdata_gearpos == 0x0c) ? "P" :
                                   String.format("%d", this._vdata_gearpos & 0x0F));


        this._textview_intake_boost.setText(String.format("%.1f", this._vdata_boost));

        // Negative means no reading and shows the nval00 placeholder; otherwise the value is
        // truncated to an int.
        this._textview_exhaust_temp1.setText((this._vdata_exhaust_temp1 < 0) ? this.getString(R.string.nval00) : String.format("%d", (int) this._vdata_exhaust_temp1));
        this._textview_exhaust_temp2.setText((this._vdata_exhaust_temp2 < 0) ? this.getString(R.string.nval00) : String.format("%d", (int) this._vdata_exhaust_temp2));
        this._textview_exhaust_tempname1.setText(this._vdata_exhaust_temp1_name);
        this._textview_exhaust_tempname2.setText(this._vdata_exhaust_temp2_name);

        // Prefers the soot percentage when it is 0 or more. Otherwise it shows grams with one
        // decimal if above 0, or the placeholder; e.g. percent -1 and 12.34 g shows "12.3".
        this._textview_soot_percent.setText((this._vdata_dpf_soot_percent >= 0) ? String.format("%d", this._vdata_dpf_soot_percent) : (this._vdata_dpf_amnt_g > 0 ? String.format("%.1f", this._vdata_dpf_amnt_g) : this.getString(R.string.nval000)));

        // The unit follows the same choice, so grams is shown whenever the percentage is missing,
        // even next to the placeholder.
        this._textview_soot_percent_unit.setText( (this._vdata_dpf_soot_percent >= 0) ? this.getString(R.string.unit_percent) : this.getString(R.string.unit_gram));
        this._textview_distance_after_regen.setText((this._vdata_dpf_dst_after_regen >= 0) ? String.format("%d", this._vdata_dpf_dst_after_regen) : this.getString(R.string.nval000));
        this._textview_regen_tmp.setText((this._vdata_dpf_exhast_tmp >= 65535) ? this.getString(R.string.nval000) : String.format("%d", (int) this._vdata_dpf_exhast_tmp));

        // The colour is reapplied on every update: red when neither exhaust slot has a reading,
        // white otherwise.
        if ((this._vdata_exhaust_temp1 < 0) && (this._vdata_exhaust_temp2 < 0)) {
            changeChildTextViewColor(layout.findViewById(R.id.layout_dp), 0xFFA01414);
        } else {
            changeChildTextViewColor(layout.findViewById(R.id.layout_dp), 0xFFFFFFFF);
        }

        this._textview_torque2.setText(String.format("%.1f", this._vdata_etq_res));
        this._textview_hp2.setText(String.format("%.1f", this._vdata_hp));

        // targets for the arc animation running on the support handler
        this._current_engload = this._vdata_engload;
        this._current_etq_res = this._vdata_etq_res;
        this._current_hp = this._vdata_hp;

        // _taskArcMessaging reposts itself every 100 ms. Without removing the pending run first,
        // each update would add another chain and the arcs would move faster with every record.
        try {
            this._supportHandler.removeCallbacks(_taskArcMessaging);
        } catch (Exception e) {
        }
        this._supportHandler.post(_taskArcMessaging);


        this._textview_mxtq_val.setText(String.format("%.1f", this.vdata_mxtq_val));
        this._textview_mxtq_spd.setText(String.format("%d", this.vdata_mxtq_spdkm));
        this._textview_mxtq_rpm.setText(String.format("%d", this.vdata_mxtq_rpm));
        this._textview_mxhp_val.setText(String.format("%.1f", this.vdata_mxhp_val));
        this._textview_mxhp_spd.setText(String.format("%d", this.vdata_mxhp_spdkm));
        this._textview_mxhp_rpm.setText(String.format("%d", this.vdata_mxhp_rpm));

        // The DPF group text turns red when the distance after regeneration is missing or invalid.
        if (this._vdata_dpf_dst_after_regen < 0) {
            changeChildTextViewColor(layout.findViewById(R.id.layout_dpf), 0xFFA01414);
        } else {
            changeChildTextViewColor(layout.findViewById(R.id.layout_dpf), 0xFFFFFFFF);
        }

        // Fuel cut and lockup icons light only for a value of exactly 1; any other value darkens
        // them.
        if (this._vdata_fuelcut == 1) {
            if (!this._icon_is_fuelcut) {
                this._imgview_fuelcut.clearColorFilter();
                this._icon_is_fuelcut = true;
            }
        } else {
            if (this._icon_is_fuelcut) {
                this._imgview_fuelcut.setColorFilter(COLOR_DARKRED);
                this._icon_is_fuelcut = false;
            }
        }

        if (this._vdata_lockup == 1) { //lockup on
            if (!this._icon_lockup) {
                this._imgview_lockup.clearColorFilter();
                this._icon_lockup = true;
            }
        } else {
            if (this._icon_lockup) {
                this._imgview_lockup.setColorFilter(COLOR_DARKRED);
                this._icon_lockup = false;
            }
        }

        // DPF and tread icons are only darkened here; lighting and flashing them is left to
        // BlinkRunnable.
        if (this._vdata_dpf_regen == 0) {
            if (this._icon_dpf_on) {
                this._imgview_dpf.setColorFilter(COLOR_DARKRED);
                this._icon_dpf_on = false;
            }
        }

        if (this._vdata_tread_warning <= 0) {
            if (this._icon_tread_warning) {
                this._imgview_tread_warning.setColorFilter(COLOR_DARKRED);
                this._icon_tread_warning = false;
            }
        }
    }

    /**
     * Created by startSupportThread and nulled together in onDestroyView; a null handler signals
     * that the arc loop must stop.
     */
    private Handler _supportHandler;
    private Looper  _supportHandlerLooper;

    /**
     * Walks the subtree recursively and recolours every TextView. Each non-TextView child is cast
     * to ViewGroup and descended into, so the subtree must contain only TextViews and ViewGroups.
     */
    public static void changeChildTextViewColor( View v, int color ) {
        for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            View child = ((ViewGroup) v).getChildAt(i);
            if (child instanceof TextView) ((TextView) child).setTextColor(color);
            else changeChildTextViewColor(child, color);
        }
    }

    /**
     * The arc values currently drawn, which step toward the _current_ targets that updateView
     * sets.
     */
    double _previous_engload = 0.0;
    double _previous_etq_res = 0.0;
    double _previous_hp = 0.0;

    double _current_engload;
    double _current_etq_res;
    double _current_hp;

    // moves the displayed value one step toward the current value, landing on it
    private double setRealTimeArc(double presence, double current) {
        double rslt = 0;
        if (presence < current) {
            rslt = Math.min(presence + 1, current);
        } else if (presence > current) {
            rslt = Math.max(presence - 1, current);
        } else {
            rslt = presence;
        }
        return rslt;
    }

    /**
     * Runs on the support thread. Each run moves each of the three values at most one unit, hands
     * the drawing to the owner handler and reschedules itself after 100 ms, so a gauge moves at
     * most 10 units per second; power rising from 0 to 150 takes about 15 seconds. The loop keeps
     * running after the targets are reached.
     */
    private Runnable _taskArcMessaging = new Runnable() {
        @Override
        public void run() {
            ScrFragEngine2.this._previous_engload = setRealTimeArc(ScrFragEngine2.this._previous_engload, ScrFragEngine2.this._current_engload);
            ScrFragEngine2.this._previous_etq_res = setRealTimeArc(ScrFragEngine2.this._previous_etq_res, ScrFragEngine2.this._current_etq_res);
            ScrFragEngine2.this._previous_hp = setRealTimeArc(ScrFragEngine2.this._previous_hp, ScrFragEngine2.this._current_hp);

            _ownerHandler.post(ScrFragEngine2.this._updateArc);

            if (_supportHandler != null)
                _supportHandler.postDelayed(this, 100);
        }
    };

    /**
     * Runs on the owner handler's thread. The torque and power values feed both the arcs on
     * layer_all and the separate arcs on the torque and power layers, truncated to int.
     */
    private Runnable _updateArc = new Runnable() {
        public void run() {
            ScrFragEngine2.this._allengloadArc.setProgress((int) ScrFragEngine2.this._previous_engload);
            ScrFragEngine2.this._alltorqueArc.setProgress((int) ScrFragEngine2.this._previous_etq_res);
            ScrFragEngine2.this._allhpArc.setProgress((int) ScrFragEngine2.this._previous_hp);
            ScrFragEngine2.this._torqueArc.setProgress((int) ScrFragEngine2.this._previous_etq_res);
            ScrFragEngine2.this._hpArc.setProgress((int) ScrFragEngine2.this._previous_hp);
        }
    };

    /**
     * Flashes the DPF icon while _vdata_dpf_regen is 1 and the tread icon while
     * _vdata_tread_warning is above 0, switching each icon on or off every 500 ms, one full blink
     * per second. Otherwise it only darkens them. Each icon has its own try block, so a failure on
     * one still lets the other update and the loop reschedule.
     */
    public class BlinkRunnable implements Runnable {
        public void run() {
            if (_ownerHandler == null)
                return;
            // Removing any pending copy first keeps a post from onCreateView and an older delayed
            // post from running as two chains.
            _ownerHandler.removeCallbacks(_task_blink);

            try {
                if (ScrFragEngine2.this._vdata_dpf_regen == 1) {
                    if (!ScrFragEngine2.this._icon_dpf_on) {
                        ScrFragEngine2.this._imgview_dpf.clearColorFilter();
                        ScrFragEngine2.this._icon_dpf_on = true;
                    } else {
                        ScrFragEngine2.this._imgview_dpf.setColorFilter(COLOR_DARKRED);
                        ScrFragEngine2.this._icon_dpf_on = false;
                    }
                } else {
                    if (ScrFragEngine2.this._icon_dpf_on) {
                        ScrFragEngine2.this._imgview_dpf.setColorFilter(COLOR_DARKRED);
                        ScrFragEngine2.this._icon_dpf_on = false;
                    }
                }
            } catch (Exception e) {
            }

            try {
                if (ScrFragEngine2.this._vdata_tread_warning > 0) {
                    if (!ScrFragEngine2.this._icon_tread_warning) {
                        ScrFragEngine2.this._imgview_tread_warning.clearColorFilter();
                        ScrFragEngine2.this._icon_tread_warning = true;
                    } else {
                        ScrFragEngine2.this._imgview_tread_warning.setColorFilter(COLOR_DARKRED);
                        ScrFragEngine2.this._icon_tread_warning = false;
                    }
                } else {
                    if (ScrFragEngine2.this._icon_tread_warning) {
                        ScrFragEngine2.this._imgview_tread_warning.setColorFilter(COLOR_DARKRED);
                        ScrFragEngine2.this._icon_tread_warning = false;
                    }
                }
            } catch (Exception e) {
            }
            try {
                if (_ownerHandler != null) {
                    _ownerHandler.postDelayed(this, 500);
                }
            } catch (Exception e) {
            }
        }
    }
}
