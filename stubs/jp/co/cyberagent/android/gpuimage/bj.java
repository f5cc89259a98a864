package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in under the shrunk name bj that the app's filters extend: hands on to the real
 * GPUImage 2.x class GPUImageSharpenFilter (a() = onInit, b() = onInitialized, a(float) = setSharpness).
 */
public class bj extends jp.co.cyberagent.android.gpuimage.filter.GPUImageSharpenFilter {

    @Override public void onInit() { a(); }
    public void a() { super.onInit(); }
    @Override public void onInitialized() { b(); }
    public void b() { super.onInitialized(); }
    public void a(float value) { setSharpness(value); }
}
