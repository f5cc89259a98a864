/*
 * A plain LinearLayout subclass that adds no behaviour of its own; its three constructors only
 * pass their arguments to the matching LinearLayout constructors.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class HorTabLinearLayout extends LinearLayout {
    public HorTabLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HorTabLinearLayout(Context context) {
        super(context);
    }

    public HorTabLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
