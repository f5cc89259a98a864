package com.bririrex.app.sdk.bz.vod.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * One month of a SIM card's flow history with the rate plans that applied in it.
 */
public class SimHisFlowRecordPlan implements Serializable {
    private static final long serialVersionUID = 1L;
    public String month;
    public String dateRange;
    public double totalFlow;
    public double usedFlow;
    public SimRatePlan mainRateplan;
    public SimRatePlan freeRateplan;
    public SimRatePlan activiRateplan;
    public List<SimRatePlan> incrementRateplans = new ArrayList<SimRatePlan>();
    public List<SimRatePlan> incrementRateplans4Ucpaas = new ArrayList<SimRatePlan>();
    /** list state of the history screen */
    public boolean isShowingIncrementRateplans;
}
