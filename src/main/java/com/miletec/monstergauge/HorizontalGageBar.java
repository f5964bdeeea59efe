/*
 * Draws a horizontal row of equal slots, one copy of a single drawable per slot, across the padded
 * width of the view. Every slot is first drawn faint, then the first _lengthCount slots are drawn
 * again at full opacity, filling from the left edge or, with orientation "left", from the right
 * edge. Counts, drawable and orientation come from the styled attributes in init. The setters can
 * change them later, and only setBarLengthCnt asks for a redraw.
 */
package com.miletec.monstergauge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

public class HorizontalGageBar extends View {

    private String TAG = getClass().getSimpleName();

    /**
     * One drawable is shared by every slot; onDraw moves its bounds and alpha before each draw
     * call.
     */
    private Drawable _barShapeBitmap;

    /**
     * Horizontal pitch from one slot's start to the next, in pixels; set on the first draw.
     */
    int _barInterval;
    /**
     * Drawn width of each slot, two thirds of the pitch, so a third of each slot is left as a gap.
     */
    int _barWidth;

    private int _barShapeBitmapID;

    private int _orientation;

    private int _maxCount;
    private int _lengthCount;

    public HorizontalGageBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public HorizontalGageBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public HorizontalGageBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * The id is read only in onDraw, and only while the drawable has not been loaded yet.
     */
    public void setBARShapeBitmap(int resid) {
        _barShapeBitmapID = resid;
    }


    private void init(Context context, AttributeSet attrs, int defStyle) {

        // Load attributes
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.custom, defStyle, 0);

        // -1 when the attribute is absent; onDraw then falls back to the launcher icon.
        _barShapeBitmapID = typedArray.getResourceId(4, -1);

        _maxCount = typedArray.getInteger(1, 10);
        // Number of slots drawn lit, default 3; onDraw never lights more than _maxCount.
        _lengthCount = typedArray.getInteger(0, 3);
        String sOrientation = typedArray.getString(7);
        typedArray.recycle();

        // The match ignores case. Orientation 1 anchors slot 0 at the right edge so lit slots grow
        // leftward, and any other or missing value gives 0, anchored at the left edge.
        if (sOrientation != null && sOrientation.toLowerCase().equals("left")) {
            _orientation = 1;
        } else {
            _orientation = 0;
        }
    }

    public void setBarMaxCount(int cnt) {
        _maxCount = cnt;
    }

    /**
     * Each axis takes the exact size when one is given; with no constraint it falls back to 80 px.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int specHeightMode = MeasureSpec.getMode(heightMeasureSpec);
        int specHeightSize = MeasureSpec.getSize(heightMeasureSpec);
        int specWidthMode = MeasureSpec.getMode(widthMeasureSpec);
        int specWidthSize = MeasureSpec.getSize(widthMeasureSpec);
        int height, width;
        switch (specHeightMode) {
            case MeasureSpec.EXACTLY:
                height = specHeightSize;
                break;
            case MeasureSpec.AT_MOST:
                // Under AT_MOST the height is capped at 80 px, as the width is.
                height = Math.min(specHeightSize, 80);
                break;
            default:
                height = 80;
        }
        switch (specWidthMode) {
            case MeasureSpec.EXACTLY:
                width = specWidthSize;
                break;
            case MeasureSpec.AT_MOST:
                width = Math.min(specWidthSize, 80);
                break;
            default:
                width = 80;
        }

        setMeasuredDimension(width, height);
    }


    /**
     * The change is shown at once through invalidate; zero or a negative value leaves every slot
     * faint.
     */
    public void setBarLengthCnt(int length) {
        _lengthCount = length;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {

        Rect r = new Rect();
        r.left = getPaddingLeft();
        r.right = getWidth() - getPaddingRight();
        r.top = getPaddingTop();
        r.bottom = getHeight() - getPaddingBottom();

        int width = r.right - r.left;

        // Drawable and spacing are resolved once, on the first draw, and the cached values are
        // reused on every later draw.
        if (_barShapeBitmap == null) {
            if (_barShapeBitmapID != -1) {
                _barShapeBitmap = getResources().getDrawable(_barShapeBitmapID);
            } else {
                _barShapeBitmap = getResources().getDrawable(R.drawable.ic_launcher);
            }
            // Example: a padded width of 300 with _maxCount 10 gives a pitch of 30 and a bar width
            // of 30 / 1 * 2 / 3 = 20.
            _barInterval = width / (_maxCount);

            _barWidth = (width / (_maxCount)) * 2 / 3;
        }


        // Mirrored layout: slot i spans from right - 20 - 30i to right - 30i, using the numbers
        // above.
        if (_orientation == 1) {
            // Alpha 37 of 255 draws the unlit track, and the next pass repaints the lit slots over
            // it at 255.
            _barShapeBitmap.setAlpha(37);
            for (int i = 0; i < _maxCount; i++) {

                _barShapeBitmap.setBounds(
                        r.right - _barWidth - _barInterval * i,
                        r.top,
                        r.right - _barInterval * i,
                        r.bottom);
                _barShapeBitmap.draw(canvas);
            }

            _barShapeBitmap.setAlpha(255);
            // The loop stops at whichever count is smaller, _lengthCount or _maxCount.
            for (int i = 0; (i < _lengthCount) && i < _maxCount; i++) {
                _barShapeBitmap.setBounds(
                        r.right - _barWidth - _barInterval * i,
                        r.top,
                        r.right - _barInterval * i,
                        r.bottom);
                _barShapeBitmap.draw(canvas);
            }


        } else {
            // Slot i spans from left + 30i to left + 30i + 20, so slot 0 touches the left padding.
            _barShapeBitmap.setAlpha(37);
            for (int i = 0; i < _maxCount; i++) {
                _barShapeBitmap.setBounds(
                        r.left + _barInterval * i,
                        r.top,
                        r.left + _barInterval * i + _barWidth,
                        r.bottom);
                _barShapeBitmap.draw(canvas);
            }

            _barShapeBitmap.setAlpha(255);
            for (int i = 0; (i < _lengthCount) && i < _maxCount; i++) {
                _barShapeBitmap.setBounds(
                        r.left + _barInterval * i,
                        r.top,
                        r.left + _barInterval * i + _barWidth,
                        r.bottom);
                _barShapeBitmap.draw(canvas);
            }
        }

    }

}
