package com.miletec.monstergauge.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.miletec.monstergauge.R;

/**
 * A TextView that shows its text in two styles. getText returns the text as given, not the spanned
 * copy.
 */
public class MultipleStyleTextView extends TextView{

	private static final String TAG = MultipleStyleTextView.class.getName();
	
	//비교를 위해 textview에 가려진 text를 처리위한 변수
	private CharSequence _originalText;
	
	//style list 
	private int _firstTextStyle;
	
	private int _secondTextStyle;
	
	private int _applyType;
	
	/**
	 * MultipleStyleTextView 생성자 
	 * @param context
	 * @param attrs
	 */
	public MultipleStyleTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		_originalText = super.getText();
		_firstTextStyle = 0;
		_secondTextStyle = 0;
		_applyType = 0;
		setCustomStyle(context, attrs);
		// The layout's text was set before the styles were read.
		setText(_originalText);
	}
	
	public MultipleStyleTextView(Context context) {
		super(context);
	}

	public MultipleStyleTextView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		
		_originalText = super.getText();
		_firstTextStyle = 0;
		_secondTextStyle = 0;
		_applyType = 0;
		setCustomStyle(context, attrs);
		// The layout's text was set before the styles were read.
		setText(_originalText);
	}
	

	/**
	 * MultipleStyleTextView을 사용하려는 중 style resource 선언 
	 * @param context
	 * @param attrs
	 */
	private void setCustomStyle(Context context, AttributeSet attrs){

        // Indices 0 and 1 are read as strings and their first character is dropped before parsing,
        // so "@123" gives 123. A failure leaves the later values 0, and any zero style makes
        // setText show plain text.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultipleStyleTextView);
        int firstTextStyle = 0;
        int secondTextStyle = 0;
        int applyType = 0;
        
        try{
        	
        	String firstTemp = (String) a.getText(0);
        	firstTextStyle = Integer.parseInt(firstTemp.substring(1));
        	
        	String secondTemp = (String) a.getText(1);
        	secondTextStyle = Integer.parseInt(secondTemp.substring(1));
        	
        	applyType = a.getInteger(2, 0);
        	
        }catch(Exception e){
        	e.printStackTrace();
        }
        
        _firstTextStyle = firstTextStyle;
        _secondTextStyle = secondTextStyle;
        _applyType = applyType;
        
        a.recycle();
	}
	
	private int getFirstTextStyle(){
		return _firstTextStyle;
	}
	
	private int getSecondTextStyle(){
		return _secondTextStyle;
	}
	

	/**
	 * View에 text를 설정한다. 
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		_originalText = text;
		
		// Both styles and some text are needed. applyType 0 splits by number characters, 1 splits
		// by spaces, and any other value shows plain text.
		if(text == null || _firstTextStyle == 0 || _secondTextStyle == 0){
			super.setText(text, type);
			return;
		}
		
		switch(_applyType){
			case 0 : 
				setTextDivideWithNumber(text, type);
				break;
			case 1 : 
				setTextDivideWithSpace(text, type);
				break;
			default : 
				super.setText(text, type);
				break;
		}
		
	}
	
	/**
	 * space를 기준으로 text style을 변경해 준다.  
	 * @param text
	 * @param type
	 */
	public void setTextDivideWithSpace(CharSequence text, BufferType type){
		_originalText = text;
		
		//2가지의 style이 있을 경우에만 
		if(_secondTextStyle == 0){ // style이 없을 경우 기존 method를 설정 
			super.setText(text, type);
			return;
		}
		// Span flag 33 is Spanned.SPAN_EXCLUSIVE_EXCLUSIVE.
		String temp = text.toString();
		SpannableString ss = new SpannableString(_originalText);
		
		int seq = 1;
		int from = 0;
		int spaceLength = 0;

		// Words alternate styles and the spaces stay unstyled. In "12 km 5 h", "12" and "5" get
		// the first style and "km" and "h" the second.
		while( (spaceLength = temp.indexOf(' ', from) ) != -1){
			if(seq % 2 == 1){
				//first text style
				ss.setSpan(new TextAppearanceSpan(getContext(), _firstTextStyle), from, spaceLength, 33);
			}else{
				//second text style
				ss.setSpan(new TextAppearanceSpan(getContext(), _secondTextStyle), from, spaceLength, 33);
			}
			seq++;
			from = spaceLength+1;
		}
		
		//위에서 잡히지 않은 나머지 text를 스타일 변경 
		if(seq % 2 == 1){
			//first text style
			ss.setSpan(new TextAppearanceSpan(getContext(), _firstTextStyle), from, temp.length(), 33);
		}else{
			//second text style
			ss.setSpan(new TextAppearanceSpan(getContext(), _secondTextStyle), from, temp.length(), 33);
		}
		
		super.setText(ss, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * 숫자, '-', '.'
	 * @param text
	 * @param type
	 */
	public void setTextDivideWithNumber(CharSequence text, BufferType type){
		_originalText = text;
		
		// Digits and '-' get the first style. A '.' stays first style only while no other
		// character has come since the last digit. "3.5km" styles "3.5" first and "km" second,
		// while the '.' in "km." gets the second.
		boolean pointCheck = false; // 소수점을 체크하여 숫자로 구분 되어 지도록 
		int length = _originalText.length();
		
		SpannableString ss = new SpannableString(_originalText);
		for(int i=0; i<length; i++){
			char temp = _originalText.charAt(i);
			
			if(Character.isDigit(temp) || temp == '-'){
				//first text style
				ss.setSpan(new TextAppearanceSpan(getContext(), _firstTextStyle), i, i+1, 33);
				pointCheck = false;
			}else{
				if(temp == '.' && pointCheck == false){
					ss.setSpan(new TextAppearanceSpan(getContext(), _firstTextStyle), i, i+1, 33);
				}else{
					pointCheck = true;
					//second text style
					ss.setSpan(new TextAppearanceSpan(getContext(), _secondTextStyle), i, i+1, 33);
				}
			}
		}
		
		super.setText(ss, TextView.BufferType.SPANNABLE);
	}
	
	/**
	 * Reads a textAppearance written as "?123" as 123, or returns the default when absent.
	 */
	private int getTextAppearance(AttributeSet attrs, int defTextAppearance){
		
		int textAppearance = defTextAppearance;
		for (int i = 0; i < attrs.getAttributeCount(); i++) {
            if (attrs.getAttributeNameResource(i) == android.R.attr.textAppearance) {
                String textAppearanceStr = attrs.getAttributeValue(i);
                if (null != textAppearanceStr)
                	textAppearance = Integer.parseInt(textAppearanceStr.replace("?", ""));
            }
        }
		return textAppearance;
	}
	
	/**
	 * Returns the last raw text set, so comparisons see the caller's text rather than the spans.
	 */
	@Override
	public CharSequence getText(){
		return _originalText;
	}
	
}
