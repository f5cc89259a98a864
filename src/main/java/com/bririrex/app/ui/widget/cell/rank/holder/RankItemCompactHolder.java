package com.bririrex.app.ui.widget.cell.rank.holder;

import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.cell.recycler.RecyclerCell;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

/** Compact rank row: rank badge, avatar, nickname and value. */
public class RankItemCompactHolder extends RecyclerCell {
    public TextView rankBadgeView;
    public CircleNetworkImageView avatarView;
    public EmojiconTextView nicknameView;
    public TextView valueView;

    @Override
    protected void onViewCreated(View view) {
        rankBadgeView = (TextView) view.findViewById(R.id.rank_badge);
        avatarView = (CircleNetworkImageView) view.findViewById(R.id.rank_avatar);
        nicknameView = (EmojiconTextView) view.findViewById(R.id.rank_nickname);
        valueView = (TextView) view.findViewById(R.id.rank_value);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_rank_item_compact;
    }
}
