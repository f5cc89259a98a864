/*
 * Builds gradient stop positions and matching colors, keeping up to ten recent results per kind in
 * an LruCache. Callers share the cached arrays, so they must not modify them.
 */
package com.bririrex.app.ui.helper;

import android.graphics.Color;
import android.util.LruCache;

public class Gradients {

    private static final LruCache<Integer, int[]> colorCache =
            new LruCache<>(10);

    private static final LruCache<Integer, float[]> floatCache =
            new LruCache<>(10);

    public static float[] buildFloatRamp(float position, int steps) {
        // Positions that agree to two decimals share a key, and so share a cached array.
        int key = (int) (position * 100.0f) * 31 + steps;
        float[] stops = floatCache.get(key);

        if (stops != null)
            return stops;

        int count = Math.max(steps, 3);

        stops = new float[count];
        // For position 0.4 and 4 steps the stops are 0, 0.4, 0.7, 1: middle stops split the span
        // from position to 1 evenly.
        for (int i = 0; i < count; i++) {
            if (i == 0)
                stops[i] = 0.0f;
            else if (i == 1)
                stops[i] = position;
            else if (i == count - 1)
                stops[i] = 1.0f;
            else
                stops[i] = position + ((1 - position) * (i - 1)) / (count - 2);
        }

        floatCache.put(key, stops);

        return stops;
    }

    public static int[] buildColorRamp(int color, int steps) {
        int key = (color) * 31 + steps;
        int[] colors = colorCache.get(key);

        if (colors != null)
            return colors;

        int count = Math.max(steps, 3);

        colors = new int[count];

        int colorR = Color.red(color);
        int colorG = Color.green(color);
        int colorB = Color.blue(color);
        int alpha = Color.alpha(color);

        for (int i = 0; i < count; i++) {
            float progress = (i * 1.0f) / (count - 1);
            // Cubing makes alpha rise slowly at first: with 3 steps and alpha 255 the alphas are
            // 0, 31, 255.
            float scaledProgress = (float) Math.pow(progress, 3);
            int stepAlpha =
                    (int) (MathUtils.clamp(0.0f, 1.0f, scaledProgress)
                            * alpha);
            colors[i] = Color.argb(stepAlpha, colorR, colorG, colorB);
        }

        colorCache.put(key, colors);

        return colors;
    }
}
