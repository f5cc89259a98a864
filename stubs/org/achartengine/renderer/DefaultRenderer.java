package org.achartengine.renderer;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for AChartEngine's DefaultRenderer: the pie's look and its slices' renderers. */
public class DefaultRenderer {
    private final List<SimpleSeriesRenderer> renderers = new ArrayList<SimpleSeriesRenderer>();
    private float startAngle;
    private boolean displayValues, showLegend = true, zoomEnabled = true, panEnabled = true, clickEnabled;
    private int titleLabelsColor = 0xffffffff, labelsColor = 0xffcccccc;
    private float labelsTextSize = 10;

    public void addSeriesRenderer(SimpleSeriesRenderer r) { renderers.add(r); }
    public void removeAllRenderers() { renderers.clear(); }
    public SimpleSeriesRenderer getSeriesRendererAt(int index) { return renderers.get(index); }
    public int getSeriesRendererCount() { return renderers.size(); }
    public float getStartAngle() { return startAngle; }
    public void setStartAngle(float angle) { startAngle = angle; }
    public boolean isDisplayValues() { return displayValues; }
    public void setDisplayValues(boolean display) { displayValues = display; }
    public void setShowLegend(boolean show) { showLegend = show; }
    public void setZoomEnabled(boolean enabled) { zoomEnabled = enabled; }
    public void setPanEnabled(boolean enabled) { panEnabled = enabled; }
    public boolean isClickEnabled() { return clickEnabled; }
    public void setClickEnabled(boolean enabled) { clickEnabled = enabled; }
    public void setTitleLabelsColor(int color) { titleLabelsColor = color; }
    public int getLabelsColor() { return labelsColor; }
    public void setLabelsColor(int color) { labelsColor = color; }
    public float getLabelsTextSize() { return labelsTextSize; }
    public void setLabelsTextSize(float size) { labelsTextSize = size; }
}
