package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in under the shrunk name bz that the app's filters extend: hands on to the real
 * GPUImage 2.x class GPUImageWhiteBalanceFilter (a() = onInit, b() = onInitialized, a(float) = setTemperature).
 */
public class bz extends jp.co.cyberagent.android.gpuimage.filter.GPUImageWhiteBalanceFilter {

    @Override public void onInit() { a(); }
    public void a() { super.onInit(); }
    @Override public void onInitialized() { b(); }
    public void b() { super.onInitialized(); }
    public void a(float value) { setTemperature(value); }
}
