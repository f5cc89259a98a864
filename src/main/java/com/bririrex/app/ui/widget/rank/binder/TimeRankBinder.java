/*
 * Fills a full ranking row for a time ranking with nickname, time value, avatar, current rank and
 * the time label; clicking opens the user's home page. bind reads the rank stored by setData, so
 * setData must be called first.
 */
package com.bririrex.app.ui.widget.rank.binder;

import android.content.Context;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.trackRank.model.TimeRank;
import com.bririrex.app.ui.widget.cell.recycler.CellAdapter;
import com.bririrex.app.ui.widget.cell.recycler.CellBinder;
import com.bririrex.app.ui.widget.rank.RankUtils;
import com.bririrex.app.ui.widget.cell.rank.holder.RankItemHolder;

import java.text.DecimalFormat;

public class TimeRankBinder implements CellBinder<RankItemHolder, TimeRank> {
    private TimeRank rank;

    @Override
    public void bind(final Context context, RankItemHolder holder, int pos, CellAdapter adapter) {

        holder.nicknameView.setString(rank.user.getShowNickName());
        DecimalFormat decimalFormat=new DecimalFormat("0.0");
        // Divided by 60 twice and printed with one decimal, e.g. 5400 gives 90, then 1.5, shown as
        // "1.5".
        holder.valueView.setText(decimalFormat.format(rank.time / 60 / 60.0));

        RankUtils.setUserAvatar(holder.avatarView, rank.user);

        // Rank 0 is shown with the no-rank text in place of a number.
        if(rank.rank == 0) {
            holder.rankView.setText(context.getString(R.string.track_rank_current_rank, context.getString(R.string.track_rank_no_rank)));
        } else {
            holder.rankView.setText(context.getString(R.string.track_rank_current_rank, rank.rank));
        }
        holder.labelView.setText(context.getString(R.string.track_rank_time));

        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RankUtils.openPersonalHome(context,rank.user);
            }
        });
    }

    @Override
    public void setData(TimeRank data) {
        this.rank = data;
    }
}
