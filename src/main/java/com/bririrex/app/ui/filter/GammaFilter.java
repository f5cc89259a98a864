package com.bririrex.app.ui.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter;

public class GammaFilter extends GPUImageGammaFilter {

    public void onInit() {
        super.onInit();
        setPercent(0);
    }

    /**
     * Maps a UI percent onto a gamma value. Above 0 each point adds 0.006, so 50 gives 1.3. At or
     * below 0 the magnitude times 0.005 is subtracted, so -40 gives 0.8 and 0 gives 1.0.
     */
    public void setPercent(float percent) {
        float gamma = 1f;
        if (percent > 0){
            gamma = 1+percent * 0.006f;
        } else{
            gamma = 1-Math.abs(percent * 0.005f);
        }
        super.setGamma(gamma);
    }
}
