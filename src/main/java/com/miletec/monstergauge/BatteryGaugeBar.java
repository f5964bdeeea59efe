/*
 * Fills the bottom _ratio percent of the view with a translucent color, and recomputes the view's
 * size on every draw.
 */
package com.miletec.monstergauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

@Deprecated
public class BatteryGaugeBar extends View {
	
	Paint _pnt = new Paint();
	float _width;
	float _height;
	float _bHeight;
	float _bTerm;
	int _ratio;

	public BatteryGaugeBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

    public BatteryGaugeBar(Context context, AttributeSet attrs) {
            super(context, attrs);
    }

    public BatteryGaugeBar(Context context) {
            super(context);
    }
    
    /**
     * Not the framework size callback; onDraw calls it each time, so the sizes follow the current
     * layout.
     */
    protected void onSizeChanged() {
    	_width = super.getWidth();
    	_height = super.getHeight();
		// One percent of the height, so _ratio is read as a percentage.
		_bHeight = _height / 100;
    }
    
	@Override
	protected void onDraw(Canvas canvas) {
		onSizeChanged();
		
		_pnt.setColor(Color.argb(150, 110, 227, 247));
		drawBattery(canvas);
	}

	public void drawBattery(Canvas canvas) {
		// Example: a height of 200 and a _ratio of 30 give 2 px per percent and a top edge at 200
		// - 60 = 140, filling the bottom 60 px.
		canvas.drawRect(0, _height - _bHeight * _ratio, _width, _height, _pnt);
	}

}
