package org.achartengine.renderer;

import java.text.NumberFormat;

/** Stand-in for AChartEngine's SimpleSeriesRenderer: colour, value format and highlight of one slice. */
public class SimpleSeriesRenderer {
    private int color = 0xff0000ff;
    private NumberFormat chartValuesFormat;
    private boolean highlighted;
    private boolean displayBoundingPoints;

    public int getColor() { return color; }
    public void setColor(int color) { this.color = color; }
    public NumberFormat getChartValuesFormat() { return chartValuesFormat; }
    public void setChartValuesFormat(NumberFormat format) { chartValuesFormat = format; }
    public boolean isHighlighted() { return highlighted; }
    public void setHighlighted(boolean highlighted) { this.highlighted = highlighted; }
    public void setDisplayBoundingPoints(boolean display) { displayBoundingPoints = display; }
}
