/*
 * Builds one centered text tab per ViewPager page in a horizontal LinearLayout and keeps tabs and
 * pager in step both ways. A tab click sets the pager's current item. The pager's page-selected
 * callback recolors the tabs and scrolls the chosen one toward the middle. setViewPager reads the
 * page count and titles from the pager's adapter, so the adapter must be set first; calling it
 * again rebuilds every tab.
 */
package com.fentalia.meikangpatient.widget;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 可横向滚动的分类标签条：每页一个标签（取自适配器的getPageTitle），
 * 点击标签切换到该页，翻页时选中的标签变为绿色并滚动到可见处。
 */
public class CategoryTabStrip extends HorizontalScrollView {
	private static final int SELECTED = 0xff3cb371;
	private static final int NORMAL = Color.GRAY;

	private LinearLayout tabsContainer;
	private ViewPager pager;

	public CategoryTabStrip(Context context) {
		this(context, null);
	}

	public CategoryTabStrip(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		tabsContainer = new LinearLayout(context);
		tabsContainer.setOrientation(LinearLayout.HORIZONTAL);
		addView(tabsContainer, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
	}

	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		tabsContainer.removeAllViews();
		// 12dp in pixels for this screen, e.g. 24px at density 2.0, used as each tab's left and
		// right padding.
		int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12, getResources().getDisplayMetrics());
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			// A final copy, so each click listener keeps its own page index.
			final int position = i;
			TextView tab = new TextView(getContext());
			tab.setText(pager.getAdapter().getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
			tab.setPadding(padding, 0, padding, 0);
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					CategoryTabStrip.this.pager.setCurrentItem(position);
				}
			});
			tabsContainer.addView(tab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));
		}
		pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// Colors and scrolls for the page already showing, since onPageSelected fires only on
		// later changes.
		select(pager.getCurrentItem());
	}

	private void select(int position) {
		for (int i = 0; i < tabsContainer.getChildCount(); i++) {
			((TextView) tabsContainer.getChildAt(i)).setTextColor(i == position ? SELECTED : NORMAL);
		}
		View tab = tabsContainer.getChildAt(position);
		if (tab != null) {
			// Centers the tab, e.g. left 300 and width 100 in a 400-wide strip gives 300 - 150 =
			// 150; HorizontalScrollView clamps targets outside its scroll range.
			smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
		}
	}
}
