/*
 * Maps a UI percent onto a GPUImage white-balance temperature, reset to percent 0 on init.
 */
package com.bririrex.app.ui.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter;

public class WhiteBalanceFilter extends GPUImageWhiteBalanceFilter {


    public void onInit() {
        super.onInit();
        setPercent(0);
    }

    public void setPercent(float percent) {
        float temperature;
        // Non-negative percents run from 6504 to 23000, so 50 gives 14752; negative ones start at
        // 2000, so -50 gives 4102.
        if (percent>=0){
            temperature = (6504 + 16496 * (percent/100));
        }else{
            temperature = (2000 + 4204 * ((100+percent)/100));
        }
        super.setTemperature(temperature);
    }

}
