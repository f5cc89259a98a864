/*
 * Counts how often one statistic item occurs per day. Each instance copies the item's name, code
 * and configType from a STATISTIC_COUNT_INFO constant and stamps date with
 * TimeUtils.getTodayStart().
 */
package com.bririrex.app.sdk.bz.statistic.model;

import com.bririrex.app.sdk.utils.TimeUtils;

public class StatisticCountInfo extends AbsStatisticInfo {
    //数量
    public int count;
    //日期
    public long date;

    public StatisticCountInfo() {
    }

    public StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO info){
        this.name = info.name;
        this.code = info.code;
        this.configType = info.configType;
        this.count = 1;
        this.date = TimeUtils.getTodayStart();
    }

    /**
     * Same as the one-argument constructor but with a count given by the caller; for example cou =
     * 5 gives count 5 instead of 1.
     */
    public StatisticCountInfo(StatisticConstant.STATISTIC_COUNT_INFO info, int cou){
        this.name = info.name;
        this.code = info.code;
        this.configType = info.configType;

        this.count = cou;
        this.date = TimeUtils.getTodayStart();
    }

    @Override
    public String toString() {
        return "StatisticCountInfo{" +
            "name=" + name +
            ", count=" + count +
            ", date=" + date +
            "} ";
    }
}
