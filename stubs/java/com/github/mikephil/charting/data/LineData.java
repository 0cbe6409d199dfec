// Stand-in for MPAndroidChart: what a line chart shows, its x values (labels) and its data set.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineData {
    private final List<String> xVals;
    private final LineDataSet dataSet;

    public LineData(List<String> xVals, LineDataSet set) {
        this.xVals = xVals;
        this.dataSet = set;
    }

    public int getXValCount() {
        return xVals.size();
    }

    /** The data set at index; a LineData holds one, at index 0. */
    public LineDataSet getDataSetByIndex(int index) {
        return index == 0 ? dataSet : null;
    }
}
