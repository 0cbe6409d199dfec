/*
 * Shows the measurement records of one device kind as two swipeable pages, a text page and a chart
 * page, both given the same list of test items. onCreate reads the device id from the launching
 * intent and builds the item list for it, either from fixed kind and item codes or, for id -1,
 * from the local medical.db dictionary. It then finds the views and creates the two fragments. The
 * title radio group and the ViewPager keep each other in step. The right title image toggles a
 * popup that lists the same items while the tab background is dimmed.
 */
package com.fentalia.meikangpatient.activity;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.fentalia.meikangpatient.R;
import com.fentalia.meikangpatient.bean.TestProjectItem;
import com.fentalia.meikangpatient.fragment.FragmentMeasureDataChartNormal;
import com.fentalia.meikangpatient.fragment.FragmentMeasureDataChartSmart;
import com.fentalia.meikangpatient.fragment.FragmentMeasureDataText;
import com.fentalia.meikangpatient.fragment.FragmentMeasureDataTextSuger;
import com.fentalia.meikangpatient.utils.SqliteDBGetter;
import com.fentalia.meikangpatient.widget.CustomRadioGroupTitle;
import com.fentalia.meikangpatient.widget.PopMeasureDataSelect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves as the listener for both the title radio group (onCheckedChanged) and the two title
 * images (onClick), telling them apart by view id.
 */
public class MeasureDataActivity20160330 extends FragmentActivity implements RadioGroup.OnCheckedChangeListener,View.OnClickListener{
//	radioGroup与radioButton
	private CustomRadioGroupTitle tab_radiogroup;
	private RadioButton rbt_text;
	private ImageView title_image_left,title_image_right;
	
//	viewPager与Fragment
	private ViewPager viewPager;
	/**
	 * Holds the text fragment at index 0 and the chart fragment at index 1; these indexes must
	 * match the radio button order used in onCheckedChanged and onPageSelected.
	 */
	private List<Fragment> mListFragment = new ArrayList<Fragment>();
	private ViewPagerAdapter mPgAdapter;

	private Fragment textFragment;
	private Fragment chartFragment;

	/**
	 * Set from the DeviceId intent extra, defaulting to 0 when it is absent; it chooses which
	 * items initTestProjectItems builds and which fragments initialView creates, with -1 selecting
	 * the dictionary-backed case.
	 */
	private int deviceId;
	private ArrayList<TestProjectItem> testProjectItems;
	private String[] testProjectArray;
	
	private static final int GetSmartItemName = 1;
	private SQLiteDatabase db;
	/**
	 * Static, and assigned in initData before initTestProjectItems runs, because getSmartItemForDB
	 * passes it to the database helper.
	 */
	public static Context context;
	
	private PopMeasureDataSelect popSelect;
	private LinearLayout ll_set_alpha_tabs;
	Map<String, String> params = new HashMap<String,String>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The pages and their charts are built again below from the intent, so the fragments saved
		// with the previous screen (which take their items in constructors) are not restored.
		super.onCreate(null);
		setContentView(R.layout.tabs_measure_data);
		
