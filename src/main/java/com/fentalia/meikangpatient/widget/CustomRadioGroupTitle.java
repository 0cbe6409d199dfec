/*
 * A plain RadioGroup subclass with no behavior of its own; both constructors only pass through to
 * RadioGroup.
 */
package com.fentalia.meikangpatient.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioGroup;

/**
 * 标题栏中的单选按钮组（文本/图表），子控件0、1依次对应ViewPager的两页。
 */
public class CustomRadioGroupTitle extends RadioGroup {

	public CustomRadioGroupTitle(Context context) {
		super(context);
	}

	public CustomRadioGroupTitle(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
