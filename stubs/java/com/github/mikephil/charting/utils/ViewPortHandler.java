// Stand-in for MPAndroidChart: the chart's drawing area as handed to a value formatter. The app
// names it as a type only.
package com.github.mikephil.charting.utils;

public class ViewPortHandler {
}
