/*
 * Extends the library's network image view so each constructor sets a load delay of 50, and adds a
 * one-argument setImageUrl.
 */
package com.bririrex.app.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

public class VNetworkImageView extends com.beltetix.filecache.widget.VNetworkImageView {


    public VNetworkImageView(Context context) {
        super(context);
        setDelayLoadNetworkImage(50);
    }

    public VNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setDelayLoadNetworkImage(50);
    }

    public VNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setDelayLoadNetworkImage(50);
    }

    /**
     * Forwards with null as the second argument of the two-argument form.
     */
    public void setImageUrl(String url) {
        super.setImageUrl(url, null);
    }
    @Override
    public void setImageUrl(String url, String string) {
        super.setImageUrl(url, string);
    }
}
