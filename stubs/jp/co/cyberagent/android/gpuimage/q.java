package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in under the shrunk name q that the app's filters extend: hands on to the real
 * GPUImage 2.x class GPUImageGammaFilter (a() = onInit, b() = onInitialized, a(float) = setGamma).
 */
public class q extends jp.co.cyberagent.android.gpuimage.filter.GPUImageGammaFilter {

    @Override public void onInit() { a(); }
    public void a() { super.onInit(); }
    @Override public void onInitialized() { b(); }
    public void b() { super.onInitialized(); }
    public void a(float value) { setGamma(value); }
}
