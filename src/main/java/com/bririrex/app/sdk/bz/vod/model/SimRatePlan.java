/*
 * Serializable description of one rate plan: its name, prices, flow amount, type, region, effect
 * type, duration and purchase time. Equality and hashing use only id, while compareTo orders plans
 * by ratePlanFlow, ascending. Two plans with different ids but the same flow therefore compare as
 * 0 yet are not equal, and a sorted set would keep only one of them.
 */
package com.bririrex.app.sdk.bz.vod.model;

import java.io.Serializable;

/**
 * 流量计划类
 */

public class SimRatePlan implements Serializable, Comparable<SimRatePlan> {
    public static final int REGION_COUNTRY = 0;
    public static final int REGION_PROVINCE = 1;
    public static final int REGION_WORLD = 2;

    /**
     * ratePlanType values. MONTHLY_RATE and MONTH_RATE_FOR_BUY are both 1. SimCardParamInfo
     * compares against MONTHLY_RATE to pick out monthly plans.
     */
    public  static final int INCREMENT_RATE = 2;
    public static final int MONTHLY_RATE = 1;
    public static final int UCPAAS_RATE = 4;
    public static final int FREE_RATE = 0;
    public static final int ACTIVITY_RATE = 3;// 活动流量包
    public static final int MONTH_RATE_FOR_BUY = 1;// 包月类型

    public  static final String CHANGE_RATE  = "4";

    /**
     * Values for effectType. Note the numbering: 2 is immediate and 1 is 24 hours.
     */
    public static final int EFFECT_TYPE_ORDER = 0;
    public static final int EFFECT_TYPE_IMMEDIATELY = 2;
    public static final int EFFECT_TYPE_24HOUR = 1;

    private static final long serialVersionUID = 1L;
    private String ratePlanName;
    /**
     * This is a boxed Double, but getRatePlanPrice returns a primitive double. Call the getter
     * only after a non-null price has been set, or unboxing throws NullPointerException.
     */
    private Double ratePlanPrice;
    private Double mergeFlow;
    private Double ratePlanFlow;
    private int ratePlanType;
    private int region;
    private int effectType;
    private int duration;
    private int priority;
    private long prunchaseTime;
    private String ratePlanCode;
    public int id;

    private Double ratePlanOriginPrice;

    public int getRegion() {
        return region;
    }

    public void setRegion(int region) {
        this.region = region;
    }

    public Double getMergeFlow() {
        return mergeFlow;
    }

    public void setMergeFlow(Double mergeFlow) {
        this.mergeFlow = mergeFlow;
    }

    public int getEffectType() {
        return effectType;
    }

    public void setEffectType(int effectType) {
        this.effectType = effectType;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public Double getRatePlanOriginPrice() {
        return ratePlanOriginPrice;
    }

    public void setRatePlanOriginPrice(Double ratePlanOriginPrice) {
        this.ratePlanOriginPrice = ratePlanOriginPrice;
    }

    public SimRatePlan() {
    }

    /**
     * Sets only the type. Every boxed field stays null, including the flow used by compareTo.
     */
    public SimRatePlan(int ratePlanType) {
        this.ratePlanType = ratePlanType;
    }

    public SimRatePlan(Double ratePlanFlow,
                       String ratePlanName) {
        this.ratePlanName = ratePlanName;
        this.ratePlanFlow = ratePlanFlow;
    }

    /**
     * Public and defaults to 0. In this class it is only printed by toString.
     */
    public double ratePlanDiscount = 0;

    public void setPrunchaseTime(long prunchaseTime) {
        this.prunchaseTime = prunchaseTime;
    }

    public long getPrunchaseTime() {
        return prunchaseTime;
    }


    public void setRatePlanCode(String ratePlanCode) {
        this.ratePlanCode = ratePlanCode;
    }

    public String getRatePlanCode() {
        return ratePlanCode;
    }

    public String getRatePlanName() {
        return ratePlanName;
    }

    public void setRatePlanName(String ratePlanName) {
        this.ratePlanName = ratePlanName;
    }

    public double getRatePlanPrice() {
        return ratePlanPrice;
    }

    public void setRatePlanPrice(Double ratePlanPrice) {
        this.ratePlanPrice = ratePlanPrice;
    }

    public Double getRatePlanFlow() {
        return ratePlanFlow;
    }

    public void setRatePlanFlow(Double ratePlanFlow) {
        this.ratePlanFlow = ratePlanFlow;
    }

    public int getRatePlanType() {
        return ratePlanType;
    }

    public void setRatePlanType(int ratePlanType) {
        this.ratePlanType = ratePlanType;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "SimRatePlan{" +
                "id=" + id +
                ", ratePlanName='" + ratePlanName + '\'' +
                ", ratePlanPrice=" + ratePlanPrice +
                ", region=" + region +
                ", mergeFlow=" + mergeFlow +
                ", effectType=" + effectType +
                ", duration=" + duration +
                ", priority=" + priority +
                ", ratePlanOriginPrice=" + ratePlanOriginPrice +
                ", ratePlanFlow=" + ratePlanFlow +
                ", ratePlanDiscount=" + ratePlanDiscount +
                ", ratePlanType=" + ratePlanType +
                ", prunchaseTime=" + prunchaseTime +
                ", ratePlanCode=" + ratePlanCode +
                '}';
    }

    /**
     * Returns id, which keeps hashing consistent with equals.
     */
    @Override
    public int hashCode()
    {
        return id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SimRatePlan that = (SimRatePlan) o;

        return id == that.id;

    }

    /**
     * Unboxes ratePlanFlow on both sides, so both plans need a non-null flow. For example, 100
     * against 500 gives -1, and equal flows give 0.
     */
    @Override
    public int compareTo(SimRatePlan another)
    {
        if (this.ratePlanFlow < another.getRatePlanFlow()) {
            return -1;
        }else if (this.ratePlanFlow > another.getRatePlanFlow()) {
            return 1;
        }
        return 0;
    }
}
