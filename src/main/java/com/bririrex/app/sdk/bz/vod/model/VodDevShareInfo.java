/*
 * Accumulates statistics for a device-sharing session: share and local-viewing durations, viewer
 * counts, traffic used and spare traffic. Durations grow through the *Add methods and are
 * formatted by TimeUtils.formatElapsed. Traffic is kept in KB and printed as MB below 1024 × 1024
 * and as G from there up. cleareLastState zeroes the share counters and the viewer list between
 * sessions.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.bz.usermgr.model.account.User;
import com.bririrex.app.sdk.utils.TimeUtils;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

/**
 * 设备分享信息类
 */

public class VodDevShareInfo implements Serializable{

    private static final long serialVersionUID = 6088441482380727925L;
    /**当次时长累计**/
    public long shareTimeDuration;
    public int watchedTotalNum;
    public int watchingNum;
    public long  currentUsed;
    /**当月剩余流量累计**/
    public long currentSpareDataFlow;

    public long LocalScanTimeDura;
    /**
     * getShareUserList returns this same list, so callers add and remove viewers directly.
     * cleareLastState empties it.
     */
    private List<User> watchingUserList = new ArrayList<>();

    public List<User> getShareUserList() {
        return watchingUserList;
    }

    public void shareDurationAdd(long curTimeDura) {
        this.shareTimeDuration += curTimeDura;
    }

    public String getShareDurationStr() {
        return TimeUtils.formatElapsed(shareTimeDuration);
    }

    public String getLocalScanTimeDura() {
        return TimeUtils.formatElapsed(LocalScanTimeDura);
    }

    public void localDurationAdd(long curTimeDura) {
        this.LocalScanTimeDura += curTimeDura;
    }

    public String getFlowUsedStr() {
        return getCurUsedFlowStr();
    }
    public String getCurUsedFlowStr(){
        String curFlowUsed;
        // Below 1 GB, the KB figure is divided into MB and cut, not rounded, to two decimals by
        // taking the text up to the decimal point plus 3 characters. For example, 1536 gives "1.5"
        // + "000", which becomes "1.50MB".
        if (currentUsed < 1024 * 1024) {
            String flowUsedStr = new BigDecimal(String.valueOf(currentUsed / 1024.0F)).toPlainString() + "000";
            curFlowUsed = flowUsedStr.subSequence(0, flowUsedStr.indexOf(".") + 3) + "MB";
        } else {
            // From 1 GB up, the cut keeps the integer digits plus 3 characters. For example,
            // 1572864 gives 1.5, then "1.5000", then "1.50G".
            Float curFile = currentUsed / 1024.0F / 1024.0F;
            String curFilefloat = String.valueOf(curFile) + "000";
            int intLength = String.valueOf(curFile.intValue()).length();
            curFilefloat = curFilefloat.substring(0, (intLength + 3));
            curFlowUsed = curFilefloat + "G";
        }
    return curFlowUsed;
    }
    public String currentSpareDataFlowStr(){
        String totalFlow;
        if (currentSpareDataFlow < 1024 * 1024) {
            // The division by 1024 is integer division done before the float cast, so the MB
            // figure is whole. For example, 1536 gives 1, then "1.0000", then "1.00MB".
            String total = String.valueOf((float)(currentSpareDataFlow / 1024)) + "000";
            totalFlow = total.subSequence(0, total.indexOf(".") + 3) + "MB";
        } else {
            Float curFile = currentSpareDataFlow / 1024.0F / 1024.0F;
            String total = String.valueOf(curFile) + "000";
            int intLength = String.valueOf(curFile.intValue()).length();
            total = total.substring(0, (intLength +3));
            totalFlow = total + "G";
        }
        return totalFlow;
    }

    @Override
    public String toString() {
        return "VodDevShareInfo [, shareTimeDuration=" + shareTimeDuration + ", watchedTotalNum=" + watchedTotalNum + ", currentUsed=" + currentUsed + "]";
    }

    /**
     * Resets the share counters and the viewer list. LocalScanTimeDura and watchingNum keep their
     * values.
     */
    public void cleareLastState() {
        watchedTotalNum = 0;
        shareTimeDuration = 0;
        currentUsed = 0;
        currentSpareDataFlow =0;
        watchingUserList.clear();
    }
}
