/*
 * Draws a sport track as a polyline path scaled to fit inside the view, with a marker for the
 * current position and bitmap icons at event points. setTrackData must come after layout, because
 * it needs the content size set in onLayout. It clears the bounds, updateBounds recomputes
 * pointScale and the scaled extent, and mapToView then turns each source coordinate into view
 * pixels for the path. Event lists hold raw source coordinates and are mapped again on every
 * onDraw, so they follow the current bounds. Sizes are multiplied by maxWScale in onSizeChanged,
 * so setMaxWScale must be called before the view is first sized.
 */
package com.bririrex.app.ui.widget.ddsport.view2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.fennera.gazer.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 运动轨迹视图
 */
public class SportTrackView extends View {
    /**
     * Turns on bitmap filtering for the canvas so the scaled event icons are smoothed when drawn.
     */
    private PaintFlagsDrawFilter drawFilter = new PaintFlagsDrawFilter(0, Paint.FILTER_BITMAP_FLAG);
    //径迹宽
    private float scaledWidth;
    //径迹高
    private float scaledHeight;
    /** 画笔 */
    private Paint trackPaint;
    /**
     * Drawn over the track at 0.8 of its width, which leaves only a thin cyan edge on each side;
     * it is skipped in total-track mode.
     */
    private Paint trackShadowPaint;
    //当前位置点paint
    private Paint dotPaint;
    //当前位置圆环paint
    private Paint circlePaint;
    /** 轨迹 */
    private Path trackPath;
    /** 轨迹线宽 */
    private static final int TRACK_STROKE_WIDTH = 16;
    private int trackStrokeWidth = TRACK_STROKE_WIDTH;
    /** 当前位置圆点半径 */
    private static final int DOT_RADIUS = 9;
    private int dotRadius = DOT_RADIUS;
    /** 当前位置圆环线宽 */
    private static final int CIRCLE_STROKE_WIDTH = 4;
    private int circleStrokeWidth = CIRCLE_STROKE_WIDTH;
    /** 当前位置圆环半径 */
    private int circleRadius = dotRadius*2;
    /** 内边距 */
    public int padding = circleRadius*2;
    /** 绘制宽度 */
    private float contentWidth;
    /** 绘制高度 */
    private float contentHeight;

    /** 1像素对应的坐标跨度 */
    private float pointScale;
    /** 最大点坐标 */
    private PointF maxPoint;
    /** 最小点坐标 */
    private PointF minPoint;

    //当前位置点
    private PointF currentPoint;

    /**
     * When true, the track is thin, the shadow pass is skipped and the ring is smaller; see
     * setTotalTrack.
     */
    private boolean totalTrack;

    /**
     * Event points are in source coordinates, not pixels; the setters copy them in and they are
     * mapped at draw time.
     */
    private List<PointF> turnLeftPoints;
    private List<PointF> turnRightPoints;
    private List<PointF> shiftLeftPoints;
    private List<PointF> shiftRightPoints;
    private List<PointF> speedUpPoints;
    private List<PointF> speedDownPoints;
    /**
     * Multiplier for stroke widths, radii, padding and icon sizes; 1 leaves the defaults
     * unchanged.
     */
    private float maxWScale = 1;
    /**
     * When false, onDraw draws nothing, but the track data is kept.
     */
    private boolean needShowTrack = true;

