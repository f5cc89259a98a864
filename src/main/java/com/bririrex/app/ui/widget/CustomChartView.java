/*
 * Draws a pie chart filling the largest centred square of the view. Each PieceInfo gets a slice
 * proportional to its value, in its own colour, drawn clockwise from a configurable start angle.
 * setPieceInfos builds one paint per piece and the total, and draw() paints the slices over the
 * normal view content.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class CustomChartView extends View {
	
	private List<PieceInfo> pieces;
	private List<Paint> slicePaints;
	private Context context;
    private Paint fillPaint;
    private RectF bounds;
	private long total;
	/**直径*/
	private int diameter;
	/**起始的扇形角度*/
    private int startAngle = 0;
	
	public CustomChartView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		initChart();
	}
	
	public CustomChartView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		initChart();
	}
	
	public CustomChartView(Context context) {
		super(context);
		this.context = context;
		initChart();
	}
	
	private void initChart() {
		pieces = new ArrayList<>();
		slicePaints = new ArrayList<>();
		
        if (fillPaint == null) {
            fillPaint = new Paint();
            fillPaint.setAntiAlias(true);
            fillPaint.setStyle(Paint.Style.FILL);
        }

        // At construction the size is usually 0, so diameter becomes 0 and drawPieces recomputes
        // the bounds on first draw. For example, 300x200 gives a 200 square from (50,0) to
        // (250,200).
        diameter = Math.min(getWidth(), getHeight());
        bounds = new RectF((getWidth() - diameter) / 2, (getHeight() - diameter) / 2,
                (getWidth() - diameter) / 2 + diameter, (getHeight() - diameter) / 2 + diameter);
	}
	
	public void setPieceInfos(List<PieceInfo> pieceInfos) {
		// The caller's list is kept as is and no redraw is requested here; slicePaints index i
		// matches pieces index i.
		this.pieces = pieceInfos;
		total = 0l;
		slicePaints.clear();
		if(pieces == null || pieces.size() <= 0) {
			return;
		}
		for(int i = 0; i < pieces.size(); i++ ) {
			total += pieces.get(i).value;
			Paint tmpPaint = new Paint(fillPaint);
			tmpPaint.setColor(pieces.get(i).color);
			slicePaints.add(tmpPaint);
        }
	}
	
	/**
	 * 设置起始扇形的角度
	 */
	public void setStartAngle(int startAngle) {
	    this.startAngle = startAngle;
	}
	
	private void drawPieces(Canvas canvas) {
		if(pieces == null || pieces.size() == 0 || total <= 0){
			// With no pieces or a zero total, the whole canvas is filled white instead.
			canvas.drawColor(Color.WHITE);
			return ;
		}
	    int startAngle = this.startAngle;
        int sweepAngle = 0;
        if (diameter <= 0) {
            diameter = Math.min(getWidth(), getHeight());
            bounds = new RectF((getWidth() - diameter) / 2, (getHeight() - diameter) / 2,
                    (getWidth() - diameter) / 2 + diameter, (getHeight() - diameter) / 2 + diameter);
        }
        
        for (int i = 0; i < pieces.size(); i++) {
            if(i == pieces.size()-1) {
                // The last slice takes whatever is left of 360 so truncation never leaves a gap.
                // For values 1, 2, 4 (total 7), the sweeps are 51, 102, then 360-153=207.
                sweepAngle = 360 - (startAngle-this.startAngle);
            } else {
                sweepAngle = (int) ((pieces.get(i).value / (double)total) * 360);
            }
            canvas.drawArc(bounds, startAngle, sweepAngle, true, slicePaints.get(i));
            startAngle += sweepAngle;
        }
	}
	
	public static class PieceInfo {
		public long value = 0l;
		public int color = 0;
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// Resetting the diameter makes drawPieces recompute the bounds for the new size.
		diameter = 0;
	}
	
	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		drawPieces(canvas);
	}

}
