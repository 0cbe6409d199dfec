// Stand-in for MPAndroidChart: a point of a candle chart, with its high value. The app only checks
// for it; a line chart never holds one.
package com.github.mikephil.charting.data;

public class CandleEntry extends Entry {
    private final float high;

    public CandleEntry(float high, int xIndex) {
        super(high, xIndex);
        this.high = high;
    }

    public float getHigh() {
        return high;
    }
}
