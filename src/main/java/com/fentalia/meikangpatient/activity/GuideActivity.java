/*
 * Shows the intro pages in a ViewPager. There is one GuidePageFragment for each layout in pages,
 * then a final Guide4Fragment. getItem chooses by position, so the page count and the last-page
 * index both follow from the length of pages.
 */
package com.fentalia.meikangpatient.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.fragment.Guide4Fragment;

/**
 * 引导页：翻过几页图片，最后一页是Guide4Fragment，它的按钮进入登录或关闭本页。
 */
public class GuideActivity extends FragmentActivity {
	/**
	 * Adding a layout here adds a page before the final one, with no other change needed.
	 */
	private int[] pages = {R.layout.fragment_guide1, R.layout.fragment_guide2, R.layout.fragment_guide3};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_guide);
		ViewPager viewpager = (ViewPager) findViewById(R.id.viewpager);
		viewpager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public int getCount() {
				return pages.length + 1;
			}

			@Override
			public Fragment getItem(int position) {
				// Example: with three layouts, positions 0 to 2 inflate them and position 3
				// returns Guide4Fragment.
				if (position < pages.length) {
					GuidePageFragment page = new GuidePageFragment();
					Bundle args = new Bundle();
					args.putInt("layout", pages[position]);
					page.setArguments(args);
					return page;
				}
				return new Guide4Fragment();
			}
		});
	}

	/**
	 * 一页引导图片。
	 */
	public static class GuidePageFragment extends Fragment {
		/**
		 * The layout id is passed in the arguments, so the fragment still knows which layout to
		 * inflate when the system recreates it.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			return inflater.inflate(getArguments().getInt("layout"), container, false);
		}
	}
}
