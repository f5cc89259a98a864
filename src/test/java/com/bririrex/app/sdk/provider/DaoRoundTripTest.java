package com.bririrex.app.sdk.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.bririrex.app.sdk.bz.gps.model.GpsTrack;
import com.bririrex.app.sdk.bz.paiyouq.dao.MotionTrackProvider;
import com.bririrex.app.sdk.bz.paiyouq.dao.ResfragDao;
import com.bririrex.app.sdk.bz.paiyouq.model.MotionTrack;
import com.bririrex.app.sdk.bz.paiyouq.model.Resfrag;
import com.bririrex.app.sdk.bz.vod.api.LocalSaveUserOptDao;
import com.bririrex.app.sdk.bz.vod.model.LocalSaveUserOptBean;
import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.bz.usermgr.model.db.UserDao;
import com.bririrex.app.sdk.bz.paiyouq.model.TrackPointData;
import com.bririrex.app.sdk.uuid.dao.DevUuidDao;
import com.bririrex.app.sdk.uuid.model.UuidInfo;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DaoRoundTripTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(VYProvider.class, ProviderContract.AUTHORITY);
    }

    @Test
    public void uuidRowsRoundTripThroughTheProvider() {
        DevUuidDao dao = new DevUuidDao(app);
        dao.insertUuid(new UuidInfo("U1"));
        UuidInfo second = new UuidInfo("U2");
        second.status = 2;
        dao.insertUuid(second);

        List<UuidInfo> all = dao.queryAll();
        assertEquals(2, all.size());
        assertEquals(1, dao.countByStatus(1));
        assertEquals(2, dao.countByStatus(5));

        UuidInfo first = all.get(0).uuid.equals("U1") ? all.get(0) : all.get(1);
        first.status = 2;
        assertEquals(1, dao.updateUuid(first));
        assertEquals(2, dao.countByStatus(2));

        // A model that never came from the table matches no row.
        assertEquals(0, dao.updateUuid(new UuidInfo("U3")));
    }

    @Test
    public void itemUrisAreReadOnlyAndUnknownPathsFail() {
        new DevUuidDao(app).insertUuid(new UuidInfo("U1"));
        Uri item = DevUuidDao.CONTENT_URI.buildUpon().appendPath("1").build();
        assertEquals(1, app.getContentResolver().query(item, null, null, null, null).getCount());
        try {
            app.getContentResolver().insert(item, new ContentValues());
            fail();
        } catch (UnsupportedOperationException expected) {
        }
        try {
            app.getContentResolver().query(Uri.withAppendedPath(ProviderContract.BASE_URI, "nosuch"), null, null, null, null);
            fail();
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void aStoryReadsBackItsTrackAndTakesTheTracksDate() {
        MotionTrack track = new MotionTrack();
        track.createTime = 5000L;
        track.devBssid = "b";
        new MotionTrackProvider(app).saveTrack(track);
        Resfrag story = new Resfrag();
        story.title = "trip";
        story.commitDate = 1000L;
        story.track = track;
        ResfragDao dao = new ResfragDao(app);
        dao.insertResfrag(story);

        Resfrag back = dao.queryAll().get(0);
        assertEquals(track.id, back.track.id);
        assertEquals(5000L, back.commitDate);
    }

    @Test
    public void aSavedCloudOperationReadsBackItsTime() {
        LocalSaveUserOptBean op = new LocalSaveUserOptBean(7, "U1", LocalSaveUserOptBean.OPERATE_TYPE_BIND_REMOTE, false);
        LocalSaveUserOptDao dao = new LocalSaveUserOptDao(app);
        dao.insertBean(op);

        assertEquals(op.optTime, dao.queryAll().get(0).optTime);
    }

    @Test
    public void aStoredUserReadsBackWithItsLocationAndIsFoundByItsServerId() {
        UserDao dao = new UserDao(app);
        User driver = new User();
        driver.loginName = "driver@mail.com";
        driver.location = "Beijing·Haidian";
        driver.serverUserId = 77;
        driver.lastLoginDate = 2000L; // the last to log in: listed first
        dao.insert(driver);
        User other = new User();
        other.loginName = "other@mail.com";
        other.serverUserId = 1;
        dao.insert(other);

        assertEquals("Beijing·Haidian", dao.queryAll().get(0).location);
        assertEquals("other@mail.com", dao.queryByUserId(1L).loginName);
        assertEquals("driver@mail.com", dao.queryByUserId(77L).loginName);
    }

    @Test
    public void aTripsEndPointLoadsWithItsTrack() {
        MotionTrack track = new MotionTrack();
        track.createTime = 1000000L;
        track.devBssid = "b";
        MotionTrackProvider provider = new MotionTrackProvider(app);
        provider.saveTrack(track);
        // a drive of 60.5 s: its end point lies half a second past its 60th second
        provider.updateTrackTime("b", new GpsTrack("", 1000000L, 60500L));

        boolean end = false;
        for (TrackPointData point : provider.queryByDeviceAndDate("b", 1000000L).trackPointDatas)
            end |= point.type == 1 && point.time == 1060500L;
        assertTrue(end);
    }
}
