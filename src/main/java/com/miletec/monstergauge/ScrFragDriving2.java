/*
 * Shows a live driving dashboard fed by JSON snapshots. onReqUpdateData copies each field into
 * cached _vdata_ values and posts updateView to _ownerHandler, which formats them into the views
 * found in onCreateView. Trip totals (time, distance, fuel, efficiency, cost) come from either the
 * ignition counters or the today counters, chosen by _costBase. A long press on the rotating
 * container flips it in 3D and toggles _costBase at the halfway point. A BlinkRunnable polls the
 * activity's communication state every 500 ms to drive the connection icon and to blink the DPF
 * and tread-warning icons.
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

/**
 * Fragment state outlives its views: the cached _vdata_ fields and _costBase persist across view
 * recreation, while view references exist only between onCreateView and onDestroyView.
 */
public class ScrFragDriving2 extends ServCommonFragment {
    /**
     * Cost-base selectors: IGNITION shows the ts, dist and fco counters, and TODAY shows the
     * today_ counters.
     */
    private static final int IGNITION = 1;
    private static final int TODAY = 2;

    /**
     * Starts at IGNITION; because it is a fragment field, a recreated view keeps the last choice.
     */
    private int _costBase = 1;
    protected String TAG = getClass().getSimpleName();


    Typeface _digitalFont;

    TextView _textview_instant_fco;
    TextView _textview_rpm;
    TextView _textview_speed;
    TextView _textview_vb;
    TextView _textview_coolant;
    TextView _textview_atoil;
    View _layout_atoil;
    TextView _textview_gearpos;
    View _layout_gearpos;
    View _layout_custom1;
    TextView _textview_custom1_name;
    TextView _textview_custom1_value;

    TextView _textview_dist;
    TextView _textview_time;
    TextView _textview_total_fco;
    TextView _textview_fueltank;
    TextView _textview_fueltank_title;
    TextView _textview_fueleffi;
    TextView _textview_cost;
    HorizontalGageBar _gb_fco;
    ImageView _imgview_fuelcut;
    ImageView _imgview_dpf;
    ImageView _imgview_connecting;
    ImageView _imgview_lockup;
    ImageView _imgview_tread_warning;

    LinearLayout _panel_fuelbar;
    LinearLayout _panel_fueltnk_title;
    LinearLayout _fuelbarContainer;
    ImageView    _fuelbar;
    /**
     * Full-scale bar length in pixels, measured by the layout listener; it stays 0 until the first
     * layout pass, so a bar sized before then has zero length.
     */
    int          _fuelGageMaxHeight;

    /**
     * Posted once per created view; it re-posts itself every 500 ms while _ownerHandler is set.
     */
    BlinkRunnable   _task_blink_connecting;

    TextView _textview_base_fueleffi;
    View _topView;

    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");

    double _vdata_fco100ms;
    int _vdata_rpm;
    long _vdata_speed;
    double _vdata_battery;
    double _vdata_coolant;
    /**
     * Starts at UNSUPPORT_TEMP so the temp_at row stays hidden until data provides a value.
     */
    int _vdata_temp_at = -99;
    /**
     * temp_at value meaning no reading, which hides its row; UNSUPPORT_LEVEL plays the same role
     * for gear position and eoil_life.
     */
    private static final int UNSUPPORT_TEMP = -99;
    private static final int UNSUPPORT_LEVEL = -1;

    /**
     * Trip counters: fco is divided by 1e9 to give liters, dist by 1000 to give km, and ts is in
     * seconds, as the formatting in _updateViewAboutCost shows.
     */
    double _vdata_fco;
    long _vdata_ts;
    long _vdata_dist;
    boolean _vdata_fueltank_enable = true;
    /**
     * Negative values (default -1) mean unknown; updateView picks liters, percent or an empty-tank
     * message from their signs.
     */
    double _vdata_fueltank_current;
    int    _vdata_fueltank_level;
    double _vdata_today_fco;
    long   _vdata_today_ts;
    long   _vdata_today_dist;

    double  _vdata_oilprice;

    /**
     * -1 equals UNSUPPORT_LEVEL, so the gear and eoil_life rows start hidden.
     */
    int _vdata_gearpos = -1;
    int _vdata_eoil_life = -1;