    public SportTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initPaints();
    }

    /**
     * Creates the path, the paints and the empty event lists once, so the setters and onDraw never
     * see a null list.
     */
    private void initPaints() {
        trackPath = new Path();
        trackPaint = new Paint();
        trackPaint.setColor(Color.parseColor("#00f6ff"));
        trackPaint.setStrokeWidth(trackStrokeWidth);
        trackPaint.setAntiAlias(true);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setDither(true);
        trackPaint.setStrokeJoin(Paint.Join.ROUND);
        trackPaint.setStrokeCap(Paint.Cap.BUTT);

        trackShadowPaint = new Paint();
        trackShadowPaint.setColor(Color.parseColor("#bb000000"));
        trackShadowPaint.setStrokeWidth(trackStrokeWidth*0.8f);
        trackShadowPaint.setAntiAlias(true);
        trackShadowPaint.setStyle(Paint.Style.STROKE);
        trackShadowPaint.setDither(true);
        trackShadowPaint.setStrokeJoin(Paint.Join.ROUND);
        trackShadowPaint.setStrokeCap(Paint.Cap.BUTT);

        dotPaint = new Paint();
        dotPaint.setColor(Color.parseColor("#ffffff"));
        dotPaint.setAntiAlias(true);
        dotPaint.setStyle(Paint.Style.FILL);

        circlePaint = new Paint();
        circlePaint.setStyle(Paint.Style.STROKE);
        circlePaint.setColor(Color.parseColor("#66ffffff"));
        circlePaint.setStrokeWidth(circleStrokeWidth);

        turnLeftPoints = new ArrayList<>();
        turnRightPoints = new ArrayList<>();
        shiftLeftPoints = new ArrayList<>();
        shiftRightPoints = new ArrayList<>();
        speedUpPoints = new ArrayList<>();
        speedDownPoints = new ArrayList<>();
    }

    public void setMaxWScale(float maxWScale){
        this.maxWScale = maxWScale;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The sizes are recomputed from their unscaled values, so repeated size changes do not
        // compound. The size fields are ints, so each multiply truncates: with maxWScale 1.5,
        // dotRadius 9 becomes 13 and trackStrokeWidth 16 becomes 24. padding is scaled here,
        // before onLayout reads it to compute the content size.
        circleRadius = (int) (DOT_RADIUS * 2 * maxWScale);
        dotRadius = (int) (DOT_RADIUS * maxWScale);
        padding = (int) (DOT_RADIUS * 4 * maxWScale);
        trackStrokeWidth = (int) (TRACK_STROKE_WIDTH * maxWScale);
        trackPaint.setStrokeWidth(trackStrokeWidth);
        circleStrokeWidth = (int) (CIRCLE_STROKE_WIDTH * maxWScale);
        circlePaint.setStrokeWidth(circleStrokeWidth);
        // The shadow width is recomputed from the new track width to keep the 0.8 ratio.
        trackShadowPaint.setStrokeWidth(trackStrokeWidth*0.8f);
        // Total-track mode puts its thinner track and smaller ring back over the sizes above.
        setTotalTrack(totalTrack);
    }

    /**
     * Only a true value changes the look; false clears the flag but leaves the widths and radii as
     * they are.
     */
    public void setTotalTrack(boolean isTotal){
        totalTrack = isTotal;
        if(totalTrack) {
            trackStrokeWidth = 5;
            trackStrokeWidth *= maxWScale;
            trackPaint.setStrokeWidth(trackStrokeWidth);
            // Integer division: with dotRadius 9 the ring radius is 9 + 4 = 13 before scaling.
            circleRadius = DOT_RADIUS+DOT_RADIUS/2;
            circleRadius *= maxWScale;
            postInvalidate();
        }
    }

    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // The drawable area excludes padding on both sides, so the ring around a current point at
        // the track edge is not clipped.
        contentWidth = getWidth() - padding * 2;
        contentHeight = getHeight() - padding * 2;
    }

    public void setNeedShowTrack(boolean needShow){
        needShowTrack = needShow;
        postInvalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // pointScale stays 0 until at least two points with different coordinates have passed
        // through updateBounds, so nothing is drawn before valid data exists.
        if(!needShowTrack || pointScale <= 0){
            return;
        }
        canvas.setDrawFilter(drawFilter);
        // Order matters: the shadow goes over the track, and the dot and icons go over both.
        canvas.drawPath(trackPath, trackPaint);
        if(!totalTrack) {
            canvas.drawPath(trackPath, trackShadowPaint);
        }

        drawCurrentPoint(canvas);
        drawTurnLeftIcons(canvas);
        drawTurnRightIcons(canvas);
        drawShiftLeftIcons(canvas);
        drawShiftRightIcons(canvas);
        drawSpeedUpIcons(canvas);
        drawSpeedDownIcons(canvas);
    }

    /**
     * The white filled dot and its translucent ring share one centre; currentPoint is already in
     * view pixels.
     */
    private void drawCurrentPoint(Canvas canvas){
        if(currentPoint != null) {
            canvas.drawCircle(currentPoint.x, currentPoint.y, dotRadius, dotPaint);

            if(circlePaint != null) {
                canvas.drawCircle(currentPoint.x, currentPoint.y, circleRadius, circlePaint);
            }
        }
    }

    /**
     * Each icon is decoded from resources and scaled by maxWScale on every draw. Its bottom right
     * corner sits on the mapped point, so it appears up and to the left.
     */
    private void drawTurnLeftIcons(Canvas canvas){
        if(canvas == null || turnLeftPoints.isEmpty()){
            return;
        }

        for(PointF pointF : turnLeftPoints){
            PointF outPoint = new PointF();
            mapToView(pointF, outPoint);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_turn_left);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds((int)(outPoint.x-bitmap.getWidth()*maxWScale), (int)(outPoint.y-bitmap.getHeight()*maxWScale), (int)outPoint.x, (int)outPoint.y);
            drawable.draw(canvas);
        }
    }

    /**
     * Mirrors the left turn case: the icon's bottom left corner is on the point, so it appears up
     * and to the right.
     */
    private void drawTurnRightIcons(Canvas canvas){
        if(canvas == null || turnRightPoints.isEmpty()){
            return;
        }

        for(PointF pointF : turnRightPoints){
            PointF outPoint = new PointF();
            mapToView(pointF, outPoint);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_turn_right);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds((int) (outPoint.x), (int) (outPoint.y - bitmap.getHeight()*maxWScale), (int) (outPoint.x + bitmap.getWidth()*maxWScale), (int) (outPoint.y));
            drawable.draw(canvas);
        }
    }

    /**
     * Placed like the left turn icon, up and to the left of the point.
     */
    private void drawShiftLeftIcons(Canvas canvas){
        if(canvas == null || shiftLeftPoints.isEmpty()){
            return;
        }

        for(PointF pointF : shiftLeftPoints){
            PointF outPoint = new PointF();
            mapToView(pointF, outPoint);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_shift_left);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds((int) (outPoint.x - bitmap.getWidth()*maxWScale), (int) (outPoint.y - bitmap.getHeight()*maxWScale), (int) (outPoint.x), (int) (outPoint.y));
            drawable.draw(canvas);
        }
    }

    /**
     * Placed like the right turn icon, up and to the right of the point.
     */
    private void drawShiftRightIcons(Canvas canvas){
        if(canvas == null || shiftRightPoints.isEmpty()){
            return;
        }

        for(PointF pointF : shiftRightPoints){
            PointF outPoint = new PointF();
            mapToView(pointF, outPoint);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_shift_right);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds((int) (outPoint.x), (int) (outPoint.y - bitmap.getHeight()*maxWScale), (int) (outPoint.x + bitmap.getWidth()*maxWScale), (int) (outPoint.y));
            drawable.draw(canvas);
        }
    }

    /**
     * Centred horizontally over the point, with its bottom edge on it.
     */
    private void drawSpeedUpIcons(Canvas canvas){
        if(canvas == null || speedUpPoints.isEmpty()){
            return;
        }

        for(PointF pointF : speedUpPoints){
            PointF outPoint = new PointF();
            mapToView(pointF, outPoint);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_speed_up);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds((int) (outPoint.x - bitmap.getWidth()*maxWScale / 2f), (int) (outPoint.y - bitmap.getHeight()*maxWScale), (int) (outPoint.x + bitmap.getWidth()*maxWScale / 2f), (int) (outPoint.y));
            drawable.draw(canvas);
        }
    }

    /**
     * Same placement as the speed-up icon.
     */
    private void drawSpeedDownIcons(Canvas canvas){
        if(canvas == null || speedDownPoints.isEmpty()){
            return;
        }

        for(PointF pointF : speedDownPoints){
            PointF outPoint = new PointF();
            mapToView(pointF, outPoint);
            Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.sport_event_speed_down);
            Drawable drawable = new BitmapDrawable(bitmap);
            drawable.setBounds((int) (outPoint.x - bitmap.getWidth()*maxWScale / 2f), (int) (outPoint.y - bitmap.getHeight()*maxWScale), (int) (outPoint.x + bitmap.getWidth()*maxWScale / 2f), (int) (outPoint.y));
            drawable.draw(canvas);
        }
    }

    /**
     * Replaces the list contents with a copy of the given list, which must be non-null and in the
     * same source space as the track. No redraw is requested, so the points appear on the next
     * invalidate.
     */
    public void setTurnLeftPoints(List<PointF> points){
        turnLeftPoints.clear();
        turnLeftPoints.addAll(points);
    }

    public void setTurnRightPoints(List<PointF> points){
        turnRightPoints.clear();
        turnRightPoints.addAll(points);
    }

    public void setShiftLeftPoints(List<PointF> points){
        shiftLeftPoints.clear();
        shiftLeftPoints.addAll(points);
    }

    public void setShiftRightPoints(List<PointF> points){
        shiftRightPoints.clear();
        shiftRightPoints.addAll(points);
    }

    public void setSpeedUpPoints(List<PointF> points){
        speedUpPoints.clear();
        speedUpPoints.addAll(points);
    }

    public void setSpeedDownPoints(List<PointF> points){
        speedDownPoints.clear();
        speedDownPoints.addAll(points);
    }

    /**
     * 设置轨迹数据，重新构建整条路径
     * @param trackPointList 包含所有的点
     */
    public void setTrackData(List<PointF> trackPointList, boolean isInitData){
        if(trackPointList == null){
            Log.v("DDVTrackView","isInitData == null");
            return;
        }
        // Before onLayout has run the content size is 0 and scaling would divide by zero, so the
        // data is dropped, not queued.
        if(contentWidth == 0 || contentHeight == 0){
            return;
        }
        // Clearing the bounds lets the new list alone define the scale.
        maxPoint = null;
        minPoint = null;
        buildTrack(trackPointList, isInitData);
        postInvalidate();
    }

    /**
     * 构建路径
     */
    private void buildTrack(List<PointF> pointList, boolean isInitData){
        // With fewer than two points the old path stays, and because the bounds were just cleared,
        // mapToView writes nothing until new data arrives.
        if (pointList.size() < 2){
            return;
        }
        // All bounds must be known before any point is mapped, since mapToView relies on the final
        // pointScale.
        for (PointF point : pointList) {
            updateBounds(point);
        }
        PointF first = new PointF();
        mapToView(pointList.get(0), first);
        // A fresh path replaces the old one instead of appending to it.
        trackPath = new Path();
        fillTrackPath(pointList, first, trackPath);
        // Without init data and with no existing current point, currentPoint stays null; mapToView
        // then ignores it and no dot is drawn.
        if(currentPoint == null && isInitData) {
            currentPoint  = new PointF();
        }
        // The current point is reset to the first track point.
        mapToView(pointList.get(0), currentPoint);
    }

    /** 填充所有点 */
    private void fillTrackPath(List<PointF> pointList, PointF first, Path path) {
        // first is reused as scratch for every mapped point, so the caller's object is
        // overwritten.
        float lastX = first.x;
        float lastY = first.y;
        path.moveTo(lastX, lastY);
        int size = pointList.size();
        for(int i = 1; i < size; i++){
            PointF point = pointList.get(i);
            mapToView(point, first);
            // Consecutive points that map to the same pixel add no segment, so no zero-length
            // lines are drawn.
            if(lastX != first.x || lastY != first.y){
                lastX = first.x;
                lastY = first.y;
                path.lineTo(lastX, lastY);
            }
        }
    }

    /** 坐标转换 将坐标中实际的坐标点转换为View上绘制的坐标点 */
    public void mapToView(PointF sourcePoint, PointF targetPoint) {
        // Leaves targetPoint unchanged when the bounds or the scale are not ready.
        if (sourcePoint == null || targetPoint == null || minPoint == null || pointScale <= 0) {
            return;
        }
        // Source y grows upward, so it is flipped against contentHeight.
        float originalY = contentHeight - (sourcePoint.y - minPoint.y) / pointScale;// 注意x/y互换
        float originalX = (sourcePoint.x - minPoint.x) / pointScale;
        float scaledRatio = scaledWidth / scaledHeight;
        float oldRatio = contentWidth / contentHeight;
        // Centres the track along the axis it does not fill: a relatively wide track is shifted by
        // half the spare height, and a tall one by half the spare width.
        if(scaledRatio > oldRatio){
            originalY -= (contentHeight - scaledHeight)/2;
        } else if(scaledRatio < oldRatio){
            originalX += (contentWidth - scaledWidth)/2;
        }
        // Swaps axes: source y becomes view x and source x becomes view y, stretched by the
        // content aspect ratio. Example with contentWidth 400, contentHeight 200 and points (0,0)
        // and (100,50): pointScale is 0.25 and nothing is centred. (100,50) maps to x 400+padding,
        // y padding, and (0,0) maps to x padding, y 200+padding.
        targetPoint.x = (contentHeight - originalY)*(contentWidth/contentHeight) + padding;
        targetPoint.y = (contentWidth - originalX)/(contentWidth/contentHeight) + padding;
    }

    private void updateBounds(PointF point){
        if (point == null) {
            return;
        }
        // The first point only seeds both corners; the scale is computed from the second point
        // onward, so a single point leaves pointScale at its previous value.
        if (maxPoint == null) {
            maxPoint = new PointF();
            minPoint = new PointF();
            maxPoint.x = point.x;
            maxPoint.y = point.y;
            minPoint.x = point.x;
            minPoint.y = point.y;
        }else {
            maxPoint.x = Math.max(maxPoint.x, point.x);
            maxPoint.y = Math.max(maxPoint.y, point.y);
            minPoint.x = Math.min(minPoint.x, point.x);
            minPoint.y = Math.min(minPoint.y, point.y);
            // getPointScale stores its result in pointScale, so the return value is not needed
            // here.
            getPointScale();//范围改变，重新计算点在view上的像素位置所用比例
            // The track's extent in pixels. One of the two equals its content dimension, and
            // mapToView compares their ratio to decide the centring.
            scaledWidth = (maxPoint.x - minPoint.x) / pointScale;
            scaledHeight = (maxPoint.y - minPoint.y) / pointScale;
        }
    }

    /**
     * View中1像素对应实际的坐标跨度
     */
    private float getPointScale(){
        // Taking the larger ratio makes the wider span fill its side and keeps the other span
        // inside. Example: a span of 100 over 400 px gives 0.25 and a span of 50 over 100 px gives
        // 0.5, so pointScale is 0.5.
        float widthScale = (maxPoint.x - minPoint.x) / contentWidth;
        float heightScale = (maxPoint.y - minPoint.y) / contentHeight;
        pointScale = Math.max(widthScale, heightScale);
        return pointScale;
    }

    /**
     * Creates the point on first use. If the bounds are not set yet, it keeps its previous value,
     * or (0,0) when new, but onDraw skips drawing until pointScale is positive.
     */
    public void setCurrentPoint(PointF point){
        if(currentPoint == null){
            currentPoint = new PointF();
        }
        mapToView(point, currentPoint);
        postInvalidate();
    }

}
