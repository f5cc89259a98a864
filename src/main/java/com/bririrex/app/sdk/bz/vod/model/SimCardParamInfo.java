/*
 * Holds one SIM card's state as public fields: its lifecycle state name, a stop-reason flag
 * (assistantflag), traffic figures in MB, the card type and two lists of bought rate plans. The
 * predicates combine lifeState with assistantflag or simCardType to decide what the traffic area
 * shows, and the static formatters turn an MB amount into text in M or G. Field initializers run
 * before the constructor body, so both lists exist when it calls queryRatePlanFromDatabase.
 * simCcid is still null at that point, so nothing is loaded yet. Callers must set simCcid and call
 * queryRatePlanFromDatabase again to fill the lists.
 */
package com.bririrex.app.sdk.bz.vod.model;

import com.bririrex.app.sdk.SdkCore;
import com.bririrex.app.sdk.utils.Logger;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

public class SimCardParamInfo {
    private static final String TAG = "SimCardParamInfo";

    /**
     * Megabytes per gigabyte. The formatters divide by this once an amount reaches it.
     */
    public static final double          ONE_GB_FLOW         = 1024d;

    //have no the option list
    public static final int             NOT_SUPPORT_SIMCARD  = 0;
    //have the option list
    public static final int             SUPPORT_SIMCARD  = 1;

    /** 计划完成 */
    public static final int PLAN_STATUS_OVERDUE = 0;
    /** 完成 */
    public static final int PLAN_STATUS_FLOW_FINISH = 1;
    /** 未完成 */
    public static final int PLAN_STATUS_FLOW_NORMAL = 2;
    public static int RATE_PLAN_TYPE_MONTHS = 9;
    public static int RATE_PLAN_TYPE_DAYS = 4;

    public static final int MOUDLE_4G_STATUS_IN = 1;
    public static final int MOUDLE_4G_STATUS_OUT = 0;

    public static final String SIM_LIFE_ENABLE_STATE        = "ACTIVATED_NAME";
    public static final String SIM_LIFE_STOP_STATE          = "DEACTIVATED_NAME";
    public static final String SIM_LIFE_HALF_STOP_NAME      = "HALF_DEACTIVATED_NAME";
    /** 库存中 */
    public static final String SIM_LIFE_STORAGE_STATE = "INVENTORY_NAME";
    /** 测试中 */
    public static final String SIM_LIFE_TEST_STATE = "TEST_READY_NAME";//TEST_READY_NAME
    //ccm定义的行为状态
    public static final int      SIM_STOP_REASON_NA            = 0; // 默认|自动
    public static final int      SIM_STOP_REASON_TRAFFIC_USEUP = 1; // 流量用完停卡|自动
    public static final int      SIM_STOP_REASON_AFTER_REPAIR  = 2; // 修复后启卡|自动
    public static final int      SIM_STOP_REASON_USER          = 3; // 手动操作
    /**
     * 表示只是暂时性的停卡运行
     */
    public static final int      SIM_TEMP_STOP_STATE           = 4;

    /**
     * Counted together with SIM_STOP_REASON_TRAFFIC_USEUP in isSimFirstActStopState and
     * isSimFLowShowNormalState.
     */
    public static final int      SIM_NO_FLOW_STOP              = 5;
    /**
     * 剩余流量报警阀值
     */
    public static final double DATA_REMAIN_ALARM           = 50;

    /**
     * Starts at 1. In this class it is only printed by toString.
     */
    public int                   plugstatus            = 1;

    /**
     * Starts as the normal state. isFlowOverdue turns true only after this is set to
     * PLAN_STATUS_OVERDUE (0).
     */
    public int                   planStatus            = PLAN_STATUS_FLOW_NORMAL;

    public int                   simSupport;
    public long lastModifyDate;
    public long tempModifyDate;

    /**
     * simCcid is null here, so this call only leaves both plan lists empty.
     */
    public SimCardParamInfo() {
        queryRatePlanFromDatabase();
    }

    public boolean isFlowOverdue(){
        return planStatus == PLAN_STATUS_OVERDUE;
    }