    /**
     * Icon signals: fuelcut and lockup light on 1, dpf_regen blinks on 1, and tread_warning blinks
     * on any positive value.
     */
    int _vdata_fuelcut;
    int _vdata_lockup;
    int _vdata_dpf_regen;
    int _vdata_tread_warning;

    /**
     * Opaque dark grey, applied as a color filter to show an icon as off.
     */
    private final static int COLOR_DARK = 0xff222222;



    /**
     * Each flag records whether its icon is currently lit (no color filter), so the filter is
     * changed only on a transition or to blink.
     */
    private boolean _icon_is_fuelcut = false;
    private boolean _icon_dpf_on = false;
    private boolean _icon_fan_on = false;
    private boolean _icon_lockup = false;
    private boolean _icon_tread_warning = false;

    /**
     * Which half of the connection blink is showing while the comm state is 1.
     */
    boolean _blink_connecting       = false;

    ScrServMainActivity _parent_activity;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the new views from cached data at once instead of waiting for the next
        // onReqUpdateData.
        updateView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast requires the host to be ScrServMainActivity; BlinkRunnable reads getCommState
        // from it.
        _parent_activity = (ScrServMainActivity)getActivity();
        _digitalFont = Typeface.createFromAsset(_parent_activity.getApplicationContext().getAssets(), "fonts/digital2.ttf");

        View view = inflater.inflate(R.layout.fragscr_driving2, container, false);
        _topView = view;

        _fuelbarContainer   = view.findViewById(R.id.fuel_bar_container);
        _fuelbar            = view.findViewById(R.id.fuel_bar);


        // The container size is known only after layout, so it is read here and refreshed on every
        // global layout pass.
        _fuelbarContainer.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        String tag = (String)_fuelbarContainer.getTag();

