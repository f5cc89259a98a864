/*
 * Maps a UI percent onto GPUImage sharpness by dividing by 150, so 75 gives 0.5; onInit resets it
 * to 0.
 */
package com.bririrex.app.ui.filter;

import jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter;

public class SharpnessFilter extends GPUImageSharpenFilter {

    public void onInit() {
        super.onInit();
        setPercent(0);
    }

    public void setPercent(float percent) {
        float sharp = percent/150.0f;
        super.setSharpness(sharp);
    }

}
