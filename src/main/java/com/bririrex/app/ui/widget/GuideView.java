package com.bririrex.app.ui.widget;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * One-time guide laid over a screen: a dimmed layer holding the guide layout, in which each
 * highlight moves a part of the layout so that its marker sits on top of a real view. A tap
 * anywhere closes it.
 */
public class GuideView extends FrameLayout {
    public interface GuideViewListener {
        void onDismiss();
    }

    private GuideViewListener listener;

    private GuideView(Context context) {
        super(context);
        setBackgroundColor(0xaa000000);
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) ((ViewGroup) getParent()).removeView(this);
        if (listener != null) listener.onDismiss();
    }

    public static class GuideViewBuilder {
        private final Activity activity;
        private final int layoutId;
        private final List<Object[]> highlights = new ArrayList<Object[]>();
        private GuideViewListener listener;

        public GuideViewBuilder(Activity activity, int layoutId) {
            this.activity = activity;
            this.layoutId = layoutId;
        }

        /** Places the layout's view markerId over target by moving the layout's view moveId. */
        public GuideViewBuilder addHighlight(View target, int markerId, int moveId) {
            highlights.add(new Object[]{target, markerId, moveId});
            return this;
        }

        public GuideViewBuilder setListener(GuideViewListener listener) {
            this.listener = listener;
            return this;
        }

        /** Shows the guide; topMargin is the height above the content (status bar) to leave out. */
        public GuideView show(final int topMargin) {
            final GuideView guide = new GuideView(activity);
            guide.listener = listener;
            LayoutInflater.from(activity).inflate(layoutId, guide, true);
            ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
            content.addView(guide, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            guide.post(new Runnable() {
                @Override
                public void run() {
                    int[] guideAt = new int[2];
                    guide.getLocationOnScreen(guideAt);
                    for (Object[] h : highlights) {
                        View target = (View) h[0];
                        View marker = guide.findViewById((Integer) h[1]);
                        View move = guide.findViewById((Integer) h[2]);
                        if (target == null || marker == null || move == null) continue;
                        int[] t = new int[2], m = new int[2];
                        target.getLocationOnScreen(t);
                        marker.getLocationOnScreen(m);
                        move.setTranslationX(move.getTranslationX() + t[0] - m[0]);
                        move.setTranslationY(move.getTranslationY() + t[1] - m[1] + (guideAt[1] < topMargin ? topMargin - guideAt[1] : 0));
                    }
                }
            });
            return guide;
        }
    }
}
