/*
 * Draws one vertical line, 3 dp wide and black unless setLineColor changes it, placed 10 dp right
 * of the bounds' left edge and spanning the full bounds height.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import com.bririrex.app.ui.helper.DisplayUtils;

public class VerticalLineDrawable extends Drawable {

    private Paint paint;
    private Context context;
    
    public VerticalLineDrawable(Context context) {
        super();
        this.context = context;
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        // Stroke width is converted from dp once here, so it stays fixed for the drawable's life,
        // while the 10 dp offset in draw is converted on every draw.
        paint.setStrokeWidth(DisplayUtils.dpToPx(context, 3.0F));
    }
    
    public void setLineColor(int color) {
        paint.setColor(color);
    }
    
    @Override
    public void setAlpha(int alpha) {
        
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        
    }

    @Override
    public int getOpacity() {
        return PixelFormat.UNKNOWN;
    }

    @Override
    public void draw(Canvas canvas) {
       Rect b = getBounds();
       // The start x and the end x both include bounds.left, so the line is vertical for any
       // bounds.left.
       canvas.drawLine(b.left+DisplayUtils.dpToPx(context, 10.0F), 
               b.top, b.left+DisplayUtils.dpToPx(context, 10.0F), b.bottom, paint);
    }
    
}
