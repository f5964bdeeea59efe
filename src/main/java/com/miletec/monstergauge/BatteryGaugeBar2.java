/*
 * Draws a translucent fill with a wavy top, rising from the bottom of the view to a percentage
 * level. Two animators play together to move it: an overshooting one carries the level from its
 * current value to the requested one, and an endless linear one slides the wave sideways.
 * onMeasure derives the geometry, and onDraw rebuilds the curve from the animated fields.
 * animGauge and stopAnimGauge control restarts through the set's end listener.
 */
package com.miletec.monstergauge;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;

public class BatteryGaugeBar2 extends View {

    private Paint _pnt;
    private Path _path;

    private float _width;
    private float _height;
    private float _bHeight;
    private float _width_wave;
    private float _height_wave;
    private float _baseline;

    private float _quad_peek;
    private float _quad_valley;

    private float _quad_start_first;
    private float _quad_start_second;
    private float _quad_start_third;
    private float _quad_start_forth;
    private float _quad_end_first;
    private float _quad_end_second;
    private float _quad_end_third;
    private float _quad_end_forth;

    private float _cycle_unit;
    private float _cfgLevel;
    private float _staLevel;
    private float _zeroLevel;
    private float _zeroWaveValue;
    /**
     * Wave animation range in cycle units. Each unit is one twelfth of a wave width, so 48 units
     * equal 4 wave widths, one full peak-plus-valley period, and each repeat restarts at a
     * matching shape.
     */
    private int _cfgFreq = 48;
    private int _staFreq;
    private final int _percentage = 100;
    private int _quater = 4;
    private final int _divide_height_wave = 10;
    private final int _cycle_unit_cnt = 12;

    public float _move_dist;

    private boolean _isStop;

    private static final boolean trace = false;

    public BatteryGaugeBar2(Context context) {
        super(context);
        init();
    }

    public BatteryGaugeBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BatteryGaugeBar2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    DecelerateInterpolator sDecelerate = new DecelerateInterpolator(1.0f);
    OvershootInterpolator sOverShoot = new OvershootInterpolator();
    LinearInterpolator sLinearInterpolator = new LinearInterpolator();
    ObjectAnimator overAnim = null;
    ObjectAnimator waveAnim = null;

    AnimatorSet _set = null;

