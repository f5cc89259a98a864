/*
 * Clamps val to the range min to max, e.g. clamp(0, 1, 1.5) gives 1.
 */
package com.bririrex.app.ui.helper;

public class MathUtils {

    public static float clamp(float min, float max, float val) {
        return Math.max(min, Math.min(max, val));
    }
}
