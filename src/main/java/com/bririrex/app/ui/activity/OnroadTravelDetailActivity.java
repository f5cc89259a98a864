package com.bririrex.app.ui.activity;

import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;

/**
 * Detail of a travel story (storyShowType 2): the story as in OnroadDetailActivityVideo, its
 * child stories' titles listed under its text.
 */
public class OnroadTravelDetailActivity extends OnroadDetailActivityVideo {

    @Override
    protected void bindFrag() {
        super.bindFrag();
        if (frag.childStorys != null && !frag.childStorys.isEmpty()) {
            StringBuilder sb = new StringBuilder(frag.des == null ? "" : frag.des);
            for (Resfrag child : frag.childStorys) {
                sb.append('\n').append(child.title);
            }
            desView.setText(sb.toString());
        }
    }
}