                        try {
                            // A container that spans its parent's width is a horizontal bar, so
                            // its width is the full-scale length; otherwise its height is used. If
                            // reading the params throws, for example when they are null, the
                            // height is used.
                            if (_fuelbarContainer.getLayoutParams().width == LinearLayout.LayoutParams.MATCH_PARENT) {
                                _fuelGageMaxHeight = (_fuelbarContainer.getWidth());
                            } else {
                                _fuelGageMaxHeight = (_fuelbarContainer.getHeight());
                            }
                        } catch (Exception e) {
                            _fuelGageMaxHeight = (_fuelbarContainer.getHeight());
                        }

                    }
                });


        _textview_instant_fco = view.findViewById(R.id.textview_instant_fco);
        _textview_rpm = view.findViewById(R.id.textview_rpm);
        _textview_speed = view.findViewById(R.id.textview_speed);
        _textview_vb = view.findViewById(R.id.textview_battery);
        _textview_coolant = view.findViewById(R.id.textview_coolant);
        _textview_atoil = view.findViewById(R.id.textview_atoil);
        _layout_atoil = view.findViewById(R.id.layout_atoil);

        _textview_gearpos = view.findViewById(R.id.textview_gear);
        _layout_gearpos = view.findViewById(R.id.layout_gearpos);

        _layout_custom1 = view.findViewById(R.id.layout_driving_custom1);
        _textview_custom1_name = view.findViewById(R.id.textview_custom1_name);
        _textview_custom1_value = view.findViewById(R.id.textview_custom1_value);

        _textview_total_fco = view.findViewById(R.id.textview_fco);
        _textview_dist = view.findViewById(R.id.textview_distant);
        _textview_time = view.findViewById(R.id.textview_time);

        _panel_fuelbar = view.findViewById(R.id.fuel_bar_container);
        _panel_fueltnk_title = view.findViewById(R.id.linearylayout_fueltank_title);
        _textview_fueltank_title = view.findViewById(R.id.textview_fueltank_title);

        _textview_fueleffi = view.findViewById(R.id.textview_fueleffi);
        _textview_cost = view.findViewById(R.id.textview_cost);
        _textview_fueltank = view.findViewById(R.id.textview_fueltank);
        _gb_fco = view.findViewById(R.id.gb_fco);
        _imgview_fuelcut = view.findViewById(R.id.imageview_driving_fuelcut);
        // Each icon flag starts true because code has set no color filter on a freshly inflated
        // icon, so the first update with its signal off dims it.
        _icon_is_fuelcut = true;
        _imgview_dpf = view.findViewById(R.id.imageview_driving_dpf);
        _icon_dpf_on = true;
        _imgview_connecting = view.findViewById(R.id.imageview_driving_connecting);
        _icon_fan_on = true;
        _imgview_tread_warning = view.findViewById(R.id.imageview_driving_tread_warning);
        _icon_tread_warning = true;
        _imgview_lockup = view.findViewById(R.id.imageview_lockup);
        _icon_lockup = true;


        View containerView = view.findViewById(R.id.container_rotate);
        _textview_base_fueleffi = view.findViewById(R.id.textview_title_fueleffi);
        // _costBase survives view recreation, so the title is matched to it before any flip.
        if(_costBase == TODAY) {
            _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi_today));
        }else {
            _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi));
        }
        // From IGNITION a long press flips 0→90 and then 270→360; otherwise it flips 360→270 and
        // then 450→360. The cost base switches at the edge-on midpoint. Returning true consumes
        // the press.
        containerView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if(_costBase == IGNITION) {
                    applyRotationX(0, 90, 180, 140);;
                }else {
                    applyRotationX(360, 270, 180, 140);;
                }
                return true;
            }
        });
        // The runnable is reused across view recreations. Only onDestroy drops it. A new view
        // starts from the layout's icon, so the last state is forgotten, and the handler that
        // onDestroyView cleared is made again.
        if(_task_blink_connecting == null)  _task_blink_connecting = new BlinkRunnable();
        // Resetting comm_state means the first tick sees a change whenever the activity reports a
        // nonzero state, so the icon image is set afresh for the new view.
        _task_blink_connecting.comm_state = 0;
        if(_ownerHandler == null) _ownerHandler = new Handler();
        // Starts the blink loop; run removes pending copies first, so an extra post does not
        // double its rate.
        _ownerHandler.post(_task_blink_connecting);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the blink loop before the views go away.
        if (_ownerHandler != null) {
            _ownerHandler.removeCallbacks(_task_blink_connecting);
        }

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

        // With the handler null, onReqUpdateData skips posting and BlinkRunnable returns, until
        // onCreateView makes a new handler.
        _ownerHandler = null;
        _parent_activity = null;
    }

    /**
     * Plays the first half of a flip about the X axis, from start to mid over 300 ms with
     * acceleration. The listener then toggles _costBase and plays mid+180 to end+180 with
     * deceleration. Adding 180 makes the second half start from the other edge-on angle, e.g. 90
     * becomes 270.
     */
    private void applyRotationX(float start, float mid, float end, float depth) {
        View container = _topView.findViewById(R.id.container_rotate);
        // The pivot is the container's center in its own coordinates; before layout both values
        // are 0.
        final float centerX = container.getWidth() / 2.0f;
        final float centerY = container.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotation =
                new Rotate3dAnimation(start, mid, centerX, centerY, depth, true);
        rotation.setDuration(300);
        rotation.setInterpolator(new AccelerateInterpolator());

        rotation.setAnimationListener(new Animation.AnimationListener() {
            // Built together with the listener, so it captures the same centerX, centerY and depth
            // as the first half.
            Rotate3dAnimation rot = new Rotate3dAnimation(mid + 180, end + 180, centerX, centerY, depth, false);
            View containerView = _topView.findViewById(R.id.container_rotate);

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Toggle the cost base and finish the rotation with the second half
                if(_costBase == IGNITION) {
                    _costBase = TODAY;
                    _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi_today));
                }else {
                    _costBase = IGNITION;
                    _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi));
                }

                // Refreshes the trip texts through the handler after the title change, using the
                // newly chosen base.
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
                rot.setInterpolator(new DecelerateInterpolator(1f));
                containerView.startAnimation(rot);;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        container.startAnimation(rotation);
    }


    /**
     * Same two-part flip as applyRotationX but about the Y axis; here the second half's duration
     * and interpolator are set when the first half starts.
     */
    private void applyRotationY(float start, float mid, float end, float depth) {

        View container = _topView.findViewById(R.id.container_rotate);
        final float centerX = container.getWidth() / 2.0f;
        final float centerY = container.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final RotateY3dAnimation rotation =
                new RotateY3dAnimation(start, mid, centerX, centerY, depth, true);
        rotation.setDuration(300);
        rotation.setInterpolator(new AccelerateInterpolator());

        rotation.setAnimationListener(new Animation.AnimationListener() {
            RotateY3dAnimation rot = new RotateY3dAnimation(mid + 180, end + 180, centerX, centerY, depth, false);
            View containerView = _topView.findViewById(R.id.container_rotate);

            @Override
            public void onAnimationStart(Animation animation) {

                rot.setDuration(300);
                rot.setInterpolator(new DecelerateInterpolator(1f));
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Toggle the cost base and finish the rotation with the second half
                if(_costBase == IGNITION) {
                    _costBase = TODAY;
                    _textview_base_fueleffi.setText(getString(R.string.scrdriving_title_fueleffi_today));
                }else {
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

                containerView.startAnimation(rot);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        container.startAnimation(rotation);
    }


    @Override
    public void onReqUpdateData(JSONObject data) {
        // Missing keys fall back to the second argument, so an empty object resets readings to 0
        // and the fuel, gear, temp_at and eoil_life fields to their unknown sentinels.
        _vdata_fco100ms = data.optDouble("fco100ms", 0);
        _vdata_rpm = data.optInt("rpm", 0);
        _vdata_speed = data.optLong("speed", 0);
        _vdata_battery = data.optDouble("vb", 0);
        _vdata_coolant = data.optDouble("coolant", 0);
        _vdata_temp_at = data.optInt("temp_at", UNSUPPORT_TEMP);

        _vdata_fco = data.optDouble("fco", 0);
        _vdata_ts = data.optLong("ts", 0);
        _vdata_dist = data.optLong("dist", 0);

        _vdata_fueltank_enable = data.optBoolean("ftnk_view_enable", true);
        _vdata_fueltank_current = data.optDouble("ftnk_cur", -1);
        _vdata_fueltank_level = data.optInt("ftnk_lv", -1);

        _vdata_today_fco = data.optDouble("today_fco", 0);
        _vdata_today_ts = data.optLong("today_ts", 0);
        _vdata_today_dist = data.optLong("today_dist", 0);

        _vdata_oilprice = data.optDouble("oilprice", 0);

        _vdata_gearpos = data.optInt("gear_pos", -1);
        _vdata_eoil_life = data.optInt("eoil_life", -1);

        // One-argument optInt returns 0 for a missing or non-numeric key, which reads as signal
        // off.
        _vdata_fuelcut = data.optInt("fuelcut");
        _vdata_lockup = data.optInt("lockup");
        _vdata_dpf_regen = data.optInt("dpf_regen");
        _vdata_tread_warning = data.optInt("tread_warning");

        // Views are updated only through the handler; with no view (handler null) the data stays
        // cached until onViewCreated draws it.
        if (_ownerHandler != null) {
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
    }

    @Override
    public void onReqSetupFragmentWithData(JSONObject data) {
        // Initial setup uses the same caching and redraw path as an update.
        onReqUpdateData(data);
    }

    /**
     * Writes time, distance, fuel used, efficiency and cost from the chosen counters. For example,
     * ts 5430 gives 01 hours (5430/60/60) and 30 minutes ((5430/60)%60). dist 150000 gives 150.0,
     * and fco 12500000000 gives 12.50. Efficiency is then 150.0/12.5 = 12.0, and with oilprice
     * 1650 the cost is 20,625.
     */
    public void _updateViewAboutCost(int costBase){
        if(costBase == IGNITION) {
            _textview_time.setText(String.format("%02d%s %02d%s",
                    _vdata_ts / 60 / 60 , /*hour*/ getString(R.string.time),
                    (_vdata_ts / 60) % 60 , /*min*/ getString(R.string.minute)));
            _textview_dist.setText(String.format("%.1f %s", (double) _vdata_dist / 1000 , /*km*/ getString(R.string.unit_km)));
            _textview_total_fco.setText(String.format("%.2f %s", (double) _vdata_fco / 1000000000, /*ℓ*/ getString(R.string.unit_liter)));
            // Zero fuel shows efficiency 0 instead of dividing by zero.
            _textview_fueleffi.setText(String.format("%.1f %s", (double)
                    ((_vdata_fco != 0) ? ((double) _vdata_dist / 1000) / ((double) _vdata_fco / 1000000000) : 0)
                    , /*km/ℓ*/ getString(R.string.unit_km_per_liter)));
            // The #,##0 pattern rounds the cost to a whole number with grouping separators, e.g.
            // 20625.4 becomes 20,625.
            _textview_cost.setText(String.format("%s %s", _decimalFormat.format(_vdata_oilprice * ((double) _vdata_fco / 1000000000)).toString(), getString(R.string.scrdriving_fuel_cost_unit)));
        }else {
            _textview_time.setText(String.format("%02d%s %02d%s",
                    _vdata_today_ts / 60 / 60 , /*hour*/ getString(R.string.time),
                    (_vdata_today_ts / 60) % 60 , /*min*/ getString(R.string.minute)));
            _textview_dist.setText(String.format("%.1f %s", (double) _vdata_today_dist / 1000 , /*km*/ getString(R.string.unit_km)));
            _textview_total_fco.setText(String.format("%.2f %s", (double) _vdata_today_fco / 1000000000, /*ℓ*/ getString(R.string.unit_liter)));
            _textview_fueleffi.setText(String.format("%.1f %s", (double)
                    ((_vdata_today_fco != 0) ? ((double) _vdata_today_dist / 1000) / ((double) _vdata_today_fco / 1000000000) : 0)
                    , /*km/ℓ*/ getString(R.string.unit_km_per_liter)));
            _textview_cost.setText(String.format("%s %s", _decimalFormat.format(_vdata_oilprice * ((double) _vdata_today_fco / 1000000000)).toString(), getString(R.string.scrdriving_fuel_cost_unit)));
        }
    }

    public void updateView() {
        // A null view field means no view exists (before onCreateView or after onDestroyView), so
        // nothing is drawn.
        if(_textview_instant_fco == null) return;

        //정량적으로 가로 및 세로의 길이로 표시...
        if(_vdata_fueltank_level >= 0) {
            ViewGroup.LayoutParams barLayoutParams = _fuelbar.getLayoutParams();
            if (barLayoutParams.height == ViewGroup.LayoutParams.MATCH_PARENT) {
                barLayoutParams.width = _fuelGageMaxHeight * _vdata_fueltank_level / 100;
            } else {
                barLayoutParams.height = _fuelGageMaxHeight * _vdata_fueltank_level / 100;
            }

            _fuelbar.setLayoutParams(barLayoutParams);
        }

        // Hiding is one-way here: a later true value does not make the panel visible again.
        if(_vdata_fueltank_enable == false) {
            if(_panel_fuelbar.getVisibility() == View.VISIBLE) {
                _panel_fuelbar.setVisibility(View.GONE);
                _panel_fueltnk_title.setVisibility(View.INVISIBLE);
            }
        }

        _textview_instant_fco.setText(String.format("%.1f %s", _vdata_fco100ms, getString(R.string.unit_liter_per_hour)));
        _textview_rpm.setText(String.format("%d", _vdata_rpm));
        // Integer division scales speed, e.g. 65432 shows as 65.
        _textview_speed.setText(String.format("%d", _vdata_speed / 1000));
        _textview_vb.setText(String.format("%2.1f %s", _vdata_battery, /*Volt*/ getString(R.string.unit_voltage)));
        // The cast truncates coolant toward zero, e.g. 89.9 shows as 89.
        _textview_coolant.setText(String.format("%3d %s", (int) _vdata_coolant, /*Celsius*/ getString(R.string.unit_celcius)));
        if(_vdata_temp_at == UNSUPPORT_TEMP) {
            _layout_atoil.setVisibility(View.INVISIBLE);
        }else {
            _layout_atoil.setVisibility(View.VISIBLE);
            _textview_atoil.setText(String.format("%3d %s", _vdata_temp_at, /*Celsius*/ getString(R.string.unit_celcius)));
        }

        if(_vdata_gearpos == UNSUPPORT_LEVEL) {
            _layout_gearpos.setVisibility(View.INVISIBLE);
        }else {
            _layout_gearpos.setVisibility(View.VISIBLE);
            // Codes 15, 14, 13 and 12 show as R, N, D and P; any other value shows its low four
            // bits as a number, e.g. 0x23 shows 3.
            _textview_gearpos.setText((_vdata_gearpos == 15 ? "R" :
                                            _vdata_gearpos == 14 ? "N" :
                                                    _vdata_gearpos == 13 ? "D" :
                                                            _vdata_gearpos == 12 ? "P" : String.format("%d", (_vdata_gearpos & 0xf))));
        }

        if(_vdata_eoil_life == UNSUPPORT_LEVEL) {
            // findViewById returns null when the layout has no such row, hence the null checks.
            if(_layout_custom1 != null) {
                _layout_custom1.setVisibility(View.INVISIBLE);
            }
        }else {
            if(_layout_custom1 != null) {
                _layout_custom1.setVisibility(View.VISIBLE);
                _textview_custom1_name.setText(String.format("엔진오일수명"));
                _textview_custom1_value.setText(String.format(" %d %%", _vdata_eoil_life));
            }
        }

        // The tank shows as unknown in dark grey only when both liters and level are negative;
        // liters take precedence over percent when both are known.
        if(_vdata_fueltank_current < 0 && _vdata_fueltank_level < 0) {
            _textview_fueltank_title.setTextColor(Color.DKGRAY);
            _textview_fueltank.setTextColor(Color.DKGRAY);
            _textview_fueltank.setText(getString(R.string.scrdriving_fueltank_empty));
        }else {
            _textview_fueltank_title.setTextColor(Color.WHITE);
            _textview_fueltank.setTextColor(Color.WHITE);
            if(_vdata_fueltank_current < 0) {
                _textview_fueltank.setText(String.format("%d%%", _vdata_fueltank_level));
            }else {
                _textview_fueltank.setText(String.format("%.1fℓ", _vdata_fueltank_current));
            }
        }

        // Trip texts follow the current cost base on every data update.
        _updateViewAboutCost(_costBase);

        int curLv;
        // Bar segment count from the instant rate: values above 1 are truncated (3.7 gives 3),
        // values above 0.5 give 1 (0.7 gives 1), and anything else gives 0.
        if(_vdata_fco100ms > 1)	curLv = (int)_vdata_fco100ms;
        else					        curLv = (_vdata_fco100ms > 0.5) ? 1 : 0;
        _gb_fco.setBarLengthCnt(curLv);
        // Fuel-cut and lockup icons follow their signal directly; the flag check avoids
        // re-applying the same filter on each update.
        if(_vdata_fuelcut == 1)  {
            if(!_icon_is_fuelcut) {
                _imgview_fuelcut.clearColorFilter();
                _icon_is_fuelcut = true;
            }
        }else {
            if(_icon_is_fuelcut) {
                _imgview_fuelcut.setColorFilter(COLOR_DARK);
                _icon_is_fuelcut = false;
            }
        }

        if(_vdata_lockup == 1)  {
            if(!_icon_lockup) {
                _imgview_lockup.clearColorFilter();
                _icon_lockup = true;
            }
        }else {
            if(_icon_lockup) {
                _imgview_lockup.setColorFilter(COLOR_DARK);
                _icon_lockup = false;
            }
        }

        // DPF and tread icons are only dimmed here; BlinkRunnable lights and blinks them while
        // connected.
        if(_vdata_dpf_regen == 0)  {
            if(_icon_dpf_on) {
                _imgview_dpf.setColorFilter(COLOR_DARK);
                _icon_dpf_on = false;
            }
        }

        if(_vdata_tread_warning <= 0)  {
            if(_icon_tread_warning) {
                _imgview_tread_warning.setColorFilter(COLOR_DARK);
                _icon_tread_warning = false;
            }
        }
    }

    @Override
    public void onDestroy() {
        // A later onCreateView creates a fresh runnable, because the null check there sees null.
        _task_blink_connecting = null;
        super.onDestroy();
    }

    /**
     * Runs on _ownerHandler every 500 ms. It sets the connection icon from the activity's comm
     * state, then blinks the DPF and tread-warning icons while that state is above 1. Each run
     * first removes queued copies of itself and re-posts at the end, so extra posts collapse into
     * one pending tick.
     */
    public class BlinkRunnable implements Runnable {
        /**
         * Previous and latest comm state; the icon image is replaced only when they differ.
         */
        int comm_prestate = 0;
        int comm_state = 0;

        @Override
        public void run() {
            if(_ownerHandler == null) return;

            _ownerHandler.removeCallbacks(_task_blink_connecting);

            try {
                if(_imgview_connecting != null) {

                    comm_prestate = comm_state;
                    comm_state = _parent_activity.getCommState();

                    // State 0 hides the icon, state 1 toggles it each tick (500 ms shown, 500 ms
                    // hidden), and state 2 shows it steadily; other values leave it unchanged.
                    switch (_parent_activity.getCommState()) {
                        case 0: // 연결되지 않음(비색상)          (ic_bluetooth_white)
                            if(comm_prestate != comm_state) {
                                _imgview_connecting.setImageResource(R.drawable.ic_bluetooth_white);
                            }

                            if(_imgview_connecting.getVisibility() == View.VISIBLE) {
                                _imgview_connecting.setVisibility(View.INVISIBLE);
                                _blink_connecting = false;
                            }
                            break;
                        case 1: // 연결시도 및 연결해제중(하얀색 깜빡임) (ic_bluetooth_white)
                            if(comm_prestate != comm_state) {
                                _imgview_connecting.setImageResource(R.drawable.ic_bluetooth_white);
                            }

                            if(_blink_connecting) { // Off
                                _imgview_connecting.setVisibility(View.INVISIBLE);
                                _blink_connecting = false;
                            }else { // On
                                _imgview_connecting.setVisibility(View.VISIBLE);
                                _blink_connecting = true;
                            }
                            break;
                        case 2: // 연결상태(클레식색상)              (ic_bluetooth_blue)
                            if(comm_prestate != comm_state) {
                                _imgview_connecting.setImageResource(R.drawable.ic_bluetooth_blue);
                            }

                            if(_imgview_connecting.getVisibility() == View.INVISIBLE) {
                                _imgview_connecting.setVisibility(View.VISIBLE);
                                _blink_connecting = false;
                            }
                            break;
                    }
                }

                // A failure in one icon block is swallowed, so the other icon and the re-post
                // still run.
                try {
                    // With the state above 1 and dpf_regen at 1, each tick flips the filter,
                    // giving a one-second blink cycle; otherwise the icon is dimmed.
                    if(_parent_activity != null && _parent_activity.getCommState() > 1) {
                        if(_vdata_dpf_regen == 1) {
                            if(!_icon_dpf_on) {
                                _imgview_dpf.clearColorFilter();
                                _icon_dpf_on = true;
                            }else {
                                _imgview_dpf.setColorFilter(COLOR_DARK);
                                _icon_dpf_on = false;
                            }
                        }else {
                            if(_icon_dpf_on) {
                                _imgview_dpf.setColorFilter(COLOR_DARK);
                                _icon_dpf_on = false;
                            }
                        }
                    }else {
                        if(_icon_dpf_on) {
                            _imgview_dpf.setColorFilter(COLOR_DARK);
                            _icon_dpf_on = false;
                        }
                    }
                }catch (Exception ex) {
                }

                try {
                    if(_parent_activity != null && _parent_activity.getCommState() > 1) {
                        // Same blink rule, applied to any positive tread_warning.
                        if(_vdata_tread_warning > 0) {
                            if(!_icon_tread_warning) {
                                _imgview_tread_warning.clearColorFilter();
                                _icon_tread_warning = true;
                            }else {
                                _imgview_tread_warning.setColorFilter(COLOR_DARK);
                                _icon_tread_warning = false;
                            }
                        }else {
                            if(_icon_tread_warning) {
                                _imgview_tread_warning.setColorFilter(COLOR_DARK);
                                _icon_tread_warning = false;
                            }
                        }
                    }else {
                        if(_icon_tread_warning) {
                            _imgview_tread_warning.setColorFilter(COLOR_DARK);
                            _icon_tread_warning = false;
                        }
                    }
                }catch (Exception ex) {
                }

                // Re-posting only while the handler exists ends the loop after onDestroyView.
                if(_ownerHandler != null) {
                    _ownerHandler.postDelayed(this, 500);
                }
            }catch (Exception ex) {

            }
        }
    }

    long _lastDpfTouchTimeMillis;
}
