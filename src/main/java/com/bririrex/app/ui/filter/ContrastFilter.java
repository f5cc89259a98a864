/*
 * Maps a UI percent onto GPUImage contrast as (100+percent)/100, so 0 gives 1.0 and 50 gives 1.5;
 * onInit resets it to 0.
 */
package com.bririrex.app.ui.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter;

public class ContrastFilter extends GPUImageContrastFilter {

    public void onInit() {
        super.onInit();
        setPercent(0);
    }

    public void setPercent(float percent) {
        float contrast = (100+percent)/100.0f;
        super.setContrast(contrast);
    }

}
