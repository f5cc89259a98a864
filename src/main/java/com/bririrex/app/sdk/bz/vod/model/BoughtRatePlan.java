/*
 * Holds a purchased SIM rate plan with purchase, change, effective and expiry timestamps, and
 * derives display strings and day counts from it. The current-cycle helpers use the device clock
 * and a fixed billing cycle from the 27th of one month to the 26th of the next; of the stored
 * dates, only isCurMonthPlan and toExpiryDays read effectiveDate and expiryDate. compareTo orders
 * plans by expiry and breaks ties by plan type.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.utils.TimeUtils;
import com.bririrex.app.sdk.utils.task.DateTimeFields;

import java.io.Serializable;
import java.util.Calendar;

/**
 * 运营商：套餐信息
 */
public class BoughtRatePlan implements Serializable, Comparable<BoughtRatePlan> {

    private static final long serialVersionUID = 1L;
    private static final String TAG = "BoughtRatePlan";

    private SimRatePlan simRatePlan;
    private long buyDate;
    private long changeDate;
    private long effectiveDate;
    private long expiryDate;
    private SimCardParamInfo simInfo;

    public SimRatePlan getSimRatePlan(){
        return simRatePlan;
    }

    public boolean isCurMonthPlan(){
        long t = System.currentTimeMillis();
        // Half-open interval: current from the effective instant up to, but not including, the
        // expiry instant.
        return effectiveDate <= t && t < expiryDate;
    }

    public String getDurationStr(){
        return TimeUtils.formatDateTime(effectiveDate, true) + "-"+ TimeUtils.formatDateTime(expiryDate, true);
    }

    /**
     * e.g. on 10 March this yields 27 Feb 00:00:00 to 26 Mar 23:59:59; on 28 March, 27 Mar to 26
     * Apr. Calendar.add rolls the year, so 28 Dec gives 27 Dec to 26 Jan.
     */
    public String getCurMonDurationStr(){
        Calendar calendar = Calendar.getInstance(); //得到日历
        int currentDay = calendar.get(Calendar.DAY_OF_MONTH);
        Calendar calendar2 = Calendar.getInstance();
        String start=null,end = null;
        if(currentDay>=27){
            //本月27日至下月26日
            calendar2.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 27, 0,0,0);
            start = getData(calendar2);
            calendar.add(Calendar.MONTH, 1);
            calendar2.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 26, 23,59,59);
            end = getData(calendar2);
        }else{
            //上月27日至本月26日
            calendar.add(Calendar.MONTH, -1);
            calendar2.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 27, 0,0,0);
            start = getData(calendar2);
            // calendar was moved back a month above, so adding one returns it to the current month
            // for the end date.
            calendar.add(Calendar.MONTH, 1);
            calendar2.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), 26, 23,59,59);
            end = getData(calendar2);
        }
        return start+"-"+end;
    }


    private String getData(Calendar calendar){
        return TimeUtils.formatDateTime(calendar.getTimeInMillis(), true);
    }

    //return days
    public long toExpiryDays(){
        // Stays 0 unless the plan is current. Up to the 26th it counts days through the 26th
        // inclusive, e.g. day 20 gives 26 - 20 + 1 = 7; from the 27th it measures the time to
        // 00:00:00 on next month's 27th and converts it with TimeUtils.toDays.
        long days = 0;
        if(isCurMonthPlan()){
            Calendar calendar = Calendar.getInstance(); //得到日历
            int year = calendar.get(Calendar.YEAR);
            int m = calendar.get(Calendar.MONTH);
            int day = calendar.get(Calendar.DAY_OF_MONTH);
            Calendar calendar2 = Calendar.getInstance();
            if(day<=26){
                days = (26 - day + 1) ;
            }else {
                //距下月27日的天数
                calendar2.set(year, m, 27, 0,0,0);
                calendar2.add(Calendar.MONTH, 1);
                long diffMillis = calendar2.getTimeInMillis() - calendar.getTimeInMillis();
                days = TimeUtils.toDays(diffMillis);
            }
        }
        return days;
    }

    public String getMonthStr(){
        // Month of expiryDate as DateTimeFields reports it, not of the current cycle.
        return String.valueOf(new DateTimeFields(expiryDate).month);
    }

    /**
     * Names the cycle by the month it ends in, 1-based: 10 March gives "3", 28 March gives "4", 28
     * December gives "1".
     */
    public String getCurMonthStr(){
        Calendar calendar = Calendar.getInstance(); //得到日历
        if(calendar.get(Calendar.DAY_OF_MONTH)>=27){
            calendar.add(Calendar.MONTH, 1);
        }
        return String.valueOf(calendar.get(Calendar.MONTH)+1);
    }

    public void setSimRatePlan(SimRatePlan simRatePlan) {
        this.simRatePlan = simRatePlan;
    }

    public Long getBuyDate() {
        return buyDate;
    }

    /**
     * The boxed parameter is unboxed into the primitive field, so passing null throws
     * NullPointerException.
     */
    public void setBuyDate(Long buyDate) {
        this.buyDate = buyDate;
    }

    public long getChangeDate() {
        return changeDate;
    }

    public void setChangeDate(long changeDate) {
        this.changeDate = changeDate;
    }

    public long getEffectiveDate() {
        return effectiveDate;
    }

    public void setEffectiveDate(long effectiveDate) {
        this.effectiveDate = effectiveDate;
    }

    public long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public SimCardParamInfo getSimInfo() {
        return simInfo;
    }

    public void setSimInfo(SimCardParamInfo simInfo) {
        this.simInfo = simInfo;
    }

    @Override
    public String toString() {
        // simInfo is not included in the text.
        return "BoughtRatePlan{" +
                "simRatePlan=" + simRatePlan +
                ", buyDate=" + buyDate +
                ", changeDate=" + changeDate +
                ", effectiveDate=" + effectiveDate +
                ", expiryDate=" + expiryDate +
                '}';
    }

    /**
     * Earlier expiry sorts first. On equal expiry, types rank ascending 0, 3, 2, 1; e.g. this type
     * 2 against type 1 fails the type-2 test and falls through to -1. On a tie both simRatePlan
     * values must be non-null, and a type outside 0-3 on this side returns -1.
     */
    @Override
    public int compareTo(BoughtRatePlan boughtRatePlan) {
        if(expiryDate<=boughtRatePlan.expiryDate){
            if(expiryDate<boughtRatePlan.expiryDate){
                return -1;
            }else{
                //到期时间相同时按套餐类型排序
                if(simRatePlan.getRatePlanType()==1){
                    return 1;
                }else if(simRatePlan.getRatePlanType()==2
                        && boughtRatePlan.simRatePlan.getRatePlanType()!=1){
                    return 1;
                }else if(simRatePlan.getRatePlanType()==3
                        && !(boughtRatePlan.simRatePlan.getRatePlanType()==1
                        || boughtRatePlan.simRatePlan.getRatePlanType()==2)) {
                    return 1;
                }else if(simRatePlan.getRatePlanType()==0
                        && !(boughtRatePlan.simRatePlan.getRatePlanType()==1
                        || boughtRatePlan.simRatePlan.getRatePlanType()==2
                        || boughtRatePlan.simRatePlan.getRatePlanType()==3)){
                    return 1;
                }
                return -1;
            }
        }else {
            return 1;
        }
    }
}
