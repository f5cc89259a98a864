/*
 * Lets the user pick a cover frame: ten thumbnails sized to fill the screen width minus margins
 * form a strip, and a block dragged over it selects a fraction of the video's length. setVideo
 * stores the path and length, refreshes the time text and starts thumbnail loading, which turns
 * dragging off until the background work ends. Touches pass through onTouchEvent to a
 * GestureDetector; onDown decides whether the block is grabbed and onScroll moves it, recomputes
 * progressFraction and posts seekRunnable at most every 40 ms to update the text and report
 * videoTime times the fraction. The SeekListener hears onSeekStart on touch down and onSeekEnd on
 * lift.
 */
package com.bririrex.app.ui.widget.seekbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Message;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.bz.video.StatusListener;
import com.bririrex.app.sdk.bz.video.VideoOperateService;
import com.bririrex.app.sdk.handler.WeakHandler;
import com.bririrex.app.sdk.utils.ImageUtils;
import com.bririrex.app.sdk.utils.Logger;
import com.bririrex.app.sdk.utils.TaskExecutor;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.video.VideoLib;
import com.bririrex.app.ui.helper.DisplayUtils;
import com.bririrex.app.ui.helper.TouchHitTest;

import java.util.ArrayList;
import java.util.List;

/**
 * 封面选择
 */

public class VideoCoverSelSeekBar extends LinearLayout implements GestureDetector.OnGestureListener {


    /**
     * Set on every touch down by onDown; only select lets onScroll move the block.
     */
    private DragState dragState;

    /**
     * Pixel limits for the block's center, computed in initViews as if the strip were centered
     * across the full display width; they are static, so all instances share the values from the
     * last initViews.
     */
    private static int leftBound;
    private static int rightBound;
    /**
     * Extra hit-test padding (8 dp) around the grab targets, set in onDown.
     */
    private int touchSlop;
    private int hitOffset;
    /**
     * 是否可滑动
     **/
    private boolean seekEnabled = true;

    /**
     * The block's layout params; leftMargin is its position and is written in place during drags.
     */
    private RelativeLayout.LayoutParams blockLayoutParams = null;

    private View selectLayout;
    private ViewGroup.LayoutParams scaleLayoutParams;

    /**
     * Center of the block in the same coordinates as leftMargin, kept within
     * leftBound..rightBound.
     */
    private int blockCenterX = 0;
    private RelativeLayout blockView;
    private LinearLayout coverLayout;

    private int thumbnailWidth;
    private int thumbnailHeight;

    private ProgressBar progressBar;

    private GestureDetector gestureDetector;

    /**
     * Time of the last posted progress update, for the 40 ms throttle in onScroll.
     */
    private long lastSeekTime;
    private SeekListener seekListener;

    private Context context;
    /**
     * This view, for seekRunnable, where this refers to the Runnable.
     */
    private VideoCoverSelSeekBar self;
    // 本次拖动的当前执行进度
    private float progressFraction = 0f;//记录比例

    private TextView timeText;
    private long videoTime;
    private LinearLayout.LayoutParams thumbLayoutParams;
    private VideoLib videoLib;
    private DisplayMetrics displayMetrics;

