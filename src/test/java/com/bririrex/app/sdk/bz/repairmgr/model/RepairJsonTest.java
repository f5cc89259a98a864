package com.bririrex.app.sdk.bz.repairmgr.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.bririrex.app.sdk.utils.JsonUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Repair records as RepairApi parses the server's lists (JsonUtils.parseObjectList). */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RepairJsonTest {
    private final ObjectMapper omapper = JsonUtils.createMapper();

    @Test
    public void repairsAndDetailsParseWithNestedRecordsAndUnknownFieldsIgnored() {
        String body = "[{\"uuid\":\"u1\",\"name\":\"M6\",\"isGuaranteed\":1,\"extra\":true,"
                + "\"quality\":{\"id\":7,\"status\":2,\"code\":\"Q-7\",\"time\":1500000000000,"
                + "\"logisticsCompany\":\"SF\",\"logisticsCode\":\"123\"}},"
                + "{\"uuid\":\"u2\",\"name\":\"M3\"}]";
        List<Repair> repairs = JsonUtils.parseObjectList(omapper, body, ArrayList.class, Repair.class);

        assertEquals(2, repairs.size());
        Quality q = repairs.get(0).quality;
        assertEquals(7L, q.id);
        assertEquals(2, q.status);
        assertEquals("Q-7", q.code);
        assertEquals(1500000000000L, q.time);
        assertEquals("123", q.logisticsCode);
        assertNull(repairs.get(1).quality);

        body = "[{\"status\":3,\"applyTime\":1,\"code\":\"R1\",\"faultDes\":\"no power\","
                + "\"faultImg\":[{\"img\":\"a.jpg\"},{\"img\":\"b.jpg\"}]}]";
        List<RepairDetail> details = JsonUtils.parseObjectList(omapper, body, ArrayList.class, RepairDetail.class);

        RepairDetail d = details.get(0);
        assertEquals(3, d.status);
        assertEquals("no power", d.faultDes);
        assertEquals("a.jpg", d.faultImg.get(0).img);
        assertEquals("b.jpg", d.faultImg.get(1).img);
    }

    @Test
    public void aBodyThatIsNotAListGivesNull() {
        assertNull(JsonUtils.parseObjectList(omapper, "{\"error\":1}", ArrayList.class, RepairDetail.class));
    }
}