    private void init() {
        _pnt = new Paint(Paint.ANTI_ALIAS_FLAG);
        _pnt.setColor(Color.argb(75, 110, 227, 247));
        _path = new Path();

        // These start and end values are the zero defaults; animGauge and the end listener set the
        // real values before every start.
        overAnim = ObjectAnimator.ofFloat(this, "gauge", _staLevel, _cfgLevel);
        overAnim.setInterpolator(sOverShoot);
        overAnim.setDuration(1500);

        waveAnim = ObjectAnimator.ofFloat(this, "wave", _zeroWaveValue, _cfgFreq);
        waveAnim.setInterpolator(sLinearInterpolator);
        waveAnim.setDuration(3000);
        // Because this animator repeats forever, the set only ends through cancel, which is how
        // animGauge and stopAnimGauge reach onAnimationEnd.
        waveAnim.setRepeatCount(ObjectAnimator.INFINITE);

        _set = new AnimatorSet();
        _set.playTogether(overAnim, waveAnim);
        _set.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
            }
            @Override
            public void onAnimationRepeat(Animator animation) {
            }
            @Override
            public void onAnimationEnd(Animator animation) {
                Log.d("LOGPLEASE", "End!");
                // Cancel also delivers onAnimationEnd. A cancel from animGauge lands here and
                // restarts from the current level toward the new _cfgLevel, while a cancel from
                // stopAnimGauge leaves the set stopped.
                if(_isStop == false) {
                    overAnim.setFloatValues(_staLevel, _cfgLevel);
                    waveAnim.setFloatValues(_zeroWaveValue, _cfgFreq);
                    _set.start();
                    Log.d("LOGPLEASE", "isStop = false");
                } else 
                    Log.d("LOGPLEASE", "isStop = true");
            }
            @Override
            public void onAnimationCancel(Animator animation) {
            }
        });
    }

    @Override
    protected void onDraw(Canvas canvas) {
        onWaveUpdate();

        _path.reset();
        // With the canvas moved down by _height, y 0 is the bottom edge and negative y rises. The
        // outline starts at the bottom and climbs to the baseline. Four curves, each 2 wave widths
        // wide, then alternate peak and valley from -4 to +4 wave widths, shifted by _move_dist.
        _path.moveTo(_quad_start_first - _width_wave, 0);
        _path.lineTo(_quad_start_first - _width_wave, _baseline);
        _path.quadTo(_quad_start_first, _quad_peek, _quad_end_first, _baseline);
        _path.quadTo(_quad_start_second, _quad_valley, _quad_end_second, _baseline);
        _path.quadTo(_quad_start_third, _quad_peek, _quad_end_third, _baseline);
        _path.quadTo(_quad_start_forth, _quad_valley, _quad_end_forth, _baseline);
        _path.lineTo(_width, 0);
        _path.close();

        canvas.translate(0, _height);
        canvas.drawPath(_path, _pnt);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Example: 400 by 200 px gives 2 px per percent, a wave width of 100, a control offset of
        // 20 and a cycle unit of about 8.3 px.
        _width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        _height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        _bHeight = _height / _percentage;
        _width_wave = _width / _quater;
        _height_wave = _height / _divide_height_wave;
        _cycle_unit = _width_wave / _cycle_unit_cnt;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void onWaveUpdate() {
        // Example: level 50 at 2 px per percent puts the baseline at -100, 100 px above the
        // bottom. The peak control point sits at -120 and the valley at -80, and the curve itself
        // reaches only half of that control offset.
        _baseline = -(_bHeight * _staLevel);
        _quad_peek = _baseline - _height_wave;
        _quad_valley = _baseline + _height_wave;

        _quad_start_first = (-3 * _width_wave) + _move_dist;
        _quad_end_first = (-2 * _width_wave) + _move_dist;
        _quad_start_second = (-1 * _width_wave) + _move_dist;
        _quad_end_second = (0 * _width_wave) + _move_dist;
        _quad_start_third = (1 * _width_wave) + _move_dist;
        _quad_end_third = (2 * _width_wave) + _move_dist;
        _quad_start_forth = (3 * _width_wave) + _move_dist;
        _quad_end_forth = (4 * _width_wave) + _move_dist;
    }

    /**
     * Animation Interface
     *
     * 1. public void animGauge(float level)
     * 2. public void stopAnimGauge()
     */
    public void animGauge(float level) {
        _cfgLevel = level;

        // While running, this only records the level and cancels; the end listener restarts with
        // the new level, so it animates from wherever the level currently is.
        if(_set != null) {
            if(_set.isRunning()) {
                _isStop = false;
                _set.cancel();
                return;
            }
        }

        overAnim.setFloatValues(_staLevel, _cfgLevel);
        waveAnim.setFloatValues(_zeroWaveValue, _cfgFreq);
        _set.start();
    }

    public void stopAnimGauge() {
        if(_set != null) {
            if(_set.isRunning()) {
                // Set before cancel so that the end listener, which runs during cancel, does not
                // restart the set.
                _isStop = true;
                _set.cancel();
                return;
            }
        }
    }

    /**
     * Used by ObjectAnimator. Never called by yourself.
     */
    protected float getGauge() {
        return _zeroLevel;
    }

    protected void setGauge(float b) {
        // Also stores the level in _staLevel, so the next run starts from the last drawn level; an
        // overshoot value can briefly exceed the target.
        if (b != _staLevel) {
            _staLevel = b;
            _zeroLevel = b;

            invalidate();
        }
    }

    protected float getWave() {
        return _zeroWaveValue;
    }

    protected void setWave(float f) {
        // The end value 48 is skipped, and other values are truncated to whole cycle units, so the
        // wave moves in steps of _cycle_unit.
        if (f != _cfgFreq) {
            _staFreq = (int) f;
            _move_dist = _staFreq * _cycle_unit;

            invalidate();
        }
    }

    public void setFreq(int n) {
        // Number of wave widths across the view; it is read only in onMeasure, so a change applies
        // at the next measure pass.
        _quater = n;
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.clearAnimation();
        // Stopping here sets _isStop, so the endless wave animator is not restarted after the view
        // leaves the window.
        stopAnimGauge();
    }
}