    /**
     * Posts seekRunnable during drags.
     */
    WeakHandler<VideoCoverSelSeekBar> handler = new WeakHandler<VideoCoverSelSeekBar>(this) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

            }
        }
    };

    public VideoCoverSelSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout is inflated into this view before initViews looks up its children.
        inflate(context, R.layout.widget_video_setting_cover_seekbar, this);
        this.context = context;
        self = this;
        initViews();
    }

    public LinearLayout getCoverThumbnailView() {
        return coverLayout;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    public int getThubmnailHeight() {
        return thumbnailHeight;
    }


    public void setSeekListener(SeekListener seekListener) {
        this.seekListener = seekListener;
    }

    public SeekListener getSeekListener() {
        return seekListener;
    }

    public long getVideoTime() {
        return videoTime;
    }

    /**
     * 设置视频相关信息
     *
     * @param videoPath 视频路径
     * @param videoTime 视频时间长度
     */
    public void setVideo(String videoPath, long videoTime) {
        // videoTime must be stored before loadThumbnails, whose background work spaces the frames
        // by it.
        this.videoPath = videoPath;
        this.videoTime = videoTime;
        Logger.i("VideoCoverSelSeekBar","videoTime = "+videoTime);
        //显示当前选择的时间
        updateTimeText(progressFraction);
        loadThumbnails(videoPath);
    }

    private void initViews() {
        selectLayout = findViewById(R.id.cover_sel_ly);
        blockView = (RelativeLayout) findViewById(R.id.cover_block_view);
        blockLayoutParams = (RelativeLayout.LayoutParams) blockView.getLayoutParams();
        coverLayout = (LinearLayout) findViewById(R.id.cover_scale_view);
        timeText = (TextView) findViewById(R.id.select_time_tv);
        displayMetrics = DisplayUtils.getDisplayMetrics(getContext());
        scaleLayoutParams = coverLayout.getLayoutParams();
        // Ten thumbnails fill the screen width less 14 dp per side. Example: 1080 px wide where 14
        // dp is 42 px gives temp 84, thumbnails 99 px, a 990 px strip 129 px tall (99 plus 2 × 15
        // padding) and leftBound 45.
        int temp = DisplayUtils.dpToPx(getContext(),14) * 2;
        thumbnailWidth = (displayMetrics.widthPixels - temp)/10;
        thumbnailHeight = thumbnailWidth;
        scaleLayoutParams.width = thumbnailWidth*10;
        scaleLayoutParams.height = thumbnailWidth + DisplayUtils.dpToPx(getContext(), 5)*2;
        coverLayout.setLayoutParams(scaleLayoutParams);
        leftBound = (displayMetrics.widthPixels - scaleLayoutParams.width) / 2;
        rightBound = leftBound + scaleLayoutParams.width;


        // The block's width is only known after layout, so its first placement waits for a global
        // layout pass, removes the listener so it runs once, and centers the block on
        // progressFraction.
        blockView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                blockView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                int rew = (int) (leftBound + scaleLayoutParams.width * progressFraction - blockView.getWidth() / 2);
                blockLayoutParams.leftMargin = rew;
                blockView.setLayoutParams(blockLayoutParams);
            }
        });

        gestureDetector = new GestureDetector(context, this);
        videoLib = VideoLib.getInstance();
        // One params object shared by every thumbnail added to the strip.
        thumbLayoutParams = new LinearLayout.LayoutParams(thumbnailWidth, thumbnailHeight);
        progressBar = (ProgressBar) findViewById(R.id.wait_progress);
    }

    private String videoPath;

    /**
     * 加载视频画面的封面
     *
     * @param videoPath 视频路径
     */
    private void loadThumbnails(final String videoPath) {
        if (videoPath == null || videoPath.isEmpty()){
            return;
        }
        // Clearing first keeps a reload from appending to the old thumbnails.
        coverLayout.removeAllViews();//每次先清空布局

        progressBar.setVisibility(View.VISIBLE);
        // Dragging stays off until showThumbnails turns it back on.
        setSeekEnable(false);
        TaskExecutor.execute(new AsyncTask() {
            // Set on the background thread and read in showThumbnails to decide whether to report
            // extraction as done.
            boolean succeeded;

            @Override
            protected Object doInBackground(Object[] params) {
                return decodeInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                showThumbnails((List<Bitmap>) result);
            }

            protected List<Bitmap> decodeInBackground(Object... params) {
                Logger.i("VideoCoverSelSeekBar", "fillVedioThumb begin " + System.currentTimeMillis());

                // 生成缩略图
                List<Bitmap> bitmaps = new ArrayList<>();

                // One frame per tenth of the length, in seconds: a 95000 ms video gives step 9.5.
                int durationSeconds = (int) (videoTime / 1000);
                float step = durationSeconds / 10.0f;//时长10等份

                // Receives frames pushed by the extraction calls: a Bitmap, a file path decoded
                // separately, or a list of bitmaps added 100 ms apart on the thread that calls
                // back.
                thumbCallback = new StatusListener() {

                    @Override
                    public void onStart(String id) {

                    }

                    @Override
                    public void onDone(String id) {

                    }

                    @Override
                    public void onFailure(String id) {

                    }

                    @Override
                    public void onFinish(String id, int result, Object obj) {
                        Logger.i("VideoCoverSelSeekBar","onProgressChanged obj = "+obj);
                        if (obj != null){
                            if (obj instanceof Bitmap){
                                Bitmap bitmap = (Bitmap) obj;
                                addThumbnail(bitmap);
                            }
                            if (obj instanceof String){
                                addThumbnailFromPath((String)obj);
                            }
                            if (obj instanceof List){
                                Logger.i("VideoCoverSelSeekBar","get bitmap list");
                                ArrayList<Bitmap> bitmaps = (ArrayList<Bitmap>) obj;
                                for (Bitmap bitmap : bitmaps) {
                                    Logger.i("VideoCoverSelSeekBar","add one thumb");
                                    try{
                                        Thread.sleep(100);
                                    }catch (Exception e){

                                    }
                                    addThumbnail(bitmap);
                                }
                            }
                        }
                    }

                    @Override
                    public void onProgress(String id, int progress, long current, long full, Object obj) {

                    }

                    @Override
                    public boolean isEnabled() {
                        return false;
                    }

                    @Override
                    public void onCancel(String id) {

                    }

                    @Override
                    public void onError(String id, String errorNum, String errorMsg) {

                    }
                };
                // When the mc library handles this path, frames arrive only through thumbCallback,
                // and the null result leaves showThumbnails nothing to add.
                if (VideoOperateService.isMcLibSupported(videoPath)) {
                    try {

                        VideoOperateService.extractImagesByMcLib(step, videoPath, thumbCallback);
                        succeeded = true;
                        return null;
                    } catch (Exception e) {
                        Logger.e("VideoCoverSelSeekBar", e);
                    }
                }
                // Ten or more already extracted files count as success; otherwise extraction runs
                // now, and an exception there leaves no paths.
                String[] paths = VideoOperateService.listExtractedImages(videoPath);// 已经生成了缩略小图
                succeeded = paths != null && paths.length >= 10 ? true : false;
                try {
                    if (!succeeded) {
                        paths = VideoOperateService.extractImages(step, videoPath, null, thumbCallback);

                    }
                } catch (Exception e) {
                    Logger.e("VideoCoverSelSeekBar", e);
                    paths = null;
                }
                if (paths != null) {
                    // Keeps at most ten .jpeg frames, skipping any _temp_cover.jpeg, each decoded
                    // down to the thumbnail size.
                    for (int i = 0; i < paths.length && bitmaps.size() < 10; i++) {
                        if (paths[i].endsWith(".jpeg") && paths[i].indexOf("_temp_cover.jpeg") == -1) {
                            Bitmap bitmap = ImageUtils.decodeScaled(paths[i], getThumbnailWidth(), getThubmnailHeight());
                            bitmaps.add(bitmap);
                        }
                    }
                    Logger.i("VideoCoverSelSeekBar", "fillVedioThumb end " + System.currentTimeMillis());
                }
                return bitmaps;
            }

            protected void showThumbnails(List<Bitmap> bitmaps) {
                // Runs on the main thread once decoding ends; dragging is turned back on whatever
                // the outcome.
                progressBar.setVisibility(View.GONE);
                setSeekEnable(true);
                // Frames extracted here (not found on disk or from the mc library) report status
                // 2, done, for this path to the service and its listeners, which wait for it.
                if (!succeeded) {
                    SdkCore.getInstance().videoOperateService.setStatus(videoPath, 2);
                    SdkCore.getInstance().videoOperateService.notifyListener(videoPath, 2);
                }
                // Null when the mc library path was taken, since its frames were already delivered
                // through thumbCallback.
                if (bitmaps != null) {
                    for (int i = 0; i < bitmaps.size(); i++) {
                        try {
                            // 避免太快在主线程睡了0.1S，睡的时候Exception
                            Thread.sleep(100);
                        } catch (Exception e) {
                            Logger.w("VideoCoverSelSeekBar", "避免太快在主线程睡了0.1S，睡的时候Exception");
                        }
                        addThumbnail(bitmaps.get(i));
                    }
                }
            }
        });
    }

    private StatusListener thumbCallback;


    /**
     * 添加到封面view
     */
    public void addThumbnail(final Bitmap thumBit) {
        // Null bitmaps are dropped, and nothing is added while the view isn't shown, so a strip
        // loaded while hidden can hold fewer than ten.
        if (thumBit == null){
            Logger.i("VideoCoverSelSeekBar","thumBit==NULL");
            return;
        }
        if (coverLayout == null || thumbLayoutParams == null || !isShown()) {
            return;
        }
        // Posted through SdkCore's handler because the extraction callback, started from the
        // background task, calls this.
        SdkCore.getInstance().handler.post(new Runnable() {
            @Override
            public void run() {

                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(thumBit);
                coverLayout.addView(imageView, thumbLayoutParams);
            }
        });
    }


    public void addThumbnailFromPath(final String vedioNailPath) {
        if (vedioNailPath == null || vedioNailPath.isEmpty()){
            return;
        }
        // Decodes the file off the main thread, then appends it to the strip in onPostExecute.
        TaskExecutor.execute(new AsyncTask() {

            @Override
            protected Object doInBackground(Object[] params) {
                return decodeInBackground(params);
            }

            @Override
            protected void onPostExecute(Object result) {
                addThumbnailView((Bitmap) result);
            }

            protected Bitmap decodeInBackground(Object... params) {
                Logger.i("VideoCoverSelSeekBar", "add VedioThumb begin " + System.currentTimeMillis());
                Bitmap bitmap = ImageUtils.decodeScaled(vedioNailPath, getThumbnailWidth(), getThubmnailHeight());
                Logger.i("VideoCoverSelSeekBar", "add VedioThumb end " + System.currentTimeMillis());
                return bitmap;
            }

            protected void addThumbnailView(Bitmap bitmap) {
                ImageView imageView = new ImageView(getContext());
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(bitmap);
                coverLayout.addView(imageView, thumbLayoutParams);
            }
        });
    }


    private void updateTimeText(float process) {
        // A negative length leaves the old text; otherwise the text shows videoTime times the
        // fraction as elapsed time, so 0.5 of a 60000 ms video formats 30000 ms.
        if (videoTime < 0) {
            Logger.w("VideoCoverSelSeekBar", "videoTime < 0");
            return;
        }
        StringBuilder stringBuilder = new StringBuilder(TimeUtils.formatElapsed((long) (videoTime * process)));
        timeText.setText(stringBuilder.toString());

    }

    /**
     * Only onScroll checks this, so onDown still records grabs while dragging is off.
     */
    public void setSeekEnable(boolean seekEnable) {
        this.seekEnabled = seekEnable;
    }

    /**
     * Shows or hides the spinner without touching seekEnabled, unlike loadThumbnails.
     */
    public void setWaiting(boolean waiting) {
        if (waiting) {
            progressBar.setVisibility(View.VISIBLE);
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Starts true so ACTION_DOWN is always consumed, which keeps the rest of the gesture
        // coming here although onDown returns false.
        boolean result = true;
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            if (seekListener != null) {
                seekListener.onSeekStart(this);
            }
            gestureDetector.onTouchEvent(event);
        } else if (seekListener != null && event.getAction() == MotionEvent.ACTION_UP) {
            result = gestureDetector.onTouchEvent(event);
            seekListener.onSeekEnd(this);
        } else {
            result = gestureDetector.onTouchEvent(event);
        }
        return result;
    }


    @Override
    public boolean onDown(MotionEvent e) {
        // The 8 dp padding makes the block and its row easier to grab.
        touchSlop = DisplayUtils.dpToPx(getContext(), 8);
        hitOffset = 0;
        boolean isInSidebar = TouchHitTest.isInsideViewPadded(selectLayout, e, touchSlop, hitOffset);
        boolean isOnBlock = TouchHitTest.isInsideViewPadded(blockView, e, touchSlop, hitOffset);
        if (isInSidebar || isOnBlock) {
            dragState = DragState.select;

            // The measured width is copied into the params so the center sums here and in onScroll
            // use the real width.
            blockLayoutParams.width = blockView.getMeasuredWidth();
            // The center comes from the current margin, so a new drag continues from where the
            // block sits.
            blockCenterX = blockLayoutParams.leftMargin + blockLayoutParams.width / 2;
            //限制在刻度范围内
            blockCenterX = blockCenterX < leftBound ? leftBound : blockCenterX > rightBound ? rightBound : blockCenterX;

        } else {
            dragState = DragState.idle;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        if (dragState == DragState.idle || !seekEnabled || dragState != DragState.select) {
            return false;
        }
        // distanceX is the previous x minus the new x, so subtracting it moves the block with the
        // finger.
        blockCenterX -= (int) distanceX;
        blockCenterX = blockCenterX < leftBound ? leftBound : blockCenterX > rightBound ? rightBound : blockCenterX;
        blockLayoutParams.leftMargin = blockCenterX - blockLayoutParams.width / 2;
        blockView.setLayoutParams(blockLayoutParams);
        // Example on a 990 px strip with leftBound 45: a center at 540 gives p 495 and a fraction
        // of 0.5.
        int p = blockCenterX - leftBound;
        progressFraction = (float) p / scaleLayoutParams.width;
        long now = System.currentTimeMillis();
        // 每40毫秒最多通知一次进度
        if (now - lastSeekTime >= 40L) {
            lastSeekTime = now;
            // seekRunnable reads progressFraction when it runs, so it reports the newest position;
            // moves within 40 ms of a post get no report of their own, and onSeekEnd sends no
            // final progress.
            handler.post(seekRunnable);
        }
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Each layout restarts a 30 ms delayed message 257, so after a burst of layouts only one
        // stays pending.
        handler.removeMessages(257);
        handler.sendEmptyMessageDelayed(257, 30L);
    }

    /**
     * Drag callbacks: onSeekStart on every touch down, onSeekProgress with a position in
     * milliseconds of the video, onSeekEnd on lift.
     */
    public interface SeekListener {
        /**
         * 开始滑动
         */
        public void onSeekStart(VideoCoverSelSeekBar seekSelectView);

        /**
         * 滑动中返回进度
         */
        public void onSeekProgress(VideoCoverSelSeekBar seekSelectView, long position, boolean fromUser);

        /**
         * 滑动结束
         */
        public void onSeekEnd(VideoCoverSelSeekBar seekSelectView);

    }

    /**
     * Runs on the handler's thread: refreshes the time text and reports videoTime times
     * progressFraction as a user-driven position.
     */
    private Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            updateTimeText(progressFraction);
            if (seekListener != null) {
                seekListener.onSeekProgress(self, (long) (videoTime * progressFraction), true);
            }

        }
    };

    private enum DragState {
        idle, total, crop, left, right, select;
    }
}
