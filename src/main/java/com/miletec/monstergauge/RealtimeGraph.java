/*
 * Draws a live chart split around a horizontal center line: t1 as gradient bars and t2 as a
 * stroked, filled curve above it, and b1 as bars and b2 as a curve below it, each scaled against
 * its own maximum. Samples reach the view through a RealtimeGraphDataAdapter, a bounded
 * first-in-first-out list of DValue records. appendTimeline pushes into that list, and onDraw
 * reads it back in order with the oldest sample at the left. setDataAdapter has to be called
 * before clearValues or appendTimeline. No method here calls invalidate, so a redraw after new
 * data has to be requested from outside.
 */
package com.miletec.monstergauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public class RealtimeGraph extends View {
    
    /**
     * Indices into _drawPaint that select each channel's gradient fill paint.
     */
    static public final int ITEMVALUE_T1 = 0;
    static public final int ITEMVALUE_T2 = 1;
    static public final int ITEMVALUE_B1 = 2;
    static public final int ITEMVALUE_B2 = 3;
    
	/**
	 * One sample of the four channels. The same type also holds the per-channel maxima and
	 * receives the results of getMaxAvr. Its fields are package-private, so the adapter and the
	 * view write them directly.
	 */
	public static class DValue implements Parcelable, Cloneable {
		float t1;
		float b1;
		float t2;
		float b2;
				
		/**
		 * Arguments come in t1, t2, b1, b2 order, which differs from the field declaration order,
		 * so callers must follow the parameter order.
		 */
		public DValue(float t1, float t2, float b1, float b2) {
			this.t1 = t1;
			this.b1 = b1;
			this.t2 = t2;
			this.b2 = b2;
		}
		
		/**
		 * All fields are floats, so the shallow copy from Object.clone gives an independent
		 * sample.
		 */
		@Override 
	    protected DValue clone() throws CloneNotSupportedException{
	        return (DValue)super.clone();
	    }

	    /**
	     * Reads in the same t1, t2, b1, b2 order that writeToParcel writes. Changing one order
	     * without the other would swap channels after unparceling.
	     */
	    protected DValue(Parcel in) {
	    	t1 = in.readFloat();
	    	t2 = in.readFloat();
	    	b1 = in.readFloat();
	    	b2 = in.readFloat();
	    }

	    @Override
	    public void writeToParcel(Parcel dest, int flags) {
	    	dest.writeFloat(t1);
	    	dest.writeFloat(t2);
	    	dest.writeFloat(b1);
	    	dest.writeFloat(b2);
	    }

	    @Override
	    public int describeContents() {
	        return 0;
	    }
	    
	    public static final Parcelable.Creator<DValue> CREATOR = new Parcelable.Creator<DValue>() {
	        @Override
	        public DValue createFromParcel(Parcel in) {
	            return new DValue(in);
	        }

	        @Override
	        public DValue[] newArray(int size) {
	            return new DValue[size];
	        }
	    };	
	}
	
	
	/**
	 * Bounded sample store shared between the code producing data and onDraw. Its maximum length
	 * also fixes how many slots the graph lays out.
	 */
	public static class RealtimeGraphDataAdapter {
		private ArrayList<DValue> _dataList;
		private int _maxTimelineLength;
		/**
		 * Lock held by addTimelineData and clearValues around their changes to the list.
		 */
		private Object _syncObj = new Object();
		
		/**
		 * Keeps the given list itself rather than a copy, so entries added to it elsewhere also
		 * appear in the graph.
		 */
		public RealtimeGraphDataAdapter(ArrayList<DValue> list, int maxLength) {
			_dataList = list;
			_maxTimelineLength = maxLength;
		}
		
		public int getMaxLength() {
			return _maxTimelineLength;
		}
		
		/**
		 * Drops the list. Afterwards addTimelineData does nothing, but size, get and clearValues
		 * dereference the list, so they require that close has not been called.
		 */
		public void close() {
			_dataList = null;
		}
		
		public int size() {
			return _dataList.size();
		}
		
		public DValue get(int index) {
			return _dataList.get(index);
		}
		
		
		/**
		 * Keeps the list at most _maxTimelineLength long by removing the oldest entry at index 0
		 * before appending. Example with a limit of 3: [a, b, c] plus d becomes [b, c, d].
		 */
		public void addTimelineData(DValue value) {
			if (_dataList == null) {
				return;
			}
			
			synchronized(_syncObj) {
				if (_dataList.size() < _maxTimelineLength) {
					_dataList.add(value);
				} else {
					_dataList.remove(0);
					_dataList.add(value);
				}
			}			
		}
		
		/**
		 * Zeroes the chosen channels in every stored sample but keeps the samples, so the slot
		 * count and the positions on screen stay the same.
		 */
		public void clearValues(boolean t1, boolean t2, boolean b1, boolean b2) {
			synchronized(_syncObj) {
				int size = _dataList.size();
				for (int i = 0 ; i < size ; i++) {
					DValue value = _dataList.get(i);
					if (t1) {
						value.t1 = 0;
					}
					if (t2) {
						value.t2 = 0;
					}
					if (b1) {
						value.b1 = 0;
					}
					if (b2) {
						value.b2 = 0;
					}
				}
			}
		}
	}
	
	
	/**
	 * Per-channel full-scale values: a sample equal to its maximum reaches the outer edge of the
	 * content area. init overwrites each channel with 400.
	 */
	private DValue _max_dvalue = new DValue(100, 100, 100, 100);
	private RealtimeGraphDataAdapter _data_adapter = null;
	/**
	 * Label text size, chosen in init from the display density.
	 */
	private int _drawFontSize = 28;
	
	
	public RealtimeGraph(Context context) {
        super(context);
        init(context, null, 0);
    }
	
	public RealtimeGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }
	
	public RealtimeGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }
	
	public void setDataAdapter(RealtimeGraphDataAdapter adapter) {
		_data_adapter = adapter;		
	}
	
	
	private void init(Context context, AttributeSet attrs, int defStyle) {		
		// Get a display object to access its metrics
    	DisplayMetrics metrics = new DisplayMetrics();
    	WindowManager mgr = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
    	mgr.getDefaultDisplay().getMetrics(metrics);
    	// Displays at or below 240 dpi get size 18, and denser ones get 28.
    	if (metrics.densityDpi <= 240) {
    		_drawFontSize = 18;
    	} else {
    		_drawFontSize = 28;
    	}
    	
    	setMaxValues(400, 400, 400, 400);
	}
	
	
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 80;
        
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);
        int height = 80;
        switch (heightMode) {
            case MeasureSpec.AT_MOST:
                height = Math.min(heightSize, 80);
                break;
            case MeasureSpec.EXACTLY:
                height = heightSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                height = 80;
                break;
        }

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int width = 80;
        switch (widthMode) {
            case MeasureSpec.AT_MOST:
                width = Math.min(widthSize, desiredWidth);
                break;
            case MeasureSpec.EXACTLY:
                width = widthSize;
                break;
            case MeasureSpec.UNSPECIFIED:
                width = desiredWidth;
                break;
        }
        
        setMeasuredDimension(width, height);
    }
	
	
	/**
	 * Replaces all four full-scale values. onDraw divides by them on every pass, so the change
	 * shows on the next draw.
	 */
	public void setMaxValues(float t1, float t2, float b1, float b2) {
		 _max_dvalue.t1 = t1;
		 _max_dvalue.t2 = t2;
		 _max_dvalue.b1 = b1;
		 _max_dvalue.b2 = b2;
	}

	
	public void setT1MaxValues(float t1) {
		 _max_dvalue.t1 = t1;
	}
	
	public void setT2MaxValues(float t2) {
		 _max_dvalue.t2 = t2;
	}
	
	
	public void setB1MaxValues(float b1) {
		 _max_dvalue.b1 = b1;
	}
	
	public void setB2MaxValues(float b2) {
		 _max_dvalue.b2 = b2;
	}
	
	
	/**
	 * Fills the two caller-owned DValue objects with each channel's maximum and mean over the
	 * adapter's samples. The first sample seeds both, each later one can raise the max and is
	 * added to the sum, and the sum is then divided by the count. Example: t1 values 10, 30, 20
	 * give a max of 30 and an average of 60 / 3 = 20. With no adapter the outputs are left
	 * untouched, and with an empty adapter both are set to zero.
	 */
	public void getMaxAvr(DValue maxValue, DValue avrValue) {
		if (_data_adapter == null) {
			return;
		}
		
		int size = _data_adapter.size();		
		for (int i = 0 ; i < size ; i++) {
			DValue value = _data_adapter.get(i);
			
			if (i == 0) {
				maxValue.t1 = value.t1;
				maxValue.t2 = value.t2;
				maxValue.b1 = value.b1;
				maxValue.b2 = value.b2;
				
				avrValue.t1 = value.t1;
				avrValue.t2 = value.t2;
				avrValue.b1 = value.b1;
				avrValue.b2 = value.b2;
			} else {
				if (maxValue.t1 < value.t1) {
					maxValue.t1 = value.t1;
				}
				if (maxValue.t2 < value.t2) {
					maxValue.t2 = value.t2;
				}
				if (maxValue.b1 < value.b1) {
					maxValue.b1 = value.b1;
				}
				if (maxValue.b2 < value.b2) {
					maxValue.b2 = value.b2;
				}
				
				avrValue.t1 += value.t1;
				avrValue.t2 += value.t2;
				avrValue.b1 += value.b1;
				avrValue.b2 += value.b2;
			}			
		}
				
		if (size != 0) {
			avrValue.t1 = avrValue.t1 / size;
			avrValue.t2 = avrValue.t2 / size;
			avrValue.b1 = avrValue.b1 / size;
			avrValue.b2 = avrValue.b2 / size;				
		} else {
			avrValue.t1 = 0;
			avrValue.t2 = 0;
			avrValue.b1 = 0;
			avrValue.b2 = 0;
			
			maxValue.t1 = 0;
			maxValue.t2 = 0;
			maxValue.b1 = 0;
			maxValue.b2 = 0;
		}
	}
	
	
	public void clearAllValues() {
		clearValues(true, true, true, true);
	}
	
	
	/**
	 * Forwards to the adapter, so setDataAdapter must have been called first.
	 */
	public void clearValues(boolean t1, boolean t2, boolean b1, boolean b2) {
		_data_adapter.clearValues(t1, t2, b1, b2);
	}
	
	
	/**
	 * Parameters follow the DValue constructor order. Once the adapter is full, the oldest sample
	 * is dropped.
	 */
	public void appendTimeline(float t1, float t2, float b1, float b2) {
		_data_adapter.addTimelineData(new DValue(t1, t2, b1, b2));
	}
	
	
	private Drawable _barShapeBitmap;
	/**
	 * Area inside the padding, less three extra pixels on the right. Grid lines span its full
	 * width.
	 */
	Rect _outline_rect;
	float _contents_center_y;
	/**
	 * Inner plotting area for bars and curves. It stays null until the first draw, so the
	 * coordinate helpers below need onDraw to have run once.
	 */
	Rect _contents_rect = null;
	
	float _drawAreaWidth, _drawAreaHeight;
	
	
	boolean _isFirstDraw = true;
	
	/**
	 * Maps a 0..1 fraction across the content area to pixel x, with 0 at its left edge and 1 at
	 * its right.
	 */
	public float getXRealCoodi(float x) {
		return _contents_rect.left + (x * _drawAreaWidth);
	}
	
	/**
	 * Maps a 0..1 fraction onto the upper half, where 0 is the center line and 1 is the top edge.
	 * Example: content height 200 and center 150 turn 0.5 into 150 - 50 = 100.
	 */
	public float getYRealCoodi(float y) {
		return _contents_center_y - (y * (_drawAreaHeight/2));
	}
	
	/**
	 * Mirrors getYRealCoodi for the lower half, so larger fractions move down from the center
	 * line.
	 */
	public float getY2RealCoodi(float y) {
		return _contents_center_y + (y * (_drawAreaHeight/2));
	}
	
	Paint _outlinePaint, _outlineTextPaint;
	Paint _supportlinePaint;
	
	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Geometry and paints are computed once, from the size at the first draw, and kept; a
		// later size change does not update them.
		if (_isFirstDraw) {
			_isFirstDraw = false;
			_outline_rect = new Rect();

			_outline_rect.left = getPaddingLeft();
	        _outline_rect.right = getWidth() - getPaddingRight()-3;
	        _outline_rect.top = getPaddingTop();
	        _outline_rect.bottom = getHeight() - getPaddingBottom();
	        
	        _contents_rect = new Rect();
	        // MeasureSpec.getSize returns a small plain number unchanged, so the insets are 40,
	        // 50, 20 and 40 pixels. Left labels draw inside the left inset, and right labels start
	        // at the content right edge, inside the right inset.
	        _contents_rect.left = _outline_rect.left + MeasureSpec.getSize(40);
	        _contents_rect.right = _outline_rect.right - MeasureSpec.getSize(50);
	        _contents_rect.top = _outline_rect.top + MeasureSpec.getSize(20);
	        _contents_rect.bottom = _outline_rect.bottom - MeasureSpec.getSize(40);
	        _contents_center_y = _contents_rect.centerY();
	        
	        _drawAreaWidth = _contents_rect.width();
	        _drawAreaHeight = _contents_rect.height();
			
			_outlinePaint = new Paint();
			_outlinePaint.setColor(0x55FFFFFF);
	        _outlinePaint.setStyle(Paint.Style.STROKE);
	        
	        _outlineTextPaint = new Paint();
	        _outlineTextPaint.setColor(0x55FFFFFF);
	        _outlineTextPaint.setStyle(Paint.Style.STROKE);
	        // getSize passes the value through here too, so the text size is the density-based
	        // value from init.
	        _outlineTextPaint.setTextSize(MeasureSpec.getSize(_drawFontSize));
	        
	        _supportlinePaint = new Paint();
	        _supportlinePaint.setColor(0x22FFFFFF);
	        _supportlinePaint.setStyle(Paint.Style.STROKE);	        
		}

        // Reset here because the label loop below recolors this shared paint on every draw.
        _outlinePaint.setColor(0x55FFFFFF);
        canvas.drawLine(_contents_rect.left, _contents_center_y, _contents_rect.right, _contents_center_y, _outlinePaint);
                
        // line for every 10%
        for (int i = 0 ; i < 11 ; i++) {
        	// Eleven lines at 0%, 10% ... 100% of the upper half; the 0% line falls on the center
        	// line.
        	canvas.drawLine(_outline_rect.left, getYRealCoodi((float)(i)/(float)10), _outline_rect.right, getYRealCoodi((float)(i)/(float)10), _supportlinePaint);
        }
                
        for (int i = 0 ; i < 11 ; i++) {
        	canvas.drawLine(_outline_rect.left, getY2RealCoodi((float)(i)/(float)10), _outline_rect.right, getY2RealCoodi((float)(i)/(float)10), _supportlinePaint);
        }
        
        for (int i = 0 ; i < 31 ; i++) {
        	// 31 vertical lines divide the content width into 30 equal columns and overhang its
        	// top and bottom by 10 px.
        	canvas.drawLine(getXRealCoodi((float)(i)/(float)30), _contents_rect.top - 10, getXRealCoodi((float)(i)/(float)30), _contents_rect.bottom + 10, _supportlinePaint);
        }
        
        Rect textbounds = new Rect();
        
        // Labels sit at 20%, 40% ... 100% of each half, so every description array that is set
        // must hold at least five strings, with index 0 for the 20% mark. t1 and b1 labels go on
        // the left and t2 and b2 labels on the right, each with a short tick in the channel's
        // color.
        for (int i = 1 ; i < 5+1 ; i++) {        	
        	if (_value_desc_t1 != null) {
        		_outlineTextPaint.setColor(0xFFFFCC33);
        		_outlinePaint.setColor(0xFFFFCC33);
        		String str = String.format("%s", _value_desc_t1[i-1]);
        		_outlineTextPaint.getTextBounds(str, 0, str.length(), textbounds);
        		// Adding half the text height moves the baseline so the text centers on its grid
        		// line.
        		canvas.drawText(str, _outline_rect.left + 10, getYRealCoodi((float)(i)/(float)5)+textbounds.height()/2, _outlineTextPaint);
        		canvas.drawLine(_outline_rect.left + (70), getYRealCoodi((float)(i)/(float)5), 
        			_outline_rect.left + (90), getYRealCoodi((float)(i)/(float)5), _outlinePaint);
        	}
        	
        	if (_value_desc_t2 != null) {
        		_outlineTextPaint.setColor(0xFAFFFFFF);
        		_outlinePaint.setColor(0xFAFFFFFF);
        		String str = String.format("%s", _value_desc_t2[i-1]);
        		_outlineTextPaint.getTextBounds(str, 0, str.length(), textbounds);
        		canvas.drawText(str, _contents_rect.right, getYRealCoodi((float)(i)/(float)5)+textbounds.height()/2, _outlineTextPaint);
        		canvas.drawLine(_contents_rect.right - (30), getYRealCoodi((float)(i)/(float)5), 
        				_contents_rect.right - (10), getYRealCoodi((float)(i)/(float)5), _outlinePaint);
        	}
        	
        	if (_value_desc_b1 != null) {
        		_outlineTextPaint.setColor(0xFF006699);
        		_outlinePaint.setColor(0xFF006699);
        		String str = String.format("%s", _value_desc_b1[i-1]);
        		_outlineTextPaint.getTextBounds(str, 0, str.length(), textbounds);
        		canvas.drawText(str, _outline_rect.left + 10, getY2RealCoodi((float)(i)/(float)5)+textbounds.height()/2, _outlineTextPaint);
        		canvas.drawLine(_outline_rect.left + (70), getY2RealCoodi((float)(i)/(float)5), 
        				_outline_rect.left + (90), getY2RealCoodi((float)(i)/(float)5), _outlinePaint);
        	}
        	
        	if (_value_desc_b2 != null) {
        		_outlineTextPaint.setColor(0xFF33FFCC);
        		_outlinePaint.setColor(0xFF33FFCC);
        		String str = String.format("%s", _value_desc_b2[i-1]);
        		_outlineTextPaint.getTextBounds(str, 0, str.length(), textbounds);
        		canvas.drawText(str, _contents_rect.right, getY2RealCoodi((float)(i)/(float)5)+textbounds.height()/2, _outlineTextPaint);
        		canvas.drawLine(_contents_rect.right - (30), getY2RealCoodi((float)(i)/(float)5), 
        				_contents_rect.right - (10), getY2RealCoodi((float)(i)/(float)5), _outlinePaint);
        	}
        }
        
        
        
        //
        //timeline draw
        //
        Rect timeslice_rect = new Rect();
        int max_timeslice_count = 0;
        
        if (_data_adapter != null) {
        	max_timeslice_count = _data_adapter.getMaxLength();
        }
                
        // -1 means not computed yet, which lasts until the adapter gives slots. The result is kept
        // for the life of the view.
        if(_timeslice_width == -1 && max_timeslice_count > 0) {
        	// Each slot is 80% bar and 20% gap. Example: width 510 and 50 slots give (int)8.16 = 8
        	// and (int)2.04 = 2, so the slots cover 500 px.
        	_timeslice_width = (int)(_contents_rect.width() * 0.8/(double)max_timeslice_count);
        	_timeslice_interval = (int)(_contents_rect.width() * 0.2/(double)max_timeslice_count);
        }
        
        int halfheight = _contents_rect.height()>>1;
        
        // Truncation in the slot sizes can leave spare width, which the next step splits on both
        // sides. In the 510 px example that leaves (510 - 500) / 2 = 5 px of margin.
        float drawLeftOffsetX = _contents_rect.left;
        
        //center
        drawLeftOffsetX += (_contents_rect.width() - ((_timeslice_width + _timeslice_interval) * max_timeslice_count))/2;
        float drawTopOffsetY = (int)(_contents_center_y);
        
        // Fill gradients are built once from the content rectangle at that moment. Each runs from
        // the center line to three quarters of the half height and clamps beyond it.
        if (_drawPaint == null) {
        	_drawPaint = new Paint[4];
        	
        	for(int itemValue = 0; itemValue < _drawPaint.length; itemValue++) {
        		_drawPaint[itemValue] = new Paint();
        		_drawPaint[itemValue].setStyle(Paint.Style.FILL);
        		_drawPaint[itemValue].setAntiAlias(true);
        		
        		switch(itemValue){
        		case ITEMVALUE_T1:
        			_drawPaint[itemValue].setShader(new LinearGradient(0, _contents_rect.centerY(),0,_contents_rect.centerY()-(halfheight*3/4), 0xFFBE7908, 0xFFD8BF77, Shader.TileMode.CLAMP));
        			break;
        		case ITEMVALUE_T2:
        			_drawPaint[itemValue].setShader(new LinearGradient(0, _contents_rect.centerY(),0,_contents_rect.centerY()-(halfheight*3/4), 0x03FFFFFF, 0xFAFFFFFF, Shader.TileMode.CLAMP));
        			break;
        		case ITEMVALUE_B1:
        			_drawPaint[itemValue].setShader(new LinearGradient(0, _contents_rect.centerY(),0,_contents_rect.centerY()+(halfheight*3/4), 0xBB039CE9, 0xBB93DBFF, Shader.TileMode.CLAMP));
        			break;
        		case ITEMVALUE_B2:
        			_drawPaint[itemValue].setShader(new LinearGradient(0, _contents_rect.centerY(),0,_contents_rect.centerY()+(halfheight*3/4), 0x00000000, 0xEE5CFFD6, Shader.TileMode.CLAMP));
        			break;        			
        		}
        	}   
        	
        	// Stroke paints for the t2 and b2 curve outlines, in the same colors as the outer ends
        	// of their fill gradients.
        	_drawLinePaint = new Paint[2];
        	
        	_drawLinePaint[0] = new Paint();
        	_drawLinePaint[0].setColor(0xFAFFFFFF);
        	_drawLinePaint[0].setStrokeWidth(3);
        	_drawLinePaint[0].setStyle(Paint.Style.STROKE);
        	 
        	_drawLinePaint[1] = new Paint();
        	_drawLinePaint[1].setColor(0xEE5CFFD6);
        	_drawLinePaint[1].setStrokeWidth(3);
        	_drawLinePaint[1].setStyle(Paint.Style.STROKE);
        }
                
        int timeline_count = (_data_adapter == null?0:_data_adapter.size());
        
        
        // Number of empty slots. Skipping them right-aligns the data so the newest sample lands in
        // the rightmost slot. Example: 50 slots and 10 samples start drawing at slot 40.
        int idx = max_timeslice_count - timeline_count;
        
        // x position of the current time slice; drawLeftOffsetX stays at the graph start
        float timesliceX = drawLeftOffsetX;
				
		for (int i = 0 ; i < idx ; i++) {
			timesliceX += _timeslice_width + _timeslice_interval;
		}
		
		Path t2path = new Path();
		Path b1path = new Path();
		
		for (int i = 0 ; i < timeline_count ; i++) {
			DValue value = _data_adapter.get(i);
			timeslice_rect.left = (int)(timesliceX);			
			timeslice_rect.right = timeslice_rect.left + _timeslice_width;
			timeslice_rect.bottom = (int)getYRealCoodi(0);
			
			// The bar rises from the center line to value / max of the half height, so a sample
			// above its maximum extends past the content top.
			timeslice_rect.top = (int)getYRealCoodi(value.t1/_max_dvalue.t1);
			canvas.drawRect(timeslice_rect, _drawPaint[ITEMVALUE_T1]);
			
			timeslice_rect.top = (int)getYRealCoodi(value.t2/_max_dvalue.t2);
			// The curve starts on the center line at the first slot's left edge, then passes
			// through the top-center of each slot.
			if (i == 0) {
				t2path.moveTo(timeslice_rect.left, timeslice_rect.bottom);
			}
			
			t2path.lineTo(timeslice_rect.centerX(), timeslice_rect.top);
			
			// In the lower half the rectangle's top is the center line and its bottom moves down
			// with the value.
			timeslice_rect.top = (int)getY2RealCoodi(0);
			timeslice_rect.bottom = (int)getY2RealCoodi(value.b1/_max_dvalue.b1);
			canvas.drawRect(timeslice_rect, _drawPaint[ITEMVALUE_B1]);
			
			// b1path traces the b2 values below the line, mirroring t2path.
			timeslice_rect.bottom = (int)getY2RealCoodi(value.b2/_max_dvalue.b2);
			if (i == 0) {
				b1path.moveTo(timeslice_rect.left, timeslice_rect.top);
			}
			
			b1path.lineTo(timeslice_rect.centerX(), timeslice_rect.bottom);
						
			timesliceX += _timeslice_width + _timeslice_interval;
		}
		
		// Both curves return to the center line at the last slot's right edge.
		if (timeline_count != 0) {
			t2path.lineTo(timeslice_rect.left + _timeslice_width, drawTopOffsetY);
			b1path.lineTo(timeslice_rect.left + _timeslice_width, drawTopOffsetY);
			
			// Stroked before the leg back to drawLeftOffsetX is added, so the outline does not run
			// along the center line. The extended path is then filled with the gradient.
			canvas.drawPath(t2path, _drawLinePaint[0]);
			
			t2path.lineTo(drawLeftOffsetX, drawTopOffsetY);
			canvas.drawPath(b1path, _drawLinePaint[1]);
			
			b1path.lineTo(drawLeftOffsetX, drawTopOffsetY);
			canvas.drawPath(t2path, _drawPaint[ITEMVALUE_T2]);
			canvas.drawPath(b1path, _drawPaint[ITEMVALUE_B2]);
		}
	}
	
	String[] _value_desc_t1;
	String[] _value_desc_t2;
	String[] _value_desc_b1;
	String[] _value_desc_b2;
	
	/**
	 * Stays -1 until onDraw sizes the slots from the adapter's maximum length. It is never reset,
	 * so setting a different adapter later keeps the old slot sizes.
	 */
	int _timeslice_width = -1;
	int _timeslice_interval = -1;

	Paint[] _drawPaint = null;
	Paint[] _drawLinePaint  = null;
	
	/**
	 * Takes five labels for the 20% through 100% marks of the t1 half; null hides them.
	 */
	public void setT1ValueDesc(String[] values) {
		_value_desc_t1 = values;
	}
	
	public void setT2ValueDesc(String[] values) {
		_value_desc_t2 = values;
	}

	public void setB1ValueDesc(String[] values) {
		_value_desc_b1 = values;
	}
	
	public void setB2ValueDesc(String[] values) {
		_value_desc_b2 = values;
	}
}
