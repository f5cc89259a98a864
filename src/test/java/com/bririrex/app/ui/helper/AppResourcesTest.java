package com.bririrex.app.ui.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Context;
import android.widget.FrameLayout;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.trackRank.model.ScoreRank;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.account.BankCardInfo;
import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.ui.widget.cell.rank.holder.RankItemHolder;
import com.bririrex.app.ui.widget.rank.binder.ScoreRankBinder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/** The app's resources as its classes read them: strings, formats and xml tables. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppResourcesTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void rankBinderFormatsTheRankLine() {
        RankItemHolder holder = new RankItemHolder();
        holder.createViewHolder(context, new FrameLayout(context));
        ScoreRank rank = new ScoreRank();
        rank.user = new User();
        rank.score = 87;
        ScoreRankBinder binder = new ScoreRankBinder();
        binder.setData(rank);

        binder.bind(context, holder, 0, null);
        assertEquals("Current rank: Not ranked", holder.rankView.getText().toString());
        assertEquals("Driving score", holder.labelView.getText().toString());

        rank.rank = 3;
        binder.bind(context, holder, 0, null);
        assertEquals("Current rank: 3", holder.rankView.getText().toString());
    }

    @Test
    public void errorTableGivesModuleCodesAndFallsBackToUnknown() {
        GlobalConfig.locale = Locale.US;
        AppInitializer.loadErrorStrings(context);
        // module 0x111 holds the report reasons; codes are the low 12 bits
        assertEquals("Running a red light", AppInitializer.lookupErrorString(0x111, 1));
        assertEquals(4, AppInitializer.filterByModule(0x111).size());
        assertEquals("Unknown error", AppInitializer.lookupErrorString(0x111, 0x99));
    }

    @Test
    public void bankNamesComeFromTheXmlTable() {
        BankCardInfo.loadBankNamesInfo(context);
        assertEquals("China Construction Bank", BankCardInfo.getBankName("CCB"));
        assertNull(BankCardInfo.getBankName("NOPE"));
    }

    @Test
    public void timeAgoUsesTheSdkStrings() {
        long now = System.currentTimeMillis();
        assertEquals("Just now", TimeUtils.timeAgo(context, now - 60 * 1000L));
        assertEquals("20 minutes ago", TimeUtils.timeAgo(context, now - 25 * 60 * 1000L));
        assertEquals("3 hours ago", TimeUtils.timeAgo(context, now - 3 * 3600 * 1000L - 1000L));
    }
}
