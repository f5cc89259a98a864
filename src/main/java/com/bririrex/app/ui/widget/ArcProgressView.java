/*
 * Draws a gauge made of a thin outer arc, a thicker inner track, a gradient arc over the track
 * whose sweep follows progress, a status word chosen from progress bands, a caption below it, and
 * round dots at the two ends of the track. setProgress and setSdcardBad store state that onDraw
 * reads. On each pass onDraw recomputes the size-based values from the current width and height,
 * draws the background, then draws the progress state on top. Every drawing step shares one Paint,
 * so each step resets it before setting its own style.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.ui.helper.DisplayUtils;

public class ArcProgressView extends View {
    private String      TAG                  = "ArcProgressView";
    private int         trackColor           = Color.parseColor("#dfe3e7");
    private int         innerTrackColor      = Color.parseColor("#dfe3e7");
    private int         accentColor          = Color.parseColor("#23dcb5");
    /**
     * This size and the others down to tipOffset are in dp until init converts them to pixels in
     * place, so init must run exactly once per instance or the values would be scaled twice.
     */
    private int         outerStrokeWidth     = 1;
    private int         arcStrokeWidth       = 12;
    private int         arcMargin            = 6;
    private int         statusTextSize       = 40;
    private int         tipTextSize          = 13;
    private int         tipOffset            = 30;
    private int         healthColor          = Color.parseColor("#98969e");
    private int         maxProgress          = 100;
    private int         progress             = 0;
    private Paint       paint;
    private int         viewWidth;
    private int         viewHeight;
    private int         dotOffset;
    /**
     * Shared by all instances; init overwrites all four entries from color resources. Entries 0
     * and 1 give the gradient and status colors when the card is flagged bad, entries 2 and 3
     * otherwise.
     */
    private static final int[]      arcColors        = {Color.parseColor("#f5a649"),
            Color.parseColor("#F46859"),
            Color.parseColor("#2cd3b5"), Color.parseColor("#56e5a0")};
    /**
     * Also shared and overwritten by init from string resources. Index 0 is used for progress of
     * 80 or more, 1 for 60 to 79, 2 below 60, and 3 when the card is flagged bad.
     */
    private static final String[]   statusTexts      = { "优", "良好", "一般", "差" };
    private Resources   resources;
    /**
     * When true, drawProgressState takes its text, dot and gradient colors from the first two
     * arcColors entries instead of the last two.
     */
    private boolean     sdcardBad        = false;
    private Context     context;
    
    
    public ArcProgressView(Context context) {
        super(context);
        this.context = context;
        init();
    }
    
    public ArcProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }
    
    public ArcProgressView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        init();
    }
    
    /**
     * Only stores the flag; it shows on the next draw, because no invalidate is requested here.
     */
    public void setSdcardBad(boolean sdcardBad) {
        this.sdcardBad = sdcardBad;
    }
    
    private void init() {
        resources = context.getResources();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setAntiAlias(true);
        // Resource strings replace the array entries, so the status words follow the device's
        // locale resources.
        statusTexts[0] = resources
                .getString(R.string.tfcard_storage_helthy_state_excellent);
        statusTexts[1] = resources
                .getString(R.string.tfcard_storage_helthy_state_fine);
        statusTexts[2] = resources
                .getString(R.string.tfcard_storage_helthy_state_normal);
        statusTexts[3] = resources
                .getString(R.string.tfcard_storage_helthy_state_bad);
        
        arcColors[ 0 ] = resources.getColor(R.color.sdcard_arcProgressview_orange_one);
        arcColors[ 1 ] = resources.getColor(R.color.sdcard_arcProgressview_orange_two);
        arcColors[ 2 ] = resources.getColor(R.color.sdcard_arcProgressview_blue_one);
        arcColors[ 3 ] = resources.getColor(R.color.sdcard_arcProgressview_blue_two);
        
        trackColor = resources.getColor(R.color.sdcard_arcProgressview_gray_back);
        innerTrackColor = resources.getColor(R.color.sdcard_arcProgressview_gray_back);
        healthColor = resources.getColor(R.color.sdcard_arcProgressview_healthstate_color);
        
        // Each dp value becomes pixels here, and all later drawing code treats these fields as
        // pixels.
        outerStrokeWidth = DisplayUtils.dpToPx(context, outerStrokeWidth);
        arcStrokeWidth = DisplayUtils.dpToPx(context, arcStrokeWidth);
        arcMargin = DisplayUtils.dpToPx(context, arcMargin);
        statusTextSize = DisplayUtils.dpToPx(context, statusTextSize);
        tipTextSize = DisplayUtils.dpToPx(context, tipTextSize);
        tipOffset = DisplayUtils.dpToPx(context, tipOffset);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // dotOffset is the radius on which the end dots are placed: half the width less the outer
        // stroke, the margin and half the track stroke. For example, width 300, outer stroke 3,
        // margin 18 and track stroke 36 give 150 - 3 - 18 - 18 = 111.
        dotOffset = viewWidth / 2 - outerStrokeWidth - arcMargin
                - arcStrokeWidth / 2;
        // The background arcs come first so that the progress arc, text and dots paint over them.
        drawBackgroundArcs(canvas);
        drawProgressState(canvas);
    }
    
    private void drawBackgroundArcs(Canvas canvas) {
        paint.reset();
        paint.setColor(trackColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(outerStrokeWidth);
        paint.setAntiAlias(true);
        // The outer rect is inset by its stroke width and spans the full height. The arc starts at
        // 130 degrees, measured clockwise from the positive x axis, and sweeps 280, which leaves a
        // gap at the bottom.
        RectF outRect = new RectF(outerStrokeWidth, outerStrokeWidth,
                viewWidth - outerStrokeWidth, viewHeight - outerStrokeWidth);
        canvas.drawArc(outRect, 130, 280, false, paint);
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(innerTrackColor);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(arcStrokeWidth);
        // The inner track starts at 120 degrees and sweeps 300, ending at 60. The progress arc in
        // drawProgressState uses the same rect and start angle, so it runs along this track.
        RectF inRect = new RectF(arcMargin + arcStrokeWidth, arcMargin
                + arcStrokeWidth, viewWidth - arcMargin - arcStrokeWidth,
                viewWidth - arcMargin - arcStrokeWidth);
        canvas.drawArc(inRect, 120, 300, false, paint);
    }
    
    private void drawLeftDot(Canvas canvas, int color) {
        // Gives the point at 120 degrees on a circle of radius dotOffset, since cos 120 = -1/2 and
        // sin 120 = cos 30, raised by half the track stroke; this is where the inner track starts.
        // A radius of half the stroke makes the dot as wide as the track.
        int x = viewWidth / 2 - dotOffset / 2;
        int y = (int) (viewHeight / 2 + dotOffset
                * Math.cos(Math.toRadians(30)))
                - arcStrokeWidth / 2;
        int r = arcStrokeWidth / 2;
        paint.reset();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, r, paint);
    }
    
    private void drawRightDot(Canvas canvas, int color) {
        // Mirror of drawLeftDot: the point at 60 degrees, where the 300-degree track ends.
        int x = viewWidth / 2 + dotOffset / 2;
        int y = (int) (viewHeight / 2 + dotOffset
                * Math.cos(Math.toRadians(30)))
                - arcStrokeWidth / 2;
        int r = arcStrokeWidth / 2;
        paint.reset();
        paint.setColor(color);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(x, y, r, paint);
    }
    
    private void drawProgressState(Canvas canvas) {
        Logger.debug(TAG, "drawProgressState: progress:" + progress);
        // Below 60 picks index 2, 60 to 79 picks index 1 and 80 or more picks index 0, each in
        // arcColors[3]; progress 72, for example, gives statusTexts[1]. A bad card then overrides
        // both text and color whatever the progress.
        String statusText = statusTexts[0];
        int statusColor = 0;
        if(progress < 60) {
            statusText = statusTexts[2];
            statusColor = arcColors[3];
        } else if(60 <= progress && progress < 80) {
            statusText = statusTexts[1];
            statusColor = arcColors[3];
        } else if(progress >= 80) {
            statusText = statusTexts[0];
            statusColor = arcColors[3];
        }
        if(sdcardBad) {
            statusText = statusTexts[3];
            statusColor = arcColors[1];
        }
        paint.reset();
        paint.setColor(statusColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(statusTextSize);
        // The text bounds give the glyph size and the font metrics give the line size. Together
        // they shift the baseline so the visible text is centered on the view's vertical middle,
        // and half the text width is taken off the center x.
        Rect bounds = new Rect();
        paint.getTextBounds(statusText, 0, statusText.length(), bounds);
        int statusTextHeight = bounds.bottom - bounds.top;
        int statusTextWidth = bounds.right - bounds.left;
        Paint.FontMetrics fm = paint.getFontMetrics();
        float fontTotalHeight = fm.bottom - fm.top;
        float offset = fm.bottom - (fontTotalHeight - statusTextHeight) / 2.0F;
        float statusOffset = statusTextHeight / 2 - offset;
        canvas.drawText(statusText, viewWidth / 2 - statusTextWidth / 2,
                statusOffset + viewHeight / 2, paint);
        
        // 左边的圆
        if (sdcardBad) {
            // The left dot is always drawn in an arc color, marking where the progress arc begins.
            drawLeftDot(canvas, arcColors[ 0 ]);
        } else {
            drawLeftDot(canvas, arcColors[2]);
        }
        // 右边的圆
        if(progress < 95 ) {
            // Below 95 the right dot takes the track color and blends in; only from 95 up is it
            // drawn in the bad-card or normal arc color.
            drawRightDot(canvas, innerTrackColor);
        } else {
            if (sdcardBad) {
                drawRightDot(canvas, arcColors[ 1 ]);
            } else {
                drawRightDot(canvas, arcColors[3]);
            }
        }
        
        // The caption is centered the same way as the status text, then pushed down by tipOffset
        // so it sits below it.
        String healthText = resources
                .getString(R.string.tfcard_storage_helthy_state);
        paint.reset();
        paint.setColor(healthColor);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextSize(tipTextSize);
        paint.setAntiAlias(true);
        Rect bounds2 = new Rect();
        paint.getTextBounds(healthText, 0, healthText.length(), bounds2);
        int healthTextHeight = bounds2.bottom - bounds2.top;
        int healthTextWidth = bounds2.right - bounds2.left;
        Paint.FontMetrics fm2 = paint.getFontMetrics();
        float fontTotalHeight2 = fm2.bottom - fm2.top;
        float offset2 = fm2.bottom - (fontTotalHeight2 - healthTextHeight) / 2.0F;
        float healthOffset = healthTextHeight / 2 - offset2;
        canvas.drawText(healthText, viewWidth / 2 - healthTextWidth / 2,
                healthOffset + viewHeight / 2 + tipOffset, paint);
        
        paint.reset();
        // sectionAngle is the filled fraction: progress 50 of 100 gives 0.5, which the int cast in
        // drawArc turns into a 150-degree sweep.
        float sectionAngle = progress / (float) maxProgress;
        int[] colors = new int[2];
        // A bad card takes the first two arcColors as gradient ends, otherwise the last two.
        if(sdcardBad) {
            System.arraycopy(arcColors, 0, colors, 0, 2);
        } else {
            System.arraycopy(arcColors, 2, colors, 0, 2);
        }
        // The gradient line runs from near the top-left corner to a point whose x shrinks with the
        // fraction, so at low progress the color change is squeezed toward the left. MIRROR
        // reflects the gradient beyond that end.
        Shader mShader = new LinearGradient(3.0f, 3.0f,
                (viewWidth - 3) * sectionAngle, viewHeight - 3, colors,
                null, Shader.TileMode.MIRROR); 
        paint.setShader(mShader); 
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(arcStrokeWidth);
        Logger.debug(TAG, "section:" + sectionAngle);
        RectF inRect2 = new RectF(arcMargin + arcStrokeWidth, arcMargin
                + arcStrokeWidth, viewWidth - arcMargin - arcStrokeWidth,
                viewWidth - arcMargin - arcStrokeWidth);
        canvas.drawArc(inRect2, 120, (int)(300 * sectionAngle), false, paint);
    }
    
    public void setProgress(int progress) {
        Logger.debug(TAG, "progress:" + progress);
        // Values above maxProgress are capped; values below zero are stored as given.
        // postInvalidate lets callers on any thread request the redraw.
        this.progress = progress > maxProgress ? maxProgress : progress;
        postInvalidate();
    }
    
}
