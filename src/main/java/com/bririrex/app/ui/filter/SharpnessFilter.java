package com.bririrex.app.ui.filter;

import jp.co.cyberagent.android.gpuimage.bj;

public class SharpnessFilter extends bj {

    public void a() {
        super.a();
        a(0);
    }

    public void a(float percent) {
        // Linear scale, so 0 gives 0 and 75 gives 0.5.
        float sharp = percent/150.0f;
        super.a(sharp);
    }

}
