/*
 * Draws one data tile at positions read from an AbsTextIconWater layout: an optional icon bitmap,
 * a title, a numeric value and a unit label. setCustomStyle parses each frame that is present,
 * scales it to the screen, builds its paint, and then marks the view ready. setRotate supplies the
 * value, which is shown with one decimal. When the unit name is "auto", the value is treated as a
 * heading in degrees, gets a degree suffix, and the unit label becomes one of eight direction
 * names. Before each draw, layoutValueText places the value and unit side by side using estimated
 * text widths.
 */
package com.bririrex.app.ui.widget.ddsport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.ddsport.model.AbsTextIconWater;
import com.bririrex.app.sdk.utils.LengthUtils;
import com.bririrex.app.sdk.utils.StringUtils;

import java.text.DecimalFormat;

/**
 * 带图标和文字的控件
 */
public class DDDrawTextIcon extends View{
    private Drawable iconDrawable;

	private Paint titlePaint;
	private Paint valuePaint;
	private Paint unitPaint;

	private int iconLeft = 0;
	private int iconTop = 0;
	private int iconWidth = 0;
	private int iconHeight = 0;

	private int valueLeft = 0;
	private int valueTop = 0;
	private int valueWidth = 0;
	private int titleLeft = 0;
	private int titleTop = 0;
	private int titleWidth = 0;
	private int titleDrawX = 0;
	private int valueDrawX = 0;
	private int valueAlign = 0;
	private int unitLeft = 0;
	private int unitTop = 0;
	private int unitDrawX = 0;
	private boolean initialized = false;
	private String titleFontName;
	private String unitText;

	private AbsTextIconWater textInfo;

	private float rotateAngle = 0;
	private float sourceAngle = 0;
	private final DecimalFormat valueFormat = new DecimalFormat("0.0");

	private String degreeSuffix;

	/**
	 * Field initializers run after the View super constructor, so getResources is already usable
	 * here; the array must hold at least eight entries, or the lines below throw.
	 */
	private final String[] compassDirections = getResources().getStringArray(R.array.compass_direction_desc2);

	// 方向名称常量 Direction name constants
	private String directionNorth = compassDirections[0];
	private String directionNorthEast = compassDirections[1];
	private String directionEast = compassDirections[2];
	private String directionSouthEast = compassDirections[3];
	private String directionSouth = compassDirections[4];
	private String directionSouthWest = compassDirections[5];
	private String directionWest = compassDirections[6];
	private String directionNorthWest = compassDirections[7];

	public DDDrawTextIcon(Context context) {
		this(context, null);
	}
	public DDDrawTextIcon(Context context, AttributeSet attrs) {
		this(context, attrs, R.attr.DriveScoreCircleProgressStyle);
	}
	public DDDrawTextIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * Runs only in "auto" mode. Exact 0, 90, 180 and 270 pick entries 0, 2, 4 and 6; the open
	 * ranges between them pick 1, 3 and 5. Everything else, including values above 270, 360 and
	 * over, and negatives, picks entry 7; e.g. 45 gives entry 1 and -10 gives entry 7.
	 */
	private void updateDirectionText() {
		if (!StringUtils.isEmpty(degreeSuffix)) {
			if (0 == rotateAngle) {
				unitText = directionNorth;
			} else if (0 < rotateAngle && rotateAngle < 90) {
				unitText = directionNorthEast;
			} else if (90 == rotateAngle) {
				unitText = directionEast;
			} else if (90 < rotateAngle && rotateAngle < 180) {
				unitText = directionSouthEast;
			} else if (rotateAngle == 180) {
				unitText = directionSouth;
			} else if (180 < rotateAngle && rotateAngle < 270) {
				unitText = directionSouthWest;
			} else if (270 == rotateAngle) {
				unitText = directionWest;
			} else {
				unitText = directionNorthWest;
			}
		}
	}

