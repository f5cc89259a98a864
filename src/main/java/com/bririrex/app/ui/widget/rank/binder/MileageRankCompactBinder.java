/*
 * Fills a compact mileage ranking row: a medal or number badge from RankUtils.setRankBadge,
 * nickname, avatar and distance, with a click that opens the user's home page. setData must be
 * called before bind, since bind reads the stored rank.
 */
package com.bririrex.app.ui.widget.rank.binder;

import android.content.Context;
import android.view.View;

import com.bririrex.app.sdk.bz.trackRank.model.MileageRank;
import com.bririrex.app.ui.widget.cell.recycler.CellAdapter;
import com.bririrex.app.ui.widget.cell.recycler.CellBinder;
import com.bririrex.app.ui.widget.rank.RankUtils;
import com.bririrex.app.ui.widget.cell.rank.holder.RankItemCompactHolder;

import java.text.DecimalFormat;

public class MileageRankCompactBinder implements CellBinder<RankItemCompactHolder, MileageRank> {
    private MileageRank rank;
    @Override
    public void bind(final Context context, RankItemCompactHolder holder, int pos, CellAdapter adapter) {
        RankUtils.setRankBadge(context, holder.rankBadgeView, rank.rank);
        holder.nicknameView.setString(rank.user.getShowNickName());
        RankUtils.setUserAvatar(holder.avatarView, rank.user);
        DecimalFormat decimalFormat=new DecimalFormat("0.0");
        // Same conversion as the full row, e.g. 2500 becomes "2.5".
        holder.valueView.setText(decimalFormat.format(rank.mileage / 1000.0));
        holder.getItemView().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the rank field only when clicked, so it uses whatever data was last set on
                // this binder.
                RankUtils.openPersonalHome(context,rank.user);
            }
        });
    }

    @Override
    public void setData(MileageRank data) {
        this.rank = data;
    }
}