    @Override
    public String toString() {
        return "SimCardParamInfo{" +
                "plugstatus=" + plugstatus +
                ", planStatus=" + planStatus +
                ", dataUsedThisMonth=" + dataUsedThisMonth +
                ", simSupport=" + simSupport +
                ", simCcid='" + simCcid + '\'' +
                ", lifeState='" + lifeState + '\'' +
                ", lastModifyDate=" + lastModifyDate +
                ", tempModifyDate=" + tempModifyDate +
                ", isUserClickSimEnableTip=" + isUserClickSimEnableTip +
                ", assistantflag=" + assistantflag +
                ", simNetworkState=" + simNetworkState +
                ", dataTotalTraffic=" + dataTotalTraffic +
                ", dataUsedTraffic=" + dataUsedTraffic +
                ", dataRemainTraffic=" + dataRemainTraffic +
                ", dateAlarmThreashold=" + dateAlarmThreashold +
                ", flowAlarmThreshold=" + flowAlarmThreshold +
                freeRatePlan +
                ", freeMonths=" + freeMonths +
                ",simCardType=" + simCardType +
                '}';
    }

    /**
     * Gathers the monthly plans (type SimRatePlan.MONTHLY_RATE) from both lists and returns a
     * Calendar at the latest expiry among them. For example, expiries 100, 300 and 200 give 300.
     * It returns null when neither list holds a monthly plan. Each plan's getSimRatePlan() must be
     * non-null.
     */
    public Calendar getLastBoughtRatePlanCal()
    {
        List<BoughtRatePlan> plans = new ArrayList<>();
        for (BoughtRatePlan plan : curMonthPlans) {
            if (plan.getSimRatePlan().getRatePlanType() == SimRatePlan.MONTHLY_RATE) {
                plans.add(plan);
            }
        }
        for (BoughtRatePlan plan : boughtRatePlans) {
            if (plan.getSimRatePlan().getRatePlanType() == SimRatePlan.MONTHLY_RATE) {
                plans.add(plan);
            }
        }

        Calendar cal = null;
        if (plans.size() == 0) {
            return cal;
        }
        cal = Calendar.getInstance();
        // Starts from the first plan's expiry, so the loop only has to move the value later.
        cal.setTimeInMillis(plans.get(0).getExpiryDate());
        for (BoughtRatePlan plan:plans) {
            long expDate = plan.getExpiryDate();
            if (cal.getTimeInMillis() < expDate) {
                cal.setTimeInMillis(expDate);
            }
        }
        return cal;
    }

    /**
     * Only the current-month list is checked. Monthly plans held in boughtRatePlans do not count
     * here.
     */
    public boolean isMainPalnInCurMonth()
    {
        for (BoughtRatePlan plan : curMonthPlans) {
            if (plan.getSimRatePlan().getRatePlanType() == SimRatePlan.MONTHLY_RATE) {
                return true;
            }
        }
        return false;
    }

    public boolean isUserClickSimEnableTip = false;

    /** 查询本地ratePlan信息 */
    public void queryRatePlanFromDatabase() {
        // Clearing first lets repeated calls reload the lists without duplicating entries. Both
        // lists stay empty while simCcid is null.
        boughtRatePlans.clear();
        curMonthPlans.clear();
        if (simCcid != null) {
            List<BoughtRatePlan> allBoughtPlan = SdkCore.getInstance().deviceMgr.vodDao.queryBySimCcid(simCcid);
            for (BoughtRatePlan boughtRatePlan : allBoughtPlan) {
                // Each stored plan goes into exactly one of the two lists, according to
                // isCurMonthPlan.
                if (boughtRatePlan.isCurMonthPlan()) {
                    curMonthPlans.add(boughtRatePlan);
                } else {
                    boughtRatePlans.add(boughtRatePlan);
                }
            }
            // Both lists are sorted by BoughtRatePlan's natural ordering.
            Collections.sort(boughtRatePlans);
            Collections.sort(curMonthPlans);
            Logger.print("SimCardParamInfo", "queryRatePlanFromDatabase():boughtRatePlans:" + boughtRatePlans.toString() + " curMonthPlans:" + curMonthPlans.toString());
        }
    }
    public String simCcid;

    public int                    assistantflag;

    public boolean hasSimMsg;
    public int                   simNetworkState;

    public double                dataTotalTraffic;
    public double                dataUsedTraffic;
    public double dataUsedThisMonth;
    public double dataRemainTraffic;

    /**
     * With the default -1, this test fires only once remaining traffic reaches -1 or less. Until a
     * larger value is set, DATA_REMAIN_ALARM decides isFlowAlarm.
     */
    public double                dateAlarmThreashold   = -1;
    /**
     * In this class it is only printed by toString.
     */
    public double                flowAlarmThreshold    = 0.1;

    public String          lifeState;

    public long expiryDate;

