/*
 * Holds one battery reading (charge level, its maximum and the BatteryManager status code) and
 * derives a percentage, a charging flag and a low-battery flag from it.
 */
package com.bririrex.app.sdk.bz.device2;

import android.os.BatteryManager;

public class BatteryInfo {
    /**
     * 电池当前电量
     */
    public int level;

    /**
     * 电池电量的最大值
     */
    public int scale;

    public int status = BatteryManager.BATTERY_STATUS_UNKNOWN;

    public BatteryInfo() {
        super();
    }

    public BatteryInfo(int level, int scale, int status) {
        super();
        this.level = level;
        this.scale = scale;
        this.status = status;
    }

    public int getPercent() {
        // Uses integer division, so the result is truncated: level 45 with scale 200 gives 4500 /
        // 200 = 22. A scale of 0 gives 0 rather than a division error.
        return scale == 0 ? 0 : level * 100 / scale;
    }

    public boolean isCharging() {
        return status == BatteryManager.BATTERY_STATUS_CHARGING;
    }

    public boolean isLowBattery(){
        // At or below 15 percent this is true unless the battery is charging and still at 10
        // percent or more. So 15 percent uncharging gives true, 12 percent charging gives false
        // and 8 percent charging gives true.
        return (!isCharging() || getPercent() < 10) && getPercent() <= 15;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        BatteryInfo that = (BatteryInfo) o;

        if (level != that.level) return false;
        if (scale != that.scale) return false;
        return status == that.status;

    }

    @Override
    public int hashCode() {
        int result = level;
        result = 31 * result + scale;
        result = 31 * result + status;
        return result;
    }

    @Override
    public String toString() {
        return "VPatteryInfo [level=" + level + ", scale=" + scale + ", status=" + status + "]";
    }

}
