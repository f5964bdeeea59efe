/*
 * Shows live engine readings on one screen. onReqUpdateData copies each value from a JSON bundle
 * into the _vdata fields, filling in defaults or -1 and -40 markers when a key is missing, then
 * posts updateView to the handler. updateView writes those fields into text views, hides panels
 * whose value is missing, and turns status icons lit or dark. BlinkRunnable re-posts itself every
 * 500 ms to flash the DPF and tire icons, and a long press cycles the box area through three
 * layers with a slide animation. onCreateView must bind the views before updateView runs, and
 * onDestroyView stops the blink loop and drops the view references.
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

/**
 * Car(Engine) Information
 *
 */
@Deprecated
public class ScrFragEngine extends ServCommonFragment {
    private static final boolean VIEW_TEST = false;
    /**
     * Used as a color filter to darken an icon that is off; clearing the filter shows the icon
     * lit.
     */
    static final int COLOR_DARKRED = 0xFF222222;
    /**
     * MINIMUM_TEMP and UNSUPPORT_TEMP must stay equal: the parser stores UNSUPPORT_TEMP when a
     * temperature key is missing, and updateView hides the panel only when the value equals
     * MINIMUM_TEMP.
     */
    private final static int MINIMUM_TEMP = -40;
    private final static int UNSUPPORT_TEMP = -40;              // 영하 40도는 지원하지 않는다.
    /**
     * Default for a missing gear_pos key and the marker that updateView checks to hide the gear
     * panel.
     */
    private final static int UNSUPPORT_LEVEL = -99;             // 변속레버 포지션 미지원
    /**
     * Created with the fragment and shared by the blink loop and the posted updateView calls, so
     * all view changes go through this one handler's queue.
     */
    protected Handler _ownerHandler = new Handler();
    protected String TAG = getClass().getSimpleName();
    FrameLayout _layout_arc1;
    ImageView _imgview_fuelcut, _imgview_lockup, _imgview_dpf, _imgview_tread_warning;          // 연료차단표시
    LinearLayout _layout_dp;            // DP 항목 전체
    LinearLayout _layout_dpf;           // DPF 항목 전체
    TextView _textview_instant_fco;     // 실시간연료소모량
    TextView _textview_speed;           // 속도
    TextView _textview_atm_ps;          // 대기압
    TextView _textview_intake_temp;     // 흡기온도
    TextView _textview_intake_boost;    // 흡기부스트압
    TextView _textview_coolant; // 엔진냉각수온
    TextView _textview_atoil; // 변속기(AT) 오일온도
    View _layout_atoil;
    TextView _textview_engload; // 엔진부하
    TextView _textview_hp; // 출력(마력)
    View _topView;
    TextView _textview_torque; // 출력 토크
    TextView _textview_rpm; // 엔진 회전수
    TextView _textview_gearpos; // 변속레버 포지션
    TextView _textview_exhaust_value1, _textview_exhaust_value2, _textview_exhaust_name1, _textview_exhaust_name2;
    TextView _textview_soot_percent, _textview_soot_percent_unit, _textview_distance_after_regen;
    TextView _textview_dpf_part3name, _textview_dpf_part3unit, _textview_dpf_part3value;
    View _layout_gearpos;
    BlinkRunnable _task_blink;
    ScrServMainActivity _parent_activity;
    View _layout_fueltemp;
    TextView _textview_fueltemp; // 연료온도
    TextView _textview_eoiltmp; // 엔진 유온
    LinearLayout _panel_eoiltmp;

    TextView _textview_hp2;
    TextView _textview_torque2;
    TextView _textview_mxtq_val;
    TextView _textview_mxtq_spd;
    TextView _textview_mxtq_rpm;
    TextView _textview_mxhp_val;
    TextView _textview_mxhp_spd;
    TextView _textview_mxhp_rpm;

    // MAP or Intake Pressure
    TextView textview_intake_pressure_name;
    TextView textview_intake_pressure_unit;

