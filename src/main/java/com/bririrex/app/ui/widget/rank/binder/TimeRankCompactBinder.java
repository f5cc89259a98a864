/*
 * Fills a compact time ranking row: rank badge, nickname, avatar and time value, with a click that
 * opens the user's home page through RankUtils. setData must be called before bind.
 */
package com.bririrex.app.ui.widget.rank.binder;

import android.content.Context;
import android.view.View;

import com.bririrex.app.sdk.bz.trackRank.model.TimeRank;
import com.bririrex.app.ui.widget.cell.recycler.CellAdapter;
import com.bririrex.app.ui.widget.cell.recycler.CellBinder;
import com.bririrex.app.ui.widget.rank.RankUtils;
import com.bririrex.app.ui.widget.cell.rank.holder.RankItemCompactHolder;

import java.text.DecimalFormat;

public class TimeRankCompactBinder implements CellBinder<RankItemCompactHolder, TimeRank> {
    private TimeRank rank;
    @Override
    public void bind(final Context context, RankItemCompactHolder holder, int pos, CellAdapter adapter) {
        // setRankBadge clears the badge text first, then shows a medal for ranks 1 to 3 or the
        // number otherwise, e.g. 12 shows "12".
        RankUtils.setRankBadge(context, holder.rankBadgeView, rank.rank);
        holder.nicknameView.setString(rank.user.getShowNickName());
        RankUtils.setUserAvatar(holder.avatarView, rank.user);
        DecimalFormat decimalFormat=new DecimalFormat("0.0");
        // Same conversion as the full row, e.g. 9000 gives 150, then 2.5.
        holder.valueView.setText(decimalFormat.format(rank.time / 60 / 60.0));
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
