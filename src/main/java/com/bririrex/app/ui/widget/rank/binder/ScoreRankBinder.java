/*
 * Fills a full ranking row for a score ranking with nickname, raw score, avatar, current rank and
 * the drive-score label; clicking the row opens the user's home page. bind reads the rank stored
 * by setData, so setData must come first.
 */
package com.bririrex.app.ui.widget.rank.binder;

import android.content.Context;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.trackRank.model.ScoreRank;
import com.bririrex.app.ui.widget.cell.recycler.CellAdapter;
import com.bririrex.app.ui.widget.cell.recycler.CellBinder;
import com.bririrex.app.ui.widget.rank.RankUtils;
import com.bririrex.app.ui.widget.cell.rank.holder.RankItemHolder;

public class ScoreRankBinder implements CellBinder<RankItemHolder, ScoreRank> {
    private ScoreRank rank;

    @Override
    public void bind(final Context context, RankItemHolder holder, int pos, CellAdapter adapter) {

        holder.nicknameView.setString(rank.user.getShowNickName());
        // The score is shown unformatted through String.valueOf.
        holder.valueView.setText(String.valueOf(rank.score));
        RankUtils.setUserAvatar(holder.avatarView, rank.user);
        // Rank 0 means no ranking: the no-rank text fills the current-rank format string, while
        // any other rank is inserted as a number.
        if(rank.rank == 0) {
            holder.rankView.setText(context.getString(R.string.track_rank_current_rank, context.getString(R.string.track_rank_no_rank)));
        } else {
            holder.rankView.setText(context.getString(R.string.track_rank_current_rank, rank.rank));
        }
        holder.labelView.setText(context.getString(R.string.track_rank_drive_score));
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