    double _vdata_fco100ms;
    int _vdata_rpm;
    long _vdata_speed;
    double _vdata_battery;
    double _vdata_coolant;
    double _vdata_tps;
    double _vdata_engload;
    double _vdata_atm_ps;           // 대기압
    double _vdata_intake_temp;      // 흡기온도
    double _vdata_map;              // MAP
    double _vdata_boost; // 부스트압
    double _vdata_hp; // 출력(마력)
    double _vdata_etq_res;         // (kg.m)
    double _vdata_etq_stnd;        // 표준상태  엔진토크 (kg.m)
    double _vdata_etq_req;         // 당량비 맞춘 Request Engine출력 (kg.m)
    double _vdata_etq_loss;        // Engine Loss 출력(Stnd-Res) (kg.m)
    double vdata_mxtq_val;         // 최대 토크 값(Max Torq. val)
    int vdata_mxtq_spdkm;          // 최대 토크 값시 속도
    int vdata_mxtq_rpm;            // 최대 토크 값시 rpm
    double vdata_mxhp_val;         // 최대 마력 값(Max HP. val)
    int vdata_mxhp_spdkm;          // 최대 마력 값시 속도
    int vdata_mxhp_rpm;            // 최대 마력 값시 rpm
    /**
     * Starts at the unsupported marker, so the gear panel stays hidden until a bundle reports a
     * position.
     */
    int _vdata_gearpos = UNSUPPORT_LEVEL; // 변속레버 포지션


    /**
     * The four icon flags record whether the icon's filter is cleared (true = lit). The code
     * compares them with the incoming state so that the filter changes only on a transition.
     */
    private boolean _icon_is_fuelcut = false;
    private boolean _icon_dpf_on = false;
    private boolean _icon_lockup = false;
    private boolean _icon_tread_warning = false;
    int _vdata_fuelcut;
    int _vdata_lockup;
    int _vdata_dpf_regen;
    int _vdata_egr_level; // 배기가스 재순환
    int _vdata_tread_warning; // 타이어 공기압 경고등
    /**
     * The -1 defaults in this group mean "no value", and updateView shows a placeholder string for
     * them.
     */
    int _vdata_dpf_soot_percent = -1;    // 매연 퍼센트
    int _vdata_dpf_dst_after_regen = -1; // 재생 후 이동거리
    double _vdata_dpf_exhast_tmp = -1;     // 매연 재생 배기온도
    double _vdata_dpf_amnt_g = -1;  // DPF 그램수
    int _vdata_dpf_fluid_level = -1; // 요소수 % 수준

    double _vdata_fp;
    double _vdata_atmp = 0xFF;             // 미사용
    double _vdata_exhaust_value1 = -1, _vdata_exhaust_value2 = -1;
    String _vdata_exhaust_name1, _vdata_exhaust_name2;
    /**
     * Holds null when no config is stored, "boost_bar" or "map_kpa" from the config, or any other
     * string. updateView treats any other string as boost.
     */
    String _intake_unit;  // 흡기 압력 단위:  없음 / map_kpa / boost_bar
    /**
     * -1 until the first bundle arrives. The parser uses 2 when the key is missing.
     */
    int _vdata_fueltype = -1;	// 연료유형 설정값
    // 엔진온도
    int _vdata_fueltemp = -40;           // 연료온도
    int _vdata_temp_at = -40;
    int _vdata_eoiltmp;


    /**
     * Index of the visible box layer: 0 = all, 1 = torque, 2 = horsepower. The long-press handler
     * advances it in that cycle.
     */
    int _boxViewIdx = 0;

