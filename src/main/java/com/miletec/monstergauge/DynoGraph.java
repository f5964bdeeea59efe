/*
 * Draws a dyno chart: engine RPM across the bottom, horsepower on the left scale and torque on the
 * right scale. On the first onDraw it works out the margins and paints, then renders the grid and
 * axis labels once into a cached bitmap. Every onDraw copies that bitmap, plots one dot per sample
 * from the DataAdapter's rolling list, and joins the peak values of its RPM bucket table with
 * lines. DataAdapter.addData feeds both the list and the table. setMaxValues has to be called
 * before the first draw, because the grid is never redrawn afterwards.
 */
package com.miletec.monstergauge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.WindowManager;

import java.util.ArrayList;

public class DynoGraph extends View {

	/**
	 * When a sample's hp is at or below this, it gets no small dot on either curve, though the
	 * newest sample still gets its ring.
	 */
	private static final int MNIMUM_HP = 20;
	private static final int COLOR_Y1 = 0xFF5CFFD6; 
	private static final int COLOR_LIGHT_Y1 = 0x445CFFD6; 
	private static final int COLOR_Y2 = 0xFFFFFF00;
	private static final int COLOR_LIGHT_Y2 = 0x44FFFF00;
	/**
	 * Sizes the RPM table at 6000 >> 2 = 1500 buckets, each 4 rpm wide; readings of 6000 rpm or
	 * more map to index 1500 or higher and are left out of the table.
	 */
	private static final int MAX_RPM = 6000;
	
    public static final int ITEMVALUE_X1 = 0;
    public static final int ITEMVALUE_Y1 = 1;
    public static final int ITEMVALUE_Y2 = 2;

	
    /**
     * Attributes;
     */
    
    private DynoValue _max_dvalue = new DynoValue(100,100,100);
    /**
     * Stays null until setDataAdapter is called; in that case onDraw shows only the grid.
     */
    private DataAdapter _data_adapter = null;
	/**
	 * Replaced in init according to screen density, so this starting value only matters before
	 * init runs.
	 */
	private int _drawFontSize = 28;
	Paint []	_pointPaint =  null;
	Paint []    _pointLightPaint = null;
	
	/* 캐쉬되는 변수들 */
	boolean _isFirstDraw = true;
	Paint _outlinePaint;
	Paint _generalTextPaint;
	Paint [] _outlineTextPaint;
	float _drawAreaWidth;
	float _drawAreaHeight;
	/**
	 * The view area inside the padding, with 3 extra pixels taken off the right edge; axis labels
	 * are drawn in its margins.
	 */
	Rect _outline_rect = null;
	/**
	 * The plotting area: the outline rect inset by 70 px on the left, 50 on the right, 20 on top
	 * and 40 at the bottom, which leaves room for the hp, torque and rpm labels.
	 */
	Rect _contents_rect = null;
	
	/* Bitmap Caching */
	Bitmap _bitmap;
	/**
	 * A canvas bound to _bitmap; the static grid is painted through it only once.
	 */
	Canvas _bitmap_canvas;
	
	
    public DynoGraph(Context context) {
        super(context);
        init(context, null, 0);
    }

