/*
 * Fills a full ranking row for a mileage ranking: nickname, distance value, avatar, a current-rank
 * line and a label, and makes the row open the user's home page. bind reads the rank stored by
 * setData, so setData must be called first.
 */
package com.bririrex.app.ui.widget.rank.binder;

import android.content.Context;
import android.view.View;

import com.fennera.gazer.R;
import com.bririrex.app.sdk.bz.trackRank.model.MileageRank;
import com.bririrex.app.ui.widget.cell.recycler.CellAdapter;
import com.bririrex.app.ui.widget.cell.recycler.CellBinder;
import com.bririrex.app.ui.widget.rank.RankUtils;
import com.bririrex.app.ui.widget.cell.rank.holder.RankItemHolder;

import java.text.DecimalFormat;

public class MileageRankBinder implements CellBinder<RankItemHolder, MileageRank> {

    private MileageRank rank;
    @Override
    public void bind(final Context context, RankItemHolder holder, int pos, CellAdapter adapter) {

        holder.nicknameView.setString(rank.user.getShowNickName());
        DecimalFormat decimalFormat=new DecimalFormat("0.0");
        // Divided by 1000 and printed with one decimal, e.g. 12345 becomes "12.3".
        holder.valueView.setText(decimalFormat.format(rank.mileage / 1000.0));

        RankUtils.setUserAvatar(holder.avatarView, rank.user);

        // A rank of 0 is shown by putting the no-rank text into the current-rank string instead of
        // a number.
        if(rank.rank == 0) {
            holder.rankView.setText(context.getString(R.string.track_rank_current_rank, context.getString(R.string.track_rank_no_rank)));
        } else {
            holder.rankView.setText(context.getString(R.string.track_rank_current_rank, rank.rank));
        }
        holder.labelView.setText(context.getString(R.string.track_rank_mileage));
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RankUtils.openPersonalHome(context, rank.user);
            }
        });
    }

    @Override
    public void setData(MileageRank data) {
        this.rank = data;
    }
}
