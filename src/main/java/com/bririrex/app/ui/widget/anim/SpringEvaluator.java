package com.bririrex.app.ui.widget.anim;

import android.animation.TypeEvaluator;

/**
 * Evaluator that overshoots the end value and settles on it like a damped spring. The duration
 * (ms) sets how fast the oscillation decays: the shorter, the sooner it settles.
 */
public class SpringEvaluator implements TypeEvaluator<Number> {
    private float duration = 300;

    public void setDuration(int durationMs) {
        duration = Math.max(1, durationMs);
    }

    /** Spring progress for fraction t: 0 at t=0, 1 at t=1, overshooting in between. */
    public float spring(float t) {
        if (t >= 1f) return 1f;
        float decay = 1000f / duration;
        return (float) (1 - Math.exp(-decay * t * 3) * Math.cos(t * 2.5 * Math.PI));
    }

    @Override
    public Number evaluate(float fraction, Number start, Number end) {
        float s = start.floatValue();
        return s + (end.floatValue() - s) * spring(fraction);
    }
}
