package com.miletec.monstergauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

/**
 * A display-only arc gauge: a dashed background arc over mSweepAngle degrees, with a progress arc
 * over it whose sweep is proportional to mProgress/mMax.
 */
public class ProgressArc extends View {
    private static final String TAG = "ProgressArc";
    private static int INVALID_PROGRESS_VALUE = -1;
    // The initial rotational offset -90 means we start at 12 o'clock
    private final int mAngleOffset = -90;

    /**
     * The Maximum value that this SeekArc can be set to
     */
    private int mMax = 359;

    /**
     * The Current value that the SeekArc is set to
     */
    private int mProgress;

    /**
     * The width of the progress line for this SeekArc
     */
    private int mProgressWidth = 25;

    /**
     * The Width of the background arc for the SeekArc
     */
    private int mArcWidth = 25;

    /**
     * The Angle to start drawing this Arc from
     */
    private int mStartAngle = 0;

    /**
     * The Angle through which to draw the arc
     */
    private int mSweepAngle = 359;

    /**
     * The rotation of the SeekArc- 0 is twelve o'clock
     */
    private int mRotation = 0;

    /**
     * Will the progress increase clockwise or anti-clockwise
     */
    private boolean mClockwise = true;

    // Internal variables
    int arcColor;
    int progressColor;
    private RectF mArcRect = new RectF();
    private Paint mArcPaint;
    private Paint mProgressPaint;
    private float mProgressSweep;


    // The listener for listening out for notification of changing Progress
    private OnSeekArcChangeListener mOnSeekArcChangeListener;

    public interface OnSeekArcChangeListener {

        /**
         * Notification that the progress level has changed. Clients can use the
         * fromUser parameter to distinguish user-initiated changes from those
         * that occurred programmatically.
         *
         * @param seekArc  The SeekArc whose progress has changed
         * @param progress The current progress level, before it is bounded to
         *                 the range from 0 to {@link ProgressArc#setMax(int)}.
         *                 (The default value for max is 359.)
         * @param fromUser True if the progress change was initiated by the user.
         */
        void onProgressChanged(ProgressArc seekArc, int progress, boolean fromUser);


        /**
         * Notification that the user has finished a touch gesture. Clients may want to use this
         * to re-enable outside interference.
         *
         * @param seekBar The SeekArc in which the touch gesture began.
         */
        void onStopTrackingTouch(ProgressArc seekBar);


        /**
         * Notification that the user has started a touch gesture. Clients may want to use this
         * to disable advancing the seekbar.
         */
        void onStartTrackingTouch(ProgressArc seekBar);
    }

    public ProgressArc(Context context) {
        super(context);

        init(context);
    }

    public ProgressArc(Context context, AttributeSet attrs) {
        super(context, attrs);

        init(context);
    }

