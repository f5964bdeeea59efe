/*
 * A TextView that loads its typeface from an asset path. The path comes from the font attribute of
 * the customFont styleable in XML, or from a direct call to setCustomFont. The context-only
 * constructor reads no attributes, so such views keep the default typeface unless setCustomFont is
 * called.
 */
package com.miletec.monstergauge;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class DigitalTextView extends TextView {
	
    public DigitalTextView(Context context) {
        super(context);
    }

    public DigitalTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setCustomFont(context, attrs);
    }

    public DigitalTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setCustomFont(context, attrs);
    }

    private void setCustomFont(Context context,AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.customFont);
        String customFont = ta.getString(R.styleable.customFont_font);
        setCustomFont(context, customFont);
        // Recycled after reading, since TypedArray instances are shared and must be returned.
        ta.recycle();
    }

    public boolean setCustomFont(Context context, String asset) {
        Typeface tf = null;
        try {
            tf = Typeface.createFromAsset(context.getAssets(), asset);
        } catch (Exception e) {
            return false;
        }
        setTypeface(tf);
        return true;
    }
}
