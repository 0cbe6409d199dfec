// Stand-in for MPAndroidChart: the view the chart shows at a tapped point. It holds the inflated
// layout; a subclass fills it in refreshContent and places it with the offsets.
package com.github.mikephil.charting.components;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.RelativeLayout;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;

public abstract class MarkerView extends RelativeLayout {

    public MarkerView(Context context, int layoutResource) {
        super(context);
        LayoutInflater.from(context).inflate(layoutResource, this);
    }

    public abstract void refreshContent(Entry e, Highlight highlight);

    /** Where the marker's left edge sits, in px from the point. */
    public abstract int getXOffset();

    /** Where the marker's top edge sits, in px from the point. */
    public abstract int getYOffset();
}
