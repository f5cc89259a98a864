/*
 * Draws a filled circle meter with an animated wave level, a label and a value text. setPercent
 * stores the level and starts a refresh loop in which the handler advances wavePhase and
 * invalidates. Each RUNNING dispatchDraw posts the next message, so the animation continues until
 * setStatus sets NONE. drawWave builds the water shape from centerX, which dispatchDraw sets to
 * half the width before calling it.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.handler.WeakHandler;

/**
 * 类描述：剩余流量View
 */
public class WaveBallView extends FrameLayout {
	private int centerX;
	private Paint textPaint = new Paint();
	private Paint circlePaint = new Paint();
	private Paint wavePaint;
	private double percent;
	private boolean flowAlarm;
	private String flowLabel;
	private String flowDataStr;
	private int labelColor;
	private int textColor = Color.WHITE; // 2.中间百分比文字颜色 白色
	private float titleSize;
	private float textSize = 250; // 中间百分比字体大小

	private int innerCircleColor; // 1. 大圆颜色
	private int warningColor; // 2.告警提示色
	private int maxLevel = 15;
	private int ringPadding; // 4.圆环与圆的距离
	private int reserved = 0;
	private Status status = Status.NONE;

	public WaveBallView(Context context) {
		super(context);
		initPaints();
	}