    public int ratePlanType;

    /**
     * True only for a stopped card whose flag says traffic ran out, which is value 1 or 5.
     */
    public boolean isSimFirstActStopState() {
        return SIM_LIFE_STOP_STATE.equals(lifeState)
                && (assistantflag == SIM_NO_FLOW_STOP
                        || assistantflag == SIM_STOP_REASON_TRAFFIC_USEUP);
    }

    public boolean                isUserSelfStopSim() {
        return SIM_LIFE_STOP_STATE.equals(lifeState)
                && assistantflag == SIM_STOP_REASON_USER;
    }

    /**
     * Needs a custom card type (0, 1 or 3) that is in inventory, in test, or stopped with the
     * after-repair flag (2). It logs on every call.
     */
    public boolean                isNeedSimEnableTip(){
        Logger.print("SimCardParamInfo","lifeState:"+lifeState+", simCardType = "+simCardType);
        return (isBeltetixCustomSimCard() || isUcpaasCustomSimCard())
                && (
                SIM_LIFE_STORAGE_STATE.equals(lifeState)
                || SIM_LIFE_TEST_STATE.equals(lifeState)
                        || (SIM_LIFE_STOP_STATE.equals(lifeState)
                        &&  assistantflag == SIM_STOP_REASON_AFTER_REPAIR)
                );
    }

    public boolean                isHalfDeactivatedState() {
        return SIM_LIFE_HALF_STOP_NAME.equals(lifeState);
    }

    /**
     * 流量区域需要显示正常流量利用状态的判断
     * @return
     */
    public boolean isSimFLowShowNormalState(){
        // A stopped card counts as normal only for flags 3, 5 and 1. Flags 0 and 2 fall through to
        // false unless the card is half-deactivated.
        return SIM_LIFE_ENABLE_STATE.equals(lifeState)
                || (SIM_LIFE_STOP_STATE.equals(lifeState)
                        && (assistantflag == SIM_STOP_REASON_USER
                               || assistantflag == SIM_NO_FLOW_STOP
                               || assistantflag == SIM_STOP_REASON_TRAFFIC_USEUP))
                || isHalfDeactivatedState();
    }

    public boolean isNotActivate() {
        return SIM_LIFE_STORAGE_STATE.equals(lifeState)
                || SIM_LIFE_TEST_STATE.equals(lifeState);
    }

    /**
     * The two comparisons are ORed, so the effective threshold is the larger of
     * dateAlarmThreashold and 50. With the default -1, 80 MB left gives false. With a threshold of
     * 100, 80 MB left gives true. Cards in inventory or test never alarm.
     */
    public boolean isFlowAlarm() {
        return !isNotActivate()
                && (dataRemainTraffic <= dateAlarmThreashold
                || dataRemainTraffic <= DATA_REMAIN_ALARM);
    }

    /**
     * A null lifeState matches neither not-active state, so it is treated as active here.
     */
    public boolean isNoFlowLeft() {
        return !isNotActivate()
                && dataRemainTraffic <= 0;
    }

    /**
     * Always returns false.
     */
    public boolean isDayFlowAlarm() {
        return false;
    }

