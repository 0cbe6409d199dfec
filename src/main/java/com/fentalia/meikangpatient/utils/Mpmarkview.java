/*
 * Chart marker that shows the value of a highlighted entry and places itself above the point. The
 * chart calls refreshContent first, which stores the entry's x index in pointindex; getXOffset
 * then compares that index with the size of the list passed in to decide between centring and
 * shifting left.
 */
package com.fentalia.meikangpatient.utils;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.CandleEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.model.TestInfoModel;

import java.util.ArrayList;

public class Mpmarkview extends MarkerView {
    private TextView tvMarkText;
    /**
     * Written by refreshContent and read by getXOffset, so the offset always reflects the most
     * recently refreshed entry; candle entries leave it unchanged.
     */
    int pointindex = 0;
    private ArrayList<TestInfoModel> testInfoModelList = new ArrayList<>();

    public Mpmarkview(Context context, ArrayList<TestInfoModel> testInfoModelList) {
        super(context, R.layout.mpmarkview);

        tvMarkText = (TextView) findViewById(R.id.tvMarkText);
        this.testInfoModelList = testInfoModelList;
    }

    @Override
    public void refreshContent(Entry entry, Highlight highlight) {
        if (entry instanceof CandleEntry) {

            CandleEntry candleEntry = (CandleEntry) entry;
            // Candle entries show only their high value, formatted with zero decimals.
            tvMarkText.setText( "" + com.github.mikephil.charting.utils.Utils.formatNumber(candleEntry.getHigh(), 0, true));
        } else {
            pointindex = entry.getXIndex();
            // An entry at x index 0 shows an empty label.
            if (entry.getXIndex()==0){
                tvMarkText.setText( "");
            }else {
                tvMarkText.setText("检测数据：" + entry.getVal());
            }

        }
    }


    @Override
    public int getXOffset()
    {
        // When the index equals the list size, the marker shifts its full width left so it ends at
        // the point instead of being centred; with 5 models, index 5 gives -getWidth().
        if(pointindex==testInfoModelList.size()) {
            return -getWidth();
        }else {
            return -(getWidth() / 2);
        }
    }

    @Override
    public int getYOffset()
    {
        // this will cause the marker-view to be above the selected value
        return -getHeight() - UnitUtils.dp2px(getContext(),2);
    }

}
