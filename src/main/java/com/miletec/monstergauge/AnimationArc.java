/*
 * Draws a filled arc whose sweep in degrees is fixed at construction. It is shaded by a radial
 * gradient centred in the view, with a radius of half the view's width, mirrored beyond that
 * radius.
 */
package com.miletec.monstergauge;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;

@Deprecated
public class AnimationArc extends View {

    int[] colors = {0x00000000, 0xfffcff00, 0xfffcff00};
    /** Relative positions of each color. Must be same length as colors[] */
    float[] pos = {0.0f, 0.70f,  1.0f};

    float _currentAngle = 0f;
	public AnimationArc(Context context, float angle) {
        super(context);
        _currentAngle = angle;
	}
	
    @Override
    protected void onDraw(Canvas canvas) {
    	Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setShader(new RadialGradient(this.getWidth()/2, this.getHeight()/2,
                this.getWidth()/2, colors, pos, Shader.TileMode.MIRROR));	
        // The arc's oval is the whole clip bounds, so it stretches to the view's proportions.
        RectF clipRect = new RectF(canvas.getClipBounds());
        // Starts at 0 degrees (the right-hand side) and sweeps clockwise; with useCenter false the
        // fill is bounded by the chord, not a wedge from the centre.
        canvas.drawArc(clipRect, 0, _currentAngle, false, paint);
    }
}