	public void setCustomStyle(AbsTextIconWater textInfo) {
		this.textInfo = textInfo;
		// Each frame is optional; a missing frame leaves its paint or drawable null, and
		// drawContent then skips that element.
		if(textInfo.iconFrame != null){
			Bitmap iconBitmap = BitmapFactory.decodeFile(textInfo.getFilePath(textInfo.iconName));
			iconDrawable = new BitmapDrawable(iconBitmap);
            String[] iconFrames = textInfo.getCommSplite(textInfo.iconFrame);
            iconLeft = (int)(Integer.valueOf(iconFrames[0])*textInfo.screenScaleX);
            iconTop = (int)(Integer.valueOf(iconFrames[1])*textInfo.screenScaleY);
            iconWidth = (int)(Integer.valueOf(iconFrames[2])*textInfo.screenScaleX);
            iconHeight = (int)(Integer.valueOf(iconFrames[3])*textInfo.screenScaleY);
		}

		if(textInfo.titleFrame != null){
			titleFontName = textInfo.titleFontName;
			titlePaint =  new TextPaint(Paint.ANTI_ALIAS_FLAG);
			titlePaint.setColor(textInfo.getSpliteColor(textInfo.titleTextColor)[0]);
			titlePaint.setStyle(Paint.Style.FILL);
			titlePaint.setAntiAlias(true);
			titlePaint.setTextAlign(textInfo.titleTextAlignment == 0?Paint.Align.LEFT:Paint.Align.RIGHT);
			titlePaint.setTextSize(textInfo.titleFontSize*textInfo.screenScaleY);
            String[] titleFrames = textInfo.getCommSplite(textInfo.titleFrame);
            titleLeft =(int)(Integer.valueOf(titleFrames[0])*textInfo.screenScaleX);
            // Baseline y is the scaled frame top plus half the unscaled font size; the value and
            // unit baselines below use the same rule.
            titleTop = (int)(Integer.valueOf(titleFrames[1])*textInfo.screenScaleY+textInfo.titleFontSize/2);
            titleWidth = (int)(Integer.valueOf(titleFrames[2])*textInfo.screenScaleX);
		}

		if(textInfo.valueFrame != null){
			valueAlign = textInfo.valueTextAlignment;
			valuePaint =  new TextPaint(Paint.ANTI_ALIAS_FLAG);
			valuePaint.setColor(textInfo.getSpliteColor(textInfo.valueTextColor)[0]);
			valuePaint.setStyle(Paint.Style.FILL);
			valuePaint.setAntiAlias(true);
			valuePaint.setTextAlign(valueAlign == 0?Paint.Align.LEFT:Paint.Align.RIGHT);
			valuePaint.setTextSize(textInfo.valueFontSize*textInfo.screenScaleY);
            String[] valueFrames = textInfo.getCommSplite(textInfo.valueFrame);
            valueLeft = (int)(Integer.valueOf(valueFrames[0])*textInfo.screenScaleX);
            valueTop = (int)(Integer.valueOf(valueFrames[1])*textInfo.screenScaleY+textInfo.valueFontSize/2);
            valueWidth = (int)(Integer.valueOf(valueFrames[2])*textInfo.screenScaleX);
		}

		// The literal unit name "auto" switches on heading mode: the degree suffix is set, and the
		// unit text is replaced by a direction name right away and on every setRotate.
		if(textInfo.unitFrame != null){
			unitText = textInfo.unitFontName;
			if(unitText.equals("auto")){
				degreeSuffix = "°";
				updateDirectionText();
			}
			unitPaint =  new TextPaint(Paint.ANTI_ALIAS_FLAG);
			unitPaint.setColor(textInfo.getSpliteColor(textInfo.unitTextColor)[0]);
			unitPaint.setStyle(Paint.Style.FILL);
			unitPaint.setAntiAlias(true);
			unitPaint.setTextAlign(textInfo.unitTextAlignment == 0?Paint.Align.LEFT:Paint.Align.RIGHT);
			unitPaint.setTextSize(textInfo.unitFontSize*textInfo.screenScaleY);
			String[] unitFrames = textInfo.getCommSplite(textInfo.unitFrame);
			unitLeft = (int)(Integer.valueOf(unitFrames[0])*textInfo.screenScaleX);
			unitTop = (int)(Integer.valueOf(unitFrames[1])*textInfo.screenScaleY+textInfo.unitFontSize/2);
		}

		// These starting x positions stay in use when layoutValueText returns early because the
		// unit or value paint is absent; a right-aligned title ends at its frame's right edge.
		unitDrawX = unitLeft;
		valueDrawX = valueLeft;
		titleDrawX = textInfo.titleTextAlignment == 0 ? titleLeft : titleLeft + titleWidth;
		initialized = true;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.getSize(heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {				
		if (initialized) {
			drawContent(canvas);
		}
	}

	private void drawContent(Canvas canvas) {
		if(iconDrawable != null){
			iconDrawable.setBounds(iconLeft, iconTop, iconLeft + iconWidth, iconTop + iconHeight);
			iconDrawable.draw(canvas);
		}

		// Positions must be recomputed before any text is drawn, since they depend on the current
		// value's length.
		layoutValueText();

		if(titlePaint != null)
			canvas.drawText(titleFontName, titleDrawX, titleTop, titlePaint);

		if(unitPaint != null)
			canvas.drawText(unitText, unitDrawX, unitTop, unitPaint);

		if(valuePaint != null){
			// In heading mode the formatted value carries the degree suffix, matching the width
			// estimate made in layoutValueText.
			if(!StringUtils.isEmpty(degreeSuffix)) {
				canvas.drawText(valueFormat.format(rotateAngle) + degreeSuffix, valueDrawX, valueTop, valuePaint);
			} else {
				canvas.drawText(valueFormat.format(rotateAngle), valueDrawX, valueTop, valuePaint);
			}
		}

	}

	private void layoutValueText() {
		if(unitPaint == null || valuePaint == null)
			return;

		// With unitType 1, the value last passed to setRotate goes through LengthUtils.convertDistance
		// and the result is written to rotateAngle before layout.
		if(textInfo.unitType == 1){//距离单位换算
		 	rotateAngle = (float)LengthUtils.convertDistance(sourceAngle);
		}
		// Width estimate only: the value truncated to an integer plus ".0", e.g. 12.7 becomes
		// "12.0", plus the suffix in heading mode.
		String valueShow = (int)rotateAngle+".0";
		if(!StringUtils.isEmpty(degreeSuffix)) {
			valueShow += degreeSuffix;
		}

		// Left alignment puts the unit after the value, using half a font size per character; e.g.
		// "12.0" at size 20 and scale 1 puts the unit 40 pixels plus SPACEWITH right of valueLeft.
		if(valueAlign == 0){
			titleDrawX = titleLeft;
			valueDrawX = valueLeft;
			unitDrawX = valueLeft+(int)(valueShow.length()*textInfo.valueFontSize*textInfo.screenScaleX/2f)+textInfo.SPACEWITH;
		}
		else if(valueAlign == 1){
			titleDrawX = titleWidth + titleLeft;
			unitDrawX =  valueWidth + valueLeft;
			valueDrawX = unitDrawX-(int)((unitText.length()+1)*textInfo.unitFontSize*textInfo.screenScaleX/2f)-textInfo.SPACEWITH;
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
	}

	/**
	 * Stores the new value, refreshes the direction name when in heading mode, and requests a
	 * redraw; postInvalidate allows calls from a non-UI thread.
	 */
	public void setRotate(float angle) {
		rotateAngle = angle;		
		sourceAngle = angle;
		updateDirectionText();
		postInvalidate();
	}
	

}