    /**
     * 流量显示格式
     * 
     * @param flow
     *            单位M，保留2位小数
     * @return
     */
    public static String getFlowShowStr(double flow) {
        String flowStr = "";
        // Zero and negative amounts print as "0.00M".
        if (flow <= 0) {
            flowStr = "0.00M";
        } else {
            // 1024 MB and up is shown in G. For example, 1536 gives "1.50G".
            if (flow >= ONE_GB_FLOW){
                flowStr = new DecimalFormat("#.00").format(flow / ONE_GB_FLOW) + "G";
            } else if ( flow < 1 ){
                // The "#0.00" pattern keeps the leading zero below 1 MB. For example, 0.5 gives
                // "0.50M", where "#.00" would give ".50".
                flowStr = new DecimalFormat("#0.00").format(flow) + "M";
            } else {
                // Amounts from 1 MB up to just below 1024 MB get two decimals. For example, 12.3
                // gives "12.30M".
                flowStr = new DecimalFormat("#.00").format(flow) + "M";
            }
        }
        return flowStr;
    }
    /**
     * Same ranges as the one-argument version. isShort drops to one decimal, so 1536 gives "1.5G"
     * and 0 gives "0.0M".
     */
    public static String getFlowShowStr(double flow,boolean isShort) {
        String flowStr = "";
        if (flow <= 0) {
            if(isShort)
                flowStr = "0.0M";
            else
                flowStr = "0.00M";
        } else {
            if (flow >= ONE_GB_FLOW){
                if(isShort) {
                    flowStr = new DecimalFormat("#.0").format(flow / ONE_GB_FLOW) + "G";
                }else {
                    flowStr = new DecimalFormat("#.00").format(flow / ONE_GB_FLOW) + "G";
                }
            } else if ( flow < 1 ){
                if(isShort) {
                    flowStr = new DecimalFormat("#0.0").format(flow) + "M";
                }else{
                    flowStr = new DecimalFormat("#0.00").format(flow) + "M";
                }
            } else {
                if(isShort) {
                    flowStr = new DecimalFormat("#.0").format(flow) + "M";
                }else {
                    flowStr = new DecimalFormat("#.00").format(flow) + "M";
                }
            }
        }
        return flowStr;
    }
    /**
     * 流量显示格式
     * 
     * @param flow
     *            单位M，保留2位小数
     * @return
     */
    public static String getFlowShowStrWithNoUnit(double flow) {
      // Uses two decimals.
      return getFlowShowStrWithNoUnit(flow,false);
    }
    /**
     * 流量显示格式
     *
     * @param flow
     *            单位M，保留2位小数
     * @return
     */
    public static String getFlowShowStrWithNoUnit(double flow,boolean isShort) {
        // Same ranges and patterns as getFlowShowStr, but no unit is appended. For example, 2048
        // gives "2.00", already divided into GB, so the caller cannot tell G from M in the text.
        String flowStr = "";
        if (flow <= 0) {
            if(isShort)
                flowStr = "0.0";
            else
                flowStr = "0.00";
        } else {
            if (flow >= ONE_GB_FLOW)
            {
                if(isShort)
                    flowStr = new DecimalFormat("#.0").format(flow / ONE_GB_FLOW);
                else
                    flowStr = new DecimalFormat("#.00").format(flow / ONE_GB_FLOW);
            } else if ( flow < 1 ){
                if(isShort)
                    flowStr = new DecimalFormat("#0.0").format(flow);
                else
                    flowStr = new DecimalFormat("#0.00").format(flow) ;
            } else
            {
                if(isShort)
                    flowStr = new DecimalFormat("#.0").format(flow);
                else
                    flowStr = new DecimalFormat("#.00").format(flow) ;
            }
        }
        return flowStr;
    }

    /**
     * Defaults to 1, so isUcpaasCustomSimCard and isCustomSimCard are true until this is changed.
     */
    public int                   simCardType           = SIM_TYPE_UCPAAS_CUSTOM;
    public double                freeRatePlan          = 300;
    public int                   freeMonths            = 0;
    public int                   freeDays              = 0;
    /**
     * Both lists are filled by queryRatePlanFromDatabase. curMonthPlans holds the plans for which
     * isCurMonthPlan is true.
     */
    public List<BoughtRatePlan> boughtRatePlans   = new ArrayList<>();
    public List<BoughtRatePlan> curMonthPlans  = new ArrayList<>();//包月套餐
    public double                LimitBuyMaxFlow;
    
    //sim自定义节点
    /*
     * 0：代表定制SIM卡移数据 1：代表定制SIM卡联通 2：代表普通sim卡 3：代表联通sim流量包
     */
    public static final int     SIM_TYPE_BELTETIX_CUSTOM = 0; // 定制sim卡数据流量类型
    public static final int     SIM_TYPE_UCPAAS_CUSTOM = 1; // 定制sim卡新ucpaas流量类型
    public static final int     SIM_TYPE_COMMON = 2;     // 普通sim卡
    public static final int     SIM_TYPE_UCPAAS_CUSTOM_NEW= 3;//联通4G以上sim卡流量包

    public boolean isBeltetixCustomSimCard() {
        return simCardType == SIM_TYPE_BELTETIX_CUSTOM;
    }

    /**
     * Both UCPAAS types, 1 and 3, count.
     */
    public boolean isUcpaasCustomSimCard() {
        return simCardType == SIM_TYPE_UCPAAS_CUSTOM
                || simCardType == SIM_TYPE_UCPAAS_CUSTOM_NEW;
    }

    /**
     * Of the declared type constants, only SIM_TYPE_COMMON (2) is not custom.
     */
    public boolean isCustomSimCard()
    {
        return isBeltetixCustomSimCard()
                || isUcpaasCustomSimCard();
    }
}
