/*
 * Extends a ListView with a pull-to-refresh header whose inner container starts at zero height and
 * is stretched by downward drags made while the list shows its first row. init measures the
 * container once to fix the trigger height. dispatchTouchEvent then drives two flags, pulling and
 * refreshing: moves resize the header and report threshold crossings, and a release either
 * animates the header to the trigger height and enters refreshing, or collapses it. The owner ends
 * a refresh with setRefreshCompleted, which collapses the header again. All height changes,
 * dragged or animated, go through the container's layout params.
 */
package com.miletec.monstergauge.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.ListView;

import com.miletec.monstergauge.R;

public class PullDownListView extends ListView {

    ////////////////////////////////////////////////

    public interface OnListRefreshBarEventListener
    {
        /**
         * Fired when a drag first passes the 12px start distance.
         */
        public void OnListRefreshBarPulldownOccured();
        /**
         * Fired while pulling each time the header height crosses the trigger height: true going
         * up, false going down.
         */
        public void OnListRefreshBarInPlaceTriggerChanged(boolean inTriggerArea);
        /**
         * Fired after a release past the trigger, once the header has animated back to exactly the
         * trigger height.
         */
        public void OnListRefreshBarInPlaceOccured();
    }

    /**
     * Null is allowed because every callback is null-checked, but without a listener a release
     * never enters the refreshing state.
     */
    public OnListRefreshBarEventListener _onListRefreshBarEventListner;
    public void setOnRefreshOccuredEventListener(OnListRefreshBarEventListener listener)
    {
        _onListRefreshBarEventListner = listener;
    }

    ////////////////////////////////////////////////

    private View _listHeaderView;
    /**
     * Child of the header with id layout_header; this is the view that is resized and animated,
     * while the outer header stays in the list.
     */
    private View _listHeaderContentsContainerView;

    /**
     * Duration in milliseconds for collapse animations and showRefreshBar; the snap into
     * refreshing position uses 150 instead.
     */
    private static final int TIME_TO_ACTION = 300;

    /**
     * Natural measured height of the header container, taken once in init; it is both the release
     * threshold and the resting height while refreshing.
     */
    private int _refreshTriggerHeight;
    /**
     * True from a release past the threshold until setRefreshCompleted; while it is set, moves are
     * ignored so a new pull can't start.
     */
    private boolean _stateRefreshing;
    private boolean _statePulling;
    private Context _context;
    private int _touchSlop;

    /**
     * Container height seen at the previous pulling move, compared with the current height to
     * detect threshold crossings.
     */
    private int _preBottomSize;

    /**
     * Raw screen Y of the drag origin; set on ACTION_DOWN and reset when pulling starts, so header
     * growth is measured from that point.
     */
    private float lastY;

    public PullDownListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public PullDownListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    @Override
    protected void layoutChildren() {
        // Any IllegalStateException thrown by the base layout pass is caught here and dropped, so
        // it does not propagate out of layout.
        try {
            super.layoutChildren();
        }catch(IllegalStateException ise){

        }
    }
    private void init(Context context, AttributeSet attrs, int defStyle) {
        int headerLayoutID = -1;
        // Index 0 of the styled attributes is read as a header layout resource; -1 marks it as
        // absent, which falls back to the default header layout.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.czpdlist,defStyle,0);
        headerLayoutID = a.getResourceId(0, -1);
        a.recycle();
        if(headerLayoutID == -1)
            headerLayoutID = R.layout.m_home_panel_list_header;

        // Inflate the header layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _listHeaderView = inflater.inflate(headerLayoutID , this, false);
        _listHeaderContentsContainerView = _listHeaderView.findViewById(R.id.layout_header);

        // Add the listview header view
        this.addHeaderView(_listHeaderView);

        // Must run before the height is forced to 0 below; otherwise the trigger height would read
        // as 0.
        this.measureView(_listHeaderView);
        int h = _listHeaderContentsContainerView.getMeasuredHeight();

        _refreshTriggerHeight = h;

        _stateRefreshing = false;
        _statePulling = false;

        ViewGroup.LayoutParams lp = _listHeaderContentsContainerView.getLayoutParams();
        // Collapsed to zero so the list first appears with no visible header.
        lp.height = 0;
        _listHeaderContentsContainerView.setLayoutParams(lp);
    }