    /**
     * Each run flips the DPF and tire icons once and then schedules the next run. While a warning
     * stays active, each icon is lit for 500 ms and dark for 500 ms.
     */
    public class BlinkRunnable implements Runnable {
        @Override
        public void run() {
            if(_ownerHandler == null) return;

            // Removing any queued copy before re-posting keeps a single pending run, so an extra
            // post (such as the one from onCreateView) does not double the blink rate.
            _ownerHandler.removeCallbacks(_task_blink);

            // DPF 재생 중 점멸
            try {
                // Regeneration value 1 toggles the icon on every tick. Any other value forces it
                // dark once and then leaves it alone.
                if(_vdata_dpf_regen == 1) {
                    if (!_icon_dpf_on) {
                        _imgview_dpf.clearColorFilter();
                        _icon_dpf_on = true;
                    } else {
                        _imgview_dpf.setColorFilter(COLOR_DARKRED);
                        _icon_dpf_on = false;
                    }
                } else {    //if DPF not blinking
                    if (_icon_dpf_on) {
                        _imgview_dpf.setColorFilter(COLOR_DARKRED);
                        _icon_dpf_on = false;
                    }
                }
            } catch (Exception e) {
            }

            //tread warning
            try {
                // Any positive warning value blinks the tire icon. Zero or a negative value keeps
                // it dark.
                if(_vdata_tread_warning>0) {
                    if (!_icon_tread_warning) {
                        _imgview_tread_warning.clearColorFilter();
                        _icon_tread_warning = true;
                    } else {
                        _imgview_tread_warning.setColorFilter(COLOR_DARKRED);
                        _icon_tread_warning = false;
                    }
                } else {    //if TIRE not blinking
                    if (_icon_tread_warning) {
                        _imgview_tread_warning.setColorFilter(COLOR_DARKRED);
                        _icon_tread_warning = false;
                    }
                }
            } catch (Exception e) {
            }


            // Tick period in milliseconds; one full on/off blink cycle takes two ticks.
            int msgDelay = 500;

            try {
                if(_ownerHandler != null) {
                    _ownerHandler.postDelayed(this, msgDelay);
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // Draws the current field values as soon as the view exists. Any exception is ignored,
            // so an unbound view just leaves the screen blank.
            updateView();
        } catch (Exception e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The cast throws if the host activity is not a ScrServMainActivity.
        _parent_activity = (ScrServMainActivity) getActivity(); // 부착된 Activity(main)에서 OBD 정보를 획득할 수 있는 연결정보를 얻음
        View v = inflater.inflate(R.layout.fragscr_engine, container, false);
        _topView = v;

        _layout_arc1 = v.findViewById(R.id.layout_a1);
        _layout_dp = v.findViewById(R.id.layout_dp);

        _imgview_fuelcut = v.findViewById(R.id.imageview_driving_fuelcut);
        // Each icon flag starts true (lit) so that the first update reporting "off" applies the
        // dark filter.
        _icon_is_fuelcut = true;
        _imgview_dpf = v.findViewById(R.id.imageview_driving_dpf);
        _icon_dpf_on = true;
        _imgview_tread_warning = v.findViewById(R.id.imageview_driving_tread_warning);
        _icon_tread_warning = true;
        _imgview_lockup = v.findViewById(R.id.imageview_lockup);
        _icon_lockup = true;

        // 박스뷰 초기화
        _topView.findViewById(R.id.layer_all).setVisibility(View.VISIBLE);
        _topView.findViewById(R.id.layer_torque).setVisibility(View.GONE);
        _topView.findViewById(R.id.layer_hp).setVisibility(View.GONE);
        _textview_eoiltmp = v.findViewById(R.id.textview_eoiltmp);
        _panel_eoiltmp = v.findViewById(R.id.linearlayout_eoiltmp);

        // 롱터치하면 박스뷰(전체/토크/마력)를 차례로 전환
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {


                // The width is read at press time, so the box slides right by exactly its own
                // width.
                final View boxView = _topView.findViewById(R.id.layer_box);
                final int moveSize = boxView.getWidth();

                TranslateAnimation anim = new TranslateAnimation(0, moveSize, 0, 0);
                anim.setInterpolator(new AccelerateInterpolator());
                anim.setDuration(300);
                // Fill-after keeps the box at the shifted position until the slide-back animation
                // starts, so the box does not snap back before the layer switch.
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        //do this in middle of anim.

                        TranslateAnimation anim = new TranslateAnimation(moveSize, 0, 0, 0);
                        anim.setInterpolator(new DecelerateInterpolator());
                        anim.setDuration(300);
                        anim.setFillAfter(true);

                        View boxView = _topView.findViewById(R.id.layer_box);

                        // Hides the current layer and shows the next. For example, with index 1
                        // torque is hidden and horsepower is shown.
                        switch (_boxViewIdx) {
                            case 0:
                                _topView.findViewById(R.id.layer_all).setVisibility(View.GONE);
                                _topView.findViewById(R.id.layer_torque).setVisibility(View.VISIBLE);
                                break;
                            case 1:
                                _topView.findViewById(R.id.layer_torque).setVisibility(View.GONE);
                                _topView.findViewById(R.id.layer_hp).setVisibility(View.VISIBLE);
                                break;
                            case 2:
                                _topView.findViewById(R.id.layer_hp).setVisibility(View.GONE);
                                _topView.findViewById(R.id.layer_all).setVisibility(View.VISIBLE);
                                break;
                        }

                        // The pre-increment both advances and assigns, giving 0→1, 1→2, and 2→0.
                        _boxViewIdx = _boxViewIdx < 2 ? ++_boxViewIdx : 0;

                        boxView.startAnimation(anim);

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                boxView.startAnimation(anim);

                // Returning true consumes the long press so no other click handling runs.
                return true;
            }
        });

        // MAIN
        _textview_instant_fco = v.findViewById(R.id.textview_instant_fco);
        _textview_speed = v.findViewById(R.id.textview_speed);
        _textview_atm_ps = v.findViewById(R.id.textview_atm_ps);
        _textview_intake_temp = v.findViewById(R.id.textview_intake_temp);
        _textview_intake_boost = v.findViewById(R.id.textview_boost);
        textview_intake_pressure_name = v.findViewById(R.id.textview_intake_pressure_name);
        textview_intake_pressure_unit = v.findViewById(R.id.textview_intake_pressure_unit);
        _textview_coolant = v.findViewById(R.id.textview_coolant);
        _textview_atoil = v.findViewById(R.id.textview_atoil);
        _layout_atoil = v.findViewById(R.id.layout_atoil);
        _textview_fueltemp = v.findViewById(R.id.textview_fueltemp);
        _layout_fueltemp = v.findViewById(R.id.layout_fueltemp);
        _textview_engload = v.findViewById(R.id.textview_engload);
        _textview_hp = v.findViewById(R.id.textview_hp);
        _textview_torque = v.findViewById(R.id.textview_torque);
        _textview_rpm = v.findViewById(R.id.textview_rpm);
        _textview_gearpos = v.findViewById(R.id.textview_gear);
        _layout_gearpos = v.findViewById(R.id.layout_gearpos);
        _textview_exhaust_value1 = v.findViewById(R.id.textview_exhaust_value1); // 배기가스 온도
        _textview_exhaust_value2 = v.findViewById(R.id.textview_exhaust_value2); // 촉매 온도
        _textview_exhaust_name1 = v.findViewById(R.id.textview_exhaust_name1);
        _textview_exhaust_name2 = v.findViewById(R.id.textview_exhaust_name2);

        // DPF
        _textview_soot_percent = v.findViewById(R.id.textview_soot_percent);
        _textview_distance_after_regen = v.findViewById(R.id.textview_distance_after_regen); // 재생 후 이동거리
        _textview_dpf_part3name = v.findViewById(R.id.textview_dpf_part3name);         // DPF 세번째 항목 이름(온도 or 요소수)
        _textview_dpf_part3value = v.findViewById(R.id.textview_dpf_part3value);       // DPF 세번째 항목 값(온도 or 요소수)
        _textview_dpf_part3unit = v.findViewById(R.id.textview_dpf_part3unit);         // DPF 세번째 항목 단위
        _textview_soot_percent_unit = v.findViewById(R.id.textview_soot_percent_unit);

        _textview_hp2 = v.findViewById(R.id.textview_hp2);
        _textview_torque2 = v.findViewById(R.id.textview_torque2);
        _textview_mxtq_val = v.findViewById(R.id.textview_mxtq_val);
        _textview_mxtq_spd = v.findViewById(R.id.textview_mxtq_spd);
        _textview_mxtq_rpm = v.findViewById(R.id.textview_mxtq_rpm);
        _textview_mxhp_val = v.findViewById(R.id.textview_mxhp_val);
        _textview_mxhp_spd = v.findViewById(R.id.textview_mxhp_spd);
        _textview_mxhp_rpm = v.findViewById(R.id.textview_mxhp_rpm);

        try {
            // The stored property is assigned before parsing, so if the JSON is malformed,
            // _intake_unit keeps the raw text and updateView falls to its default boost display.
            // optString gives an empty string when "intakeunit" is absent, which also leads to
            // boost.
            if ((_intake_unit = AppUtils.loadLocalProperty(getActivity(), "intakeunitcfg", null)) != null) {
                _intake_unit = new JSONObject(_intake_unit).optString("intakeunit").toString();
            } else {
                _intake_unit = null;
            }
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        // The runnable is reused across view recreation and is only nulled in onDestroy.
        if (_task_blink == null)
            _task_blink = new BlinkRunnable();
        // Starts the blink loop with an immediate first run.
        _ownerHandler.post(_task_blink);// start blink event

        return v;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stops the loop so it no longer touches the image views released below.
        if (_ownerHandler != null) {
            _ownerHandler.removeCallbacks(_task_blink);
        }

        // After this, an updateView call throws on the nulled views, and the posted runnable and
        // onViewCreated both catch and ignore that exception.
        _imgview_fuelcut = _imgview_dpf = _imgview_lockup = _imgview_tread_warning = null;
        _layout_dp = _layout_dpf = null;
        _textview_instant_fco = null;
        _textview_speed = null;
        _textview_atm_ps = null;
        _textview_intake_temp = null;
        _textview_intake_boost = null;
        _textview_coolant = null;
        _textview_atoil = null;
        _textview_engload = null;
        _textview_hp = null;
        _textview_torque = null;
        _textview_rpm = null;
        _textview_gearpos = null;
        _textview_exhaust_value1 = _textview_exhaust_value2 = null;
        _textview_eoiltmp = null;
        _panel_eoiltmp = null;

        // Cleared here and read again from local properties on the next onCreateView.
        _intake_unit = null;
    }

    @Override
    public void onDestroy() {
        _task_blink = null;
        super.onDestroy();
    }

    // 프라그먼트에 아규먼트 이상의 데이터 사용시
    @Override
    public void onReqSetupFragmentWithData(JSONObject bundle) {
        // Setup data takes the same path as a normal update.
        onReqUpdateData(bundle);
    }

    @Override
    public void onReqUpdateData(JSONObject bundle) {
        // A missing fuel type is taken as 2, which selects the boost display when no intake unit
        // is configured.
        _vdata_fueltype = bundle.optInt("fueltype", 2);

        _vdata_fco100ms = bundle.optDouble("fco100ms", 0f);
        _vdata_rpm = bundle.optInt("rpm", 0);
        _vdata_speed = (long) bundle.optLong("speed_km", 0);
        _vdata_battery = bundle.optDouble("vb", 0f);
        _vdata_coolant = bundle.optDouble("coolant", 0f);
        // Missing temperatures become UNSUPPORT_TEMP, which hides their panels in updateView.
        _vdata_fueltemp = bundle.optInt("fueltemp", UNSUPPORT_TEMP);// 연료온도
        _vdata_temp_at = bundle.optInt("temp_at", UNSUPPORT_TEMP);
        _vdata_tps = bundle.optDouble("tps", 0f);
        // Defaults to -1; updateView shows any negative load as 0.
        _vdata_engload = bundle.optDouble("engload", -1f);
        _vdata_intake_temp = bundle.optDouble("intake_airtemp", 0f);
        _vdata_atm_ps = bundle.optDouble("at_ps", 0f);
        _vdata_map = bundle.optDouble("map", 0f);       // MAP
        _vdata_boost = bundle.optDouble("boost", 0f);

        // 엔진토크 관련
        _vdata_etq_res = bundle.optDouble("etq_res_kgm", 0f);
        _vdata_etq_stnd = bundle.optDouble("etq_stnd", 0f);
        _vdata_etq_req = bundle.optDouble("etq_req", 0f);
        _vdata_etq_loss = bundle.optDouble("etq_loss", 0f);
        _vdata_hp = bundle.optDouble("hp", 0f);

        // A missing gear_pos leaves the unsupported marker, which hides the gear panel.
        _vdata_gearpos = bundle.optInt("gear_pos", UNSUPPORT_LEVEL);        // 변속레버위치
        // Defaults to 0xFF; updateView hides the oil-temperature panel for any value at or above
        // 0xFF.
        _vdata_eoiltmp = bundle.optInt("eoiltmp", 0xFF);        // 엔진 유온

        try {
            // The array is read as two pairs. Each displayed value is the first of its pair, or
            // the second when the first is negative or absent (optDouble returns -1). Example:
            // [-1, 350, 420] gives t1 = 350 and t2 = 420 (index 3 is absent but not needed).
            if (bundle.has("exhaust_air_temp")) {
                JSONArray temp = bundle.getJSONArray("exhaust_air_temp");
                double t1 = temp.optDouble(0, -1) < 0 ? temp.optDouble(1, -1) : temp.optDouble(0, -1);
                double t2 = temp.optDouble(2, -1) < 0 ? temp.optDouble(3, -1) : temp.optDouble(2, -1);
                _vdata_exhaust_value1 = t1;
                _vdata_exhaust_value2 = t2;
                // The labels become catalyst names only when the array is present. Otherwise the
                // generic temperature labels are used and both values are -1.
                _vdata_exhaust_name1 = getString(R.string.screngine_temp_catalyst1);
                _vdata_exhaust_name2 = getString(R.string.screngine_temp_catalyst2);
            } else {
                _vdata_exhaust_value1 = -1;
                _vdata_exhaust_value2 = -1;
                _vdata_exhaust_name1 = getString(R.string.screngine_temp1);
                _vdata_exhaust_name2 = getString(R.string.screngine_temp2);
            }

            // The O2 temperature fills slot 1 only when slot 1 is still negative. It relabels both
            // slots but leaves value 2 as it was.
            if (bundle.has("exhaust_o2_temp") && _vdata_exhaust_value1 < 0)   // o2 온도가 있으면 배기가스 * 촉매온도 대체
            {
                _vdata_exhaust_value1 = bundle.optDouble("exhaust_o2_temp", -1);
                _vdata_exhaust_name1 = getString(R.string.screngine_temp_oxygen);
                _vdata_exhaust_name2 = getString(R.string.screngine_temp_catalyst);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        // optInt without a default yields 0 for a missing key, so these flags read as off.
        _vdata_fuelcut = bundle.optInt("fuelcut");
        _vdata_lockup = bundle.optInt("lockup");
        _vdata_tread_warning = bundle.optInt("tread_warning");
        _vdata_dpf_regen = bundle.optInt("dpf_regen");
        _vdata_egr_level = bundle.optInt("egr");


        _vdata_dpf_soot_percent = bundle.optInt("dpf_soot_percent", -1);
        // Integer division by 1000, so 12345 becomes 12. A result above 10000 is treated as
        // missing: 10001000 becomes 10001 and is replaced by -1, while 10000999 becomes 10000 and
        // is kept.
        _vdata_dpf_dst_after_regen = bundle.has("dpf_dst_after_regen") ? bundle.optInt("dpf_dst_after_regen") / 1000 : -1;
        _vdata_dpf_dst_after_regen = _vdata_dpf_dst_after_regen > 10000 ? -1 : _vdata_dpf_dst_after_regen;

        _vdata_dpf_exhast_tmp = bundle.optDouble("dpf_exhast_tmp", -1);        // DPF 배기온도
        _vdata_dpf_amnt_g = bundle.optDouble("dpf_amnt_g", -1);
        _vdata_dpf_fluid_level = bundle.optInt("dpf_fluid_level", -1);
        _vdata_fp= bundle.optDouble("fp", 0f);

        _vdata_atmp = bundle.optDouble("atmp", 0xFF);                 // 미사용
        vdata_mxtq_val = bundle.optDouble("mxtq_val", 0f);
        vdata_mxtq_spdkm = bundle.optInt("mxtq_spd", 0);
        // Integer division truncates, so 85400 becomes 85.
        vdata_mxtq_spdkm = vdata_mxtq_spdkm / 1000;

        vdata_mxtq_rpm = bundle.optInt("mxtq_rpm", 0);
        vdata_mxhp_val = bundle.optDouble("mxhp_val", 0f);
        vdata_mxhp_spdkm = bundle.optInt("mxhp_spd", 0);
        vdata_mxhp_spdkm = vdata_mxhp_spdkm / 1000;

        vdata_mxhp_rpm = bundle.optInt("mxhp_rpm", 0);

        // View work is queued on the handler instead of done here. Any exception thrown by
        // updateView inside the runnable is discarded.
        if( _ownerHandler != null ) {
			_ownerHandler.post(new Runnable() {
				@Override
				public void run() {
					try {
						updateView();
					} catch (Exception e) { }
				}
			});
		}
    }

    /* 모든 값 뷰 업데이트 */
    @Deprecated
    public void updateView() {
        // The root view is needed only to find layout_dp and layout_dpf. It is null before
        // creation or after destruction, and the lookups then throw.
        View v = getView();

        // Only this view is null-checked; every later write assumes onCreateView has bound the
        // views.
        if( _textview_instant_fco != null )
            _textview_instant_fco.setText(String.format("%.1f %s", _vdata_fco100ms, getString(R.string.unit_liter_per_hour)));

        _textview_rpm.setText(String.format("%d", _vdata_rpm));

        _textview_speed.setText(String.format("%3d %s", _vdata_speed, getString(R.string.unit_km_per_hour)));

        // A negative load shows as 0 and fractions are truncated, so 37.8 shows as 37.
        _textview_engload.setText(String.format("%d", ( _vdata_engload < 0 ) ? 0 :  (int) _vdata_engload ));

		_textview_intake_temp.setText(String.format("%.1f", _vdata_intake_temp));
		_textview_atm_ps.setText(String.format("%.0f %s", _vdata_atm_ps, getString(R.string.unit_kPa)));

        _textview_coolant.setText(String.format("%3d %s", (int) _vdata_coolant, getString(R.string.unit_celcius)));
        _textview_fueltemp.setText(String.format("%3d %s", _vdata_temp_at, getString(R.string.unit_celcius)));

        // The value -40 (the default for a missing key) hides the fuel-temperature panel.
        if( _vdata_fueltemp == MINIMUM_TEMP ) {
            _layout_fueltemp.setVisibility(View.GONE);
        } else {
            _layout_fueltemp.setVisibility(View.VISIBLE);
            _textview_fueltemp.setText(String.format("%3d %s", _vdata_fueltemp, getString(R.string.unit_celcius)));
        }
        _textview_atoil.setText(String.format("%3d %s", _vdata_temp_at, getString(R.string.unit_celcius)));

        // Same rule for the automatic transmission oil temperature: -40 hides its panel.
        if( _vdata_temp_at == MINIMUM_TEMP ) {
            _layout_atoil.setVisibility(View.GONE);
        } else {
            _layout_atoil.setVisibility(View.VISIBLE);
            _textview_atoil.setText(String.format("%3d %s", _vdata_temp_at, getString(R.string.unit_celcius)));
        }

        _textview_torque.setText(String.format("%.1f",_vdata_etq_res));
        _textview_hp.setText(String.format("%.1f", _vdata_hp));
        if(_vdata_gearpos == UNSUPPORT_LEVEL ) {
            _layout_gearpos.setVisibility(View.GONE);
        } else {
            _layout_gearpos.setVisibility(View.VISIBLE);
            // Maps 0x0F, 0x0E, 0x0D and 0x0C to R, N, D and P. Any other value shows its low four
            // bits, so 0x13 shows "3".
            _textview_gearpos.setText(_vdata_gearpos==0x0F? "R" : _vdata_gearpos == 0x0E ? "N" : _vdata_gearpos == 0x0D ? "D"
                                            : _vdata_gearpos == 0x0C ? "P" : String.format("%d", _vdata_gearpos&0x0F));
        }


        // 흡기압력
        if (_intake_unit == null) {
            if( _vdata_fueltype == 2 || _vdata_fueltype<0){
                _textview_intake_boost.setText(String.format("%.2f", _vdata_boost));
            }else{
                textview_intake_pressure_name.setText(getString(R.string.screngine_map));
                textview_intake_pressure_unit.setText(getString(R.string.unit_kPa));
                _textview_intake_boost.setText(String.format("%3d", (int)_vdata_map));
            }
        } else if (_intake_unit.equals("boost_bar")) {
            _textview_intake_boost.setText(String.format("%.2f", _vdata_boost));
        } else if (_intake_unit.equals("map_kpa")) {
            textview_intake_pressure_name.setText(getString(R.string.screngine_map));
            textview_intake_pressure_unit.setText(getString(R.string.unit_kPa));
            _textview_intake_boost.setText(String.format("%3d", (int)_vdata_map));
        } else {  // default
            _textview_intake_boost.setText(String.format("%.2f", _vdata_boost));
        }


        // A negative value (the missing marker) shows the nval00 placeholder; otherwise the value
        // is truncated to an integer.
        _textview_exhaust_value1.setText( (_vdata_exhaust_value1 < 0) ? getString(R.string.nval00) : String.format("%d", (int)_vdata_exhaust_value1));
        _textview_exhaust_value2.setText( (_vdata_exhaust_value2 < 0) ? getString(R.string.nval00) : String.format("%d", (int)_vdata_exhaust_value2));
        _textview_exhaust_name1.setText(_vdata_exhaust_name1);
        _textview_exhaust_name2.setText(_vdata_exhaust_name2);

        // Soot percentage is preferred, then soot grams with one decimal, then the placeholder.
        // The unit reads grams whenever the percentage is missing, even when the placeholder is
        // shown.
        _textview_soot_percent.setText( (_vdata_dpf_soot_percent >= 0) ? String.format("%d", _vdata_dpf_soot_percent) :
                                        ((_vdata_dpf_amnt_g >= 0) ? String.format("%.1f", _vdata_dpf_amnt_g) : getString(R.string.nval000) ));

        if(_vdata_dpf_soot_percent >= 0) {
            _textview_soot_percent_unit.setText(getString(R.string.unit_percent));
        } else {
            _textview_soot_percent_unit.setText(getString(R.string.unit_gram));
        }

        // Kilometres since regeneration, or the placeholder for -1.
        _textview_distance_after_regen.setText((_vdata_dpf_dst_after_regen >= 0 ? String.format("%d", _vdata_dpf_dst_after_regen) : getString(R.string.nval000)));

        // The third DPF slot shows the fluid level when one is reported. Otherwise it shows the
        // exhaust temperature, with a placeholder when the temperature is negative or at or above
        // 1279.
        if( _vdata_dpf_fluid_level < 0 ) {      // 배기관 온도
            _textview_dpf_part3name.setText("온도");
            _textview_dpf_part3value.setText((_vdata_dpf_exhast_tmp >= 1279 || _vdata_dpf_exhast_tmp < 0) ?  getString(R.string.nval000) : String.format("%d", (int)_vdata_dpf_exhast_tmp));
            _textview_dpf_part3unit.setText("℃");
        } else {                           // 요소수
            _textview_dpf_part3name.setText("요소수");
            _textview_dpf_part3value.setText(String.format("%d", _vdata_dpf_fluid_level));
            _textview_dpf_part3unit.setText("%");
        }

        // 엑젹스트 값이 하나라도 있으면 흰색, 아닌경우는 붉은색으로
        if(_vdata_exhaust_value1 < 0 && _vdata_exhaust_value2 < 0) {
            changeChildTextViewColor(v.findViewById(R.id.layout_dp), 0xFFA01414);
        } else {
            changeChildTextViewColor(v.findViewById(R.id.layout_dp), 0xFFFFFFFF);
        }



        // 출력 데이터
        _textview_torque2.setText(String.format("%.1f",_vdata_etq_res));
        _textview_hp2.setText(String.format("%.1f", _vdata_hp));
        // The max torque and max horsepower speeds were already divided by 1000 in the parser, so
        // they show whole km/h.
        _textview_mxtq_val.setText(String.format("%.1f %s", vdata_mxtq_val, getString(R.string.unit_kg_m)));
        _textview_mxtq_spd.setText(String.format("%d %s", vdata_mxtq_spdkm, getString(R.string.unit_km_per_hour)));
        _textview_mxtq_rpm.setText(String.format("%d", vdata_mxtq_rpm));
        _textview_mxhp_val.setText(String.format("%.1f %s", vdata_mxhp_val, getString(R.string.unit_hp)));
        _textview_mxhp_spd.setText(String.format("%d %s", vdata_mxhp_spdkm, getString(R.string.unit_km_per_hour)));
        _textview_mxhp_rpm.setText(String.format("%d", vdata_mxhp_rpm));


        //엔진 유온
        _textview_eoiltmp.setText(this.getString(R.string.zero)+" "+getString(R.string.unit_celcius));
        if( _vdata_eoiltmp >= 0xFF ) {
            _panel_eoiltmp.setVisibility(View.GONE);
        } else {
            _panel_eoiltmp.setVisibility(View.VISIBLE);
            _textview_eoiltmp.setText(String.format("%d %s", _vdata_eoiltmp, getString(R.string.unit_celcius)));
        }

        // DPF 값이 모두 없으면 붉은색으로
        if(_vdata_dpf_dst_after_regen < 0 && _vdata_dpf_exhast_tmp < 0) {
            changeChildTextViewColor(v.findViewById(R.id.layout_dpf), 0xFFA01414);
        } else {
            changeChildTextViewColor(v.findViewById(R.id.layout_dpf), 0xFFFFFFFF);
        }

        // Fuel cut and lockup follow their flags directly, with value 1 meaning lit. The icon flag
        // limits filter calls to transitions.
        if (_vdata_fuelcut == 1) {
            if (!_icon_is_fuelcut) {// 켜지는 경우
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
            if ((!_icon_lockup)) {
                _imgview_lockup.clearColorFilter();
                _icon_lockup = true;
            }
        } else {
            if ((_icon_lockup)) {
                _imgview_lockup.setColorFilter(COLOR_DARKRED);
                _icon_lockup = false;
            }
        }

        // This only darkens the DPF icon when regeneration stops. Lighting it is left to
        // BlinkRunnable.
        if (_vdata_dpf_regen == 0) {//if DPF stops
            if ((_icon_dpf_on)) {
                _imgview_dpf.setColorFilter(COLOR_DARKRED);
                _icon_dpf_on = false;
            }
        }
        //tread warning
        if (_vdata_tread_warning <= 0) {
            if ((_icon_tread_warning)) {
                _imgview_tread_warning.setColorFilter(COLOR_DARKRED);
                _icon_tread_warning = false;
            }
        }
    }



    /**
     * Walks the children depth-first, sets the color on every TextView, and recurses into every
     * other child, casting each one to ViewGroup.
     */
    public static void changeChildTextViewColor(View view, int color) {
        for(int i=0;i<((ViewGroup)view).getChildCount();++i) {
            View nextChild = ((ViewGroup)view).getChildAt(i);
            if(nextChild instanceof TextView)
                ((TextView)nextChild).setTextColor(color);
            else
                changeChildTextViewColor(nextChild, color);
        }
    }






}
