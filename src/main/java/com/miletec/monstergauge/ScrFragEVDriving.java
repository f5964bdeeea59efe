/*
 * Shows live vehicle readings on a driving dashboard and keeps them refreshed as data arrives.
 * onReqUpdateData copies each value out of a JSON object into the _vdata fields and posts
 * updateView to the handler; updateView writes those values into the views bound in onCreateView.
 * _updateViewAboutCost fills the trip panel from either the since-ignition totals or the today
 * totals, chosen by _costBase. A long press flips that panel with a two-stage 3D rotation that
 * switches _costBase between the stages. A BlinkRunnable reposts itself every 500 ms to show the
 * link state from the parent activity and to blink the DPF and tread warning icons. updateView and
 * the blink task return early once onDestroyView has cleared the fields they rely on.
 */
package com.miletec.monstergauge;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.adamrocker.android.rotation3d.Rotate3dAnimation;
import com.adamrocker.android.rotation3d.RotateY3dAnimation;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class ScrFragEVDriving extends ServCommonFragment {
    /**
     * Trip-panel modes kept in _costBase: TODAY selects the today_ totals and IGNITION the
     * since-ignition ones. Only these two values are ever assigned.
     */
    private static final int TODAY = 2;
    private static final int IGNITION = 1;
    /**
     * Opaque dark gray applied as a color filter to dim an icon; clearing the filter shows the
     * icon lit again.
     */
    private static final int COLOR_DARK = 0xff222222;
    /**
     * Starts in IGNITION mode and is not reset in onDestroyView, so a re-created view keeps the
     * mode chosen by the last flip.
     */
    private int _costBase = IGNITION;
    protected String TAG = getClass().getSimpleName();
    /**
     * Cost pattern with grouping separators and no decimal places, so 1234.6 prints as 1,235.
     */
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");

    Typeface _digitalFont;
    ImageView _imgview_connecting;
    View _topView;
    HorizontalGageBar _gb_fco;
    TextView _textview_instant_fco;
    TextView _textview_rpm;
    TextView _textview_speed;
    TextView _textview_vb;
    TextView _textview_coolant;
    TextView _textview_atoil;
    TextView _textview_gearpos;
    TextView _textview_total_fco;
    TextView _textview_dist;
    TextView _textview_time;
    LinearLayout _panel_fuelbar;
    LinearLayout _panel_fueltnk_title;
    TextView _textview_fueltank_title;
    TextView _textview_fueleffi;
    TextView _textview_cost;
    TextView _textview_fueltank;
    ImageView _imgview_fuelcut;
    ImageView _imgview_dpf;
    ImageView _imgview_lockup;
    ImageView _imgview_tread_warning;

    ScrServMainActivity _parent_activity;
    long _lastDpfTouchTimeMillis;
    LinearLayout _fuelbarContainer;
    ImageView _fuelbar;


    /**
     * Single blink task, kept across view re-creations and dropped in onDestroy.
     */
    BlinkRunnable _task_blink_connecting;

    // data
    double _vdata_fco100ms;
    int _vdata_rpm;
    long _vdata_speed;
    double _vdata_battery;
    double _vdata_coolant;
    int _vdata_atoil;
    double _vdata_fco;
    int _vdata_gearpos;
    long _vdata_ts;
    long _vdata_dist;
    /**
     * The -1 defaults from onReqUpdateData mark a tank reading as absent, and updateView tells
     * absent values from real ones by their sign.
     */
    int _vdata_fueltank_level;
    double _vdata_fueltank_current;
    boolean _vdata_fueltank_enable = true;
    double _vdata_today_fco;
    long _vdata_today_ts;
    long _vdata_today_dist;
    double _vdata_oilprice;
    int _vdata_fuelcut;
    int _vdata_lockup;
    int _vdata_dpf_regen;
    int _vdata_tread_warning;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Views were bound in onCreateView, so this draws any data stored earlier, for example
        // values that onReqUpdateData saved while no handler was set to post the redraw.
        updateView();
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState
    ) {
        View rootGroup;

        _parent_activity = (ScrServMainActivity) getActivity();

        _digitalFont = Typeface.createFromAsset(_parent_activity.getApplicationContext().getAssets(), "fonts/digital2.ttf");

        rootGroup = inflater.inflate(
                R.layout.fragscr_evdriving, container, false);

        _topView = rootGroup;
        _fuelbarContainer = _topView.findViewById(R.id.fuel_bar_container);
        _fuelbar = _topView.findViewById(R.id.fuel_bar);
        // Fires on each layout pass and is never removed, so _fuelGageMaxHeight follows the
        // container's current height. Until the first pass it stays 0, and updateView then sizes
        // the bar to 0.
        _fuelbarContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                _fuelGageMaxHeight = _fuelbarContainer.getHeight();
            }
        });


        _textview_instant_fco = _topView.findViewById(R.id.textview_instant_fco);
        _textview_rpm = _topView.findViewById(R.id.textview_rpm);
        _textview_speed = _topView.findViewById(R.id.textview_speed);
        _textview_vb = _topView.findViewById(R.id.textview_battery);
        _textview_coolant = _topView.findViewById(R.id.textview_coolant);
        _textview_atoil = _topView.findViewById(R.id.textview_atoil);
        _textview_gearpos = _topView.findViewById(R.id.textview_gear);
        _textview_total_fco = _topView.findViewById(R.id.textview_fco);
        _textview_dist = _topView.findViewById(R.id.textview_distant);
        _textview_time = _topView.findViewById(R.id.textview_time);
        // Same view id as _fuelbarContainer; this is the reference updateView hides when the tank
        // view is disabled.
        _panel_fuelbar = _topView.findViewById(R.id.fuel_bar_container);
        _panel_fueltnk_title = _topView.findViewById(R.id.linearylayout_fueltank_title);
        _textview_fueltank_title = _topView.findViewById(R.id.textview_fueltank_title);
        _textview_fueleffi = _topView.findViewById(R.id.textview_fueleffi);
        _textview_cost = _topView.findViewById(R.id.textview_cost);
        _textview_fueltank = _topView.findViewById(R.id.textview_fueltank);
        _gb_fco = _topView.findViewById(R.id.gb_fco);
        _imgview_fuelcut = _topView.findViewById(R.id.imageview_driving_fuelcut);
        // A freshly inflated icon carries no color filter from this code, so each flag starts true
        // to match. updateView dims an icon, and clears its flag, only when the data says the icon
        // is off.
        _icon_is_fuelcut = true;
        _imgview_dpf = _topView.findViewById(R.id.imageview_driving_dpf);
        _icon_dpf_on = true;
        _imgview_connecting = _topView.findViewById(R.id.imageview_driving_connecting);
        _icon_fan_on = true;
        _imgview_tread_warning = _topView.findViewById(R.id.imageview_driving_tread_warning);
        _icon_tread_warning = true;

        _imgview_lockup = rootGroup.findViewById(R.id.imageview_lockup);
        _icon_lockup = true;

        // The long-press target and the view that applyRotationX spins.
        final View topView = _topView.findViewById(R.id.container_rotate);

        _textview_base_fueleffi = _topView.findViewById(R.id.textview_title_fueleffi);
        // Picks the title for the mode kept in _costBase, which may already be TODAY after an
        // earlier flip.
        if(_costBase == TODAY) {
            _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi_today));
        } else {
            _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi));
        }

        topView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // In IGNITION mode the panel turns 0 to 90 and then 270 to 360. Otherwise it turns
                // 360 to 270 and then 450 to 360, so each flip runs the opposite way from the
                // last. Returning true consumes the long press.
                if(_costBase == IGNITION) {
                    applyRotationX(0, 90, 180, 140);
                } else {
                    applyRotationX(360, 270, 180, 140);
                }
                return true;
            }
        });

        // One runnable is reused across view recreations. It is only nulled in onDestroy. A new
        // view starts from the layout's icon, so the last state is forgotten, and the handler
        // that onDestroyView cleared is made again.
        if(_task_blink_connecting == null) {
            _task_blink_connecting = new BlinkRunnable();
        }
        // Resetting this to 0 makes the first tick load the icon image whenever the link is in
        // state 1 or 2, because the previous state then differs.
        _task_blink_connecting.comm_state = 0;
        // A no-argument Handler binds to the calling thread's Looper, here the main thread, so
        // posted view updates run on the thread that may touch views.
        if(_ownerHandler == null) _ownerHandler = new Handler();

        // Posted rather than run directly, so the first tick runs on a later pass of the message
        // loop and not inside onCreateView.
        _ownerHandler.post(_task_blink_connecting);

        return rootGroup;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Removing the pending tick before the fields are nulled stops the blink task from running
        // against released views.
        if(_ownerHandler != null) {
            _ownerHandler.removeCallbacks(_task_blink_connecting);
        }
        // Nulling these lets the first check in updateView return early for data that arrives
        // after the view is gone.
        _textview_instant_fco = null;
        _textview_rpm = null;
        _textview_speed = null;
        _textview_vb = null;
        _textview_coolant = null;
        _textview_atoil = null;
        _textview_gearpos = null;
        _textview_total_fco = null;
        _textview_dist = null;
        _textview_time = null;
        _panel_fuelbar = null;
        _panel_fueltnk_title = null;
        _textview_fueltank_title = null;
        _textview_fueleffi = null;
        _textview_cost = null;
        _gb_fco = null;
        _imgview_fuelcut = null;
        _imgview_dpf = null;
        _imgview_connecting = null;
        _imgview_lockup = null;
        _imgview_tread_warning = null;
        _textview_base_fueleffi = null;
        _topView = null;
        // With the handler null, onReqUpdateData stops posting redraws, and a blink tick that is
        // already running does not repost itself.
        _ownerHandler = null;
        _parent_activity = null;
    }

    TextView _textview_base_fueleffi;

    /**
     * Flips the container_rotate view in two 300 ms halves. The first half turns from start to mid
     * with acceleration. Between the halves the mode switches, and the second half turns from
     * mid+180 to end+180 with deceleration. The centre comes from the view's size at call time,
     * and zimension is passed through as the depth.
     */
    private void applyRotationX(float start, float mid, float end, float zimension) {
        final float centerX;
        final float centerY;
        final float depthZ;

        View topView = _topView.findViewById(R.id.container_rotate);
        centerX = topView.getWidth() / 2.0f;
        centerY = topView.getHeight() / 2.0f;

        depthZ = zimension;
        Rotate3dAnimation rot = new Rotate3dAnimation(start, mid, centerX, centerY, depthZ, true);
        rot.setDuration(300);
        rot.setInterpolator(new AccelerateInterpolator());
        rot.setAnimationListener(new Animation.AnimationListener() {
            // Field initializers run when the listener is built, so this second half is created up
            // front with the same centre and depth as the first. For example, mid 90 and end 180
            // become 270 and 360.
            Rotate3dAnimation rot = new Rotate3dAnimation(mid  + 180, end  + 180, centerX, centerY, depthZ, false);
            View topView = _topView.findViewById(R.id.container_rotate);

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The mode and the title change between the two halves, so the new figures are in
                // place while the second half plays.
                if(_costBase == IGNITION) {
                    _costBase = TODAY;
                    _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi_today));
                } else {
                    _costBase = IGNITION;
                    _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi));
                }

                // A zero delay still defers the refresh to a later message, after this callback
                // returns. A failure in the refresh is printed and does not stop the second half
                // from starting.
                _ownerHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _updateViewAboutCost(_costBase);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, 0);

                rot.setDuration(300);
                rot.setInterpolator(new DecelerateInterpolator(1.0f));

                topView.startAnimation(rot);


            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        topView.startAnimation(rot);
    }

    /**
     * Same two-half flip as applyRotationX, using RotateY3dAnimation. Here the second half's
     * duration and interpolator are set when the first half starts, and the cost refresh is posted
     * without a delay.
     */
    private void applyRotationY(float start, float mid, float end, float zimension) {
        final float centerX;
        final float centerY;
        final float depthZ;

        View topView = _topView.findViewById(R.id.container_rotate);
        centerX = topView.getWidth() / 2.0f;
        centerY = topView.getHeight() / 2.0f;

        depthZ = zimension;
        RotateY3dAnimation rot = new RotateY3dAnimation(start, mid, centerX, centerY, depthZ, true);
        rot.setDuration(300);
        rot.setInterpolator(new AccelerateInterpolator());
        rot.setAnimationListener(new Animation.AnimationListener() {
            RotateY3dAnimation rot = new RotateY3dAnimation(mid  + 180, end  + 180, centerX, centerY, depthZ, false);
            View topView = _topView.findViewById(R.id.container_rotate);

            @Override
            public void onAnimationStart(Animation animation) {
                rot.setDuration(300);
                rot.setInterpolator(new DecelerateInterpolator(1.0f));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if(_costBase == IGNITION) {
                    _costBase = TODAY;
                    _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi_today));
                } else {
                    _costBase = IGNITION;
                    _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi));
                }

                _ownerHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            _updateViewAboutCost(_costBase);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                topView.startAnimation(rot);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        topView.startAnimation(rot);
    }

    @Override
    public void onReqUpdateData(JSONObject objVdata) {
        // Missing keys fall back to defaults: 0 for most readings, -1 for the tank and gear values
        // to mark them absent, and true for the tank panel switch. optInt without a default also
        // yields 0.
        _vdata_fco100ms = objVdata.optDouble("fco100ms", 0);
        _vdata_rpm = objVdata.optInt("rpm", 0);
        _vdata_speed = objVdata.optLong("speed", 0);
        _vdata_battery = objVdata.optDouble("vb", 0);
        _vdata_coolant = objVdata.optDouble("coolant", 0);
        _vdata_atoil = objVdata.optInt("temp_at", 0);
        _vdata_fco = objVdata.optDouble("fco", 0);
        _vdata_ts = objVdata.optLong("ts", 0);
        _vdata_dist = objVdata.optLong("dist", 0);
        _vdata_fueltank_enable = objVdata.optBoolean("ftnk_view_enable", true);
        _vdata_fueltank_current = objVdata.optDouble("ftnk_cur", -1);
        _vdata_fueltank_level = objVdata.optInt("ftnk_lv", -1);
        _vdata_today_fco = objVdata.optDouble("today_fco", 0);
        _vdata_today_ts = objVdata.optLong("today_ts", 0);
        _vdata_today_dist = objVdata.optLong("today_dist", 0);
        _vdata_oilprice = objVdata.optDouble("oilprice", 0);
        _vdata_gearpos = objVdata.optInt("gear_pos", -1);
        _vdata_fuelcut = objVdata.optInt("fuelcut");
        _vdata_lockup = objVdata.optInt("lockup");
        _vdata_dpf_regen = objVdata.optInt("dpf_regen");
        _vdata_tread_warning = objVdata.optInt("tread_warning");

        // Fields are stored even when there is no handler, so a later updateView, such as the one
        // in onViewCreated, can still draw them.
        if(_ownerHandler == null) {
            return;
        }

        // View work is posted so it runs on the handler's thread. An exception in updateView is
        // printed rather than thrown out of the message loop.
        _ownerHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    updateView();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onReqSetupFragmentWithData(JSONObject params) {
        // Setup data takes the same path as a live update.
        onReqUpdateData(params);
    }

    /**
     * Fills the trip panel from the since-ignition fields when costBase is IGNITION, and from the
     * today fields otherwise, using the same scaling in both cases. It expects the views to be
     * bound. The callers here reach it from updateView after its null check, or from a task posted
     * after a flip.
     */
    public void _updateViewAboutCost(int costBase) {

        if (costBase == IGNITION) {
            // Hours and minutes come from the time count: 3725 gives 3725/60/60 = 1 and
            // (3725/60)%60 = 62%60 = 2, shown as 01 and 02 with the unit strings.
            _textview_time.setText(String.format("%02d%s %02d%s",
                    _vdata_ts / 60 / 60, getString(R.string.time),
                    (_vdata_ts / 60) % 60, getString(R.string.minute)));

            // Distance is divided by 1000 for km, so 12345 shows as 12.3.
            _textview_dist.setText(String.format("%.1f %s",
                    (double) _vdata_dist / 1000f,
                    getString(R.string.unit_km)));

            // Energy is divided by 1e9 for kWh, so 2,500,000,000 becomes 2.50.
            double ftr = _vdata_fco / 1000000000f;
            _textview_total_fco.setText(String.format("%.2f %s",
                    ftr,
                    getString(R.string.unit_kwh)));

            // Efficiency is km per kWh, so 12.345 km over 2.5 kWh prints 4.9. Zero energy prints 0
            // instead of the Infinity or NaN that a double division would give.
            _textview_fueleffi.setText(String.format("%.1f %s",
                    ftr != 0 ? ((double) _vdata_dist / 1000f) / ftr : 0,
                    getString(R.string.unit_km_per_kWh)));

            // Cost is price times kWh formatted by _decimalFormat, so a price of 30 and 2.5 kWh
            // gives 75.
            _textview_cost.setText(String.format("%s %s",
                    _decimalFormat.format(_vdata_oilprice * ftr).toString(),
                    getString(R.string.scrdriving_fuel_cost_unit)));

        } else {
            // Same scaling as the IGNITION branch, applied to the today totals; the price field is
            // shared by both modes.
            _textview_time.setText(String.format("%02d%s %02d%s",
                    _vdata_today_ts / 60 / 60, getString(R.string.time),
                    (_vdata_today_ts / 60) % 60, getString(R.string.minute)));

            _textview_dist.setText(String.format("%.1f %s",
                    (double) _vdata_today_dist / 1000f,
                    getString(R.string.unit_km)));

            double ftr = _vdata_today_fco / 1000000000f;
            _textview_total_fco.setText(String.format("%.2f %s",
                    ftr,
                    getString(R.string.unit_kwh)));

            _textview_fueleffi.setText(String.format("%.1f %s",
                    ftr != 0 ? ((double) _vdata_today_dist / 1000f) / ftr : 0,
                    getString(R.string.unit_km_per_kWh)));

            _textview_cost.setText(String.format("%s %s",
                    _decimalFormat.format(_vdata_oilprice * ftr).toString(),
                    getString(R.string.scrdriving_fuel_cost_unit)));
        }

    }

    private boolean _icon_is_fuelcut = false;
    private boolean _icon_dpf_on = false;
    private boolean _icon_fan_on = false;
    private boolean _icon_lockup = false;
    private boolean _icon_tread_warning = false;

    /**
     * Height of the fuel bar container at a full tank, set by the layout listener in onCreateView.
     */
    int _fuelGageMaxHeight;

    public void updateView() {

        // views not created yet or already destroyed
        if(_textview_instant_fco == null) {
            return;
        }
        // Bar height uses integer maths: a 400 px container at level 37 gives 400*37/100 = 148. A
        // level of 0, or the absent value -1, leaves the bar at its last height.
        if (_vdata_fueltank_level > 0) {
            ViewGroup.LayoutParams fuelbarParams = _fuelbar.getLayoutParams();
            fuelbarParams.height = _fuelGageMaxHeight * _vdata_fueltank_level / 100;
            _fuelbar.setLayoutParams(fuelbarParams);
        }

        // Hides the tank panel once; the VISIBLE check keeps later updates from repeating it, and
        // nothing here shows the panel again.
        if (_vdata_fueltank_enable == false) {
            if (_panel_fuelbar.getVisibility() == View.VISIBLE) {
                _panel_fuelbar.setVisibility(View.GONE);
                _panel_fueltnk_title.setVisibility(View.INVISIBLE);
            }
        }

        _textview_instant_fco.setText(String.format("%.1f %s", _vdata_fco100ms, getString(R.string.unit_kw)));
        _textview_rpm.setText(String.format("%d", _vdata_rpm));
        // Integer division, so a speed of 52400 shows as 52.
        _textview_speed.setText(String.format("%d", _vdata_speed / 1000));
        _textview_vb.setText(String.format("%2.1f %s", _vdata_battery, getString(R.string.unit_voltage)));
        // The cast truncates, so 88.9 shows as 88.
        _textview_coolant.setText(String.format("%3d %s", (int) _vdata_coolant, getString(R.string.unit_celcius)));
        _textview_atoil.setText(String.format("%3d %s", _vdata_atoil, getString(R.string.unit_celcius)));
        // Gear codes map as follows: a negative (absent) value shows 0, 15 shows R, 14 N, 13 D and
        // 12 P. Any other value shows its low four bits, so 3 shows 3 and 17 shows 1.
        _textview_gearpos.setText(_vdata_gearpos < 0 ? "0"
                : _vdata_gearpos == 15 ? "R"
                : _vdata_gearpos == 14 ? "N"
                : _vdata_gearpos == 13 ? "D"
                : _vdata_gearpos == 12 ? "P"
                : String.format("%d", _vdata_gearpos & 0x0F
                ));


        // When both tank readings are absent, the label turns gray and the empty text is shown.
        // Otherwise litres take precedence over the level percent, so level 40 with current 32.5
        // shows 32.5 followed by the ℓ sign.
        if (_vdata_fueltank_current < 0 && _vdata_fueltank_level < 0) {
            _textview_fueltank_title.setTextColor(Color.DKGRAY);
            _textview_fueltank.setTextColor(Color.DKGRAY);
            _textview_fueltank.setText(getString(R.string.scrdriving_fueltank_empty));
        } else {
            _textview_fueltank_title.setTextColor(Color.WHITE);
            _textview_fueltank.setTextColor(Color.WHITE);
            if (_vdata_fueltank_current < 0) {
                _textview_fueltank.setText(String.format("%d%%", _vdata_fueltank_level));
            } else {
                _textview_fueltank.setText(String.format("%.1f\u2113", _vdata_fueltank_current));
            }
        }

        _updateViewAboutCost(_costBase);

        // Bar segments: readings above 1 are truncated (3.7 gives 3), readings above 0.5 up to 1
        // give 1, and 0.5 or less gives 0.
        _gb_fco.setBarLengthCnt(_vdata_fco100ms > 1 ? (int) _vdata_fco100ms :
                _vdata_fco100ms > 0.5 ? 1 : 0);

        // Each flag mirrors whether its icon is lit, so the filter is only touched when the state
        // changes.
        if (_vdata_fuelcut == 1) {
            if (_icon_is_fuelcut == false) {
                _imgview_fuelcut.clearColorFilter();
                _icon_is_fuelcut = true;
            }
        } else {
            if (_icon_is_fuelcut == true) {
                _imgview_fuelcut.setColorFilter(COLOR_DARK);
                _icon_is_fuelcut = false;
            }
        }

        if (_vdata_lockup == 1) {
            if (_icon_lockup == false) {
                _imgview_lockup.clearColorFilter();
                _icon_lockup = true;
            }
        } else {
            if (_icon_lockup == true) {
                _imgview_lockup.setColorFilter(COLOR_DARK);
                _icon_lockup = false;
            }
        }

        // Only dims the icon here; lighting the DPF and tread icons is left to the blink task,
        // which toggles them every tick while their condition holds.
        if (_vdata_dpf_regen == 0 && _icon_dpf_on) {
            _imgview_dpf.setColorFilter(COLOR_DARK);
            _icon_dpf_on = false;
        }

        if (_vdata_tread_warning <= 0 && _icon_tread_warning) {
            _imgview_tread_warning.setColorFilter(COLOR_DARK);
            _icon_tread_warning = false;
        }

    }

    /**
     * True while the connecting icon is in its visible phase during state 1.
     */
    boolean _blink_connecting = false;

    /**
     * Polls the parent activity every 500 ms. Link state 0 hides the connecting icon, 1 blinks the
     * white icon, and 2 shows the blue icon steadily. It also blinks the DPF and tread warning
     * icons while the link state is above 1 and the data reports them.
     */
    public class BlinkRunnable implements Runnable {
        int comm_prestate = 0;
        int comm_state = 0;

        @Override
        public void run() {
            if(_ownerHandler == null) {
                return;
            }

            // Drops any other pending copy of the task, so a second post cannot start a parallel
            // 500 ms chain.
            _ownerHandler.removeCallbacks(_task_blink_connecting);
            try {

                if (_imgview_connecting != null) {
                    comm_prestate = comm_state;
                    // The image resource is reloaded only when the state differs from the previous
                    // tick.
                    comm_state = (_parent_activity).getCommState();
                    switch ((_parent_activity).getCommState()) {
                        case 0:
                            if(comm_prestate != comm_state) {
                                _imgview_connecting.setImageResource(R.drawable.ic_bluetooth_white);
                            }
                            if (_imgview_connecting.getVisibility() == View.VISIBLE) {
                                _imgview_connecting.setVisibility(View.INVISIBLE);
                                _blink_connecting = false;
                            }
                            break;
                        case 1:
                            if(comm_prestate != comm_state) {
                                _imgview_connecting.setImageResource(R.drawable.ic_bluetooth_white);
                            }
                            // Toggling on each 500 ms tick gives a one-second blink cycle.
                            if (_blink_connecting == true) {
                                _imgview_connecting.setVisibility(View.INVISIBLE);
                                _blink_connecting = false;
                            } else {
                                _imgview_connecting.setVisibility(View.VISIBLE);
                                _blink_connecting = true;
                            }
                            break;
                        case 2:
                            if(comm_prestate != comm_state) {
                                _imgview_connecting.setImageResource(R.drawable.ic_bluetooth_blue);
                            }
                            if (_imgview_connecting.getVisibility() == View.INVISIBLE) {
                                _imgview_connecting.setVisibility(View.VISIBLE);
                                _blink_connecting = false;
                            }
                            break;
                    }

                }

                // blink the DPF icon while regeneration is reported
                try {
                    // Toggles the DPF icon each tick while the link is above state 1 and
                    // regeneration is 1, and dims it otherwise. Its own try block keeps a failure
                    // here from skipping the tread icon or the repost.
                    if (_parent_activity != null && (_parent_activity).getCommState() > 1
                            && _vdata_dpf_regen == 1) {
                        if (_icon_dpf_on == false) {
                            _imgview_dpf.clearColorFilter();
                            _icon_dpf_on = true;
                        } else {
                            _imgview_dpf.setColorFilter(COLOR_DARK);
                            _icon_dpf_on = false;
                        }
                    } else if(_icon_dpf_on) {
                        _imgview_dpf.setColorFilter(COLOR_DARK);
                        _icon_dpf_on = false;
                    }
                } catch (Exception e) {
                }

                // blink the tread warning icon while a warning is reported
                try {
                    // Same toggle for the tread warning icon, driven by any positive warning
                    // value.
                    if (_parent_activity != null && (_parent_activity).getCommState() > 1
                            && _vdata_tread_warning > 0) {
                        if (_icon_tread_warning == false) {
                            _imgview_tread_warning.clearColorFilter();
                            _icon_tread_warning = true;
                        } else {
                            _imgview_tread_warning.setColorFilter(COLOR_DARK);
                            _icon_tread_warning = false;
                        }
                    } else if(_icon_tread_warning) {
                        _imgview_tread_warning.setColorFilter(COLOR_DARK);
                        _icon_tread_warning = false;
                    }
                } catch (Exception e) {
                }

                // Reposts only while a handler exists. An exception before this point leaves the
                // chain stopped until onCreateView posts the task again.
                if(_ownerHandler != null) {
                    _ownerHandler.postDelayed(this, 500);
                }
            } catch (Exception e) {
            }
        }
    };

    @Override
    public void onDestroy() {
        // Dropped so that a later onCreateView would build a fresh task; the pending callback was
        // already removed in onDestroyView.
        _task_blink_connecting = null;
        super.onDestroy();
    }

}