		// initData must run before initialView, because initialView hands testProjectItems to both
		// fragments and the popup, so the list has to be filled first.
		initData();
		initialView();
	}
	
	private void initData(){
		deviceId = getIntent().getIntExtra("DeviceId", 0);
		testProjectArray = getIntent().getStringArrayExtra("TestDevice");
		context = this;  
		initTestProjectItems();
	}
	
	private void initTestProjectItems(){
		testProjectItems = new ArrayList<TestProjectItem>();
		// Each handled id appends a fixed group of items; an id with no case here, including the
		// default 0, leaves the list empty, and the fragments and popup are then built with an
		// empty list.
		switch (deviceId) {
		case 8:
			addItemBloodPressure();
			break;
		case 5:
			addItemBloodSuger();
			break;
		case 4:
			addItemEar();
			break;
		case 6:
			addItemECG();
			break;
		case 10:
			addItemUrine();
			break;
		case 7:
			addItemWeight();
			break;
		case -1:
			addItemSmart();
			break;
		}		
	}
	
	/**
	 * 本地智能仪项目字典中获得项目名称
	 */
	private void addItemSmart(){
		getSmartItemForDB();
	}
	
	/**
	 * Turns every row of testProjectItem whose testKindCode lies between 201 and 210 inclusive
	 * into an item with its name, item code and kind code. For example a row with kind 205 is read
	 * and one with kind 211 is not.
	 */
	private void getSmartItemForDB(){
		try {
			db = SqliteDBGetter.newInstance().openDatabase(context, "medical.db");
		} catch (Exception e) {
			e.printStackTrace();
		}
		String[] paramsQuery = { "201", "210" };
		Cursor c = db.rawQuery("SELECT * FROM testProjectItem where " +
				"testKindCode >=? and testKindCode<=?", paramsQuery);
		while (c.moveToNext()) {
			TestProjectItem testProjectItem = new TestProjectItem();
			testProjectItem.setName(c.getString(c.getColumnIndex("testItemName")));
			// The codes are read with getString and parsed with Integer.parseInt, so a non-numeric
			// value throws NumberFormatException and stops the loop.
			testProjectItem.setItemCode(Integer.parseInt(c.getString(c.getColumnIndex("testItemCode"))));
			testProjectItem.setKindCode(Integer.parseInt(c.getString(c.getColumnIndex("testKindCode"))));
			testProjectItems.add(testProjectItem);
		}
		// Only the cursor is closed here; the database stays open and is kept in the db field.
		c.close();
	}
	
	/**
	 * Adds eleven items, all of kind code 107, with item codes 107001 to 107011 in that order.
	 */
	private void addItemUrine() {
		TestProjectItem testProjectItem1 = new TestProjectItem();
		testProjectItem1.setName("\u767d\u7ec6\u80de");
		testProjectItem1.setKindCode(107);
		testProjectItem1.setItemCode(107001);
		testProjectItems.add(testProjectItem1);
		
		TestProjectItem testProjectItem2 = new TestProjectItem();
		testProjectItem2.setName("\u4e9a\u785d\u9178\u76d0");
		testProjectItem2.setKindCode(107);
		testProjectItem2.setItemCode(107002);
		testProjectItems.add(testProjectItem2);
		
		TestProjectItem testProjectItem3 = new TestProjectItem();
		testProjectItem3.setName("\u5c3f\u80c6\u539f");
		testProjectItem3.setKindCode(107);
		testProjectItem3.setItemCode(107003);
		testProjectItems.add(testProjectItem3);
		
		TestProjectItem testProjectItem4 = new TestProjectItem();
		testProjectItem4.setName("\u86cb\u767d\u8d28");
		testProjectItem4.setKindCode(107);
		testProjectItem4.setItemCode(107004);
		testProjectItems.add(testProjectItem4);
		
		TestProjectItem testProjectItem5 = new TestProjectItem();
		testProjectItem5.setName("pH\u503c");
		testProjectItem5.setItemCode(107005);
		testProjectItem5.setKindCode(107);
		testProjectItems.add(testProjectItem5);
		
		TestProjectItem testProjectItem6 = new TestProjectItem();
		testProjectItem6.setName("\u9690\u8840");
		testProjectItem6.setItemCode(107006);
		testProjectItem6.setKindCode(107);
		testProjectItems.add(testProjectItem6);
		
		TestProjectItem testProjectItem7 = new TestProjectItem();
		testProjectItem7.setName("\u5c3f\u6bd4\u91cd");
		testProjectItem7.setItemCode(107007);
		testProjectItem7.setKindCode(107);
		testProjectItems.add(testProjectItem7);
		
		TestProjectItem testProjectItem8 = new TestProjectItem();
		testProjectItem8.setName("\u916e\u4f53");
		testProjectItem8.setItemCode(107008);
		testProjectItem8.setKindCode(107);
		testProjectItems.add(testProjectItem8);
		
		TestProjectItem testProjectItem9 = new TestProjectItem();
		testProjectItem9.setName("\u80c6\u7ea2\u7d20");
		testProjectItem9.setItemCode(107009);
		testProjectItem9.setKindCode(107);
		testProjectItems.add(testProjectItem9);
		
		TestProjectItem testProjectItem10 = new TestProjectItem();
		testProjectItem10.setName("\u8461\u8404\u7cd6");
		testProjectItem10.setItemCode(107010);
		testProjectItem10.setKindCode(107);
		testProjectItems.add(testProjectItem10);
		
		TestProjectItem testProjectItem11 = new TestProjectItem();
		testProjectItem11.setName("\u7ef4\u751f\u7d20C");
		testProjectItem11.setItemCode(107011);
		testProjectItem11.setKindCode(107);
		testProjectItems.add(testProjectItem11);
		
	}

	/**
	 * 加入血压项目。
	 */
	private void addItemBloodPressure(){
		// Adds three items of kind 104 with item codes 104001 to 104003; addItemECG also calls
		// this method to place the same three items in the middle of its own list.
		TestProjectItem testProjectItem1 = new TestProjectItem();
		testProjectItem1.setName("\u6536\u7f29\u538b");
		testProjectItem1.setKindCode(104);
		testProjectItem1.setItemCode(104001);
		testProjectItems.add(testProjectItem1);
		
		TestProjectItem testProjectItem2 = new TestProjectItem();
		testProjectItem2.setName("\u8212\u5f20\u538b");
		testProjectItem2.setKindCode(104);
		testProjectItem2.setItemCode(104002);
		testProjectItems.add(testProjectItem2);
		
		TestProjectItem testProjectItem3 = new TestProjectItem();
		testProjectItem3.setName("\u5468\u671f\u8109\u640f");
		testProjectItem3.setKindCode(104);
		testProjectItem3.setItemCode(104003);
		testProjectItems.add(testProjectItem3);	
	}
	
	/**
	 * 加入体重项目条目
	 */
	private void addItemWeight(){		
		// Mixes kinds: the first item is kind 101 with item code 101007, and the other six are
		// kind 102 with item codes 102001 to 102006, giving seven items in all.
		TestProjectItem testProjectItem1 = new TestProjectItem();
		testProjectItem1.setName("\u4f53\u91cd");
		testProjectItem1.setKindCode(101);
		testProjectItem1.setItemCode(101007);
		testProjectItems.add(testProjectItem1);
		
		TestProjectItem testProjectItem2 = new TestProjectItem();
		testProjectItem2.setName("\u8102\u80aa\u7387");
		testProjectItem2.setKindCode(102);
		testProjectItem2.setItemCode(102001);
		testProjectItems.add(testProjectItem2);
		
		TestProjectItem testProjectItem3 = new TestProjectItem();
		testProjectItem3.setName("\u9aa8\u9abc\u91cd\u91cf");
		testProjectItem3.setKindCode(102);
		testProjectItem3.setItemCode(102002);
		testProjectItems.add(testProjectItem3);
		
		TestProjectItem testProjectItem4 = new TestProjectItem();
		testProjectItem4.setName("\u808c\u8089\u6bd4\u4f8b");
		testProjectItem4.setKindCode(102);
		testProjectItem4.setItemCode(102003);
		testProjectItems.add(testProjectItem4);
		
		TestProjectItem testProjectItem5 = new TestProjectItem();
		testProjectItem5.setName("\u6c34\u542b\u91cf");
		testProjectItem5.setKindCode(102);
		testProjectItem5.setItemCode(102004);
		testProjectItems.add(testProjectItem5);
		
		TestProjectItem testProjectItem6 = new TestProjectItem();
		testProjectItem6.setName("\u5361\u8def\u91cc");
		testProjectItem6.setKindCode(102);
		testProjectItem6.setItemCode(102005);
		testProjectItems.add(testProjectItem6);
		
		TestProjectItem testProjectItem7 = new TestProjectItem();
		testProjectItem7.setName("BMI");
		testProjectItem7.setKindCode(102);
		testProjectItem7.setItemCode(102006);
		testProjectItems.add(testProjectItem7);
	}
	/**
	 * 加入ECG项目条目
	 */
	private void addItemECG(){
		// Builds four items of kind 103 (103001 to 103004), then the three kind-104 items from
		// addItemBloodPressure, then one item of kind 108 (108001), so the list ends with eight
		// entries in that order.
		TestProjectItem testProjectItem1 = new TestProjectItem();
		testProjectItem1.setName("\u5fc3\u7387");
		testProjectItem1.setKindCode(103);
		testProjectItem1.setItemCode(103001);
		testProjectItems.add(testProjectItem1);
		
		TestProjectItem testProjectItem2 = new TestProjectItem();
		testProjectItem2.setName("ST");
		testProjectItem2.setKindCode(103);
		testProjectItem2.setItemCode(103002);
		testProjectItems.add(testProjectItem2);
		
		TestProjectItem testProjectItem3 = new TestProjectItem();
		testProjectItem3.setName("\u65e9\u535a");
		testProjectItem3.setKindCode(103);
		testProjectItem3.setItemCode(103003);
		testProjectItems.add(testProjectItem3);
		
		TestProjectItem testProjectItem4 = new TestProjectItem();
		testProjectItem4.setName("\u547c\u5438");
		testProjectItem4.setKindCode(103);
		testProjectItem4.setItemCode(103004);
		testProjectItems.add(testProjectItem4);
		
		this.addItemBloodPressure();
		
		TestProjectItem testProjectItem5 = new TestProjectItem();
		testProjectItem5.setName("\u8840\u6c27\u9971\u548c\u5ea6");
		testProjectItem5.setKindCode(108);
		testProjectItem5.setItemCode(108001);
		testProjectItems.add(testProjectItem5);
	}
	
	/**
	 * 加入血糖条目
	 */
	private void addItemBloodSuger(){
		// Adds two items of kind 105, with item codes 105001 and 105002.
		TestProjectItem testProjectItem1 = new TestProjectItem();
		testProjectItem1.setName("\u7a7a\u8179\u8840\u7cd6");
		testProjectItem1.setKindCode(105);
		testProjectItem1.setItemCode(105001);
		testProjectItems.add(testProjectItem1);
		
		TestProjectItem testProjectItem2 = new TestProjectItem();
		testProjectItem2.setName("\u9910\u540e2\u5c0f\u65f6\u8840\u7cd6");
		testProjectItem2.setKindCode(105);
		testProjectItem2.setItemCode(105002);
		testProjectItems.add(testProjectItem2);
	}
	
	/**
	 * 加入体温。
	 */
	private void addItemEar(){
		// Adds a single item of kind 101 with item code 101005, the same kind code as the first
		// item added by addItemWeight.
		TestProjectItem testProjectItem1 = new TestProjectItem();
		testProjectItem1.setName("\u4f53\u6e29");
		testProjectItem1.setKindCode(101);
		testProjectItem1.setItemCode(101005);
		testProjectItems.add(testProjectItem1);
	}

	/**
	 * Views are looked up first, then both fragments are created and given to the pager, and last
	 * the popup is built. Both fragments and the popup receive the same testProjectItems list
	 * reference.
	 */
	private void initialView() {
//		弹出选择框时切换此背景的透明度
		ll_set_alpha_tabs = (LinearLayout)this.findViewById(R.id.ll_set_alpha_tabs);
		
		title_image_left = (ImageView) this.findViewById(R.id.title_image_left);
		title_image_right = (ImageView) this.findViewById(R.id.title_image_right);
		title_image_left.setOnClickListener(this);
		title_image_right.setOnClickListener(this);
		
		tab_radiogroup = (CustomRadioGroupTitle)findViewById(R.id.tab_radiogroup);
		tab_radiogroup.setOnCheckedChangeListener(this);
		
		
		viewPager = (ViewPager) findViewById(R.id.viewpager_guide);
		
//		智能仪的情况下，传递过去文本界面的deviceId
		if (deviceId == -1) {
			// For id -1 the text fragment still gets the device id, while the chart fragment takes
			// only the items.
			textFragment = new FragmentMeasureDataText(deviceId,
					testProjectItems);
			chartFragment = new FragmentMeasureDataChartSmart(
					testProjectItems);
		}
		else {
			if (deviceId == 5) {
				textFragment = new FragmentMeasureDataTextSuger();
			} else {
				textFragment = new FragmentMeasureDataText(deviceId,
						testProjectItems);
			}

			textFragment = new FragmentMeasureDataText(deviceId,
					testProjectItems);
			// Every id other than -1 gets the normal chart fragment, which is given both the
			// device id and the items.
			chartFragment = new FragmentMeasureDataChartNormal(deviceId,
					testProjectItems);

		}

		// Add order fixes the page indexes: text is 0 and chart is 1.
		mListFragment.add(textFragment);
		mListFragment.add(chartFragment);

		mPgAdapter = new ViewPagerAdapter(getSupportFragmentManager(), mListFragment);
		viewPager.setAdapter(mPgAdapter);
		viewPager.setOnPageChangeListener(new MyPagerChangeListener());
		
		// The tab background starts fully transparent (alpha 0) and is set back to 0 whenever the
		// popup is dismissed; DimTabsRunnable raises it to 180 of 255.
		ll_set_alpha_tabs.getBackground().setAlpha(0);
		// Built once here and reused by showSelectPop, which only toggles whether it is showing.
		popSelect = new PopMeasureDataSelect(this, testProjectItems);
		popSelect.setOnDismissListener(new PopupWindow.OnDismissListener() {
			
			@Override
			public void onDismiss() {
				ll_set_alpha_tabs.getBackground().setAlpha(0);
			}
		});
	}
	



	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// Ids other than the two buttons are ignored. Moving the pager fires onPageSelected, which
		// checks the same button again; checking a button that is already checked does not fire
		// this listener again, so the two listeners do not loop.
		switch (checkedId) {
		case R.id.rbt_text:

			viewPager.setCurrentItem(0);
			break;
		case R.id.rbt_chart:

			viewPager.setCurrentItem(1);
			break;
		}
	}	
	
	/**
	 * Keeps the title in step with swipes and hides the right title image on the chart page
	 * (position 1), so while the chart page is showing the popup cannot be opened from it. The
	 * cast assumes the radio group's children at index 0 and 1 are the RadioButtons in page order.
	 */
	public class MyPagerChangeListener implements ViewPager.OnPageChangeListener {
		// 覆写该方法实现滑动时将上方条目对应按钮选中
		public void onPageSelected(int position) {
			((RadioButton) tab_radiogroup.getChildAt(position)).setChecked(true);//position代表的是View在数据集中的位置，把当前索引值的View设置为选定状态
			if (position==1) {
				title_image_right.setVisibility(View.INVISIBLE);
			}
			else {
				title_image_right.setVisibility(View.VISIBLE);
			}
		}
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
		public void onPageScrollStateChanged(int state) {}
	}
	
	
	/**
	 * Serves fragments straight from the list it is given, so the page count and order follow
	 * mListFragment; the one-argument constructor leaves an empty list, which gives a count of 0.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		private List<Fragment> fragmentList=new ArrayList<Fragment>();

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}
		public ViewPagerAdapter(FragmentManager fragmentManager,List<Fragment> arrayList){
			super(fragmentManager);
			fragmentList=arrayList;
		}
		@Override
		public Fragment getItem(int position) {
			return fragmentList.get(position);
		}
		@Override
		public int getCount() {
			return fragmentList.size();
		}
	}
	
	@Override
	public void onClick(View v) {
		// The left image closes this screen; the right image toggles the item popup.
		switch (v.getId()) {
		case R.id.title_image_left:
			this.finish();
			break;
		case R.id.title_image_right:
			showSelectPop(v);
			break;
		}
	}
	
	/**
	 * 选择条目查看表格
	 * @param view
	 */
	private void showSelectPop(View view) {
		// A tap on the anchor dismisses the popup when it is showing and otherwise opens it below
		// the tapped view; a null popup skips the toggle but still posts the dim.
		if (popSelect !=null) {
			if (popSelect.isShowing()) {
				popSelect.dismiss();
			}else {
				popSelect.showAsDropDown(view);
			}
		}
		
		// Handler() binds to the calling thread's looper, here the main thread, so the alpha
		// change runs on the UI thread 100 ms after the toggle.
		Handler handlerSetAlpha = new Handler();
		handlerSetAlpha.postDelayed(new DimTabsRunnable(), 100);
	}
	
	class DimTabsRunnable implements Runnable{

		@Override
		public void run() {
			ll_set_alpha_tabs.getBackground().setAlpha(180);
		}
		
	}
}
