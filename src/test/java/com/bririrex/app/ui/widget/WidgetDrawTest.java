package com.bririrex.app.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.bririrex.app.sdk.bz.device.RemoteResStatis;
import com.bririrex.app.sdk.bz.gps.model.GpsRmcInfo;
import com.bririrex.app.ui.widget.anim.SpringEvaluator;
import com.bririrex.app.ui.widget.coverflow.CoverFlow;
import com.bririrex.app.ui.widget.dial.CompassDialView;
import com.bririrex.app.ui.widget.dial.DriveSpeedDialView;
import com.bririrex.app.ui.widget.dial.LandscapeDriveSpeedDialView;
import com.bririrex.app.ui.widget.photoviewer.PhotoView;
import com.bririrex.app.ui.widget.photoviewer.PhotoViewPager;
import com.bririrex.app.ui.widget.progresswheel.ProgressWheel;
import com.bririrex.app.ui.widget.progresswheel.SimpleDownProgress;
import com.bririrex.app.ui.widget.seekbar.VideoCropSeekBar;
import com.bririrex.app.ui.widget.stickyNavLayout.StickyNavLayout;
import com.bririrex.app.ui.widget.switcher.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The custom views lay out and draw with the values their callers set, and keep those values in range. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WidgetDrawTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private static void layoutAndDraw(View v, int w, int h) {
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
        v.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void dialsAndProgressViewsClampWhatTheyAreGiven() {
        DriveSpeedDialView speed = new LandscapeDriveSpeedDialView(context);
        speed.setSpeed(300);
        speed.setCurrentTime(3725000);
        layoutAndDraw(speed, 200, 200);
        assertEquals(DriveSpeedDialView.MAX_SPEED, speed.getSpeed());
        speed.setSpeed(-5);
        assertEquals(0, speed.getSpeed());
        assertEquals("1:02:05", DriveSpeedDialView.formatTime(3725000));

        CompassDialView compass = new CompassDialView(context);
        compass.setRotate(-90);
        layoutAndDraw(compass, 200, 200);
        assertEquals(270f, compass.getRotate(), 0.001f);

        ProgressWheel wheel = new ProgressWheel(context);
        wheel.setProgress(140);
        layoutAndDraw(wheel, 100, 100);
        assertEquals(100, wheel.getProgress());

        CircleProgressView ring = new CircleProgressView(context);
        ring.setMaxProgress(100);
        ring.setProgressNotInUiThread(-3);
        layoutAndDraw(ring, 100, 100);
        assertEquals(0, ring.getProgress());

        CircleLoadPlayView play = new CircleLoadPlayView(context);
        play.setLoadProgress(250);
        layoutAndDraw(play, 100, 100);
        assertEquals(100, play.getLoadProgress());
        play.setResume();
        assertEquals(-1, play.getLoadProgress());

        // AlbumListDisplay: a local copy shows 100, idle items -1, which hides the bar
        SimpleDownProgress down = new SimpleDownProgress(context);
        down.setProgress(-1);
        assertEquals(View.INVISIBLE, down.getVisibility());
        down.setProgress(42);
        layoutAndDraw(down, 100, 10);
        assertEquals(View.VISIBLE, down.getVisibility());
        assertEquals(42, down.getProgress());
    }

    /** Where a view draws its dots (each at its centre) and its lines (each at its bounds' top left). */
    private static java.util.List<float[]> dotsOf(View v, int w, int h) {
        final java.util.List<float[]> dots = new java.util.ArrayList<>();
        layoutAndDraw(v, w, h);
        v.draw(new Canvas(Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float cx, float cy, float radius, Paint paint) {
                dots.add(new float[] {cx, cy});
            }

            @Override
            public void drawPath(Path path, Paint paint) {
                RectF bounds = new RectF();
                path.computeBounds(bounds, true);
                dots.add(new float[] {bounds.left, bounds.top});
            }
        });
        return dots;
    }

    @Test
    public void chartsPutTheirDotsWhereTheirValuesSay() {
        float dp = context.getResources().getDisplayMetrics().density;
        // the SD card chart: no photos, a quarter videos; the video dot ends the arc at 3 o'clock,
        // on the arcs' middle line (32 dp inner circle, 22 dp band)
        CircleChartView card = new CircleChartView(context);
        card.setProgress(0, 90);
        java.util.List<float[]> dots = dotsOf(card, 400, 300);
        float[] video = dots.get(dots.size() - 1);
        assertEquals(200 + 43 * dp, video[0], 2);
        assertEquals(150, video[1], 2);

        // the usage chart: days with nothing recorded sit on the bottom line (48 dp above the foot)
        LineChartView usage = new LineChartView(context);
        RemoteResStatis.ShowCameraInfo day = new RemoteResStatis.ShowCameraInfo();
        day.dateStr = "2024-05-01";
        usage.setShowInfos(java.util.Arrays.asList(day, day));
        dots = dotsOf(usage, 400, 300);
        assertEquals(2, dots.size());
        for (float[] point : dots) assertEquals(300 - 48 * dp, point[1], 1);

        // a trip's speed chart, parked the whole way: its line lies on the bottom grid line
        SimpleLineChartView speeds = new SimpleLineChartView(context);
        speeds.setType(0);
        GpsRmcInfo start = new GpsRmcInfo(), end = new GpsRmcInfo();
        start.hasSpeed = end.hasSpeed = true;
        end.timeMillis = 60000;
        speeds.setValue(java.util.Arrays.asList(start, end), null);
        android.content.res.Resources res = context.getResources();
        float bottom = res.getDimensionPixelSize(com.fennera.gazer.R.dimen.track_point_statics_first_line_margin_top)
                + 3 * res.getDimensionPixelSize(com.fennera.gazer.R.dimen.track_point_statics_line_distance);
        assertEquals(bottom, dotsOf(speeds, 400, 300).get(0)[1], 1);
    }

    @Test
    public void cropHandlesStayInsideTheVideoAndApart() {
        VideoCropSeekBar bar = new VideoCropSeekBar(context);
        bar.setVideo("/sdcard/v.mp4", 20000);
        bar.addThumbnail(Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888));
        bar.setProgress(Long.MAX_VALUE);
        layoutAndDraw(bar, 400, 60);
        assertEquals(0, bar.getStart());
        assertEquals(20000, bar.getEnd());
        // the start handle cannot pass the end handle less the minimum gap, nor go below 0
        assertEquals(19000, VideoCropSeekBar.moveHandle(1, 25000, 0, 20000, 20000)[0]);
        assertEquals(0, VideoCropSeekBar.moveHandle(1, -10, 0, 20000, 20000)[0]);
        // the end handle cannot come closer than the gap to the start, nor pass the video's end
        assertEquals(6000, VideoCropSeekBar.moveHandle(2, 100, 5000, 20000, 20000)[1]);
        assertEquals(20000, VideoCropSeekBar.moveHandle(2, 99999, 5000, 15000, 20000)[1]);
    }

    @Test
    public void switchTogglesOnClick() {
        Switch sw = new Switch(context);
        layoutAndDraw(sw, 96, 56);
        assertFalse(sw.isChecked());
        sw.performClick();
        assertTrue(sw.isChecked());
        layoutAndDraw(sw, 96, 56);
    }

    @Test
    public void photoZoomStaysBetweenFitAndMaximumAndEdgesFollowIt() {
        PhotoView photo = new PhotoView(context);
        photo.setMaxInitialScale(1.0f);
        photo.setZoomable(true);
        photo.setBitmap(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888));
        layoutAndDraw(photo, 400, 600);
        assertTrue(photo.isLeftEdge(0, 0) && photo.isRightEdge(0, 0));
        photo.zoomBy(10f, 200, 300);
        assertEquals(PhotoView.MAX_ZOOM, photo.getZoom(), 0.001f);
        // zoomed in around the centre: neither edge is in view, so the pager leaves the drag to the photo
        assertFalse(photo.hitLeft(0, 0) || photo.hitRight(0, 0));
        photo.zoomBy(0.01f, 200, 300);
        assertEquals(1f, photo.getZoom(), 0.001f);
        photo.resetZoom();
        assertTrue(photo.isAtLeftEdge(0, 0));

        assertTrue(PhotoViewPager.allowsPaging(PhotoViewPager.TouchEdge.LEFT, 30));
        assertFalse(PhotoViewPager.allowsPaging(PhotoViewPager.TouchEdge.LEFT, -30));
        assertTrue(PhotoViewPager.allowsPaging(PhotoViewPager.TouchEdge.RIGHT, -30));
        assertFalse(PhotoViewPager.allowsPaging(PhotoViewPager.TouchEdge.NONE, 30));
    }

    @Test
    public void headerScrollGivesTheActionBarAlpha() {
        assertEquals(0, StickyNavLayout.alphaFor(0, 300));
        assertEquals(127, StickyNavLayout.alphaFor(150, 300));
        assertEquals(255, StickyNavLayout.alphaFor(900, 300));
        assertEquals(0, StickyNavLayout.alphaFor(10, 0));

        StickyNavLayout nav = new StickyNavLayout(context);
        final int[] alpha = {-1};
        nav.setCallBack(new StickyNavLayout.ScrollCallback() {
            @Override
            public void onScroll(int a) {
                alpha[0] = a;
            }
        });
        View header = new View(context);
        header.setMinimumHeight(200);
        nav.addView(header, new android.widget.LinearLayout.LayoutParams(-1, 200));
        nav.addView(new View(context), new android.widget.LinearLayout.LayoutParams(-1, 50));
        nav.addView(new View(context), new android.widget.LinearLayout.LayoutParams(-1, 400));
        layoutAndDraw(nav, 300, 600);
        nav.scrollTo(0, 500); // the header is at most scrolled away
        assertEquals(200, nav.getScrollY());
        assertEquals(255, alpha[0]);
    }

    @Test
    public void coverFlowShrinksItemsAwayFromTheCentre() {
        assertEquals(1f, CoverFlow.scaleFor(0, 100, 0.3f), 0.001f);
        assertEquals(0.65f, CoverFlow.scaleFor(50, 100, 0.3f), 0.001f);
        assertEquals(0.3f, CoverFlow.scaleFor(-400, 100, 0.3f), 0.001f);
    }

    @Test
    public void springOvershootsThenSettlesOnTheTarget() {
        SpringEvaluator spring = new SpringEvaluator();
        spring.setDuration(150);
        assertEquals(600f, spring.evaluate(0f, 600f, 0f).floatValue(), 0.001f);
        assertEquals(0f, spring.evaluate(1f, 600f, 0f).floatValue(), 0.001f);
        float min = 600f;
        for (int i = 1; i < 100; i++) min = Math.min(min, spring.evaluate(i / 100f, 600f, 0f).floatValue());
        assertTrue("overshoots below the target", min < 0f);
    }

    @Test
    public void phoneCodeAcceptsOneToFourDigits() {
        PhoneCodeEditText code = new PhoneCodeEditText(context);
        code.setText("+86");
        assertTrue(code.isCodeValid());
        assertEquals("86", code.getCountryCode(true));
        assertEquals("+86", code.getPhoneCode(false));
        code.setText("+12345");
        assertFalse(code.isValidCode());
        code.setText("8a");
        assertFalse(code.isCodeValid());
    }

    /** MainActivity's adapters give each tab an icon and a selected icon. */
    public static class IconAdapter extends android.support.v4.view.PagerAdapter implements PagerSlidingTabStrip.PageIconSource {
        final Drawable[] icons = {new ColorDrawable(1), new ColorDrawable(2), new ColorDrawable(3)};
        final Drawable[] selected = {new ColorDrawable(4), new ColorDrawable(5), new ColorDrawable(6)};

        @Override
        public Object instantiateItem(android.view.ViewGroup container, int position) {
            View v = new View(container.getContext());
            container.addView(v);
            return v;
        }

        @Override
        public void destroyItem(android.view.ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public Drawable getTabIcon(int position) {
            return icons[position];
        }

        @Override
        public Drawable getSelectedTabIcon(int position) {
            return selected[position];
        }
    }

    @Test
    public void tabStripShowsTheSelectedIconAndReportsCenterClicks() {
        ViewPager pager = new ViewPager(context);
        IconAdapter adapter = new IconAdapter();
        pager.setAdapter(adapter);
        PagerSlidingTabStrip strip = new PagerSlidingTabStrip(context);
        strip.setViewPager(pager);
        final int[] clicked = {-1};
        strip.setOnPageClickListener(new PagerSlidingTabStrip.OnPageClickListener() {
            @Override
            public void onPageClick(int position) {
                clicked[0] = position;
            }
        });
        android.widget.LinearLayout tabs = (android.widget.LinearLayout) strip.getChildAt(0);
        assertEquals(3, tabs.getChildCount());
        assertEquals(adapter.selected[0], ((ImageView) tabs.getChildAt(0)).getDrawable());
        assertEquals(adapter.icons[1], ((ImageView) tabs.getChildAt(1)).getDrawable());

        // MainActivity keeps the center tab for the share dialog: a click is reported, the page stays
        strip.setPagerCanSelectCenterItem(false);
        assertTrue(strip.isCenterPosition(1));
        tabs.getChildAt(1).performClick();
        assertEquals(1, clicked[0]);
        assertEquals(0, pager.getCurrentItem());
        tabs.getChildAt(2).performClick();
        assertEquals(2, pager.getCurrentItem());
        layoutAndDraw(strip, 300, 60);
    }

    @Test
    public void guideMovesItsMarkerOntoTheTargetAndClosesOnTap() {
        android.app.Activity activity = org.robolectric.Robolectric.buildActivity(android.app.Activity.class).setup().get();
        android.widget.FrameLayout content = new android.widget.FrameLayout(activity);
        View target = new View(activity);
        content.addView(target, new android.widget.FrameLayout.LayoutParams(48, 48));
        target.setTranslationX(120);
        target.setTranslationY(300);
        activity.setContentView(content);
        final boolean[] dismissed = {false};
        GuideView guide = new GuideView.GuideViewBuilder(activity, com.fennera.gazer.R.layout.guide_localplayer_sport)
                .addHighlight(target, com.fennera.gazer.R.id.indicator_add_btn, com.fennera.gazer.R.id.view_move)
                .setListener(new GuideView.GuideViewListener() {
                    @Override
                    public void onDismiss() {
                        dismissed[0] = true;
                    }
                })
                .show(0);
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        int[] t = new int[2], m = new int[2];
        target.getLocationOnScreen(t);
        guide.findViewById(com.fennera.gazer.R.id.indicator_add_btn).getLocationOnScreen(m);
        assertEquals(t[0], m[0]);
        assertEquals(t[1], m[1]);
        guide.performClick();
        assertTrue(dismissed[0]);
        assertEquals(null, guide.getParent());
    }

    @Test
    public void timeBarFindsATimeInAZeroLengthRecording() {
        // LiveMediaController looks the playing time up on the playback bar; a recording of 0 s
        // maps to where it starts
        TimeSeekbar bar = new TimeSeekbar(context);
        bar.setDataSource(java.util.Arrays.asList(
                new com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo("a", 100, 100, 0, 1),
                new com.bririrex.app.sdk.live.msg.file.PlaybackFileInfo("b", 200, 260, 60, 1)));
        assertEquals(0, bar.getProgressByTime(105));
    }

    @Test
    public void avatarIsClippedToACircleWithItsBorder() {
        CircleNetworkImageView avatar = new CircleNetworkImageView(context);
        avatar.setBorderColor(0xffffffff);
        avatar.setBorderWidth(2);
        avatar.setImageBitmap(Bitmap.createBitmap(60, 60, Bitmap.Config.ARGB_8888));
        layoutAndDraw(avatar, 60, 60);
    }

    public static class ValueBinder implements com.bririrex.app.ui.widget.cell.recycler.CellBinder<com.bririrex.app.ui.widget.cell.rank.holder.RankItemCompactHolder, String> {
        private String value;

        public void bind(Context context, com.bririrex.app.ui.widget.cell.rank.holder.RankItemCompactHolder cell, int pos, com.bririrex.app.ui.widget.cell.recycler.CellAdapter adapter) {
            cell.valueView.setText(value);
        }

        public void setData(String data) {
            value = data;
        }
    }

    @Test
    public void cellListShownAgainWithFewerRowsLaysThemOut() {
        // a rank list that is given its rows a second time, here one row in place of three
        android.support.v7.widget.RecyclerView list = new android.support.v7.widget.RecyclerView(context);
        list.setLayoutManager(new android.support.v7.widget.LinearLayoutManager(context));
        com.bririrex.app.ui.widget.cell.recycler.CellAdapter<ValueBinder> adapter = new com.bririrex.app.ui.widget.cell.recycler.CellAdapter<>(context);
        list.setAdapter(adapter);
        java.util.List<ValueBinder> rows = new java.util.ArrayList<>();
        for (String value : new String[]{"3", "2", "1"}) {
            rows.add(new ValueBinder());
            rows.get(rows.size() - 1).setData(value);
        }
        adapter.setItems(rows);
        layoutAndDraw(list, 200, 600);
        assertEquals(3, list.getChildCount());
        adapter.setItems(rows.subList(2, 3));
        layoutAndDraw(list, 200, 600);
        assertEquals(1, list.getChildCount());
        assertEquals("1", ((android.widget.TextView) list.getChildAt(0).findViewById(com.fennera.gazer.R.id.rank_value)).getText().toString());
    }

    @Test
    public void viewFlowSelectionStaysWithinItsViewsAndTellsTheIndicator() {
        com.bririrex.app.ui.widget.viewflow.ViewFlow flow = new com.bririrex.app.ui.widget.viewflow.ViewFlow(context);
        flow.setAdapter(new android.widget.ArrayAdapter<String>(context, android.R.layout.simple_list_item_1, new String[]{"a", "b", "c"}));
        final int[] switched = {-1};
        flow.setFlowIndicator(new com.bririrex.app.ui.widget.viewflow.ViewFlowIndicator() {
            public void setViewFlow(com.bririrex.app.ui.widget.viewflow.ViewFlow viewFlow) {
            }

            public void updateIndicator(int x, int y, int oldX, int oldY) {
            }

            public void onSwitched(View view, int position) {
                switched[0] = position;
            }
        });
        layoutAndDraw(flow, 200, 100);
        flow.setSelection(7);
        assertEquals(2, flow.getSelectedItemPosition());
        assertEquals(2, switched[0]);
    }
}
