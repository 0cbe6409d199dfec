// Stand-in for MPAndroidChart: the chart's x axis settings. The stand-in chart draws no axis.
package com.github.mikephil.charting.components;

public class XAxis {
    public enum XAxisPosition {
        BOTTOM
    }

    private boolean drawGridLines = true;
    private XAxisPosition position = XAxisPosition.BOTTOM;

    public void setDrawGridLines(boolean drawGridLines) {
        this.drawGridLines = drawGridLines;
    }

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }
}
