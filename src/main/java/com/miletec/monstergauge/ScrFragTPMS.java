/*
 * Shows tire pressure or tire temperature for four wheels, plus the odometer and a sensor status
 * line. onReqUpdateData copies each incoming JSON message into the _vdata_* fields, then posts
 * updateView to _ownerHandler. updateView writes the odometer and status line and calls
 * updateTireContents once per wheel index, 0 to 3 (FL, FR, RL, RR). A long press toggles
 * _contentsMode and flips the four panels in turn with applyRotationX, whose halfway point calls
 * updateTireContents so each panel turns back showing the new mode. The view fields are set in
 * onCreateView and cleared in onDestroyView.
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
import android.widget.TextView;

import com.adamrocker.android.rotation3d.Rotate3dAnimation;

import java.text.DecimalFormat;

import org.json.JSONObject;

public class ScrFragTPMS extends ServCommonFragment
{
    /**
     * Bound to the looper of the thread that constructs the fragment; the delayed panel flips and
     * the refresh posted by onReqUpdateData run there.
     */
    protected Handler _ownerHandler = new Handler();

    protected String TAG = this.getClass().getSimpleName();

    /**
     * Values of _contentsMode, selecting which reading the tire panels show and which unit label
     * goes with it.
     */
    private static final int PSI = 0;
    private static final int TEMPERATURE = 1;

    /**
     * Values of _rotate_state; ROTATING lasts from the long press until the fourth panel's flip
     * has been started, 600 ms later.
     */
    private static final int NONE = 0;
    private static final int ROTATING = 1;

    /**
     * Thousands grouping with no fraction digits; applied to the odometer after it is divided by
     * 1000.
     */
    private DecimalFormat _decimalFormat = new DecimalFormat("#,##0");

    TextView _fl_contents;
    TextView _fl_desc1;
    TextView _fl_unit;

    TextView _fr_contents;
    TextView _fr_desc1;
    TextView _fr_unit;

    TextView _rl_contents;
    TextView _rl_desc1;
    TextView _rl_unit;

    TextView _rr_contents;
    TextView _rr_desc1;
    TextView _rr_unit;

    /**
     * Whole panels that the flip animation rotates, one per wheel.
     */
    View _layerViewFL;
    View _layerViewFR;
    View _layerViewRL;
    View _layerViewRR;

    /**
     * True while switching to temperature, false while switching back; the delayed steps read it
     * to pick the forward or backward angle set.
     */
    boolean _rotateDirection;

    boolean _rotating;

    private int _rotate_state = NONE;

    /**
     * Read by updateTireContents to choose between pressure and temperature and to set the unit
     * text; only the long-press handler changes it.
     */
    int _contentsMode = PSI;

    /**
     * Warning codes use -1 for no code received, 0 for normal and 1 to 3 for abnormal states shown
     * in red; -1 for pressure and 0xFF (255) for temperature mark a missing reading, and these are
     * also the defaults onReqUpdateData uses.
     */
    int _vdata_tread_wn = -1;
    int _vdata_fl_wrn = -1;
    int _vdata_fr_wrn = -1;
    int _vdata_rl_wrn = -1;
    int _vdata_rr_wrn = -1;
    double _vdata_fl_ps = -1;
    double _vdata_fr_ps = -1;
    double _vdata_rl_ps = -1;
    double _vdata_rr_ps = -1;
    /**
     * updateTireContents treats 255 as no reading, or as still sensing when
     * _vdata_tpms_sensor_status is 1.
     */
    double _vdata_fl_tmp = 0xFF;
    double _vdata_fr_tmp = 0xFF;
    double _vdata_rl_tmp = 0xFF;
    double _vdata_rr_tmp = 0xFF;
    int _vdata_tpms_sensor_status = 0;
    long _vdata_odometer = -1;

    StringBuffer oldSrc = new StringBuffer();
    StringBuffer newSrc = new StringBuffer();

    public ScrFragTPMS()
    {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    /**
     * Until this runs the view fields are null, so updateTireContents skips its work; this method
     * caches the views per wheel and installs the long-press handler on the container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragscr_tpms, container, false);

        _layerViewFL = rootView.findViewById(R.id.layer_fl);
        _layerViewFR = rootView.findViewById(R.id.layer_fr);
        _layerViewRL = rootView.findViewById(R.id.layer_rl);
        _layerViewRR = rootView.findViewById(R.id.layer_rr);

        _fl_contents = rootView.findViewById(R.id.textview_fl_ps);
        _fr_contents = rootView.findViewById(R.id.textview_fr_ps);
        _rl_contents = rootView.findViewById(R.id.textview_rl_ps);
        _rr_contents = rootView.findViewById(R.id.textview_rr_ps);

        _fl_desc1 = rootView.findViewById(R.id.textview_fl_desc);
        _fr_desc1 = rootView.findViewById(R.id.textview_fr_desc);
        _rl_desc1 = rootView.findViewById(R.id.textview_rl_desc);
        _rr_desc1 = rootView.findViewById(R.id.textview_rr_desc);

        _fl_unit = rootView.findViewById(R.id.textview_fl_unit);
        _fr_unit = rootView.findViewById(R.id.textview_fr_unit);
        _rl_unit = rootView.findViewById(R.id.textview_rl_unit);
        _rr_unit = rootView.findViewById(R.id.textview_rr_unit);

        rootView.findViewById(R.id.container).setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // The mode is switched before any flip starts, so each panel's halfway refresh
                // already reads the new mode.
                if (_contentsMode == PSI)
                {
                    _contentsMode = TEMPERATURE;
                    _rotateDirection = true;
                } else
                {
                    _contentsMode = PSI;
                    _rotateDirection = false;
                }

                // While ROTATING, onReqUpdateData still stores new values but posts no updateView,
                // so panels are redrawn only by their own halfway refresh.
                _rotate_state = ROTATING;

                // Turn over the panels one after another
                if (_rotateDirection)
                {
                    // Forward flip: 0 to 90 degrees, then the second half runs from mid + 180 to
                    // stop + 180, that is 270 to 360, ending at the same orientation as 0.
                    applyRotationX(_layerViewFL, 0, 0, 90, 180, 140);
                } else
                {
                    // Backward flip uses the mirrored angles: 360 to 270, then 450 to 360.
                    applyRotationX(_layerViewFL, 0, 360, 270, 180, 140);
                }

                // The other panels start 200 ms apart in the order FR, RR, RL; the second argument
                // is the wheel index each panel refreshes (FR 1, RR 3, RL 2).
                _ownerHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (_rotateDirection)
                            {
                                applyRotationX(_layerViewFR, 1, 0, 90, 180, 140);
                            } else
                            {
                                applyRotationX(_layerViewFR, 1, 360, 270, 180, 140);
                            }

                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, 200);

                _ownerHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            if (_rotateDirection)
                            {
                                applyRotationX(_layerViewRR, 3, 0, 90, 180, 140);
                            } else
                            {
                                applyRotationX(_layerViewRR, 3, 360, 270, 180, 140);
                            }

                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, 400);

                _ownerHandler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        try
                        {
                            if (_rotateDirection)
                            {
                                applyRotationX(_layerViewRL, 2, 0, 90, 180, 140);
                            } else
                            {
                                applyRotationX(_layerViewRL, 2, 360, 270, 180, 140);
                            }

                        } catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                        // This is reset once the last flip has been started, not when it ends, so
                        // data refreshes resume while that flip's two 250 ms halves are still
                        // running.
                        _rotate_state = NONE;
                    }
                }, 600);

                // Returning true consumes the long press, so no click is delivered after it.
                return true;
            }
        });

        return rootView;
    }

    /**
     * Releases the cached views; a later updateTireContents call then finds contents null and
     * changes nothing.
     */
    @Override
    public void onDestroyView()
    {
        _fl_contents = null;
        _fr_contents = null;
        _rl_contents = null;
        _rr_contents = null;

        _fl_desc1 = null;
        _fr_desc1 = null;
        _rl_desc1 = null;
        _rr_desc1 = null;

        _fl_unit = null;
        _fr_unit = null;
        _rl_unit = null;
        _rr_unit = null;

        _layerViewFL = null;
        _layerViewFR = null;
        _layerViewRL = null;
        _layerViewRR = null;

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Refresh the views once the view hierarchy exists.
        updateView();
    }

    /**
     * Initial data goes through the same path as live updates.
     */
    @Override
    public void onReqSetupFragmentWithData(JSONObject jsonObj)
    {
        onReqUpdateData(jsonObj);
    }

    @Override
    public void onReqUpdateData(JSONObject jsonObj)
    {
        // Every field is overwritten on each call; a key missing from this message resets its
        // field to the default rather than keeping the previous value.
        _vdata_odometer = jsonObj.optInt("odometer", -1);

        _vdata_tread_wn = jsonObj.optInt("tread_wn", -1);

        _vdata_fl_wrn = jsonObj.optInt("fl_wrn", -1);
        _vdata_fr_wrn = jsonObj.optInt("fr_wrn", -1);
        _vdata_rl_wrn = jsonObj.optInt("rl_wrn", -1);
        _vdata_rr_wrn = jsonObj.optInt("rr_wrn", -1);

        _vdata_fl_ps = jsonObj.optDouble("fl_ps", -1);
        _vdata_fr_ps = jsonObj.optDouble("fr_ps", -1);
        _vdata_rl_ps = jsonObj.optDouble("rl_ps", -1);
        _vdata_rr_ps = jsonObj.optDouble("rr_ps", -1);

        _vdata_fl_tmp = jsonObj.optDouble("fl_tmp", 0xFF);
        _vdata_fr_tmp = jsonObj.optDouble("fr_tmp", 0xFF);
        _vdata_rl_tmp = jsonObj.optDouble("rl_tmp", 0xFF);
        _vdata_rr_tmp = jsonObj.optDouble("rr_tmp", 0xFF);
        // The incoming key is tpsenor_s; 1 is the only status value the display reacts to.
        _vdata_tpms_sensor_status = jsonObj.optInt("tpsenor_s", 0);

        if (oldSrc.equals(newSrc))
        {
            return;
        }

        // Skip the refresh while the panels are being turned over
        if (_rotate_state != ROTATING)
        {
            // The refresh is posted rather than run inline, so it executes on the handler's thread
            // after this call returns.
            _ownerHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        updateView();
                    } catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Configure UI Views.
     */
    public void updateView()
    {
        View v = getView();

        TextView odometer = v.findViewById(R.id.textview_odometer);
        TextView subdesc = v.findViewById(R.id.textview_sub_desc);

        // A negative odometer is printed through the nval000000 string resource; otherwise the
        // value is divided by 1000 and grouped, e.g. 1234567 becomes 1234.567 and shows as 1,235
        // (half-even rounding, default-locale separator).
        if (_vdata_odometer < 0)
        {
            odometer.setText(String.format(getString(R.string.nval000000), _vdata_odometer));
        } else
        {
            odometer.setText(String.format("%s", _decimalFormat.format((double) _vdata_odometer / 1000)));
        }

        // Only the front-left warning code drives this line: -1 shows the not-found message, and
        // any other value clears it.
        if (_vdata_fl_wrn < 0)
        {
            subdesc.setText(getString(R.string.scrtpms_notfound));
        } else
        {
            subdesc.setText(getString(R.string.blank));
        }

        // The indices match the switch in updateTireContents: 0 FL, 1 FR, 2 RL, 3 RR.
        updateTireContents(0);
        updateTireContents(1);
        updateTireContents(2);
        updateTireContents(3);
    }

    /**
     * Writes one wheel's value, status text, unit and colour. A param outside 0 to 3 leaves
     * contents null and changes nothing, and so does a call made before the views exist or after
     * they are released.
     */
    public void updateTireContents(int param)
    {
        TextView contents = null;
        TextView desc1 = null;
        TextView unit = null;
        int sig = 0;
        // Holds the pressure or the temperature, whichever _contentsMode selects.
        double ps = -1;

        switch (param)
        {
            case 0:
                ps = (_contentsMode == PSI) ? _vdata_fl_ps : _vdata_fl_tmp;
                sig = _vdata_fl_wrn;
                contents = _fl_contents;
                desc1 = _fl_desc1;
                unit = _fl_unit;
                break;

            case 1:
                ps = (_contentsMode == PSI) ? _vdata_fr_ps : _vdata_fr_tmp;
                sig = _vdata_fr_wrn;
                contents = _fr_contents;
                desc1 = _fr_desc1;
                unit = _fr_unit;
                break;

            case 2:
                ps = (_contentsMode == PSI) ? _vdata_rl_ps : _vdata_rl_tmp;
                sig = _vdata_rl_wrn;
                contents = _rl_contents;
                desc1 = _rl_desc1;
                unit = _rl_unit;
                break;

            case 3:
                ps = (_contentsMode == PSI) ? _vdata_rr_ps : _vdata_rr_tmp;
                sig = _vdata_rr_wrn;
                contents = _rr_contents;
                desc1 = _rr_desc1;
                unit = _rr_unit;
                break;
        }

        if (contents != null)
        {
            // Negative PSI or 0xFF mark a missing or invalid value
            String psStr;
            // The checks run in this order, so the sensing case comes first: status 1 with 255
            // shows the placeholder in either mode, while status 0 with 255 shows the error text
            // for pressure and the placeholder for temperature. A negative temperature falls
            // through to the numeric branch.
            if (_vdata_tpms_sensor_status == 1 && ps == 0xFF)
            {
                // Sensor is still sensing
                psStr = getString(R.string.nval00);
            } else if (_contentsMode == PSI && ps < 0)
            {
                psStr = getString(R.string.nval00);
            } else if (_contentsMode == PSI && ps == 0xFF)
            {
                psStr = getString(R.string.scrtpms_err_eng);
            } else if (_contentsMode == TEMPERATURE && ps == 0xFF)
            {
                psStr = getString(R.string.nval00);
            } else
            {
                // One decimal place in the default locale, e.g. 31.76 shows as 31.8.
                psStr = String.format("%.1f", ps);
            }

            contents.setText(psStr);

            // Set Description
            String desc1Str;
            // A negative code means no data even when a value arrived. Otherwise status 1 with 255
            // reports sensing, and codes outside 0 to 3 fall back to no data.
            if (sig < 0)
            {
                desc1Str = getString(R.string.scrtpms_nodata);
            } else if (_vdata_tpms_sensor_status == 1 && ps == 0xFF)
            {
                desc1Str = getString(R.string.scrtpms_sensing);
            } else
            {
                switch (sig)
                {
                    case 0:
                        desc1Str = getString(R.string.scrtpms_normal);
                        break;
                    case 1:
                        desc1Str = getString(R.string.scrtpms_lack);
                        break;
                    case 2:
                        desc1Str = getString(R.string.scrtpms_lack_danger);
                        break;
                    case 3:
                        desc1Str = getString(R.string.scrtpms_too_much);
                        break;
                    default:
                        desc1Str = getString(R.string.scrtpms_nodata);
                }
            }
            desc1.setText(desc1Str);

            // Set unit
            if (_contentsMode == PSI)
            {
                unit.setText(getString(R.string.unit_psi));
            } else
            {
                unit.setText(getString(R.string.unit_celcius));
            }

            /**
             * If data is Abnormal -> Display font in red.
             */
            if (sig > 0 && sig < 4)
            {
                // Codes 1 to 3 turn both texts red; 0, -1 and any code above 3 leave them green,
                // including the no-data cases.
                desc1.setTextColor(0xffd8330e); // Red
                contents.setTextColor(0xffd8330e);
            } else
            {
                desc1.setTextColor(0xff26986a); // Green
                contents.setTextColor(0xff26986a);
            }
        }
    }

    /**
     * Animation listener carrying the view to animate next, its animation and the tire index.
     */
    private abstract class RotateAnimeListener implements Animation.AnimationListener
    {
        View targetView;
        Rotate3dAnimation rotate3DAnimation;
        int param;

        public RotateAnimeListener(View targetView, Rotate3dAnimation rotate3DAnimation, int param)
        {
            this.targetView = targetView;
            this.rotate3DAnimation = rotate3DAnimation;
            this.param = param;
        }

        @Override
        public abstract void onAnimationEnd(Animation a);

        @Override
        public abstract void onAnimationRepeat(Animation a);

        @Override
        public abstract void onAnimationStart(Animation a);
    }

    /**
     * Setup rotation animation.
     *
     * @param view     View to turn over
     * @param position Tire index whose contents are refreshed halfway
     * @param start    Start angle of rotation
     * @param mid      Angle where the first half ends and the second half starts
     * @param stop     Stop angle of rotation
     * @param rotateY  Depth value passed to Rotate3dAnimation
     */
    private void applyRotationX(View view, int position, float start, final float mid, float stop, float rotateY)
    {
        // Find the center of the container
        final float centerX = view.getWidth() / 2.0f;
        // Width and height are read when the flip starts, so a panel that has not been laid out
        // yet rotates about 0,0.
        final float centerY = view.getHeight() / 2.0f;

        // Create a new 3D rotation with the supplied parameter
        // The animation listener is used to trigger the next animation
        final Rotate3dAnimation rotate3DAnimation
                = new Rotate3dAnimation(start, mid, centerX, centerY, rotateY, true);
        // The first half runs 250 ms, accelerating toward mid. The second half is built up front
        // with both angles shifted by 180 and is started when this one ends.
        rotate3DAnimation.setDuration(250);
        rotate3DAnimation.setInterpolator(new AccelerateInterpolator());

        rotate3DAnimation.setAnimationListener(new RotateAnimeListener(view,
                new Rotate3dAnimation(mid + 180, stop + 180, centerX, centerY, rotateY, false), position)
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                // Contents are swapped at the point between the two halves, and this call reads
                // _contentsMode as already toggled.
                updateTireContents(param);

                // Here rotate3DAnimation is the field inherited from RotateAnimeListener, which
                // shadows the outer local of the same name. These lines therefore set up and start
                // the second half on the same view, decelerating over 250 ms.
                rotate3DAnimation.setDuration(250);
                rotate3DAnimation.setInterpolator(new DecelerateInterpolator());
                targetView.startAnimation(rotate3DAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }
        });

        view.startAnimation(rotate3DAnimation);
    }
}
