/*
 * Shows a swipeable sequence of five full-screen instruction images and closes the activity when
 * the last image is tapped. MyAdapter creates one ImageView per page on demand, adds it to the
 * ViewPager, and removes it when the pager discards that page.
 */
package com.fentalia.meikangpatient.activity;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.fentalia.meikangpatient.R;

public class InstructionsActivity extends Activity {
	private ViewPager viewpager;
	
	private int[] imgs = {R.mipmap.instructions_1,R.mipmap.instructions_2,R.mipmap.instructions_3,
			R.mipmap.instructions_4,R.mipmap.instructions_5};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.instructions_layout);
		initView();  //加载组建
		initData();  //绑定数据
		
	}
	private void initData() {
		viewpager.setAdapter(new MyAdapter());    
	}
	private void initView() {
		viewpager = (ViewPager) findViewById(R.id.viewpager);
	}
	
	class MyAdapter extends PagerAdapter{

		@Override
		public int getCount() {
			return imgs.length;
		}
		
		/**
		 * 判断是否创建对象
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			// instantiateItem returns the ImageView itself as the page key, so a page matches its
			// key only by identity.
			return view == object;
		}
		
		/**
		 * 返回组建
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(InstructionsActivity.this);
			imageView.setImageResource(imgs[position]);   //设置显示的图片内容
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);    //设置拉伸宽高
			// Only the final page gets a click listener; with five images that is position 4.
			if(position==imgs.length-1){
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
			}
			container.addView(imageView);
			return imageView;
		}
		
		/**
		 * 删除position位置的view对象
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// The key is the ImageView added in instantiateItem, so it can be removed directly.
			container.removeView((View) object);
		}
		
	}
	
}