    public ProgressArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init(context);
    }

    private void init(Context context) {
        Log.d(TAG, "Initialising SeekArc");

        float density = context.getResources().getDisplayMetrics().density;
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        float widthInch = context.getResources().getDisplayMetrics().xdpi;
        float heightInch = context.getResources().getDisplayMetrics().ydpi;
        // Despite the names, pixels divided by dpi gives inches. E.g. 1080 px at 440 dpi is about
        // 2.45 in, and 1920 px is about 4.36 in, for a diagonal of about 5.0 in.
        double widthDP = width / widthInch;
        double heightDP = height / heightInch;
        // screen diagonal in inches, used to scale the stroke widths
        double d = Math.sqrt(Math.pow(widthDP, 2) + Math.pow(heightDP, 2));

        // With d = 5 and density 2.75, the stroke is 1 × 25 × 2.75 / 2 = 34 px. This must run
        // before the paints below are built, since they read these widths.
        mProgressWidth = (int) ((d / 5) * (mProgressWidth * density / 2));
        mArcWidth = (int) ((d / 5) * (mArcWidth * density / 2));

        arcColor = Color.rgb(226, 226, 226);
        progressColor = Color.rgb(239, 184, 29);


        mArcPaint = new Paint();
        mArcPaint.setColor(arcColor);
        mArcPaint.setAntiAlias(true);
        mArcPaint.setStyle(Paint.Style.STROKE);
        mArcPaint.setStrokeWidth(mArcWidth);
        // The dashes are 3 px on and 3 px off.
        mArcPaint.setPathEffect(new DashPathEffect(new float[]{3, 3}, 0));

        mProgressPaint = new Paint();
        mProgressPaint.setColor(progressColor);
        mProgressPaint.setAntiAlias(true);
        mProgressPaint.setStyle(Paint.Style.STROKE);
        mProgressPaint.setStrokeWidth(mProgressWidth);
        mProgressPaint.setPathEffect(new DashPathEffect(new float[]{3, 3}, 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Mirrors around the arc centre for anticlockwise progress. mArcRect is only valid once
        // onMeasure has run.
        if (!mClockwise) {
            canvas.scale(-1, 1, mArcRect.centerX(), mArcRect.centerY());
        }

        // Draw the arcs
        final int arcStart = mStartAngle + mAngleOffset + mRotation;
        final int arcSweep = mSweepAngle;
        canvas.drawArc(mArcRect, arcStart, arcSweep, false, mArcPaint);
        canvas.drawArc(mArcRect, arcStart, mProgressSweep, false, mProgressPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        // The side of the square is the smaller dimension minus only the left padding, centred in
        // the view. E.g. 400×300 with padding 20 gives side 280, left 60 and top 10.
        final int min = Math.min(width, height) - getPaddingLeft();

        final int halfWidth = min / 2;
        final float left = width / 2 - halfWidth;
        final float top = height / 2 - halfWidth;

        mArcRect.set(left, top, left + min, top + min);

        // Uses the same specs as the rect above, so the measured size and the arc box stay in
        // step.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
    }

    private void updateProgress(int progress, boolean fromUser) {

        // -1 is dropped entirely, and the listener is not called either.
        if (progress == INVALID_PROGRESS_VALUE) {
            return;
        }

        // call the listener
        if (mOnSeekArcChangeListener != null) {
            // The listener sees the raw value, before it is clamped below.
            mOnSeekArcChangeListener.onProgressChanged(this, progress, fromUser);
        }

        // bound the progress to 0 <-> mMax
        if (progress > mMax) {
            progress = mMax;
        }
        if (progress < 0) {
            progress = 0;
        }

        mProgress = progress;
        // E.g. progress 50, mMax 100 and sweep 270 give 135°. With the defaults (359/359),
        // progress equals degrees. An mMax of 0 yields NaN.
        mProgressSweep = (float) progress / mMax * mSweepAngle;

        invalidate();
    }

    public void setOnSeekArcChangeListener(OnSeekArcChangeListener l) {
        mOnSeekArcChangeListener = l;
    }

    public void setProgress(int progress) {
        updateProgress(progress, false);
    }


    public int getProgressWidth() {
        return mProgressWidth;
    }

    /**
     * The width setters update the paints but do not invalidate, so the change shows on the next
     * redraw.
     */
    public void setProgressWidth(int mProgressWidth) {
        this.mProgressWidth = mProgressWidth;
        mProgressPaint.setStrokeWidth(mProgressWidth);
    }

    public int getArcWidth() {
        return mArcWidth;
    }

    public void setArcWidth(int mArcWidth) {
        this.mArcWidth = mArcWidth;
        mArcPaint.setStrokeWidth(mArcWidth);
    }


    public int getArcRotation() {
        return mRotation;
    }

    public void setArcRotation(int mRotation) {
        this.mRotation = mRotation;

    }

    public int getStartAngle() {
        return mStartAngle;
    }

    /**
     * The angle setters only store the value. It applies on the next onDraw, and this method does
     * not call invalidate.
     */
    public void setStartAngle(int mStartAngle) {
        this.mStartAngle = mStartAngle;
    }

    public int getSweepAngle() {
        return mSweepAngle;
    }

    public void setSweepAngle(int mSweepAngle) {
        this.mSweepAngle = mSweepAngle;

    }

    public void setClockwise(boolean isClockwise) {
        mClockwise = isClockwise;
    }

    /**
     * mProgressSweep is not recomputed here, so the new max applies from the next setProgress.
     */
    public void setMax(int mMax) {
        this.mMax = mMax;
    }


}
