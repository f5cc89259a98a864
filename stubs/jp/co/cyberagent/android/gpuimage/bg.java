package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in under the shrunk name bg that the app's filters extend: hands on to the real
 * GPUImage 2.x class GPUImageContrastFilter (a() = onInit, b() = onInitialized, a(float) = setContrast).
 */
public class bg extends jp.co.cyberagent.android.gpuimage.filter.GPUImageContrastFilter {

    @Override public void onInit() { a(); }
    public void a() { super.onInit(); }
    @Override public void onInitialized() { b(); }
    public void b() { super.onInitialized(); }
    public void a(float value) { setContrast(value); }
}
