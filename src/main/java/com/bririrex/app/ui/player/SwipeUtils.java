/*
 * Classifies the gesture between two touch events as horizontal or vertical by comparing its slope
 * with the tangent of a threshold angle given in degrees.
 */
package com.bririrex.app.ui.player;

import android.view.MotionEvent;

public class SwipeUtils {
    /**
     * Example: with Angle 30, tan is about 0.577, so dx 100 and dy 50 count as horizontal, because
     * 50 is less than 57.7.
     */
    public static boolean isHorizontalSwipe(MotionEvent e1, MotionEvent e2, int Angle) {
        double k = Math.tan(Math.toRadians(Angle));
        float detY = e2.getY() - e1.getY();
        float detX = e2.getX() - e1.getX();
        return Math.abs(detY) < Math.abs(k * Math.abs(detX));
    }

    /**
     * The mirror test: dx must be smaller than dy times the tangent.
     */
    public static boolean isVerticalSwipe(MotionEvent e1, MotionEvent e2, int Angle) {
        float detY = e2.getY() - e1.getY();
        float detX = e2.getX() - e1.getX();
        return Math.abs(detX) < Math.abs(Math.abs(detY) * (float) Math.tan(Math.toRadians(Angle)));
    }
}
