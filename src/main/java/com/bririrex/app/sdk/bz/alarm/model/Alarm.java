/*
 * Carries an alarm state, 1 by default meaning active, and an optional payload that toString
 * prints.
 */
package com.bririrex.app.sdk.bz.alarm.model;

public class Alarm {
    // 1 表示告警生效，其他值表示告警解除
    public int state = 1;
    public Object obj;

    public Alarm() {
    }

    public Alarm(int state) {
        this.state = state;
    }

    @Override
    public String toString() {
        return "Alarm [state=" + state + ", obj=" + obj + "]";
    }

}