	public WaveBallView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
	}

	public WaveBallView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initPaints();
	}

	public void setInnerCicleColor(int color) {
		innerCircleColor = color;
		circlePaint.setColor(color);
	}

	public void setFlowAlarm(boolean alarm) {
		flowAlarm = alarm;
	}

	public void setFlowDataStr(String flowStr) {
		flowDataStr = flowStr;
	}

	private void initPaints() {
		flowLabel = getContext().getString(R.string.camera_flow_spare);
		labelColor = getContext().getResources().getColor(R.color.comm_text_color_white);
		textColor = getContext().getResources().getColor(R.color.comm_text_color_white);
		innerCircleColor = textColor;
		circlePaint.setColor(innerCircleColor);
		warningColor = getContext().getResources().getColor(R.color.color_ed6152);
		titleSize = getContext().getResources().getDimension(R.dimen.font_size_18);
		textSize = getContext().getResources().getDimension(R.dimen.font_size_24);
		ringPadding = 2;
		wavePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		wavePaint.setDither(true);
		wavePaint.setColor(getContext().getResources().getColor(R.color.color_fcb922));
		wavePaint.setStyle(Paint.Style.FILL);
	}

	public void setTextColor(int color) {

		textColor = color;
	}

	public void setTextSize(int size) {

		textSize = size;
	}

	/**
	 * Takes a fraction, so 0.35 is stored as 35. The level and the disc color use the truncated
	 * int of the stored value.
	 */
	public void setPercent(double percent) {
		status = Status.RUNNING;
		this.percent = percent * 100;
		if (status == Status.RUNNING) {
			refreshHandler.sendEmptyMessage(10);
		}

	}

	public void setStatus(Status status) {
		this.status = status;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {

		super.dispatchDraw(canvas);
		int width = getWidth();
		int height = getHeight();
		centerX = width / 2;
		if (status == Status.RUNNING) {
			// The inner disc uses the wave color at 100 or more and the warning color below that.
			// It is inset by twice ringPadding so the outer ring stays separate.
			textPaint.setColor((int) percent >= 100 ? getContext().getResources().getColor(R.color.color_fcb922) : warningColor);
			textPaint.setStyle(Paint.Style.FILL);
			textPaint.setAntiAlias(true);
			canvas.drawCircle(width / 2, height / 2, width / 2 - ringPadding - ringPadding, textPaint);

			// 绘制波浪
			drawWave((int) percent);
			canvas.drawPath(wavePath, wavePaint);

			textPaint.setColor(textColor);
			textPaint.setTextSize(titleSize);
			textPaint.setStyle(Paint.Style.FILL);
			float textWidth = textPaint.measureText(flowLabel);// 文本的长度
			// The label baseline sits at two fifths of the height minus half the value text size;
			// the value baseline sits half that size below the middle.
			float height1 = getHeight() * 2 / 5 - textSize / 2;
			canvas.drawText(flowLabel, (getWidth() - textWidth) / 2, height1, textPaint);

			textPaint.setColor(textColor);
			textPaint.setTextSize(textSize);
			textPaint.setStyle(Paint.Style.FILL);
			// flowDataStr must be set before the first RUNNING draw, since it is measured and
			// drawn here.
			textWidth = textPaint.measureText(flowDataStr);// 文本的长度
			height1 = getHeight() / 2 + textSize / 2;
			canvas.drawText(flowDataStr, (getWidth() - textWidth) / 2, height1, textPaint);

			// 绘制外圆环
			circlePaint.setStyle(Paint.Style.STROKE);
			circlePaint.setStrokeWidth(4); // 大圆线宽4像素
			circlePaint.setAntiAlias(true);
			canvas.drawCircle(width / 2, height / 2, width / 2 - ringPadding, circlePaint);
			// Posting from the draw pass keeps the loop going; with status NONE this branch is
			// skipped, and the loop stops after one more invalidate.
			refreshHandler.sendEmptyMessage(10);
			if (flowAlarm) {
				// While alarmed, the ring alpha shrinks by about 4% per frame, truncated to int
				// (255 becomes 244), and jumps back to 255 at 5 or below, giving a repeated fade.
				// The new alpha applies from the next frame's ring.
				float currentFactor = 0.96f;
				alpha *= currentFactor;
				if (alpha <= 5) {
					alpha = 255;
				}
				circlePaint.setAlpha(alpha);
			} else if (alpha != 255) {
				alpha = 255;
				circlePaint.setAlpha(alpha);
			}

		}

	}


	Path clipPath = new Path();

	// 绘制波浪的Path
	private Path wavePath = new Path();
	private double waveAmplitude = 5; // 振幅
	private int alpha = 255;

	/**
	 * 绘制波浪，以及内部填充圆
	 */
	private void drawWave(int percent) {
		// Works from the water height y = diameter * percent / 100 and from x1, half the chord at
		// that height. With radius 100 at 75%: y = 150, angle = asin(0.5) = 30°, x1 = 86.6, and
		// the arc runs 240° from -30°. At 25%: y = 50, angle = acos(0.5) = 60°, x1 = 86.6, and the
		// arc runs 120° from 30°.
		wavePath.reset();
		float y = 0;
		float x1 = 0;
		float startAngle;
		float sweepAngle;
		if (percent >= 50) {
			y = centerX * 2 * (percent * 1.0f / 100);
			float angle = (float) (Math.asin((y - centerX) * 1.0f / centerX) * 180 / Math.PI);
			// x1是切圆长度的一半。
			x1 = (float) (centerX * Math.cos(angle * Math.PI / 180));
			sweepAngle = 180 + angle * 2;
			startAngle = -angle;
		} else {
			y = centerX * 2 * (percent * 1.0f / 100);
			float angle = (float) (Math.acos((centerX - y) * 1.0f / centerX) * 180 / Math.PI);
			x1 = (float) (centerX * Math.sin(angle * Math.PI / 180));
			sweepAngle = angle * 2;
			startAngle = 90 - angle;
		}

		// 绘制抛物线
		int width = (int) (centerX - x1) + ringPadding;
		for (int i = 0; i < x1 * 2; i++) {
			float px = i + width;
			float py = (float) (waveAmplitude * Math.sin((i * 1.5f + wavePhase) / centerX * Math.PI))
					+ (centerX * 2 - y) + ringPadding;
			if (i == 0) {
				wavePath.moveTo(px, py);
			} else {
				wavePath.quadTo(px, py, px + 1, py);
			}
		}

		RectF oval = new RectF(ringPadding, ringPadding, centerX * 2 + ringPadding, centerX * 2
				+ ringPadding);
		// arcTo joins the wave's last point to the arc start, and close returns to the wave's
		// first point, which completes the water outline.
		wavePath.arcTo(oval, startAngle, sweepAngle);
		wavePath.close();
	}

	private WeakHandler<WaveBallView> refreshHandler = new WeakHandler<WaveBallView>(
			WaveBallView.this) {
		@Override
		public void handleMessage(Message msg) {
			// The phase wraps to 0 after passing 10000, so it stays bounded.
			wavePhase += 10;
			if(wavePhase > 10000) {
				wavePhase = 0;
			}
			invalidate();
		}
	};
	private float wavePhase = 0;

	public enum Status {
		RUNNING, NONE
	}
}