    public View getListHeaderView()
    {
        return _listHeaderView;
    }

    private void measureView(View v) {
        ViewGroup.LayoutParams lp = v.getLayoutParams();
        if (lp == null)
            lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The header is not attached yet, so it is measured against an empty parent spec. A
        // positive fixed height is used exactly; otherwise the height is unspecified, so the view
        // reports the height its content wants.
        int width = ViewGroup.getChildMeasureSpec(0, 0, lp.width);
        int height = lp.height;
        int h;

        if (height > 0)
            h = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        else
            h = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);

        v.measure(width, h);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        float curY;
        int y2;

        switch(event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Raw coordinates keep the origin fixed while the list and header move under the
                // finger.
                lastY = event.getRawY();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if(_statePulling)
                {
                    // The comparison is strictly greater. With a trigger of 120px the header
                    // reaches sqrt(100*d) > 120 only after a drag of more than 144px; releasing at
                    // exactly the trigger height collapses instead.
                    if(_onListRefreshBarEventListner != null &&  _listHeaderContentsContainerView.getHeight() > _refreshTriggerHeight)
                    {
                        _statePulling = false;
                        _stateRefreshing = true;

                        onStartRefreshing();

                        // Animates from the dragged height down to the trigger height in 150ms;
                        // the in-place callback fires only when the animation reaches its end.
                        _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView, _refreshTriggerHeight, 150, new ExpandHeightAnimation.OnEndExpandEventListener()
                        {
                            @Override
                            public void onEndExpand()
                            {
                                if(_onListRefreshBarEventListner != null)
                                    _onListRefreshBarEventListner.OnListRefreshBarInPlaceOccured();
                            }
                        }));
                    }else
                    {
                        _statePulling = false;

                        int w = _listHeaderContentsContainerView.getWidth();

                        // Collapses back to 0 over TIME_TO_ACTION; _stateRefreshing stays false,
                        // so the next pull can start at once.
                        _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView, 0, TIME_TO_ACTION,null));
                        onCancelPulling();
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                curY = event.getRawY();
                // pulling down while the list is scrolled to the top; pulling starts after more than 12px.

                if((curY - lastY) > 0 && getFirstVisiblePosition() == 0 && !_stateRefreshing) {
                    // lastY moves to the current point when pulling starts, so on this same event
                    // the size is sqrt(0)=0 and onResizeHeader skips it; growth begins on the next
                    // move.
                    if(!_statePulling && (curY - lastY) > 12)
                    {
                        _statePulling = true;
                        lastY = curY;

                        if(_onListRefreshBarEventListner != null) //안해도되지만 혹시라도
                            _onListRefreshBarEventListner.OnListRefreshBarPulldownOccured();
                    }

                    if(_statePulling)
                    {
                        // getHeight is the laid-out height from before this move's resize, so
                        // crossing checks trail the size just requested by one move.
                        y2 = _listHeaderContentsContainerView.getHeight();

                        // trigger event check.
                        if(_preBottomSize < _refreshTriggerHeight && y2 >= _refreshTriggerHeight) {
                            if(_onListRefreshBarEventListner != null)
                                _onListRefreshBarEventListner.OnListRefreshBarInPlaceTriggerChanged(true);
                        }

                        if(_preBottomSize >= _refreshTriggerHeight && y2 < _refreshTriggerHeight) {
                            if(_onListRefreshBarEventListner != null)
                                _onListRefreshBarEventListner.OnListRefreshBarInPlaceTriggerChanged(false);
                        }

                        _preBottomSize = y2;

                        // Height grows with the square root of the drag: 100px of drag gives
                        // sqrt(10000)=100px, and 400px gives sqrt(40000)=200px.
                        onResizeHeader(event, (int)Math.sqrt(100 * (curY - lastY)));
                    }
                }
                break;
        }

        return super.dispatchTouchEvent(event);
    }


    /**
     * Acts only while refreshing, so calling it when no refresh is in progress does nothing.
     */
    public void setRefreshCompleted()
    {
        if(_stateRefreshing) {
            _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView, 0, TIME_TO_ACTION,null));
            _stateRefreshing = false;
        }
    }

    private void onCancelPulling()
    {

    }

    public void onStartRefresh()
    {

    }

    /**
     * Expands to the trigger height without setting _stateRefreshing, so a touch can still start a
     * pull and setRefreshCompleted will not collapse it; hideRefreshBar does.
     */
    public void showRefreshBar()
    {
        _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView, _refreshTriggerHeight, TIME_TO_ACTION, new ExpandHeightAnimation.OnEndExpandEventListener()
        {
            @Override
            public void onEndExpand() {
            }
        }));
    }

    public void hideRefreshBar()
    {
        _listHeaderContentsContainerView.startAnimation(new ExpandHeightAnimation(_listHeaderContentsContainerView, 0, TIME_TO_ACTION,null));
    }

    private void onStartRefreshing()
    {
    }

    private void onResizeHeader(MotionEvent event, float y)
    {
        ViewGroup.LayoutParams lp;

        // Zero or negative sizes are ignored, leaving the header at its previous height.
        if(y <= 0)
            return;

        lp = _listHeaderContentsContainerView.getLayoutParams();
        lp.height = (int)y;

        _listHeaderContentsContainerView.setLayoutParams(lp);
    }

    /**
     * Animates a view's layout-param height from its current value to a target and calls
     * requestLayout on each frame. The start height is read in the constructor, so the animation
     * must be created right before it is started.
     */
    public static class ExpandHeightAnimation extends Animation {
        private View _view;
        private ViewGroup.LayoutParams _layoutParams;
        private int _workHeight;
        private int _fromHeight;
        private int _toHeight;
        private boolean _isExpand;

        private OnEndExpandEventListener _lsn;

        public interface OnEndExpandEventListener
        {
            public void onEndExpand();
        }


        public ExpandHeightAnimation(View view, int toHeight, int durationMillis, OnEndExpandEventListener onEndOperation)
        {
            setDuration(durationMillis);

            _lsn = onEndOperation;

            _view = view;
            _layoutParams = _view.getLayoutParams();

            _toHeight = toHeight;
            _fromHeight = _view.getLayoutParams().height;

            // Equal heights count as a collapse over zero distance, so each frame just sets the
            // target height.
            _isExpand = ((_toHeight - _fromHeight) > 0);

            _workHeight = (_isExpand) ? (_toHeight - _fromHeight) : (_fromHeight - _toHeight);
            setInterpolator(new DecelerateInterpolator());
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t)
        {
            super.applyTransformation(interpolatedTime, t);
            if(interpolatedTime < 1.0f)
            {
                // Both branches move linearly from the start height to the target and truncate:
                // expanding 0 to 120 at t=0.5 gives 60, and collapsing 200 to 0 at t=0.25 gives 0
                // + 200*0.75 = 150.
                if(_isExpand)
                    _layoutParams.height = _fromHeight + (int)(_workHeight * interpolatedTime);
                else
                    _layoutParams.height = _toHeight + (int)(_workHeight * (1 - interpolatedTime));
                _view.requestLayout();
            }
            else
            {
                // The final frame sets the exact target, removing truncation error, then notifies
                // the end listener.
                _layoutParams.height = _toHeight;
                _view.requestLayout();

                if(_lsn != null)
                    _lsn.onEndExpand();
            }
        }
    }

    public interface ListViewTouchEventListener
    {
        public void onListViewPulledDown();
    }
}
