package com.bririrex.app.ui.widget.cell.rank.holder;

import android.view.View;
import android.widget.TextView;

import com.fennera.gazer.R;
import com.bririrex.app.ui.widget.CircleNetworkImageView;
import com.bririrex.app.ui.widget.cell.recycler.RecyclerCell;
import com.bririrex.app.ui.widget.emojicon.EmojiconTextView;

/** Full rank row: avatar, nickname, rank line, value and its label. */
public class RankItemHolder extends RecyclerCell {
    public CircleNetworkImageView avatarView;
    public EmojiconTextView nicknameView;
    public TextView rankView;
    public TextView valueView;
    public TextView labelView;

    @Override
    protected void onViewCreated(View view) {
        avatarView = (CircleNetworkImageView) view.findViewById(R.id.rank_avatar);
        nicknameView = (EmojiconTextView) view.findViewById(R.id.rank_nickname);
        rankView = (TextView) view.findViewById(R.id.rank_position);
        valueView = (TextView) view.findViewById(R.id.rank_value);
        labelView = (TextView) view.findViewById(R.id.rank_label);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.widget_rank_item;
    }
}
