/*
 * Geometry tests for touch handling. The hit tests compare an event's raw screen coordinates with
 * a view's on-screen bounds, optionally enlarged by an offset, and one test checks the left half
 * of a view. The swipe tests classify the movement between two events by comparing it with the
 * tangent of an angle. isInsideCenter instead uses view-local coordinates against a box centred in
 * the view.
 */
package com.bririrex.app.ui.helper;

import android.view.MotionEvent;
import android.view.View;

public class TouchHitTest {

    /**
     * 触点是否落在控件内部
     */
    public static boolean isInsideView(final View v, final MotionEvent ev) {
        // A missing view or event counts as outside.
        if (v == null || ev == null) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        int r = v.getWidth();
        int b = v.getHeight();
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        // The edges are inclusive on both ends: a view at x 100 with width 50 accepts raw x from
        // 100 through 150.
        if (x < location[0] || x > location[0] + r
                || y < location[1] || y > location[1] + b) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isInsideViewPadded(final View v, final MotionEvent ev, final int offsetx, final int offsety) {
        if (v == null || ev == null) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        // The offset enlarges every side: offsetx 10 on a view at 100 with width 50 accepts 90
        // through 160. Negative offsets shrink the area.
        location[0] -= offsetx;
        location[1] -= offsety;

        int r = v.getWidth() + 2 * offsetx;
        int b = v.getHeight() + 2 * offsety;
        int x = (int) ev.getRawX();
        int y = (int) ev.getRawY();
        if (x < location[0] || x > location[0] + r
                || y < location[1] || y > location[1] + b) {
            return false;
        } else {
            return true;
        }
    }

    public static boolean isLeftHalfTouched(final View v, final MotionEvent ev) {
        if (!isInsideView(v, ev)) {
            return false;
        }
        int[] location = new int[2];
        v.getLocationOnScreen(location);
        float x = ev.getRawX();
        // Width is halved in integer arithmetic, so a width of 51 at x 0 gives a midpoint of 25,
        // and x exactly at the midpoint counts as the right half.
        float mid = location[0] + v.getWidth() / 2;
        return x < mid;
    }

    public static boolean isHorizontalSwipe(MotionEvent e1, MotionEvent e2, int degrees) {
        if (e1 == null || e2 == null) {
            return false;
        }
        // The swipe is horizontal when |dy| < tan(degrees) × |dx|. With 30 degrees (tan ≈ 0.577)
        // and dx 100, dy must be under about 57.7.
        double k = Math.tan(Math.toRadians(degrees));
        return Math.abs(e2.getY() - e1.getY()) < Math.abs(k * Math.abs(e2.getX() - e1.getX()));
    }


    public static boolean isVerticalSwipe(MotionEvent e1, MotionEvent e2, int degrees) {
        if (e1 == null || e2 == null) {
            return false;
        }
        float k = (float) Math.tan(Math.toRadians(degrees));
        // This mirrors the horizontal test with the axes swapped: |dx| < tan(degrees) × |dy|. It
        // uses view-local getX/getY rather than raw coordinates.
        return Math.abs(e2.getX() - e1.getX()) < Math.abs(Math.abs(e2.getY() - e1.getY()) * k);
    }

    public static boolean isInsideCenter(View view, MotionEvent ev, int radiusDx, int radiusDy) {
        // The box uses view-local coordinates and strict bounds: width 200 with radiusDx 20
        // accepts x from 81 to 119.
        int x = (int) ev.getX();
        int y = (int) ev.getY();
        int left = view.getWidth() / 2 - radiusDx;
        int right = view.getWidth() / 2 + radiusDx;
        int top = view.getHeight() / 2 - radiusDy;
        int bottom = view.getHeight() / 2 + radiusDy;
        if (x > left && x < right && y > top && y < bottom) {
            return true;
        }
        return false;
    }
}
