package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

/**
 * Crop bar of a video: a strip of thumbnails with two handles marking the kept range
 * [start, end] in milliseconds, and a line at the play position. Dragging a handle moves it,
 * never closer than MIN_GAP_MS to the other one and never outside the video.
 */
public class VideoCropSeekBar extends FrameLayout {
    public interface SeekListener {
        void onSeekStart(VideoCropSeekBar seekbar);

        void onSeekChanged(VideoCropSeekBar seekbar, long start, long end, boolean fromUser);

        void onSeekEnd(VideoCropSeekBar seekbar, long start, long end);
    }

    public static final long MIN_GAP_MS = 1000;
    private final LinearLayout thumbnails;
    private final ProgressBar waitingView;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private SeekListener listener;
    private long duration, start, end, progress;
    private boolean seekEnable = true;
    /** 0: none, 1: start handle, 2: end handle. */
    private int dragging;

    public VideoCropSeekBar(Context context) {
        this(context, null);
    }

    public VideoCropSeekBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VideoCropSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setWillNotDraw(false);
        thumbnails = new LinearLayout(context);
        addView(thumbnails, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        waitingView = new ProgressBar(context);
        waitingView.setVisibility(GONE);
        addView(waitingView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setSeekListener(SeekListener listener) {
        this.listener = listener;
    }

    /** A new video: the whole of it is selected. */
    public void setVideo(String path, long durationMs) {
        duration = Math.max(0, durationMs);
        start = 0;
        end = duration;
        progress = 0;
        invalidate();
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    /** Play position in ms, kept within the video. */
    public void setProgress(long ms) {
        progress = Math.max(0, Math.min(duration, ms));
        invalidate();
    }

    public LinearLayout getCropThumbnailView() {
        return thumbnails;
    }

    public void addThumbnail(Bitmap bitmap) {
        ImageView iv = new ImageView(getContext());
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setImageBitmap(bitmap);
        thumbnails.addView(iv, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
    }

    public void addThumbnailPath(String path) {
        addThumbnail(BitmapFactory.decodeFile(path));
    }

    /** Drops thumbnails and the selection. */
    public void reset() {
        thumbnails.removeAllViews();
        setVideo(null, duration);
    }

    public void setSeekEnable(boolean enable) {
        seekEnable = enable;
    }

    public void setWaiting(boolean waiting) {
        waitingView.setVisibility(waiting ? VISIBLE : GONE);
    }

    /** New [start, end] after moving one handle to time t (handle 1 = start, 2 = end). */
    public static long[] moveHandle(int handle, long t, long start, long end, long duration) {
        long gap = Math.min(MIN_GAP_MS, duration);
        if (handle == 1) start = Math.max(0, Math.min(t, end - gap));
        else end = Math.min(duration, Math.max(t, start + gap));
        return new long[]{start, end};
    }

    private float xOf(long t) {
        return duration <= 0 ? 0 : getWidth() * (float) t / duration;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!seekEnable || duration <= 0 || getWidth() == 0) return false;
        long t = (long) (Math.max(0, Math.min(getWidth(), ev.getX())) * duration / getWidth());
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = Math.abs(ev.getX() - xOf(start)) <= Math.abs(ev.getX() - xOf(end)) ? 1 : 2;
                if (listener != null) listener.onSeekStart(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                long[] r = moveHandle(dragging, t, start, end, duration);
                start = r[0];
                end = r[1];
                invalidate();
                if (listener != null) listener.onSeekChanged(this, start, end, true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = 0;
                if (listener != null) listener.onSeekEnd(this, start, end);
                return true;
            default:
                return true;
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (duration <= 0) return;
        int h = getHeight();
        float ls = xOf(start), le = xOf(end), handle = h / 8f;
        paint.setColor(0x99000000);
        canvas.drawRect(0, 0, ls, h, paint);
        canvas.drawRect(le, 0, getWidth(), h, paint);
        paint.setColor(0xff0bd5fe);
        canvas.drawRect(ls, 0, ls + handle, h, paint);
        canvas.drawRect(le - handle, 0, le, h, paint);
        paint.setColor(0xffffffff);
        float px = xOf(progress);
        canvas.drawRect(px - 1, 0, px + 1, h, paint);
    }
}
