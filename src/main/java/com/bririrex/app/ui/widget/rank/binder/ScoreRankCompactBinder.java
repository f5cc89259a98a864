/*
 * Fills a compact score ranking row: a badge from RankUtils.setRankBadge (a medal for ranks 1 to
 * 3, the number otherwise), nickname, avatar and raw score, with a click that opens the user's
 * home page. bind depends on the data stored by setData.
 */
package com.bririrex.app.ui.widget.rank.binder;

import android.content.Context;
import android.view.View;

import com.bririrex.app.sdk.bz.trackRank.model.ScoreRank;
import com.bririrex.app.ui.widget.cell.recycler.CellAdapter;
import com.bririrex.app.ui.widget.cell.recycler.CellBinder;
import com.bririrex.app.ui.widget.rank.RankUtils;
import com.bririrex.app.ui.widget.cell.rank.holder.RankItemCompactHolder;

public class ScoreRankCompactBinder implements CellBinder<RankItemCompactHolder, ScoreRank> {
    private ScoreRank rank;
    @Override
    public void bind(final Context context, RankItemCompactHolder holder, int pos, CellAdapter adapter) {
        // Unlike the full row, rank 0 gets no special case here, so setRankBadge shows it as the
        // text "0".
        RankUtils.setRankBadge(context, holder.rankBadgeView, rank.rank);
        holder.nicknameView.setString(rank.user.getShowNickName());
        RankUtils.setUserAvatar(holder.avatarView, rank.user);
        holder.valueView.setText(String.valueOf(rank.score));
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RankUtils.openPersonalHome(context,rank.user);
            }
        });
    }

    @Override
    public void setData(ScoreRank data) {
        this.rank = data;
    }
}