    public DynoGraph(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public DynoGraph(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    
    public void setDataAdapter(DataAdapter dataAdpt) {
		this._data_adapter = dataAdpt;
	}
    
    
	/**
     * Initialize the control. This code is in a separate method so that it can be
     * called from all constructors.
     */
    private void init(Context context, AttributeSet attrs, int defStyle) {
		// Pick the font size from the screen density
    	DisplayMetrics metrics = new DisplayMetrics();
    	((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
    	
    	// Densities up to 240 dpi get 18 px text and denser screens get 28 px; the value sets the
    	// text size of every label paint.
    	if(metrics.densityDpi <= 240) {
    		_drawFontSize = 18;
    	} else {
    		_drawFontSize = 28;
    	}
    	
    	// Default maxima of 100 on each axis; a caller that needs other ranges must set them
    	// before the view first draws, because the cached grid is built from them.
    	setMaxValues(100,100,100);    	
    }
    

/************************************ OverRiding 메소드 ************************************************/
	@Override
	protected void onMeasure(final int widthMeasureSpec,
			final int heightMeasureSpec) {

		// This is our minimum acceptable height and width
		int minh = 80;
		// Under UNSPECIFIED either side becomes 80; under AT_MOST the width is capped at 80 while
		// the height is raised to at least 80.
		int minw = 80;

		// Get the current height param
		int h = MeasureSpec.getSize(heightMeasureSpec);
		int w = MeasureSpec.getSize(widthMeasureSpec);

		// Get the height measurement mode (how the height should be measured)
		final int hMode = MeasureSpec.getMode(heightMeasureSpec);
		switch (hMode) {
		case MeasureSpec.AT_MOST:
			// The height of this view is the larger of the specified measured
			// height and the minimum height
			h = Math.max(h, minh);
			break;
		case MeasureSpec.EXACTLY:
			// This view must be the size specified in the XML layout
			break;
		case MeasureSpec.UNSPECIFIED:
			// The view can be as large as its preferred size
			h = minh;
			break;
		}

		final int wMode = MeasureSpec.getMode(widthMeasureSpec);
		switch (wMode) {
		case MeasureSpec.AT_MOST:
			// The width of this view is the smaller of the specified measured
			// width and the minimum width
			w = Math.min(w, minw);
			break;
		case MeasureSpec.EXACTLY:
			// This view must be the size specified in the XML layout
			w = MeasureSpec.getSize(widthMeasureSpec);
			break;
		case MeasureSpec.UNSPECIFIED:
			// The view can be as large as its preferred size
			w = minw;
			break;
		}

		// Now set the mesured dimensions. It's important to always do this once
		// determining what the dimensions should be because the function
		// can be called without the mode ever having been specified
		setMeasuredDimension(w, h);
	}
	
	
	/**
	 * The three maxima are the divisors in the coordinate mapping and the upper bounds of the grid
	 * loops, so a zero maximum gives infinite or NaN coordinates rather than an exception.
	 */
	public void setMaxValues(float xRpm, float yHp, float yTorque) {
		_max_dvalue.rpm = xRpm;
		_max_dvalue.yHp = yHp;
		_max_dvalue.yTorque = yTorque;
	}
	
	public void clearAllValues() {
		clearValues(true,true,true);
	}
	
	/**
	 * Passes straight to the adapter, so an adapter must be set first; the samples are zeroed in
	 * place, not removed.
	 */
	public void clearValues(boolean clearX1, boolean clearY1, boolean clearY2) {
		_data_adapter.clearValues(clearX1, clearY1, clearY2);
	}

	/**
	 * The first call builds the rects, paints and grid bitmap; after that each call only copies
	 * the bitmap and draws the data on top.
	 */
	@Override
	/**
	 * OnDraw 메소드
	 */
	protected void onDraw(Canvas canvas) {

		/* 실제 그려지는 데이타가 아닌 부분 미리 그림 */
		if(_isFirstDraw) {
			// Never set back to true, so the rects and the bitmap keep the size the view had at
			// its first draw.
			_isFirstDraw = false;
			
			_outline_rect = new Rect();
			_outline_rect.left = getPaddingLeft();
			_outline_rect.right = getWidth() - getPaddingRight() - 3;
			_outline_rect.top = getPaddingTop();
			_outline_rect.bottom = getHeight() - getPaddingBottom();
	
			_contents_rect = new Rect();
			// MeasureSpec.getSize only masks off the mode bits, so a small positive number comes
			// back unchanged; this is a fixed 70 px. Example: a 1000x500 view with no padding
			// gives an outline of 0..997 by 0..500, contents of 70..947 by 20..460, and a drawing
			// area of 877x440.
			_contents_rect.left = _outline_rect.left + MeasureSpec.getSize(70);
			_contents_rect.right = _outline_rect.right - MeasureSpec.getSize(50);
			_contents_rect.top = _outline_rect.top + MeasureSpec.getSize(20);
			_contents_rect.bottom = _outline_rect.bottom - MeasureSpec.getSize(40);
			
			// 그려지는 영역의 크기 구함
			_drawAreaWidth = _contents_rect.width();
			_drawAreaHeight = _contents_rect.height();
			
			// Index 0 is horsepower and index 1 is torque in every paint array; these stroke
			// paints draw the ring on the latest sample and the connecting lines.
			_pointPaint = new Paint[2];
			_pointPaint[0] = new Paint();
			_pointPaint[0].setColor(COLOR_Y1);
			_pointPaint[0].setStrokeWidth(3);
			_pointPaint[0].setStyle(Paint.Style.STROKE);		
		
			
			_pointPaint[1] = new Paint();
			_pointPaint[1].setColor(COLOR_Y2);
			_pointPaint[1].setStrokeWidth(3);
			_pointPaint[1].setStyle(Paint.Style.STROKE);
			
			// Translucent fills for the small dot on each sample.
			_pointLightPaint = new Paint[2];
			_pointLightPaint[0] = new Paint();
			_pointLightPaint[0].setColor(COLOR_LIGHT_Y1);
			_pointLightPaint[0].setStrokeWidth(3);
			_pointLightPaint[0].setStyle(Paint.Style.FILL);
		
			_pointLightPaint[1] = new Paint();
			_pointLightPaint[1].setColor(COLOR_LIGHT_Y2);
			_pointLightPaint[1].setStrokeWidth(3);
			_pointLightPaint[1].setStyle(Paint.Style.FILL);
			
			
			_outlinePaint = new Paint();
			_outlinePaint.setColor(0x55FFFFFF);
			_outlinePaint.setStyle(Paint.Style.STROKE);
		
			_generalTextPaint = new Paint();
			_generalTextPaint.setColor(0xCCFFFFFF);
			_generalTextPaint.setStyle(Paint.Style.STROKE);			
			_generalTextPaint.setTextSize(MeasureSpec.getSize(_drawFontSize));
			
			_outlineTextPaint = new Paint[2];
			_outlineTextPaint[0] = new Paint();
			_outlineTextPaint[0].setColor(0xCCFFFFFF);
			_outlineTextPaint[0].setStyle(Paint.Style.STROKE);			
			_outlineTextPaint[0].setTextSize(MeasureSpec.getSize(_drawFontSize));
			
			_outlineTextPaint[1] = new Paint();
			_outlineTextPaint[1].setColor(0xCCFFFFFF);
			_outlineTextPaint[1].setStyle(Paint.Style.STROKE);			
			_outlineTextPaint[1].setTextSize(MeasureSpec.getSize(_drawFontSize));
			
			float centerX = _outline_rect.centerY();
			
			/**
			 * 아래에서 생성한 Bitmap 의 Canvas 객체를 _bitmap_canvas 에 저장.
			 */
			
	    	if(_bitmap != null && !_bitmap.isRecycled()) {
	    		_bitmap.recycle();
	    		_bitmap = null;
	    	}
			// 1. Bitmap 을 생성한다.
	    	_bitmap = Bitmap.createBitmap(getWidth(),getHeight(),Bitmap.Config.ARGB_8888);
	    	// 2. Canvas 객체를 Bitmap 을 묶어서 생성한다. 
	    	_bitmap_canvas = new Canvas(_bitmap);
			
			
			Rect TextBound = new Rect();
			// draw rpm outline
			for(int x1 = 0; x1 <= _max_dvalue.rpm ; x1 += 1000 ) {
				
				String sTemp = String.format("%d", x1);				
				_generalTextPaint.getTextBounds(sTemp,0 , sTemp.length(), TextBound );				

				_bitmap_canvas.drawText(sTemp,
						getXRealCoodi(x1) - TextBound.width()/2, 
						_outline_rect.bottom,
						_generalTextPaint);
				
				_bitmap_canvas.drawLine(
						getXRealCoodi(x1),
						_contents_rect.top, 
						getXRealCoodi(x1),
						_contents_rect.bottom,
						_outlinePaint);		
				
			}
			
			// Draw Y1 Outline
			for(int y1 = 0; y1 <= _max_dvalue.yHp; y1+= 50 ) {
				
				String sTemp = String.format("%d", y1);
				
				_outlineTextPaint[0].getTextBounds(sTemp, 0, sTemp.length(), TextBound);
				_bitmap_canvas.drawText(String.format("%d",y1), 
						_outline_rect.left,						
						getY1RealCoodi(y1) + TextBound.height()/2,
						_outlineTextPaint[0]);
			
				_bitmap_canvas.drawLine(_contents_rect.left,
						getY1RealCoodi(y1),
						_contents_rect.right,
						getY1RealCoodi(y1),
						_outlinePaint);		

			}
			
	    	// Torque only gets labels, every 10 units, placed 15 px right of the contents. They
	    	// share the hp grid lines, so a default maximum of 100 gives 11 labels.
	    	for(int y2 = 0 ; y2 <= _max_dvalue.yTorque; y2 += 10) {
	    		
	    		String sTemp = String.format("%d", y2);
	    		_outlineTextPaint[1].getTextBounds(sTemp, 0, sTemp.length(), TextBound);			
	    		
				_bitmap_canvas.drawText(String.format("%d",y2), 
					_contents_rect.right + 15,
					getY2RealCoodi(y2) + TextBound.height()/2,
					_outlineTextPaint[1]);
				
	    	}
	    	
	    			
		}
		
		/* 캐쉬된 Outline Bitmap 을 출력화면에 출력 */
		canvas.drawBitmap(_bitmap,0,0,null);
		
/***************************************************************************************************
 실제 그려지는 Data 영역 
 
 **************************************************************************************************/    	
    	float drawAreaHeight = _contents_rect.height();
    	float drawAreaWidth  = _contents_rect.width();
    	
		// Without an adapter only the cached grid appears.
		if(_data_adapter == null) return;		

		float x1, y1, y2;
		int dApdtSize = _data_adapter.size();

		// Each sample in the rolling list is drawn at its own RPM. Only the last index, the newest
		// sample, gets the 15 px ring that marks the current reading.
		for( int i = 0 ; i < dApdtSize ; ++i) {

			DynoValue dValues = _data_adapter.get(i);
		
			x1 = getXRealCoodi(dValues.rpm);
			
			// A zero value is skipped. This covers cleared samples and negatives that addData
			// clamped to 0.
			if( dValues.yHp > 0) {
				
				y1 = getY1RealCoodi(dValues.yHp);

				if( dValues.yHp > MNIMUM_HP) {
			    	canvas.drawCircle(x1,y1,5,_pointLightPaint[0]);					
				} 
				
				if( i == dApdtSize - 1) {
			    	canvas.drawCircle(x1,y1,15,_pointPaint[0]);
				}				
				
			}					
		
			if( dValues.yTorque > 0) {				

				y2 = getY2RealCoodi(dValues.yTorque);
				
				// The torque dot uses the same hp threshold as the hp dot.
				if( dValues.yHp > MNIMUM_HP) {
			    	canvas.drawCircle(x1,y2,5,_pointLightPaint[1]);					
				}
				
				if( i == dApdtSize - 1) {
			    	canvas.drawCircle(x1,y2,15,_pointPaint[1]);
				}
			}			
		}

		
		/**
		 * RPM Table 의 점들을 직선으로 연결한다.
		 */
		int lastIndex = _data_adapter.rpmTableSize() - 1;
		
		// Walks the RPM buckets and draws a segment from each nonzero bucket to the bucket that
		// nextConsiderableData picks, for both the hp and torque curves.
		for(int i =0 ; i < lastIndex ; ) {
			
			// A bucket index times 4 gives the lowest rpm of that bucket; for example, index 625
			// stands for 2500 rpm.
			int x1_value = i << 2;	// (= * 4 )
			int x2_value =  -1;  

			// Buckets below 900 rpm, which are indices under 225, are never used as segment
			// starts.
			if( x1_value >= 900 ) {
				RPMValue sValue = _data_adapter.rpmData(i);

				// valueFor Position x1
				if( sValue.hp != 0.0f ) {
					
					x2_value = nextConsiderableData(sValue.hp, i + 1);					
				
					// With no usable bucket ahead there is nothing left to join, so the rest of
					// the line drawing ends here.
					if( x2_value == -1 ) return;
					
					RPMValue tValue = _data_adapter.rpmData(x2_value);
	
					float x_1 = getXRealCoodi(x1_value);
					float y1_1 = getY1RealCoodi(sValue.hp);
					
					// The target bucket index is shifted back into rpm before mapping, the same
					// way as the start point.
					float x_2 = getXRealCoodi(x2_value << 2);
					float y1_2 = getY1RealCoodi(tValue.hp);
					
					if(y1_2 != 0.0f ) {

						canvas.drawLine(x_1,y1_1,x_2,y1_2,_pointPaint[0]);					
											
						float y2_1 = getY2RealCoodi(sValue.torq);
						float y2_2 = getY2RealCoodi(tValue.torq);						
						
						canvas.drawLine(x_1,y2_1,x_2,y2_2,_pointPaint[1]);
					}
					
				}				
			}

			// 연결된 점으로 바로 이동
			if( x2_value >= 0 ) {
				i = x2_value;
			} else {
				++i;
			}
		}

    }


    /**
     * Linear map from rpm to pixels across the contents rect. It needs the rect and area set up by
     * the first onDraw. Example: left 70, width 877, maximum 6000, rpm 3000 gives 70 + 438.5 =
     * 508.5.
     */
    public float getXRealCoodi( float x) {
    	return (float) (_contents_rect.left + (float)((x/_max_dvalue.rpm)* _drawAreaWidth));
    }
    
    /**
     * The value is subtracted from the bottom because canvas y grows downward. Example: bottom
     * 460, height 440, maximum 100 hp, 50 hp gives 460 - 220 = 240; values above the maximum land
     * above the contents.
     */
    public float getY1RealCoodi( float y) {
    	return (float) (_contents_rect.bottom - (float)( (y / _max_dvalue.yHp)) * _drawAreaHeight);
    }
    
    /**
     * The same mapping as for hp, scaled by the torque maximum instead.
     */
    public float getY2RealCoodi( float y) {
    	return (float) (_contents_rect.bottom - (float)( (y / _max_dvalue.yTorque)) * _drawAreaHeight);
    }

	/**
	 * Returns the first bucket from startPoint whose hp is strictly greater than the given hp, or
	 * -1 when none is found.
	 */
	public int nextMoreBigData(float hp, int startPoint) {
		int dataTableSize  = _data_adapter.rpmTableSize();
		for(int i = startPoint ; i < dataTableSize ; ++i ) {
			RPMValue value = _data_adapter.rpmData(i);
			if( value.hp > hp ) return i;
		}
		
		return -1;
	}
	
	/**
	 * Returns the first bucket from startPoint whose hp is at or above the given hp, or -1 when
	 * none is found.
	 */
	public int nextMoreBigEqualData(float hp, int startPoint) {
		int dataTableSize  = _data_adapter.rpmTableSize();
		for(int i = startPoint ; i < dataTableSize ; ++i ) {
			RPMValue value = _data_adapter.rpmData(i);
			if( value.hp >= hp ) return i;
		}		
		return -1;	
	}

	/**
	 * Returns the first bucket from startPoint whose hp is strictly below the given hp, or -1 when
	 * none is found.
	 */
	public int nextMoreSmallData(float hp, int startPoint) {
		int dataTableSize  = _data_adapter.rpmTableSize();
		for(int i = startPoint ; i < dataTableSize ; ++i ) {
			RPMValue value = _data_adapter.rpmData(i);
			if( value.hp < hp ) return i;
		}		
		return -1;	
	}

	/**
	 * Returns the first bucket at or above hp if there is one. Otherwise it returns the index
	 * where the running maximum last rose, which is the first place holding the highest later
	 * value, or -1 if nothing rose above the start bucket. Example: start buckets of 0, 30, 20,
	 * 40, 10 with hp 50 return the index of the 40.
	 */
	public int nextConsiderableData(float hp, int startPoint) {
		int dataTableSize  = _data_adapter.rpmTableSize();
		
		RPMValue prevValue = null;
		int gPoint = -1;
		
		for(int i = startPoint ; i < dataTableSize ; ++i ) {
			RPMValue curValue = _data_adapter.rpmData(i);
			
			// 일단 mimimun 보다 크다면
			if( curValue.hp >= hp) {
				return i;				
			} 
			
			// prevValue only moves on a strict rise, so it holds the running maximum; equal or
			// lower buckets are passed over.
			if(prevValue != null) {
				// 그게 아니라면 앞에 값보다 크다면 그 포인트를 설정
				if( prevValue.hp < curValue.hp )
					gPoint = i;
				else
					continue;
			}	
				
			 	
			prevValue = curValue;
		}
		
		if(prevValue == null) 
			return gPoint;
		else 
			return gPoint;		
	}
	
    /**
     * Holds two views of the data: a bounded list of raw samples, which is the caller's own list
     * and not a copy, and a fixed table of per-bucket peaks that outlives samples dropped from the
     * list.
     */
    public static class DataAdapter {
    	int _maxDataLength;
    	private ArrayList<DynoValue> _dataList;
    	private RPMValue [] _rpm_data;
    	
    	/**
    	 * addData and clearValues lock on this object around changes to the list.
    	 */
    	Object _syncObj = new Object();
    	
		public DataAdapter(ArrayList<DynoValue> adpt, int maxDataLength) {
			this._dataList = adpt;
			this._maxDataLength = maxDataLength;
			
			// Filled up front so that rpmData never returns null for an index in range.
			this._rpm_data = new RPMValue[MAX_RPM >> 2];
			for( int i = 0 ; i < _rpm_data.length ; ++i ) 
				_rpm_data[i] = new RPMValue(0,0.0f,0.0f);
		}

		public int getMaxLength() {
			return this._maxDataLength;			
		}
		
		public RPMValue rpmData(int index) {
			return _rpm_data[index];
		}
		
		public int rpmTableSize() {
			return _rpm_data.length;
		}

		/**
		 * Empties the sample list and zeroes every bucket; this is the only way shown to clear the
		 * peaks.
		 */
		public void reset() {
			_dataList.clear();
			
			for(int i = 0 ; i < _rpm_data.length ; ++ i ) {
				_rpm_data[i].hp = 0.0f;
				_rpm_data[i].torq = 0.0f;
				_rpm_data[i].sumcnt = 0;
			}
				
		}		
		
		/**
		 * After this, addData returns at once.
		 */
		public void close() {
			_dataList = null;
		}
		
		public int size() {
			return _dataList.size();			
		}
		
		public DynoValue get(int i) {
			return _dataList.get(i);
		}
		
		/**
		 * Clamps negative hp and torque to zero on the object passed in. The list works first in,
		 * first out, so when full, [a, b, c] plus d becomes [b, c, d]. The sample is then also
		 * folded into the peak table.
		 */
		public void addData(DynoValue dValue) {

			if(_dataList == null) return;			
			float tempZero = 0.0f;
			if( dValue.yHp < 0.0f )
				dValue.yHp = tempZero;
			if( dValue.yTorque < 0.0f ) {
				dValue.yTorque = tempZero;
			}
			
			synchronized(_syncObj) {
				if(_dataList.size() < _maxDataLength )
					_dataList.add(dValue);
				else {
					_dataList.remove(0);
					_dataList.add(dValue);
				}
			}
						
			/* RPMValue Table 길이와 RPM 값 넣기 */			
			// Table 에 넣게 될 데이타 가공 (RPM 이 600 미만인 데이타들은 넣지 않는다.)
			int rpm = (int)dValue.rpm;
			if( rpm < 600 ) return;
			
			// Table 에 등록
			int idx = rpm >> 2;
			if(idx < _rpm_data.length ) {
				// hp and torque peaks are kept on their own, so one bucket may hold values from
				// two different samples.
				if(_rpm_data[idx].hp < dValue.yHp)
					_rpm_data[idx].hp = dValue.yHp;
				if(_rpm_data[idx].torq < dValue.yTorque) 
					_rpm_data[idx].torq = dValue.yTorque;
			}
			
		}

		/**
		 * 
		 * @param clearX1
		 * @param clearY1
		 * @param clearY2
		 */
		public void clearValues(boolean clearX1, boolean clearY1, boolean clearY2) {
			
			synchronized(_syncObj) {
				DynoValue dValue;
				int dadptSize = _dataList.size();
				
				for( int i = 0 ; i < dadptSize ; ++i ) {
	
					dValue = _dataList.get(i);
					
					if(clearX1) dValue.rpm = 0.0f;
					if(clearY1) dValue.yHp = 0.0f;
					if(clearY2) dValue.yTorque = 0.0f;		
				}	
			}			
		}
		
    }
    
    /**
     * One 4-rpm bucket of the peak table, holding the largest hp and torque seen for it.
     */
    public static class RPMValue {
    	long sumcnt;
    	float hp;
    	float torq;
    	
		RPMValue(int sumcnt, float hp, float torq) {
			this.sumcnt = sumcnt;
			this.hp = hp;
			this.torq = torq;
		}
    }
    
    /**
     * One reading of rpm, hp and torque. It can be parcelled as three floats in that order, and
     * the Parcel constructor reads them back in the same order.
     */
    public static class DynoValue implements Parcelable,Cloneable {

    	float rpm;
    	float yHp;
    	float yTorque;

		public DynoValue(float rpm, float yHp, float yTorque) {
			this.rpm = rpm;
			this.yHp = yHp;
			this.yTorque = yTorque;
		}
		
		protected DynoValue(Parcel parcel) {
			this.rpm = parcel.readFloat();
			this.yHp = parcel.readFloat();
			this.yTorque = parcel.readFloat();			
		}

		/**
		 * A field-by-field copy; with only primitive fields, the clone shares no state with the
		 * original.
		 */
		@Override
		protected DynoValue clone() throws CloneNotSupportedException {			
			return (DynoValue)super.clone();
		}

		@Override
		public int describeContents() {
			// Holds no file descriptors, so there are no special contents flags.
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {

			dest.writeFloat(this.rpm);
			dest.writeFloat(this.yHp);
			dest.writeFloat(this.yTorque);
			
		}
		
		public static final Parcelable.Creator<DynoValue> CREATOR = new Parcelable.Creator<DynoValue>() {

			@Override
			public DynoValue createFromParcel(Parcel source) {			
				return new DynoValue(source);
			}

			@Override
			public DynoValue[] newArray(int size) {
				return new DynoValue[size];
			}
		};
		
    }
}
