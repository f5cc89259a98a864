package jp.co.cyberagent.android.gpuimage;

/**
 * Stand-in under the shrunk name ac that the app's filters extend: hands on to the real
 * GPUImage 2.x class GPUImageFilter (a() = onInit, b() = onInitialized).
 */
public class ac extends jp.co.cyberagent.android.gpuimage.filter.GPUImageFilter {
    public ac(String vertexShader, String fragmentShader) { super(vertexShader, fragmentShader); }

    public int m() { return getProgram(); }

    protected void a(int location, float value) { setFloat(location, value); }

    @Override public void onInit() { a(); }
    public void a() { super.onInit(); }
    @Override public void onInitialized() { b(); }
    public void b() { super.onInitialized(); }

}
