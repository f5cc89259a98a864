package com.bririrex.app.sdk.map.coord;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.bririrex.app.sdk.GlobalConfig;
import com.bririrex.app.sdk.bz.cluster.ChinaBorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Border and coordinate rules behind the map clusters and the map choice. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClusterRulesTest {

    @Test
    public void pointInPolygonByRayCasting() {
        double[] lats = {0, 0, 10, 10};
        double[] lngs = {0, 10, 10, 0};
        assertTrue(CoordinateUtil.isInPolygon(5, 5, lats, lngs));
        assertFalse(CoordinateUtil.isInPolygon(15, 5, lats, lngs));
        assertFalse(CoordinateUtil.isInPolygon(5, -1, lats, lngs));
    }

    @Test
    public void chinaBorderAndTheGoogleMapExceptions() {
        boolean saved = GlobalConfig.googleMap;
        try {
            GlobalConfig.googleMap = false;
            assertFalse(CoordinateUtil.isOutsideChina(39.9042, 116.4074, 0)); // Beijing
            assertTrue(CoordinateUtil.isOutsideChina(35.6762, 139.6503, 0));  // Tokyo
            assertFalse(CoordinateUtil.isOutsideChina(25.0330, 121.5654, 0)); // Taipei
            assertTrue(CoordinateUtil.isInPolygon(25.0330, 121.5654,
                    ChinaBorder.TaiwanBounds.lats, ChinaBorder.TaiwanBounds.lngs));
            // with the Google map, Taiwan counts as abroad
            GlobalConfig.googleMap = true;
            assertTrue(CoordinateUtil.isOutsideChina(25.0330, 121.5654, 0));
            assertFalse(CoordinateUtil.isOutsideChina(39.9042, 116.4074, 0));
        } finally {
            GlobalConfig.googleMap = saved;
        }
    }

    @Test
    public void unsupportedConversionKeepsTheInput() {
        assertArrayEquals(new double[]{22.5, 113.9}, CoordinateUtil.convertCoord(22.5, 113.9, 0, 0), 0);
    }
}
