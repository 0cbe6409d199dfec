/*
 * Only windowDays is overridden; both constructors pass straight to FragmentWeek, so every other
 * part of the chart comes from there unchanged.
 */
package com.fentalia.meikangpatient.fragment;

import android.content.Context;

/**
 * month：最近一个月的测量曲线，与周曲线相同，只是从30天前开始
 */
public class FragmentMonth extends FragmentWeek {

    public FragmentMonth() {
    }

    public FragmentMonth(String testKindCode, int testItemCode, Context context) {
        super(testKindCode, testItemCode, context);
    }

    @Override
    int windowDays() {
        return 30;
    }
}
